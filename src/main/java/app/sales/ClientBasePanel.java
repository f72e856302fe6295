package app.sales;

import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ConstantValueHolder;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * Ficha de un tercero con sus datos de contacto (CONTACTOS, ligados por el tipo y el código) y su
 * propia tabla, que la subclase liga en {@link #init()}. It holds the contact and economic fields
 * that every kind of client form shows, and the general panels that lay them out.
 */
public abstract class ClientBasePanel extends BaseForm
{
	/** Contact type: the first letter of the party's table. */
	protected final ObjectHolder type;
	protected TextField code;
	protected TextField fiscalName = new TextField(40);
	protected TextField tradeName = new TextField(40);
	protected TextField address = new TextField(40);
	protected TextField address2 = new TextField(40);
	protected TextField postalCode = new TextField(8, true);
	protected TextField city = new TextField(40);
	protected TextField province = new TextField(40);
	protected TextField country = new TextField(40);
	protected TextField countryCode = new TextField(2, true);
	protected TextField phone = new TextField(15);
	protected TextField email = new TextField(40);
	protected NifField taxId = new NifField();
	/** Accounting account of the party; null without accounting. */
	protected TextField accountField;
	protected CheckBox vatIncluded = new CheckBox("IVA");
	protected TextField currency = new NumberField(3);
	protected TextField currencyName = new TextField(20);
	protected TextField paymentMethod = new NumberField(2);
	protected TextField paymentMethodName = new TextField(30);
	protected NumberField fixedDay1 = new NumberField(2);
	protected NumberField fixedDay2 = new NumberField(2);
	protected DecimalField paymentsPending = new DecimalField(9, 2);
	protected TextAreaPanel notes = new TextAreaPanel();
	protected TabbedPane tabs = new TabbedPane();
	/** First and last fields of the general panel, and the last of the "Otros" tab, for the focus order. */
	protected JComponent firstGeneralField = address;
	protected JComponent lastGeneralField = email;
	protected JComponent dependentField = email;
	protected JComponent lastOtherField = email;
	private final String title;
	private ActionBar documents;

	/** @param partyColumn the column by which the party's own tables name it (CLICUBAN's CLIENTE) */
	protected ClientBasePanel(ClientForm3 parent, String table, String partyColumn, String title)
	{	super(parent, table, title);
		this.title = title;
		type = new ConstantValueHolder(table.substring(0, 1));
		code = new NumberField(parent.session.clientCodeLength());
		if (Session.hasAccounting())
			accountField = new AccountField(parent.session);
	}

	/** Binds the contact data; the subclass binds its own table after calling it. */
	protected void init()
	{	FieldMap contact = new FieldMap();
		contact.add("TIPO",		type);
		contact.add("CODIGO",		code);
		contact.add("NOMBREF",	fiscalName);
		contact.add("NOMBREC",	tradeName);
		contact.add("DOMICILIO",	address);
		contact.add("DOMICILIO2",	address2);
		contact.add("CPOSTAL",	postalCode);
		contact.add("POBLACION",	city);
		contact.add("PROVINCIA",	province);
		contact.add("PAIS",		country);
		contact.add("CODPAIS",	countryCode);
		contact.add("TELEFONO1",	phone);
		contact.add("EMAIL",		email);
		contact.add("DNICIF",		taxId);
		contact.add("OBSERV",		notes);
		if (accountField != null)
			contact.add("CONTRAP",	accountField);
		addDetailTable("TIPO,CODIGO", contact, "CONTACTOS");
		setRequired(fiscalName, "Nombre fiscal");
		// CONTACTOS.CODPAIS may not be empty: a new party is Spanish unless told otherwise.
		setDefault(countryCode, "ES");
		addNameLookup(currency, currencyName, "MONEDAS", "Moneda");
		addNameLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");
		setFieldEnabled(paymentsPending, false);
		addLoadListener(this::loadWebPassword);
		configureDefaults();
	}

	/** Sets the default values of new records; none here. */
	protected void configureDefaults()
	{
	}

	/** Shows the stored web password after each load; only forms with a web shop have one. */
	public void loadWebPassword()
	{
	}

	/** Whether the record may be saved; a subclass asks about the changes, those kept apart from the fields too. */
	public boolean checkUnsavedChanges() throws IOException, SQLException
	{	return super.canClose();
	}

	/** Guardar asks it where Representantes ask theirs (BaseForm.update): Sí saves, No keeps the changes unsaved. */
	@Override
	public boolean confirmarCambios() throws IOException, SQLException
	{	return confirming || checkUnsavedChanges();
	}

	private boolean confirming;

	/** A record that the form's own job confirms (Menú > Tarifa especial) is saved without the question. */
	@Override
	public void confirmRecord() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.io.UnsupportedEncodingException, java.net.SocketException, SQLException
	{	confirming = true;
		try
		{	super.confirmRecord();
		}
		finally
		{	confirming = false;
		}
	}

	/** The search columns of the party's list, read from {@code table}. */
	public void setSearchFields(String columns, String table)
	{	setSearchFields(columns);
	}

	/** Binds the party's own table, keyed by {@code keys}. */
	protected void setMainTable(String keys, FieldMap map, String table)
	{	FieldMap fields = getFieldMap();
		for (int i = 1; i <= map.size(); i++)
			fields.put(map.getNameAt(i), map.holder(map.getNameAt(i)));
		setKeyFields(keys);
	}

	/** Ends the binding: from here on the form follows the changes of its fields. */
	protected void completeBinding()
	{	for (int i = 1; i <= getFieldMap().size(); i++)
			wrapField(getFieldMap().holder(getFieldMap().getNameAt(i)));
	}

	/** A check run before each save. */
	protected void addCheck(ThrowingRunnable check)
	{	addValidator(code, check);
	}

	/** Whether a tax ID has been entered. */
	protected boolean hasCompanyTaxId()
	{	String id = taxId.getString();
		return id != null && !id.trim().isEmpty();
	}

	/** Lays the tabs of the form; the subclass adds them. */
	protected abstract void buildTabs();

	protected JComponent buildHeader()
	{	FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Código:", code);
		form.addRow("Nombre fiscal:", fiscalName);
		form.addRow("''  Comercial:", tradeName);
		return form;
	}

	protected JComponent buildGeneralPanel()
	{	FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Domicilio:", address);
		form.addRow("'' :", address2);
		form.addRow("Código postal:", postalCode);
		form.addRow("Población:", city);
		form.addRow("Provincia:", province);
		form.addRow("País:", countryCode, country);
		form.addRow("Teléfono:", phone);
		form.addRow("NIF:", taxId);
		form.addRow("e-mail:", email);
		return form;
	}

	/** The documents kept for the party shown. */
	protected JComponent buildDocumentsPanel()
	{	if (documents == null)
			documents = new ActionBar(this, this);
		return documents.buildDocumentsPanel();
	}

	public String getFormTitle()
	{	return title;
	}

	public boolean isViewOnly()
	{	return isReadOnly();
	}

	/** A join to {@code table} whose missing row is reported under {@code label}. */
	public void addLabeledJoin(String keys, FieldMap map, String table, String label)
	{	addJoin(keys, map, table, label);
	}

	public void addLabeledDetail(String keys, FieldMap map, String table, String label)
	{	addLinkedTable(keys, map, table, label);
	}

	public void addDetail(String keys, FieldMap map, String table)
	{	addDetailTable(keys, map, table);
	}

	/** Runs {@code handler} when the value of {@code field} is committed; it may refuse it by throwing. */
	public void addCommitHandler(ObjectHolder field, ThrowingRunnable handler)
	{	addChangeListener(field, handler);
	}

	/** Every record takes {@code value} in {@code field}. */
	public void setFixedValue(ObjectHolder field, Object value)
	{	setDefault(field, value);
		field.setObject(value);
	}

	public void lockField(Object field)
	{	setFieldEnabled(field, false);
	}

	/** Writes {@code value} to {@code column} of the record with the next save. */
	public void setColumnValue(String column, Object value)
	{	getFieldMap().put(column, value);
	}
}
