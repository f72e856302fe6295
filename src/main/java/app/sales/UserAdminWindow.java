package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The accesses of the users to a company's fiscal year: the year chosen above (BDDATOS) and the
 * users that may open it below.
 */
public class UserAdminWindow extends BaseWindow
{
	/** The company and fiscal year whose accesses are shown. */
	static class YearForm extends BaseForm
	{
		final NumberField companyField = new NumberField(4);
		final TextField companyName = new TextField(40);
		final NumberField yearField = new NumberField(4);

		YearForm(UserAdminWindow owner)
		{
			super(owner, "BDDATOS", "Bases de datos");
			FieldMap fields = getFieldMap();
			fields.bind("EMPRESA", companyField);
			fields.bind("ANYO", yearField);
			setKeyColumns("EMPRESA,ANYO");
			bindLookup(companyField, companyName, "EMPRESAS", "Empresa");
			FormPanel2 form = new FormPanel2();
			form.addRow("Empresa:", companyField, companyName);
			form.addRow("Año:", yearField);
			getContent().add(form, BorderLayout.CENTER);
		}
	}

	final YearForm master;
	final UserAdminPanel users;

	public UserAdminWindow(AppContext context)
	{
		super(context);
		setTitle("Accesos a las bases de datos");
		setResizable(true);
		master = new YearForm(this);
		users = new UserAdminPanel(this);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(users.buildPanel(), BorderLayout.CENTER);
		getContentPane().add(panel, BorderLayout.SOUTH);
	}

	/** The fields that the input goes through in order. */
	public void registerComponents(JComponent[] fields)
	{
		setFocusOrder(fields);
	}
}
