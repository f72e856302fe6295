package app.sales;

/** Quantity formats built from the unit decimals of the settings. */
public class QuantityFormats {
    public static AmountFormatter create(int digits, ManagementParams params) {
        return UnitsFormatter.create(digits, params);
    }
}
