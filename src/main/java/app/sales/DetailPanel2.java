package app.sales;

public class DetailPanel2
{
}
