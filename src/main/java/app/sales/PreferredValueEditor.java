package app.sales;

public class PreferredValueEditor
{
}
