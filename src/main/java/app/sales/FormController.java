package app.sales;

public class FormController
{
}
