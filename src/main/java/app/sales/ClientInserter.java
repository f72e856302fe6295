/*
 * Creates a new client in two tables and gives it an accounting account. insertClientRecord
 * inserts the CONTACTOS row and takes that insert's return value as the client code. It then reads
 * the defaults of the chosen client type from CLIENTEST and inserts the CLIENTES row, mixing those
 * defaults with the caller's data and fixed values. Finally assignAccount builds the account code,
 * registers it and writes it back to the contact. insertContact is a shorter entry that passes
 * null for the code and the client-only fields, with order type "P". Statements, the
 * AccountRegistry and the PARCONT account settings are created on first use and kept across calls.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.Md5Util;
import lib.util.XDate;

/** Lógica de negocio para insertar un cliente. */

public class ClientInserter extends ConnectionBase {
	private PreparedStatement insertContactStmt;
	private PreparedStatement updateAccountStmt;
	private PreparedStatement selectClientStmt;
	private PreparedStatement insertClientStmt;
	private AccountRegistry accountRegistry;
	/**
	 * Zero means PARCONT has not been read yet. buildAccountCode loads this value and
	 * accountPrefix once and then reuses them, so later PARCONT changes are not seen by the same
	 * object.
	 */
	private int accountLength = 0;
	private String accountPrefix;

// ------------------------------------------------------------------------------------------------

	/** Inserts a contact, according to business logic.
	  * @return The code of the new contact. */

	public Integer insertContact (Integer typeCode, String nameFirst, String nameLast, String addressStreet,
		String addressStreet2, String addressPostalCode, String addressCity, String addressProvince,
		String addressCountry, String taxIdNumber, String taxIdCode, Integer taxIdTypeCode,
		String phone, String fax, String email, String url, String contact,
		XDate startDate, String observations, Integer currencyCode)
		throws SQLException {
		// phone2, the payment method, shipping agency, invoice email and web password are passed
		// as null, and web VAT included as false.
		return insertClientRecord (null, typeCode, nameFirst, nameLast, addressStreet, addressStreet2,
			addressPostalCode, addressCity, addressProvince, addressCountry, taxIdNumber, taxIdCode,
			taxIdTypeCode, phone, null, fax, email, url, contact, startDate, observations,
			currencyCode, null, null, null, null, false, "P");
		}

// ------------------------------------------------------------------------------------------------

	/** Inserts a client, according to business logic.
	  * @return The code of the new contact. */
	
	public Integer insertClientRecord (Integer contactCode, Integer typeCode, String nameFirst,
		String nameLast, String addressStreet, String addressStreet2, String addressPostalCode,
		String addressCity, String addressProvince, String addressCountry, String taxIdNumber,
		String taxIdCode, Integer taxIdTypeCode, String phone, String phone2, String fax, String email,
		String url, String contact, XDate startDate, String observations, Integer currencyCode,
		Integer paymentMethodCode, Integer shippingAgencyCode, String invoiceEmail,
		String webPassword, boolean webVatIncluded, String orderType)
		throws SQLException {

		// Only a null type or one from 1 to 7 passes; anything else stops before any row is
		// written.
		if (taxIdTypeCode != null && (taxIdTypeCode < 1 || taxIdTypeCode > 7))
			throw new SQLException ("Tipo de NIF erróneo.");

		// CONTACTS

		if (insertContactStmt == null)
			insertContactStmt = prepareStatement2 ("INSERT INTO CONTACTOS " +
				"(TIPO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS," +
				"DNICIF,CODPAIS,TIPONIF,TELEFONO1,TELEFONO2,FAX,EMAIL,WEB,CONTACTO,FALTA,OBSERV) " +
				"VALUES ('C',?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) INDEX (TIPO,CODIGO)");
		int i = 1;
		// Each call advances i by one placeholder, so the calls must follow the column list above;
		// note that taxIdCode lands in CODPAIS and taxIdTypeCode in TIPONIF.
		insertContactStmt.setObject (i++, contactCode);
		insertContactStmt.setObject (i++, nameFirst);
		insertContactStmt.setObject (i++, nameLast);
		insertContactStmt.setObject (i++, addressStreet);
		insertContactStmt.setObject (i++, addressStreet2);
		insertContactStmt.setObject (i++, addressPostalCode);
		insertContactStmt.setObject (i++, addressCity);
		insertContactStmt.setObject (i++, addressProvince);
		insertContactStmt.setObject (i++, addressCountry);
		insertContactStmt.setObject (i++, taxIdNumber);
		insertContactStmt.setObject (i++, taxIdCode);
		insertContactStmt.setObject (i++, taxIdTypeCode);
		insertContactStmt.setObject (i++, phone);
		insertContactStmt.setObject (i++, phone2);
		insertContactStmt.setObject (i++, fax);
		insertContactStmt.setObject (i++, email);
		insertContactStmt.setObject (i++, url);
		insertContactStmt.setObject (i++, contact);
		insertContactStmt.setObject (i++, startDate);
		insertContactStmt.setObject (i++, observations);
		// The insert's return value replaces contactCode and is the code used for the CLIENTES
		// row, the account and the method's result.
		contactCode = insertContactStmt.executeUpdate();

		// CLIENTS

		if (selectClientStmt == null)
			selectClientStmt = prepareStatement2 ("SELECT * FROM CLIENTEST WHERE CODIGO=?");
		// The type's defaults come from the first CLIENTEST row with this code. A caller-supplied
		// paymentMethodCode wins over the type's FORMAPAGO, and every other default is copied as
		// stored.
		selectClientStmt.setObject (1, typeCode);
		ResultSet rs = selectClientStmt.executeQuery();
		rs.next();
		Boolean vat = (Boolean) rs.getObject ("IVA");
		Boolean equivalenceSurcharge = (Boolean) rs.getObject ("REQUIV");
		Boolean noteValued = (Boolean) rs.getObject ("ALBVALOR");
		Boolean noteGrouped = (Boolean) rs.getObject ("ALBAGRUP");
		Boolean noteDiscountSplit = (Boolean) rs.getObject ("ALBDESGL");
		Boolean invoiceDiscountSplit = (Boolean) rs.getObject ("FARTDESGL");
		Boolean invoiceGrouped = (Boolean) rs.getObject ("FARTAGRUP");
		if (paymentMethodCode == null) paymentMethodCode = (Integer) rs.getObject ("FORMAPAGO");
		Integer rateCode = (Integer) rs.getObject ("TARIFA");
		Integer discount = (Integer) rs.getObject ("DESCUENTO");
		BigDecimal commercialDiscount = rs.getBigDecimal ("DTOCOM");
		BigDecimal specialDiscount = rs.getBigDecimal ("DTOESP");
		BigDecimal prepaymentDiscount = rs.getBigDecimal ("DTOPPAG");
		BigDecimal financeCharge = rs.getBigDecimal ("PGASFIN");

		if (insertClientStmt == null)
			insertClientStmt = prepareStatement2 ("INSERT INTO CLIENTES " +
				"(TIPO,CODIGO,IVA,REQUIV,MONEDA,FORMAPAGO,PAGOSPDT,REPASIGCOBROS,TIPOG," +
				"TARIFA,DESCUENTO,ALBVALOR,ALBAGRUP,ALBDESGL,FARTDESGL,FARTAGRUP,FACAUTO," +
				"DTOCOM,DTOESP,DTOPPAG,PGASFIN,ATRANSPORTE,"+

				"ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL,EPOBLACION,EPROVINCIA,EPAIS," +
				"ETELEFONO,EEMAIL," +

				"TNOMBREF,TNOMBREC,TDOMICILIO,TDOMICILIO2,TCPOSTAL,TPOBLACION,TPROVINCIA,TPAIS," +
				"TTELEFONO,TEMAIL," +

				"FACMAIL,NCOPIASA,NCOPIASF,IMPORTEMINF,IMPORTEMING,PDTSERV,PDTFACT," +
				"BLOQUEADO,TRADESGL,MATDESGL,FACETIPO,WEBPASS,WEBIVAINCL,WEBCOMPRA) VALUES " +
				"('C',?,?,?,?,?,0,FALSE,?,?,?,?,?,?,?,?,TRUE,?,?,?,?,?," +

				"?,?,?,?,?,?,?,?,?,?," +
				"?,?,?,?,?,?,?,?,?,?," +
				"?,0,0,0,0,0,0,FALSE,TRUE,TRUE,?,?,?,?)");

		i = 1;
		// Parameters follow the placeholders in the VALUES list: 18 client settings starting with
		// the code, ten for the E columns, ten for the T columns, then FACMAIL, FACETIPO, WEBPASS,
		// WEBIVAINCL and WEBCOMPRA. The literals fix PAGOSPDT, the copy counts and the minimum and
		// pending amounts to zero.
		insertClientStmt.setObject (i++, contactCode);
		insertClientStmt.setObject (i++, vat);
		insertClientStmt.setObject (i++, equivalenceSurcharge);
		insertClientStmt.setObject (i++, currencyCode);
		insertClientStmt.setObject (i++, paymentMethodCode);
		insertClientStmt.setObject (i++, typeCode);
		insertClientStmt.setObject (i++, rateCode);
		insertClientStmt.setObject (i++, discount);
		insertClientStmt.setObject (i++, noteValued);
		insertClientStmt.setObject (i++, noteGrouped);
		insertClientStmt.setObject (i++, noteDiscountSplit);
		insertClientStmt.setObject (i++, invoiceDiscountSplit);
		insertClientStmt.setObject (i++, invoiceGrouped);
		insertClientStmt.setObject (i++, commercialDiscount);
		insertClientStmt.setObject (i++, specialDiscount);
		insertClientStmt.setObject (i++, prepaymentDiscount);
		insertClientStmt.setObject (i++, financeCharge);
		insertClientStmt.setObject (i++, shippingAgencyCode);

		// The same name, address, phone and email go to both the E and the T column groups.
		insertClientStmt.setObject (i++, nameFirst);
		insertClientStmt.setObject (i++, nameLast);
		insertClientStmt.setObject (i++, addressStreet);
		insertClientStmt.setObject (i++, addressStreet2);
		insertClientStmt.setObject (i++, addressPostalCode);
		insertClientStmt.setObject (i++, addressCity);
		insertClientStmt.setObject (i++, addressProvince);
		insertClientStmt.setObject (i++, addressCountry);
		insertClientStmt.setObject (i++, phone);
		insertClientStmt.setObject (i++, email);

		insertClientStmt.setObject (i++, nameFirst);
		insertClientStmt.setObject (i++, nameLast);
		insertClientStmt.setObject (i++, addressStreet);
		insertClientStmt.setObject (i++, addressStreet2);
		insertClientStmt.setObject (i++, addressPostalCode);
		insertClientStmt.setObject (i++, addressCity);
		insertClientStmt.setObject (i++, addressProvince);
		insertClientStmt.setObject (i++, addressCountry);
		insertClientStmt.setObject (i++, phone);
		insertClientStmt.setObject (i++, email);

		insertClientStmt.setObject (i++, invoiceEmail);
		// FACETIPO is "F" when TaxIdChecker.isNaturalPerson accepts the tax id number and "J"
		// otherwise.
		insertClientStmt.setObject (i++, TaxIdChecker.isNaturalPerson (taxIdNumber) ? "F" : "J");
		// WEBPASS stores the result of Md5Util.digestString, not the password as given.
		insertClientStmt.setObject (i++, Md5Util.digestString (webPassword));
		insertClientStmt.setObject (i++, webVatIncluded);
		insertClientStmt.setObject (i++, orderType);
		insertClientStmt.executeUpdate();

		// The account is assigned only after the CLIENTES insert succeeds, and it updates the
		// contact row inserted above.
		assignAccount (contactCode, nameFirst);
		return contactCode;
		}

// ------------------------------------------------------------------------------------------------

	private void assignAccount (Integer clientCode, String clientName) throws SQLException {
		// The account is registered under the name passed in, which callers give as the NOMBREF
		// value, before the contact is updated. An update that matches no CONTACTOS row throws an
		// SQLException with no message.
		String accountCode = buildAccountCode (clientCode);
		if (accountRegistry == null) (accountRegistry = new AccountRegistry()).copyFrom(this);
		accountRegistry.register (accountCode, clientName);
		if (updateAccountStmt == null)
			updateAccountStmt = prepareStatement2 ("UPDATE CONTACTOS SET CUENTA=? WHERE TIPO='C' AND CODIGO=?");
		updateAccountStmt.setObject (1, accountCode);
		updateAccountStmt.setObject (2, clientCode);
		if (updateAccountStmt.executeUpdate() == 0) throw new SQLException();
		}

// ------------------------------------------------------------------------------------------------

	private String buildAccountCode (Integer clientCode) throws SQLException {

		if (accountLength == 0) {
			try (Statement stmt = createStatement2()) {
				ResultSet rs = stmt.executeQuery
					("SELECT NIVMOV,GCLIENTES FROM PARCONT WHERE CODIGO=1");
				// Only the first PARCONT row with CODIGO 1 is read: NIVMOV gives the account
				// length and GCLIENTES the prefix.
				rs.next();
				accountLength = rs.getInt(1);
				accountPrefix = rs.getString(2);
				}
			}

		// Prefix, then the client code left-padded with zeros up to the account length
		StringBuilder s = new StringBuilder (accountLength);
		s.append (accountPrefix);
		s.append (clientCode);
		while (s.length() < accountLength) s.insert (accountPrefix.length(), '0');
		return s.toString();
		}

// ------------------------------------------------------------------------------------------------

	@Override public void close() throws SQLException {
		closeResource (insertContactStmt);
		insertContactStmt = null;
		closeResource(updateAccountStmt);
		updateAccountStmt = null;
		closeResource(selectClientStmt);
		selectClientStmt = null;
		closeResource(insertClientStmt);
		insertClientStmt = null;
		closeResource (accountRegistry);
		}

// ------------------------------------------------------------------------------------------------
}
