/*
 * Opens a window titled 'Formatos de presupuestos' and constructs a QuoteForm with it as owner;
 * createDescriptor describes the window under the code FORPRESUP.
 */
package app.sales;

public class BudgetFormats extends BaseForm2
{
    public BudgetFormats(final AppContext context) {
        super(context, "Formatos de presupuestos");
        new QuoteForm(this);
    }
    
    public static FormDescriptor createDescriptor(final AppContext context) {
        return new FormDescriptor(context, "Formatos de presupuestos", "FORPRESUP", 2, 40);
    }
}
