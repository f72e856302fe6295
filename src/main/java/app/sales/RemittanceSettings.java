package app.sales;

/**
 * Window for configuring the accounts and concepts of remittances of bills.
 */
public class RemittanceSettings extends BaseWindow {

  /**
   * Account code length from the session, used to size the account fields of the panel.
   */
  int code;

  public RemittanceSettings(AppContext context, Session session) {
    super(context);
    this.code = session.getAccountLength();
    new RemittanceSettingsDialog(this);
  }

}
