package app.sales;

import lib.util.ObjectHolder;

/** The options of a report that prints documents by format and copies. */
@SuppressWarnings("serial")
public class PrintCriteriaDialog extends FilterDialog {

    public PrintCriteriaDialog(ReportBase report) { super(report); }

    /** The field keeps its value from one run to the next. */
    void register(ObjectHolder field) { rememberValue(field); }

    void addCodeLookup(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
}
