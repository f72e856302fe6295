package app.sales;

import lib.util.XDate;

/**
 * The company's parameters as the option windows and reports see them (Session is the one
 * implementation): code lengths, the year of a date, the settings and the program's options.
 */
public interface AppConfig
{
	int getCodeLength();
	int clientCodeWidth();
	int codeDigits();
	int defaultMargin();
	String getCompany();
	int getCompanyCode();
	int getCustomerCodeLength();
	Settings getSettings();
	int getYear(XDate date);

	/** TicketBAI is on (PARVENTAS.TBAI). */
	boolean usesTicketBai();

	/** The web module is on (PARVENTAS.MENUWEB). */
	boolean hasWebModule();

	default boolean hasWebShop() { return hasWebModule(); }

	default Integer getDefaultWarehouse() { return getSettings().getDefaultWarehouse(); }

	/** VAT type of the shipping costs of sales (PARVENTAS.IVAPORTES). */
	Integer getShippingVatType();

	/** VAT type of the packaging costs of sales (PARVENTAS.IVAEMBAL). */
	Integer getPackagingVatType();

	/** The sales invoices ask to confirm their due dates when posting collections. */
	default boolean isConfirmDueDates() { return getSettings().isPostCollections(); }

	/** The follow-up of contacts (menu "Seguimiento") is part of the program. */
	static boolean hasFollowUp() { return true; }
}
