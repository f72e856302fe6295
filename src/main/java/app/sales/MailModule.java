package app.sales;

import javax.swing.JComponent;

/**
 * Registro de envíos por e-mail (ENVIOMAIL): cada envío con sus destinatarios (ENVIOMAILDIR).
 */
public class MailModule extends BaseWindow {

  MailLogWindow mailLog;
  MailRecipientsWindow recipients;
  /** The contacts that a recipient names, by type and code. */
  final Contacts contacts;

  public MailModule(AppContext context) {
    super(context);
    setResizable(true);
    contacts = new Contacts(context.getEnvironment().getCodeLength());
    mailLog = new MailLogWindow(this);
    recipients = new MailRecipientsWindow(this);
    mailLog.buildLayout();
  }

  /** The editor of the contact code of a recipient. */
  static final class Contacts {

    private final int length;

    Contacts(int length) {
      this.length = length;
    }

    JComponent createEditor() {
      return new NumberField(length);
    }
  }
}
