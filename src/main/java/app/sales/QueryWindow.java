package app.sales;

public class QueryWindow
{
}
