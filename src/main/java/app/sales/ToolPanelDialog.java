package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** A {@link app.sales.BaseDialog} that can show a {@link app.sales.NumericKeypad} on the east
	border and an {@link app.sales.OptionsPanel} on the south of {@link #contentPanel}. */
public class ToolPanelDialog extends BaseDialog {
	protected JPanel contentPanel = new JPanel(new BorderLayout());
	private boolean sidePanelShown;
	private JPanel eastPanel;
	private JPanel southPanel;

	public ToolPanelDialog(AppContext app, String title) {
		super(app, title);
	}

	/** Toggles side panel. */
	public void setSidePanelShown(boolean b) {
		// Ignoring repeated calls with the same state avoids redundant packing of the dialog.
		if (sidePanelShown == b) {
			return;
		}
		sidePanelShown = b;
		if (b) {
			// The keypad and options panels are built once on first display and reused after being
			// hidden.
			if (eastPanel == null) {
				NumericKeypad p = new NumericKeypad(false);
				eastPanel = new JPanel(new BorderLayout());
				eastPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
				eastPanel.add(p, BorderLayout.SOUTH);
				southPanel = new OptionsPanel();
				southPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
			}
			contentPanel.add(eastPanel, BorderLayout.EAST);
			contentPanel.add(southPanel, BorderLayout.SOUTH);
			// Packs so the dialog grows or shrinks to fit the added or removed panels.
			pack();
		} else if (eastPanel != null) {
			contentPanel.remove(eastPanel);
			contentPanel.remove(southPanel);
			pack();
		}
	}
}
