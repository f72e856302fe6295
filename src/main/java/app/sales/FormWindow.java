package app.sales;

public class FormWindow
{
}
