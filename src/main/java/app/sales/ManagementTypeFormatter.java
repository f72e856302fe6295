package app.sales;

import data.jdbc.SQLQuery;

/**
 * The kind of contact that manages a collection (GESTIPO: a bank, a sales representative, an
 * operator...), as a word for the listings; the short form fits narrow columns.
 */
public class ManagementTypeFormatter {

    public static String format(SQLQuery query, boolean longForm) {
        String type = query.getString("GESTIPO");
        if (type == null || type.trim().isEmpty()) return "";
        switch (type.trim()) {
            case "B": return "Banco";
            case "R": return longForm ? "Representante" : "Repres.";
            case "O": return "Operario";
            case "C": return "Cliente";
            case "P": return longForm ? "Proveedor" : "Provee.";
            case "A": return "Acreedor";
            default: return type.trim();
        }
    }
}
