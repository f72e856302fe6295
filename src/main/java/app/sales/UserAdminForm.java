/*
 * Edits database users from SYS.USERS, writing changes through the USER_ADMIN stored procedure
 * with CREATE, ALTER or DROP and every field value rather than updating the table. Per-user
 * settings from the USUARIOS detail table (menu permission, company search, new-year access)
 * arrive in holder objects. loadExtraFields copies them into visible controls, and updateRecord
 * compares the two to detect edits. An extra action can grant a user access to all databases or
 * read-only access after confirmation. Closing an existing user whose password text changed asks
 * whether to change it.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;

import lombok.SneakyThrows;

class UserAdminForm extends BaseForm {
	
	final UsersWindow frame;
	
	TextField login = new TextField(15);
	
	/**
	 * Password input; editable only while allowAccess is checked.
	 */
	PasswordField pipz = new PasswordField(15);
	
	private TextField userName = new TextField(40);
	
	private TextField userGroup = new TextField(15, true);
	
	private TextField maxConnections;
	
	CheckBox allowAccess = new CheckBox("Permitir acceso");
	
	/**
	 * These four holders keep the detail-table values as loaded; updateRecord compares the
	 * controls against them.
	 */
	private lib.util.MutableValueHolder menuPermission = new lib.util.MutableValueHolder();
	
	private lib.util.MutableValueHolder menuPermissionList = new lib.util.MutableValueHolder();
	
	private lib.util.MutableValueHolder companySearch = new lib.util.MutableValueHolder();
	
	private lib.util.MutableValueHolder newYearsAccess = new lib.util.MutableValueHolder();
	
	private TextField menuSelector = new NumberField(6);
	
	private TextField menuList = new TextField(40);
	
	private CheckBox companySearchFlag = new CheckBox("Búsqueda de empresas ");
	
	private CheckBox newYearsFlag = new CheckBox("Acceso a nuevos ejercicios");
	
	/**
	 * Built on the first extra action and reused afterwards.
	 */
	private PopupMenu menuDialog;
	
	UserAdminForm(UsersWindow window) {
		super(window, "SYS.USERS", "Usuarios");
		this.frame = window;
		
		this.setManualUpdate(true);
		
		FieldMap map = getFieldMap();
		map.bindColumn("LOGIN", this.login);
		map.bindColumn("NAME", this.userName);
		map.bindColumn("USERGROUP", this.userGroup);
		map.bindColumn("MAXCONN", this.maxConnections = new NumberField(3));
		map.bindColumn("PASSWORD", new CheckBoxBinding(this, window));
		
		this.allowAccess.addItemListener(
				e -> setFieldEditable(this.pipz, this.allowAccess.isSelected())
			);
		
		setKeyColumn("LOGIN");
		setListColumns("LOGIN,NAME", "SYSUSERS");
		
		FieldMap detailMap = new FieldMap();
		detailMap.bindColumn("USUARIO", this.login);
		detailMap.bindColumn("MENPERMISO", this.menuPermission);
		detailMap.bindColumn("EBUSQUEDA", this.companySearch);
		detailMap.bindColumn("EACCESO", this.newYearsAccess);
		addDetailTable("USUARIO", detailMap, "USUARIOS");
		
		bindLookup(this.menuPermission, this.menuPermissionList, "MENPERMISOS");
		addLookupField(this.menuSelector, this.menuList, "MENPERMISOS", "Permisos de Menús");
		
		// A new user defaults to group DBA, an empty password, access allowed and both permission
		// flags off.
		setDefaultValue(this.userGroup, "DBA");
		
		setDefaultValue(this.pipz, "");
		
		setDefaultValue(this.allowAccess, Boolean.valueOf(true));
		setFieldEditable(this.allowAccess, true);
		
		setFieldEditable(this.menuSelector, true);
		
		setFieldEditable(this.companySearchFlag, true);
		setDefaultValue(this.companySearchFlag, Boolean.valueOf(false));
		
		setFieldEditable(this.newYearsFlag, true);
		setDefaultValue(this.newYearsFlag, Boolean.valueOf(false));
		
		// Only an administrator context may edit the connection limit.
		setFieldEditable(this.maxConnections, getContext().isAdmin());
		
		setDefaultProvider(this.maxConnections, (lib.util.ObjectHolder) () ->
				ajustarMaxConn()
			);
		
		// Only for new records: logins WEBUSER and HORAS get no group, and WEBUSER also gets a
		// preset password.
		addFieldListener(this.login, () -> {
			String login = this.login.getString();
			if(isNew()) {
				if("WEBUSER".equals(login) || "HORAS".equals(login)) {
					this.userGroup.setObject((Object) null);
					if("WEBUSER".equals(login)) this.pipz.setObject("webuser");
				}
			}
		});
	}
	
	/**
	 * Default connection limit: 50 for WEBUSER, 5 for any other login, including an empty one.
	 */
	private int ajustarMaxConn() {
		if("WEBUSER".equals(this.login.getString()))
			return 50;
		return 5;
	}
	
	/**
	 * Places the frame's toolbar under the fields and registers the menu selector with the frame.
	 */
	final void buildLayout() {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		
		panel.addRow("Usuario:", this.login);
		FormUtils.linkComponents(this.login, this.userGroup);
		panel.addField("  Máx. conexiones:", this.maxConnections);
		panel.addField(" ", this.allowAccess);
		panel.addRow("Grupo:", this.userGroup);
		panel.addField("  Clave:", this.pipz);
		panel.addRow("Nombre:", this.userName);
		panel.addGap(4);
		panel.addFields("Permisos:", this.companySearchFlag, this.newYearsFlag);
		panel.addFields("''  Menús:", this.menuSelector, this.menuList);
		
		panel.setIcon(AppIcons.USERS);
		this.frame.registerComponents(this.menuSelector);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(panel, BorderLayout.NORTH);
		mainPanel.add(this.frame.toolbar.buildPanel(), BorderLayout.CENTER);
		
		getContentPanel().add(mainPanel);
	}
	
	@Override
	public void loadExtraFields() {
		// After this copy, controls and holders match, so updateRecord sees no change until the
		// user edits one.
		this.menuSelector.setObject(this.menuPermission.getObject());
		this.menuList.setObject(this.menuPermissionList.getObject());
		this.companySearchFlag.setObject(this.companySearch.getObject());
		this.newYearsFlag.setObject(this.newYearsAccess.getObject());
	}
	
	@Override
	public void insertRecord() { // create
		this.saveUser("CREATE");
	}
	
	@Override
	public void updateRecord() { // alter
		// ALTER runs only if the bound fields changed or any of the three extra controls differs
		// from its holder. For example, toggling only the company-search flag still triggers it;
		// with no change nothing is called.
		if(!this.getFieldMap().equals(this.getOriginalFieldMap())
				|| !lib.util.ObjectEquality.isEqual(this.menuSelector.getObject(), this.menuPermission.getObject())
				|| !lib.util.ObjectEquality.isEqual(this.companySearchFlag.getObject(), this.companySearch.getObject())
				|| !lib.util.ObjectEquality.isEqual(this.newYearsFlag.getObject(), this.newYearsAccess.getObject()))
			this.saveUser("ALTER");
	}
	
	@Override
	public void deleteRecord() { // drop
		this.saveUser("DROP");
	}
	
	private void saveUser(final String op) {
		// The DBA user keeps the values of its original row.
		if("DBA".equals(this.login.getObject()))
			this.getFieldMap().copyFrom(this.getOriginalFieldMap());
		
		// New and original PASSWORD values, compared below to tell the procedure whether the
		// password changed.
		String npipz = this.getFieldMap().getString("PASSWORD");
        String opipz = this.getOriginalFieldMap().getString("PASSWORD");
		
		// Ten arguments in order: operation, login, name, group, password, password-changed flag,
		// connection limit, menu permission, company search, new-year access.
		try(PreparedStatement st = this.getConnection().prepareStatement("CALL USER_ADMIN (?,?,?,?,?,?,?,?,?,?)")) {
			int i = 0;
			st.setObject(++i, op);
			st.setObject(++i, this.login.getObject());
			st.setObject(++i, this.userName.getObject());
			st.setObject(++i, this.userGroup.getObject());
			st.setObject(++i, npipz);
			// True only when the two values differ; two nulls give false.
			st.setObject(++i, Boolean.valueOf( !lib.util.ObjectEquality.isEqual(npipz, opipz) ));
			st.setObject(++i, this.maxConnections.getObject());
			st.setObject(++i, this.menuSelector.getObject());
			st.setObject(++i, this.companySearchFlag.getObject());
			st.setObject(++i, this.newYearsFlag.getObject());
			
			// The procedure returns its messages as a result set.
			ResultSet rs = st.executeQuery();
			while(rs.next())
				System.out.println(rs.getString("MESSAGE"));
			
			// for update menu permissions if the record is resaved.
			this.menuPermission.setObject(this.menuSelector.getObject());
		}
		catch(Exception e) {
			// Rethrown unchecked, since insertRecord, updateRecord and deleteRecord declare no
			// checked exceptions.
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public void runExtraAction() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		final String login = this.login.getString();
		// No login, WEBUSER and HORAS get no extra action.
		if(login == null || "WEBUSER".equals(login) || "HORAS".equals(login))
			return;
		
		// DBA and ADMIN skip the menu and are only offered full access.
		if("DBA".equals(login) || "ADMIN".equals(login)) {
			this.confirmGrantAll(login);
			return;
		}
		
		final String ALL = "Permitir el acceso a todas las bases de datos";
		final String RDO = "Permitir acceso de sólo lectura";
		
		if(this.menuDialog == null) {
			this.menuDialog = new PopupMenu(this.getContext(), "Usuarios - Menú");
			this.menuDialog.addOption(ALL);
			this.menuDialog.addOption(RDO);
		}
		
		// A dismissed dialog or any other answer matches neither option and does nothing.
		final Object op = this.menuDialog.showDialog();
		if(ALL.equals(op))
			this.confirmGrantAll(login);
		else if(RDO.equals(op))
			this.confirmReadOnly(login);
	}
	
	private void confirmGrantAll(String login) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		if(Dialogs.confirm(this.frame, this.frame.getTitle(), "¿Desea permitir el acceso al usuario " + login + " a todas las bases de datos?",
				"Sí", "No", Dialogs.QUESTION)) {
			this.runUserAdmin("GRANT", login);
		}
	}
	
	private void confirmReadOnly(String login) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		if(Dialogs.confirm(this.frame, this.frame.getTitle(), "¿Desea que el usuario " + login + " tenga acceso de sólo lectura?",
				"Sí", "No", Dialogs.QUESTION)) {
			this.runUserAdmin("READONLY", login);
		}
	}
	
	@SneakyThrows
	private void runUserAdmin(final String op, final String login) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		this.runAction(() -> {
			// The operation is part of the statement text and the login its only parameter, a
			// two-argument form of the call unlike saveUser's ten.
			try(PreparedStatement st = this.getConnection().prepareStatement("CALL USER_ADMIN ('" + op + "',?)")) {
				st.setObject(1, login);
				
				// The procedure returns its messages as a result set.
				ResultSet rs = st.executeQuery();
				while(rs.next())
					System.out.println(rs.getString("MESSAGE"));
			}
			catch(Exception e) {
				throw sneakyThrow(e);
			}});
		// Reloads after the action so the form shows the row as it now stands.
		this.reload();
	}
	
	/**
	 * Asks whether the password of the user should be changed when it differs from the stored one.
	 */
	@Override
	public boolean canClose() throws IOException, SQLException {
		// New records close without any password question.
		if(isNew()) return true;
		
		final String login = this.login.getString();
		final String npipz = this.pipz.getPasswordText();
		final String opipz = this.getOriginalFieldMap().getString("PASSWORD");
		
		// For any user but DBA with a changed password, the dialog's answer decides and the
		// inherited check is skipped; otherwise the inherited check decides.
		if(!"DBA".equals(login)
				&& !lib.util.ObjectEquality.isEqual(npipz, opipz))
			return Dialogs.confirm(this.frame, this.getCaption(), "¿Desea cambiar la clave del usuario?",
					 "Sí", "No", Dialogs.QUESTION);
		
		return super.canClose();
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast rethrows the original exception; the return type only allows "throw
		// sneakyThrow(e)" at call sites.
		throw (T) thrown;
	}
	
}
