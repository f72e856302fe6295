package app.sales;

public interface FormRow
{
}
