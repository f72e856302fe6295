/*
 * Window for bank cards that keeps the session and builds a BankCardPanel on itself; a static
 * helper returns a matching form descriptor.
 */
package app.sales;

    public class BankCardsWindow extends BaseWindow  {

	Session owner;

	public BankCardsWindow (AppContext context, Session session)  {
	    super (context);
	    owner = session;
	    new BankCardPanel (this);
	}

	public static FormDescriptor createBankCardsWindow (AppContext context, Session session)  {
	    return new FormDescriptor (context, "Tarjetas bancarias", "BANTARJETAS", session.getCodeLength (), 40);
	}
    }
