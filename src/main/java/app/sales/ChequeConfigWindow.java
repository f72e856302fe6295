package app.sales;

/**
 * Window for configuring the accounts and concepts of cheques and
 * promissory notes.
 */
public class ChequeConfigWindow extends BaseWindow {

  /**
   * Account code length from the session, used to size the account fields of the panel.
   */
  int code;

  public ChequeConfigWindow(AppContext context, Session session) {
    super(context);
    this.code = session.getAccountLength();
    // The panel keeps this window as its owner, so the constructor needs no reference to it.
    new ChequeConfigPanel(this);
  }

}
