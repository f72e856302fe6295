/*
 * Job generation dialog; it stores the session before building its panel, which reads the code
 * length from it.
 */
package app.sales;

public class ContractPartsWindow extends BaseDialog3 {

    Session session;

    public ContractPartsWindow(AppContext ctx, Session session) {
        super(ctx, "Contratos - Generación de partes");
        this.session = session;
        new ContractPartsPanel(this);
    }
}
