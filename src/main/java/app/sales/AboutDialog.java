/*
 * Builds an about window on BaseDialog3: a BaseWindow2 frame with closing on, the toolbar hidden
 * and the INFO icon, holding a form with a spanning title line and four captioned rows of fixed
 * text for the developer's NIF and company name and the software name and version.
 */
package app.sales;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends BaseDialog3 {

  public AboutDialog(AppContext context) {
    super(context, "Acerca de TicketBAI");

    var window = new BaseWindow2(this);
    window.setCloseEnabled(true);
    window.setToolbarVisible(false);
    window.setFrameIcon(AppIcons.INFO);

    // Campos informativos

    JLabel label1, label2, label3, label4, label5;
    label1 = new JLabel("Software de facturación para TicketBAI");
    // One bold font, derived from the first label's default font, is shared by all five value
    // labels.
    var F = label1.getFont().deriveFont(Font.BOLD);
    label1.setFont(F);
    label2 = new JLabel("B00000000");
    label2.setFont(F);
    label3 = new JLabel("Desarrollos Ejemplo, S.A.");
    label3.setFont(F);
    label4 = new JLabel("Cont4");
    label4.setFont(F);
    label5 = new JLabel("8.3.1");
    label5.setFont(F);

    var formPanel = new FormPanel2();
    formPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
    formPanel.addSpanning(label1, 2, FormPanel2.FULL_WIDTH);
    formPanel.addGap(8);
    formPanel.addRow("NIF de la endidad desarrolladora:  ", label2);
    formPanel.addGap(4);
    formPanel.addRow("Razón social de la entidad desarrolladora:  ", label3);
    formPanel.addGap(4);
    formPanel.addRow("Nombre del software:  ", label4);
    formPanel.addGap(4);
    formPanel.addRow("Versión del software:  ", label5);

    window.getContentPane().add(formPanel);
  }

}
