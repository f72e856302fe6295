/*
 * Price update dialog; it stores the session before building its panel, which reads the code
 * length from it.
 */
package app.sales;

public class ContractPriceWindow extends BaseDialog3 {

    Session session;

    public ContractPriceWindow(AppContext ctx, Session session) {
        super(ctx, "Contratos - Actualización de precios");
        this.session = session;
        new ContractPricePanel(this);
    }
}
