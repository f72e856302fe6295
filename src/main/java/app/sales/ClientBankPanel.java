/*
 * Edits the bank accounts of one client in CLICUBAN, with rows keyed by CLIENTE and CODIGO under
 * the client panel as master. Each IBAN change rebuilds the masked display key stored in CLAVE,
 * and the last* fields cache the inputs so the key is rebuilt only when one of them differs.
 * afterLoad reseeds that cache and clear empties it. The Cuenta por defecto checkbox is read from
 * and written back to the client panel: save and delete copy or clear the client's default-account
 * fields and save the client at once.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lombok.SneakyThrows;

/** A panel to be embedded in a client form to include the client's bank account(s).
* It uses the table CLICUBAN.
*/
class ClientBankPanel extends BaseAccessPanel
{
	/**
	 * Row code (CODIGO), compared with the client's default account to tell whether this row is
	 * the default.
	 */
	private MutableValueHolder code = new MutableValueHolder();
	private TextField iban = new TextField(34, true);
	private TextField bankEntity =new NumericField(4, true);
	private TextField branch = new NumericField(4, true);
	private TextField checkDigits = new NumericField(2, true);
	private TextField account = new NumericField(10, true);
	private TextField bic = new TextField(11, true);
	/**
	 * Sized 11, but the constructor lifts the field's own limit and accepts up to 35 characters.
	 */
	private TextField mandateId = new TextField(11);
	private TextField signDate = new DateField();
	private TextField name = new TextField(40);
	private TextField address = new TextField(40);
	private TextField address2 = new TextField(40);
	private TextField postalCode = new TextField(8, true);
	private TextField city = new TextField(40);
	private TextField province = new TextField(40);
	private TextField countryCode = new TextField(2);
	private TextField countryName = new TextField(40);
	private TextField key = new TextField(40);
	private CheckBox defaultAccount = new CheckBox("Cuenta por defecto");
	/**
	 * Inputs used for the last key built; updateMaskedIban returns early while all four still
	 * match.
	 */
	private String lastIban, lastEntity, lastBranch, lastAccount;
	final ClientForm3 owner;

	ClientBankPanel(ClientForm3 parent)
	{	super(parent, "CLICUBAN", "Bancos");
		owner = parent;
		mandateId.setLimitLength(false);
		// The change listener cannot declare checked exceptions, so the SQLException is rethrown
		// through sneakyThrow as it is.
		onFieldChange(mandateId, () ->
		{	try
			{	if (mandateId.getText().length()> 35)
					throw new SQLException("El ID del mandato no debe superar los 35 caracteres.");
			}
			catch (Throwable ex)
			{	throw sneakyThrow(ex);
			}
		});
		buildUi();
	}

	private void buildUi()
	{	mapFields(getFieldMap());
		setKeyFields("CLIENTE,CODIGO");
		// Rows follow the client panel, linked through its CODIGO.
		setMaster(owner.clientPanel, "CODIGO");
		BankAccountBinding.bind(this, iban, bankEntity, branch, checkDigits, account);
		addLookup(countryCode, countryName, "PAISES", "País");

		ColumnSet columns = getColumnSet();
		columns.addHiddenKey("CODIGO", "", "CLIENTE,CODIGO");
		columns.addCodeColumn("IBAN", "IBAN", 4);
		columns.addTextColumn("CLAVE", "Clave", 20);
		columns.addTextColumn("NOMBRE", "Banco", 20);
		// Shows an X against the row whose CODIGO equals the CUEBAN in the client panel's saved
		// field map, marking the default account in the list.
		columns.addComputedColumn("", 1,
				dr ->
				{	return ObjectEquality.isEqual(
						owner.clientPanel.getSavedFieldMap().get("CUEBAN"),
						dr.get("CODIGO")) ? "X" : null;
				});

		// The checkbox stays enabled, and resetting the form leaves it unchecked.
		setComponentEnabled(defaultAccount, true);
		setResetValue(defaultAccount, false);
		// The key rebuild is hooked to IBAN changes. It still reads entity, branch and account,
		// and uses them when the IBAN is too short.
		onFieldChange(iban, this::updateMaskedIban);
		// The default mandate ID is the client's code, but only while the bank panel is the
		// owner's active panel; otherwise no default is offered.
		setDefaultSupplier(mandateId, (ObjectHolder)() ->
		{	Object value = owner.getActivePanel() == owner.bankPanel ?
				owner.clientPanel.getFieldMap().get("CODIGO") : null;
			return value == null ? null : value.toString();
		});
	}

	/** It composes the visible bank account key from the account components.
	*/
	private void updateMaskedIban()
	{	String iban = this.iban.getString();
		String bankEntity = this.bankEntity.getString();
		String branch = this.branch.getString();
		String account = this.account.getString();
		// Nothing is rebuilt while all four inputs equal the cached ones, which also keeps a key
		// just loaded by afterLoad as stored.
		if
		(	ObjectEquality.isEqual(iban, lastIban) &&
			ObjectEquality.isEqual(bankEntity, lastEntity) &&
			ObjectEquality.isEqual(branch, lastBranch) &&
			ObjectEquality.isEqual(account, lastAccount)
		)	return;

		lastIban = iban;
		lastEntity = bankEntity;
		lastBranch = branch;
		lastAccount = account;

		StringBuilder builder = new StringBuilder();
		boolean iban_detected = false;
		if (iban != null)
		{	builder .append("IBAN ") .append(iban);
			iban_detected = (iban.length() > 4);
		}
		// Example with a 24-character IBAN. Builder positions 17 and 18 (IBAN characters 12 and
		// 13) become asterisks. Spaces then go in at 25, 21, 17, 13 and 9, working backwards so
		// earlier offsets stay valid. After the final masking step the result is IBAN and six
		// groups of four, with the fourth group starting ** and the sixth group all asterisks.
		if (iban_detected)
		{	if (iban.length() > 18)
			{	builder.setCharAt(17, '*');
				builder.setCharAt(18, '*');
			}
			// Grouping with spaces applies only to IBANs under 29 characters; longer ones stay
			// unspaced.
			if (iban.length() < 29)
				for (int ii = (iban.length()/4)*4 -4; ii >= 4; ii -= 4)
					builder.insert(ii+5, ' ');
		}
		else if (bankEntity != null)
		{	builder .append(" " +bankEntity);
			if (branch != null)
				builder .append(" " +branch);
			builder .append(" **");
			// Example: entity 1234, branch 5678 and account 0123456789 with no IBAN give " 1234
			// 5678 **01 2345 6789". The closing step then turns the last group into ****.
			if (account != null)
			{	if (account.length() >= 2)
					builder.append(account.substring(0, 2));
				for (int ii = 2; ii < account.length(); ii+=4)
				{	if (ii+4 <= account.length())
						builder .append(" " +account.substring(ii, ii+4));
					else
						builder.append(account.substring(ii));
				}
			}
		}
		// Any result of four or more characters is cut to 40 and then has its last four characters
		// replaced with asterisks. An empty result stores null as the key.
		if (builder.length() >= 4)
		{	if (builder.length() > 40) builder.setLength(40);
			builder.setLength(builder.length() -4);
			builder.append("****");
		}
		key.setObject(builder.length() == 0 ? null : builder.toString());
	}

	private void mapFields(FieldMap dr)
	{	dr.addLinked("CLIENTE");
		dr.add("CODIGO",		code);
		dr.add("ENTIDAD",		bankEntity);
		dr.add("SUCURSAL",	branch);
		dr.add("DCONTROL",	checkDigits);
		dr.add("CUENTA",		account);
		dr.add("IBAN",		iban);
		dr.add("BIC",			bic);
		dr.add("IDMANDATO",	mandateId);
		dr.add("FECHAFIRMA",	signDate);
		dr.add("NOMBRE",		name);
		dr.add("DOMICILIO",	address);
		dr.add("DOMICILIO2",	address2);
		dr.add("CPOSTAL",		postalCode);
		dr.add("POBLACION",	city);
		dr.add("PROVINCIA",	province);
		dr.add("CODPAIS",		countryCode);
		dr.add("CLAVE",		key);
	}

	private FormPanel buildAccountPanel()
	{	FormPanel panel = new FormPanel();
		panel .addRow("CCC - Entidad:", bankEntity);
		panel .addLabel("Sucursal:");
		panel .addField(branch);
		panel .addLabel("DC:");
		panel .addField(checkDigits);
		panel .addLabel("Cuenta:");
		panel .addField(account);
		panel .addRow("IBAN:", iban);
		panel .addRow("BIC:", bic);
		panel .addLabeledField(" ", defaultAccount);
		panel .addRow("ID mandato:", mandateId);
		panel .addLabeledField(" Fecha firma:", signDate);
		panel .addRow("Banco:", name);
		panel .addRow("Clave:", key);
		FormUtils.linkFocus(key, address);
		return panel;
	}

	final JComponent buildPanel()
	{	FormPanel panel1 = buildAccountPanel();

		FormPanel panel2 = new FormPanel();
		panel2 .addRow("Domicilio:", address);
		panel2 .addRow("'' :", address2);
		panel2 .addRow("Cód. postal:", postalCode);
		panel2 .addRow("Población:", city);
		panel2 .addRow("Provincia:", province);
		panel2 .addLabeledFields("País:", countryCode, countryName);
		panel2 .addField(AppIcons.FILLER);
		owner.markLastFields(countryCode);

		TabbedPane pages = new TabbedPane();
		pages.addTab("Cuenta", panel1);
		pages.addTab("Dirección", panel2);
		setComponentEnabled(pages, true);

		SplitPanel sp1 = new SplitPanel(true);
		sp1.add(getColumnSet(), 1);
		sp1.add(pages);

		return sp1;
	}

	/**
	 * Checks the box when this row's code equals the client's default account. It also seeds the
	 * cache with the loaded values, so the stored key is kept until an input changes.
	 */
	@Override
	public void afterLoad()
	{	defaultAccount.setSelected(code.getObject().equals(owner.clientPanel.defaultBankAccount.getObject()));
		this.lastIban = iban.getString();
		this.lastEntity = bankEntity.getString();
		this.lastBranch = branch.getString();
		this.lastAccount = account.getString();
	}

	@Override
	@SneakyThrows
	public void clear()
		throws EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException,
		SocketException
	{	super.clear();
		// Emptying the cache makes the next input rebuild the key, even if it matches the previous
		// row's values.
		this.lastBranch = this.lastEntity = this.lastIban = this.lastAccount = null;
	}

	@Override
	@SneakyThrows
	public void save()
		throws ValidationException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException,
		SocketException
	{	super.save();
		// After the row is saved, a checked box copies its account data into the client panel's
		// default-account fields. An unchecked box on the row that was the default clears them. In
		// both cases the client is saved immediately; saving any other row leaves the client
		// untouched.
		if (defaultAccount.isSelected())
		{	owner.clientPanel.defaultBankAccount.setObject(code.getObject());
			owner.clientPanel.iban.setObject(iban.getObject());
			owner.clientPanel.bankEntity.setObject(bankEntity.getObject());
			owner.clientPanel.branch.setObject(branch.getObject());
			owner.clientPanel.checkDigits.setObject(checkDigits.getObject());
			owner.clientPanel.account.setObject(account.getObject());
			owner.clientPanel.bankName.setObject(name.getObject());
			owner.clientPanel.save();
		}
		else if (code.getObject().equals(owner.clientPanel.defaultBankAccount.getObject()))
		{	owner.clientPanel.defaultBankAccount.setObject(null);
			owner.clientPanel.iban.setObject((Object) null);
			owner.clientPanel.bankEntity.setObject((Object) null);
			owner.clientPanel.branch.setObject((Object) null);
			owner.clientPanel.checkDigits.setObject((Object) null);
			owner.clientPanel.account.setObject((Object) null);
			owner.clientPanel.bankName.setObject((Object) null);
			owner.clientPanel.save();
		}
	}

	/** If the removed bank account was the default one, unset the default
	* values from the client table.
	*/
	@Override
	@SneakyThrows
	public void delete()
		throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException
	{	Object deleted = code.getObject();
		super.delete();
		// Clears the client's default-account fields when the deleted row was the default (its code
		// read before the delete clears the form; CUEBAN reads back as text). As in save, the client
		// is saved immediately.
		if (deleted != null && deleted.toString().equals(String.valueOf(owner.clientPanel.defaultBankAccount.getObject())))
		{	owner.clientPanel.defaultBankAccount.setObject(null);
			owner.clientPanel.iban.setObject((Object) null);
			owner.clientPanel.bankEntity.setObject((Object) null);
			owner.clientPanel.branch.setObject((Object) null);
			owner.clientPanel.checkDigits.setObject((Object) null);
			owner.clientPanel.account.setObject((Object) null);
			owner.clientPanel.bankName.setObject((Object) null);
			owner.clientPanel.save();
		}
	}

	@Override
	protected boolean isDependent() { return true; }

	/** Rethrows a checked exception from a lambda that does not declare it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{	throw (T) thrown;
	}
}
