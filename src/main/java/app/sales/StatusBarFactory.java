package app.sales;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The status bar of the main window: the user, the company, the fiscal year and the database.
 */
public class StatusBarFactory extends ToolbarBase
{
	public StatusBarFactory(AppContext frame)
	{
		super(frame);
	}

	@Override
	public JComponent getComponent()
	{
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
		bar.setBorder(BorderFactory.createEtchedBorder());
		SessionInfo session = context.getSessionInfo();
		Session company = context.getEnvironment();
		bar.add(new JLabel("Usuario: " + session.getUser()));
		bar.add(new JLabel("Empresa: " + company.getCompanyName()));
		bar.add(new JLabel("Ejercicio: " + company.getYear()));
		bar.add(new JLabel(BaseFrame2.databaseUri(session.getHost())));
		return bar;
	}
}
