package app.sales;

/** The classification tab of a report's options; the name some reports give TypeFilter. */
@SuppressWarnings("serial")
public class ClassificationBox extends TypeFilter {

    public ClassificationBox(AppContext context) { super(context); }

    public ClassificationBox(AppContext context, String title) { super(context, title); }

    public ClassificationBox(AppContext context, String title, int columns, int rows, String includeLabel, String excludeLabel) {
        super(context, title, columns, rows, includeLabel, excludeLabel);
    }
}
