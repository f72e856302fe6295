package app.sales;

public class FormSection
{
}
