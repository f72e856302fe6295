package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import lib.util.XDate;

/**
 * General parameters of the company that the program runs on, read at the start with the
 * management parameters (ManagementParams): the accounting parameters (PARCONT row 1: NIVMOV, the
 * length of the accounts, and GCLIENTES, the prefix of the customer accounts, whose difference is
 * the length of the codes of customers, suppliers and the rest; FECHA0 to FECHA13, the dates of
 * the fiscal year, FECHA0 its opening, FECHA1 to FECHA12 its month ends and FECHA13 its
 * last date; EMPRESA, the company's name; MONEDA, its currency in
 * MONEDAS; DNICIF and the address), the VAT parameters (PARIVA row 1) and the VAT types
 * (IVATIPOS). The windows ask it for the width of the code fields under many names. Static
 * members hold what is program-wide: the navigation layout, whether accounting is on (a module
 * "cont" in the environment) and the user.
 */
public class Session implements AppConfig
{
	private static boolean logEnabled = true;
	private static volatile boolean reading;
	private static volatile Session current;

	private final int accountLength;
	private final String customerPrefix;
	private final XDate[] periodDates = new XDate[14];
	private final String companyName;
	private final String cif, address, address2, postalCode, city, province;
	private final Integer currencyId;
	private String currency;
	private final boolean signing;
	private final Settings settings;
	private final TaxTable taxTable = new TaxTable();
	private volatile XDate workDate;

	/** Reads the row of the management parameters query (see columns, tables, joinCondition). */
	public Session(ResultSet rs, FieldMap options) throws SQLException
	{
		accountLength = rs.getInt("PARCONT.NIVMOV");
		String prefix = rs.getString("PARCONT.GCLIENTES");
		customerPrefix = prefix == null ? "" : prefix.trim();
		for (int i = 0; i < periodDates.length; i++)
			periodDates[i] = XDate.get(rs.getObject("PARCONT.FECHA" + i));
		companyName = rs.getString("PARCONT.EMPRESA");
		cif = rs.getString("PARCONT.DNICIF");
		address = rs.getString("PARCONT.DOMICILIO");
		address2 = rs.getString("PARCONT.DOMICILIO2");
		postalCode = rs.getString("PARCONT.CPOSTAL");
		city = rs.getString("PARCONT.POBLACION");
		province = rs.getString("PARCONT.PROVINCIA");
		currencyId = (Integer) rs.getObject("PARCONT.MONEDA");
		signing = rs.getBoolean("PARVENTAS.TBAI");
		settings = new Settings(rs, taxTable);
		Connection conn = rs.getStatement().getConnection();
		loadTaxTypes(conn);
		currency = lookUp(conn, "SELECT SIMBOLO FROM MONEDAS WHERE CODIGO=?", currencyId);
		current = this;
	}

	/** The parameters of the company of a window's context. */
	public Session(AppContext context)
	{
		this(context.getEnvironment());
	}

	protected Session(Session other)
	{
		accountLength = other.accountLength;
		customerPrefix = other.customerPrefix;
		System.arraycopy(other.periodDates, 0, periodDates, 0, periodDates.length);
		companyName = other.companyName;
		cif = other.cif;
		address = other.address;
		address2 = other.address2;
		postalCode = other.postalCode;
		city = other.city;
		province = other.province;
		currencyId = other.currencyId;
		currency = other.currency;
		signing = other.signing;
		settings = other.settings;
		taxTable.rates.addAll(other.taxTable.rates);
		taxTable.surcharge = other.taxTable.surcharge;
	}

	private void loadTaxTypes(Connection conn) throws SQLException
	{
		try (Statement st = conn.createStatement())
		{
			ResultSet rs = st.executeQuery("SELECT CODIGO,PORCENT,REQUIV FROM IVATIPOS ORDER BY CODIGO");
			while (rs.next())
				taxTable.rates.add(new TaxRate(rs.getInt(1), rs.getBigDecimal(2), rs.getBigDecimal(3)));
		}
	}

	/** The text of the first column of a row found by its code, or null. */
	private static String lookUp(Connection conn, String sql, Integer code) throws SQLException
	{
		if (code == null)
			return null;
		try (PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setObject(1, code);
			ResultSet rs = ps.executeQuery();
			String text = rs.next() ? rs.getString(1) : null;
			return text == null ? null : text.trim();
		}
	}

	// ---- the part of the management parameters query that this class reads ----

	public static String columns()
	{
		StringBuilder sql = new StringBuilder("PARCONT.NIVMOV,PARCONT.GCLIENTES");
		for (int i = 0; i <= 13; i++)
			sql.append(",PARCONT.FECHA").append(i);
		sql.append(",PARCONT.EMPRESA,PARCONT.DNICIF,PARCONT.DOMICILIO,PARCONT.DOMICILIO2");
		sql.append(",PARCONT.CPOSTAL,PARCONT.POBLACION,PARCONT.PROVINCIA,PARCONT.MONEDA");
		sql.append(",PARIVA.REGASIR,PARIVA.REGCOB,PARIVA.PORRET,PARIVA.REQUIV");
		return sql.toString();
	}

	public static String tables()
	{
		return "PARCONT,PARIVA";
	}

	public static String joinCondition()
	{
		return "1*=PARCONT.CODIGO AND 1*=PARIVA.CODIGO";
	}

	/**
	 * The options that the frame passes to the parameters: the database keeps none apart from the
	 * parameter tables that ManagementParams reads, so the set starts empty.
	 */
	public static FieldMap load(Connection conn) throws SQLException
	{
		return new FieldMap();
	}

	// ---- program-wide state ----

	public static void setLogEnabled(boolean enabled) { logEnabled = enabled; }

	/** Set while the parameters are being read. */
	public static void setReading(boolean value) { reading = value; }

	/** The side panel is the navigation menu when the system property fact.navegacion is true. */
	public static boolean useNavigationMenu() { return Boolean.getBoolean("fact.navegacion"); }

	/** Accounting is on when the environment that started the program has the module "cont". */
	/** The modules of the running program, key and label, as AppEnvironment adds them. */
	static final java.util.Map<String, String> modules = new java.util.LinkedHashMap<>();
	public static boolean hasAccounting() { return modules.containsKey("cont"); }
	public static boolean isAccountingEnabled() { return hasAccounting(); }
	public static boolean accountingEnabled() { return hasAccounting(); }

	/** Whether the user of the running frame is an administrator. */
	public static boolean isAdmin() { return UserRights.current().isAdmin(); }

	public boolean hasPermission(String option) { return UserRights.current().hasPermission(option); }

	/** The parameters loaded last (those of the running frame). */
	static Session current() { return current; }

	// ---- code lengths ----

	/** Length of the codes of customers, suppliers and the rest: the account length less the prefix. */
	public int getCodeLength() { return Math.max(1, accountLength - customerPrefix.length()); }

	public int clientCodeLength() { return getCodeLength(); }
	public int clientCodeWidth() { return getCodeLength(); }
	public int clientDigits() { return getCodeLength(); }
	public int codeDigits() { return getCodeLength(); }
	public int codeLength() { return getCodeLength(); }
	public int getClientCodeDigits() { return getCodeLength(); }
	public int getClientCodeLength() { return getCodeLength(); }
	public int getClientCodeWidth() { return getCodeLength(); }
	public int getCodeDigits() { return getCodeLength(); }
	public int getCodeWidth() { return getCodeLength(); }
	public int getCompanyCode() { return getCodeLength(); }
	public int getContactCodeLength() { return getCodeLength(); }
	public int getContactLength() { return getCodeLength(); }
	public int getCustomerCodeWidth() { return getCodeLength(); }
	public int getCustomerCodeLength() { return getCodeLength(); }
	public int customerCodeLength() { return getCodeLength(); }
	public int getCustomerDigits() { return getCodeLength(); }
	public int getLength() { return getCodeLength(); }
	public int getOperatorLength() { return getCodeLength(); }
	public int getOperatorDigits() { return getCodeLength(); }
	public int operatorCodeLength() { return getCodeLength(); }
	public int operatorDigits() { return getCodeLength(); }
	public int codeSize() { return getCodeLength(); }
	public int operarioDigits() { return getCodeLength(); }
	public int providerCodeLength() { return getCodeLength(); }
	public int getSupplierCodeLength() { return getCodeLength(); }
	public int getBankCodeLength() { return getCodeLength(); }

	/** Length of the accounts (PARCONT.NIVMOV). */
	public int getAccountDigits() { return accountLength; }
	public int getAccountLength() { return accountLength; }
	public int getAccounts() { return accountLength; }

	// ---- years and periods ----

	/** The fiscal year: the year of the first period date. */
	public int getYear() { return periodDates[0] == null ? new XDate().getAnyo() : periodDates[0].getAnyo(); }
	public int getCurrentYear() { return getYear(); }

	/** The fiscal year of a date: this year's inside its dates, else the date's own year. */
	public int getYear(XDate date)
	{
		if (date == null)
			return getYear();
		XDate first = periodDates[0], last = periodDates[13];
		if (first != null && last != null && date.compareTo(first) >= 0 && date.compareTo(last) <= 0)
			return getYear();
		return date.getAnyo();
	}

	public int yearOf(XDate date) { return getYear(date); }
	public int getYearOf(XDate date) { return getYear(date); }
	public int getFiscalYear(XDate date) { return getYear(date); }

	/** Date of a period: 0 the opening, 1 to 12 the month ends, 13 the last date allowed. */
	public XDate getPeriodDate(int period) { return periodDates[period]; }
	public XDate getMonthDate(int period) { return periodDates[period]; }

	/** Start of the fiscal year, moved by a number of years. */
	public XDate getYearStart(int yearsAdded)
	{
		XDate start = periodDates[0] == null ? new XDate(getYear() * 10000 + 101) : periodDates[0];
		return new XDate((start.getAnyo() + yearsAdded) * 10000 + start.getMes() * 100 + start.getDia());
	}

	/**
	 * The date last entered in a registered date field; before that, today, or the last date of
	 * the fiscal year when today falls after it.
	 */
	public XDate getWorkDate()
	{
		if (workDate != null)
			return workDate;
		XDate today = new XDate(), last = periodDates[12];
		return last != null && today.compareTo(last) > 0 ? last : today;
	}

	/** A date field whose dates become the work date. */
	public void registerDateField(Object form, TextField dateField)
	{
		dateField.addChangeListener(advance -> {
			XDate date = XDate.get(dateField.getObject());
			if (date != null)
				workDate = date;
			return true;
		});
	}

	/** The year field follows the fiscal year of the date entered. */
	public void bindYear(Object form, TextField yearField, TextField dateField)
	{
		dateField.addChangeListener(advance -> {
			XDate date = XDate.get(dateField.getObject());
			if (date != null)
				yearField.setObject(getYear(date));
			return true;
		});
	}

	public void bindPeriodDate(Object form, TextField yearField, TextField dateField) { bindYear(form, yearField, dateField); }
	public void linkYear(Object form, TextField yearField, TextField dateField) { bindYear(form, yearField, dateField); }
	public void bindYearToDate(Object form, TextField yearField, TextField dateField) { bindYear(form, yearField, dateField); }
	public void linkYearToDate(Object form, TextField yearField, TextField dateField) { bindYear(form, yearField, dateField); }
	public void linkYearAndDate(Object form, TextField yearField, TextField dateField) { bindYear(form, yearField, dateField); }

	/**
	 * As bindYear while the check box (a new record) is on; a new record must then have a date
	 * inside the fiscal year.
	 */
	public void checkDateYear(Object form, TextField yearField, TextField dateField, CheckBox newRecord, String label)
	{
		dateField.addChangeListener(advance -> {
			if (!newRecord.isSelected())
				return true;
			XDate date = XDate.get(dateField.getObject());
			if (date == null)
				return true;
			if (getYear(date) != getYear())
			{
				Dialogs.showMessage(dateField, label, "La fecha no pertenece al ejercicio " + getYear() + ".",
					"Aceptar", Dialogs.ERROR);
				return false;
			}
			yearField.setObject(getYear(date));
			return true;
		});
	}

	public void bindYearDate(Object form, TextField yearField, TextField dateField, CheckBox newRecord, String label)
	{
		checkDateYear(form, yearField, dateField, newRecord, label);
	}

	// ---- printing ----

	public int getLeftMargin() { return 0; }
	public int getDefaultMargin() { return 0; }
	public int defaultMargin() { return 0; }

	// ---- company ----

	public String getCompanyName() { return companyName; }
	public String getName() { return companyName; }
	public String getCompany() { return companyName; }
	public String getCif() { return cif; }
	public String getTaxId() { return cif; }
	public String getAddress() { return address; }
	public String getAddress2() { return address2; }
	public String getPostalCode() { return postalCode; }
	public String getCity() { return city; }
	public String getProvince() { return province; }
	public String getCurrency() { return currency; }
	public String currencyCode() { return currency; }
	public String getCurrencySymbol() { return currency; }

	/** Whether invoices are signed (TicketBAI on). */
	public boolean isSigningEnabled() { return signing; }
	public boolean usesTicketBai() { return signing; }
	public boolean isTicketBaiEnabled() { return signing; }
	public boolean isInvoiceSigningEnabled() { return signing; }
	public boolean hasWebModule() { return settings.isWebEnabled(); }
	public Integer getShippingVatType() { return settings.getSalesShippingVat(); }
	public Integer getPackagingVatType() { return settings.getSalesPackagingVat(); }
	public lib.util.SmtpMailer getMailSettings() { return settings.getSalesMailer(); }
	public Settings getParameters() { return settings; }

	// ---- VAT ----

	public Settings getSettings() { return settings; }
	public Settings settings() { return settings; }
	public Settings getDefaults() { return settings; }
	public TaxTable getTaxTable() { return taxTable; }
	public TaxTable rateTable() { return taxTable; }
	public TaxTable vatRates() { return taxTable; }
	public TaxTable getTaxRates() { return taxTable; }
	public TaxTable getTaxTypes() { return taxTable; }
	public TaxTable vatTable() { return taxTable; }
	public TaxTable taxTypes() { return taxTable; }
	public Settings getAccountingSettings() { return settings; }
	public Settings getVatSettings() { return settings; }
	public String getDefaultSeries() { return settings.defaultSeries(); }

	/** A line with the company and fiscal year, for the forms that show them. */
	public javax.swing.JComponent getInfoPanel() { return new javax.swing.JLabel(companyName + " - Ejercicio " + getYear()); }

	/** The VAT types (IVATIPOS), found by their code. */
	public static class TaxTable
	{
		final List<TaxRate> rates = new ArrayList<>();
		boolean surcharge;

		public TaxRate byCode(int code)
		{
			for (TaxRate rate : rates)
				if (rate.code == code)
					return rate;
			throw new IllegalArgumentException("No existe el tipo de IVA " + code + ".");
		}

		public TaxRate getRate(int code) { return byCode(code); }
		public TaxRate getTaxRow(int code) { return byCode(code); }
		public TaxRate getTaxType(int code) { return byCode(code); }
		public TaxRate entry(int code) { return byCode(code); }
		public TaxRate find(int code) { return byCode(code); }
		public TaxRate get(int code) { return byCode(code); }

		/** Whether the equivalence surcharge applies (PARIVA.REQUIV). */
		public boolean usesSurcharge() { return surcharge; }
	}
}
