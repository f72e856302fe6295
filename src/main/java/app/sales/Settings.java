package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.SmtpMailer;

/**
 * The settings that the documents read from the parameters: the purchase parameters (the
 * PurchaseSettings it extends), the VAT types, what an invoice posts to accounting (PARIVA), the
 * withholding, and the sales defaults. Read with the company's parameters (Session).
 */
public class Settings extends PurchaseSettings
{
	private final Session.TaxTable taxes;
	private final boolean postEntry, postCollections;
	private final BigDecimal withholdingRate;
	private final SalesParams sales;

	Settings(ResultSet rs, Session.TaxTable taxes) throws SQLException
	{
		super(rs);
		this.taxes = taxes;
		postEntry = rs.getBoolean("PARIVA.REGASIR");
		postCollections = rs.getBoolean("PARIVA.REGCOB");
		withholdingRate = rs.getBigDecimal("PARIVA.PORRET");
		taxes.surcharge = rs.getBoolean("PARIVA.REQUIV");
		sales = new SalesParams(rs);
	}

	// ---- VAT types ----

	public Session.TaxTable taxes() { return taxes; }

	/** The equivalence surcharge applies (PARIVA.REQUIV). */
	public boolean isSurchargeEnabled() { return taxes.surcharge; }

	/** With the surcharge, the surcharge bases repeat the VAT bases, so the invoices' totals leave them out. */
	public boolean excludesSurchargeBases() { return taxes.surcharge; }
	public TaxRate getVatType(int code) { return taxes.byCode(code); }
	public TaxRate getTaxRate(int code) { return taxes.byCode(code); }
	public TaxRate getVatRate(int code) { return taxes.byCode(code); }
	public TaxRate getRate(int code) { return taxes.byCode(code); }

	/** Withholding percentage (PARIVA.PORRET). */
	public BigDecimal getWithholdingRate() { return withholdingRate == null ? BigDecimal.ZERO : withholdingRate; }

	// ---- posting to accounting ----

	public boolean isPostEntry() { return postEntry; }
	public boolean isPostEntryDefault() { return postEntry; }
	public boolean registersEntries() { return postEntry; }
	public boolean isPostCollections() { return postCollections; }
	public boolean isPostPaymentsDefault() { return postCollections; }
	public boolean registersPayments() { return postCollections; }

	// ---- sales and purchase defaults ----

	/** The series of the purchase invoices (PARCOMPRAS.FACSERIE). */
	public String getDefaultSeries() { return getInvoiceSeries(); }

	/** The series of the sales (PARVENTAS.VENSERIE). */
	public String defaultSeries() { return sales.getSalesSeries(); }
	public boolean isTicketBaiEnabled() { return sales.isTbai(); }
	public String getDefaultIvaSeries() { return sales.getIvaSeries(); }
	public Integer getWarehouse() { return getStoreId(); }
	public Integer getDefaultWarehouse() { return sales.getWarehouse(); }

	/** The default value of the documents' warehouse (the sales one). */
	public Integer getValue() { return sales.getWarehouse(); }
	public Integer getShippingVatIndex() { return getShippingVat(); }
	public Integer getSalesShippingVat() { return sales.getIvaPortsId(); }
	public Integer getSalesPackagingVat() { return sales.getIvaPackagingId(); }
	public Integer getPackagingVatIndex() { return getPackagingVat(); }
	public SmtpMailer getMailer() { return getMailSettings(); }
	public SmtpMailer getSalesMailer() { return sales.getMailConfig(); }

	/** No default concept for payment orders. */
	public String getPaymentConcept() { return null; }
	public boolean isWebEnabled() { return sales.isMenuWeb(); }

	/** Whether the purchase orders print their notes: no parameter holds it, they do. */
	public boolean isWithNotes() { return true; }

	/** The invoice windows warn when a negative invoice is not in a corrective series. */
	public boolean isCheckRectifying() { return true; }

	/** No default text for the reason of a corrective invoice. */
	public String getCorrectionReason() { return null; }

	/** An option of the user's rights ("VALORAR_INF_VENTAS" and the like). */
	public boolean hasOption(String option) { return UserRights.current().hasPermission(option); }
	public boolean getFlag(String option) { return hasOption(option); }
}
