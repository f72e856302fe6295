/*
 * Billing dialog; it stores the session before building its panel, because the panel reads the
 * code length from it.
 */
package app.sales;

public class ContractBillingWindow extends BaseDialog3 {

    Session session;

    public ContractBillingWindow(AppContext ctx, Session session) {
        super(ctx, "Contratos - Facturación");
        this.session = session;
        new ContractBillingPanel(this);
    }
}
