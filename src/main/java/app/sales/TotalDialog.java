/*
 * Popup for finishing a sale that puts the inherited options in the centre and a large total on
 * the right. The constructor styles the total label at five times the base font size before build
 * runs, since createContent places that label. getResult copies the panel's total text into the
 * label just before delegating, so the figure is current each time a result is requested.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

class TotalDialog extends PopupMenu {
	private JLabel totalLabel;
	final PosWindow owner;

	TotalDialog(PosWindow parent) {
		super(parent.getWindow(), "Finalizar venta", false);
		owner = parent;

		totalLabel = new JLabel();
		Font fbase = totalLabel.getFont();
		Font f = fbase.deriveFont(fbase.getSize() * 5f);
		totalLabel.setBorder(new CompoundBorder(
				new MatteBorder(1, 1, 1, 1, FormUtils.BORDER_COLOR),
				new EmptyBorder(5, 15, 5, 15)
			));
		totalLabel.setOpaque(true);
		totalLabel.setBackground(FormUtils.DISPLAY_BACKGROUND);
		totalLabel.setForeground(Color.yellow);
		totalLabel.setFont(f);
		build();
	}

	@Override
	protected JComponent createContent() {
		// The caption ends with the session's currency symbol and is drawn at twice the base font
		// size.
		JLabel totalTexto = new JLabel("total  " + owner.context.getCurrencySymbol());
		Font fbase = totalTexto.getFont();
		totalTexto.setFont(fbase.deriveFont(fbase.getSize() * 2f));

		JPanel totalPanel = new JPanel(new BorderLayout());
		totalPanel.setBorder(new FormBorder());
		totalPanel.add(totalTexto, BorderLayout.NORTH);
		totalPanel.add(totalLabel, BorderLayout.CENTER);

		JComponent opciones = super.createContent();

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(opciones, BorderLayout.CENTER);
		panel.add(totalPanel, BorderLayout.EAST);
		return panel;
	}

	@Override
	public Object getResult() {
		totalLabel.setText(owner.panel.totalField.getText());
		return super.getResult();
	}
}
