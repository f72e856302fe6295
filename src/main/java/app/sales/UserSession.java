package app.sales;

import javax.swing.JComponent;

import lib.util.SmtpMailer;

/**
 * The parameters of the session as the document windows see them: ManagementParams is the one
 * implementation, and this class gives its values under the names the windows use.
 */
public abstract class UserSession
{
	public abstract Session getGeneralParams();
	public abstract int getCompanyCode();
	public abstract int getIvaTypeId();
	public abstract int getMeasureWeight();
	public abstract SalesParams getSalesParams();
	public abstract PurchaseSettings getPurchaseParams();
	public abstract Integer getPeriodId(lib.util.XDate date);

	public Session getEnvironment() { return getGeneralParams(); }
	public Session getSession() { return getGeneralParams(); }
	public Session getCompany() { return getGeneralParams(); }
	public AppConfig getConfig() { return getGeneralParams(); }
	public AppConfig getOptions() { return getGeneralParams(); }
	public Settings getSettings() { return getGeneralParams().getSettings(); }
	public Settings settings() { return getGeneralParams().getSettings(); }

	public int getCodeLength() { return getGeneralParams().getCodeLength(); }
	public int codeLength() { return getCodeLength(); }
	public int getCodeDigits() { return getCodeLength(); }
	public int getLength() { return getCodeLength(); }
	public int codeDigits() { return getCodeLength(); }
	public int clientCodeLength() { return getCodeLength(); }
	public int getSupplierCodeWidth() { return getCodeLength(); }

	/** The default VAT type (PARGEST.TIPOIVA). */
	public int getDefaultIvaType() { return getIvaTypeId(); }
	public int getDefaultVatType() { return getIvaTypeId(); }
	public int defaultTaxType() { return getIvaTypeId(); }
	public int defaultVatType() { return getIvaTypeId(); }

	public int getMeasureWidth() { return getMeasureWeight(); }
	public int getMaxLength() { return getMeasureWeight(); }

	/** Decimals of the units (PARGEST.ESCALAU). */
	public abstract int getScaleUnit();
	public int getUnitDecimals() { return getScaleUnit(); }

	/** The settings of the user's work: the default series and the rest. */
	public Settings currentUser() { return getSettings(); }
	public Settings getTaxSettings() { return getSettings(); }

	/** The defaults of the documents of the sales (their warehouse and series). */
	public SalesParams getDefaults() { return getSalesParams(); }

	/** The sales parameters of this terminal (its warehouse and series). */
	public SalesParams getTerminal() { return getSalesParams(); }

	public UserSession services() { return this; }
	public SmtpMailer smtpMailer() { return getSalesParams().getMailConfig(); }

	/** No field rule of the session applies beyond the fields' own. */
	public void applyFieldRules(JComponent[] fields) { }
}
