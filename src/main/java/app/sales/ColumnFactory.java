package app.sales;

public class ColumnFactory
{
}
