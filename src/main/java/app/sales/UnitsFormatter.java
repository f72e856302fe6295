package app.sales;

/** Unit quantities: the given integer digits and the unit decimals of the settings. */
public class UnitsFormatter {
    public static AmountFormatter create(int digits, ManagementParams params) {
        AmountFormatter format = new AmountFormatter(digits, params.getScaleUnit());
        format.setMinDecimals(0);
        return format;
    }
}
