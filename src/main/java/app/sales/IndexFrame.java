package app.sales;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * The main window shows the side panel (the menu tree) as its index.
 */
public class IndexFrame extends LayoutFactoryBase
{
	@Override
	public JComponent createSidePanel(AppContext frame, PanelBase panel)
	{
		panel.attach(frame);
		return new JScrollPane(panel);
	}
}
