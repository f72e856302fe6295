package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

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

		/** Deleting the year drops its database and the users' accesses to it too (GEST_BORRAR_EJERCICIO), then its BDDATOS row. */
		@Override
		public void delete() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
		{
			if (!isNewRecord())
				try (PreparedStatement st = getConnection().prepareStatement("CALL GEST_BORRAR_EJERCICIO (?,?)"))
				{
					st.setObject(1, getSavedRecord().get("ANYO"));
					st.setObject(2, getSavedRecord().get("EMPRESA"));
					st.execute();
				}
			super.delete();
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
