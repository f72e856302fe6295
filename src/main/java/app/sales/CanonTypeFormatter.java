package app.sales;

/**
 * Formateo de los tipos de cánones.
 */
class CanonTypeFormatter extends ColumnFormat {

    final CanonReport report;

    /** Construye el formateador. */
    CanonTypeFormatter(CanonReport report) {
        super(); this.report = report;
    }

    /**
     * Devuelve una cadena con la versión textual del valor indicado.
     */
    @Override
    public String format(Object value) {
        // Any value other than %, U or A is shown as "?".
        if ("%".equals(value))
            return "% Precio";
        else if ("U".equals(value))
            return "Unitario";
        else if ("A".equals(value))
            return "Acumulado";
        else return "?";
    }

    /**
     * Devuelve la representación más larga posible.
     */
    @Override
    public String toString() {
        // This is the longest text format can return, so it is what the column width is based on.
        return "Acumulado";
    }
}
