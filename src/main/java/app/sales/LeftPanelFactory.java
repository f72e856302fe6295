/*
 * Builds a fixed tool bar with one button for each module the user's rights allow; clicking a
 * button opens that module through the context.
 */
package app.sales;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * The tool bar of the main window: the modules used most, those the user may open.
 */
public class LeftPanelFactory extends ToolbarBase
{
	/**
	 * COMMANDS and LABELS are matched by index, so an entry added to one needs its partner at the
	 * same position in the other.
	 */
	private static final String[] COMMANDS = { "CLIENTES", "ARTICULOS", "VENALBARANES", "VENFACTURAS" };
	private static final String[] LABELS = { "Clientes", "Artículos", "Albaranes", "Facturas" };

	public LeftPanelFactory(AppContext frame)
	{
		super(frame);
	}

	@Override
	public JComponent getComponent()
	{
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		for (int i = 0; i < COMMANDS.length; i++)
		{
			String command = COMMANDS[i];
			// A module the user may not open gets no button at all.
			if (!context.getRights().canAccess(command))
				continue;
			JButton button = new JButton(LABELS[i]);
			button.setFocusable(false);
			button.addActionListener(e -> context.openModule(command));
			bar.add(button);
		}
		return bar;
	}
}
