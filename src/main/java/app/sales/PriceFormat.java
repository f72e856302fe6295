package app.sales;

/** Unit price column: six integer digits and the price decimals; a flag (CanonReport's Compra/Venta) as Sí/No, as ReportOutput writes it. */
public class PriceFormat extends AmountFormatter {
    public PriceFormat() { super(6, 4); setMinDecimals(2); }

    @Override
    public String format(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? "Sí" : "No") : super.format(value);
    }
}
