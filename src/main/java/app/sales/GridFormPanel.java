package app.sales;

/**
 * A panel of labelled fields in rows; the same panel as {@link FormPanel2}.
 */
public class GridFormPanel extends FormPanel2
{
}
