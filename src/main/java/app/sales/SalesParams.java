/*
 * Holds the sales settings read from one parameter row, taking PARVENTAS columns plus
 * VENSERIES.IVASERIE by table-qualified name. Every value is fixed at construction and only
 * exposed through getters.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.SmtpMailer;

/**
 * Parámetros de gestión subset relativos a ventas
 */
public class SalesParams implements Numbers {

	private final Integer warehouse;
	private final boolean confirmSales;
	private final boolean menuWeb;
	private final String salesSeries;
	private final String ivaSeries;
	private final String proformaSeries;
	private final Integer ivaPortsId;
	private final Integer ivaPackagingId;
	private final boolean tbai;
	private final String tbaiQr;
	private final SmtpMailer mailConfig;

	public SalesParams(ResultSet rs) throws SQLException {
		// Nullable integer columns are read with getObject and a cast, so SQL NULL stays null
		// instead of becoming 0 as getInt would return.
		warehouse = (Integer) rs.getObject("PARVENTAS.ALMACEN");
		// getBoolean reads a NULL column as false, here and for MENUWEB and TBAI.
		confirmSales = rs.getBoolean("PARVENTAS.VENCONFIRM");
		salesSeries = rs.getString("PARVENTAS.VENSERIE");
		ivaSeries = rs.getString("VENSERIES.IVASERIE");
		proformaSeries = rs.getString("PARVENTAS.PRESUPSERIE");
		ivaPortsId = (Integer) rs.getObject("PARVENTAS.IVAPORTES");
		ivaPackagingId = (Integer) rs.getObject("PARVENTAS.IVAEMBAL");
		menuWeb = rs.getBoolean("PARVENTAS.MENUWEB");
		// The QR value is kept only when TBAI is on.
		tbai = rs.getBoolean("PARVENTAS.TBAI");
		tbaiQr = tbai ? rs.getString("PARVENTAS.TBAIQR") : null;
		// The mail settings go straight into an SmtpMailer; the password column is read as raw
		// bytes and the port as a nullable Integer.
		mailConfig = new SmtpMailer(rs.getString("PARVENTAS.MAILSMTP"), (Integer) rs.getObject("PARVENTAS.MAILPORT"),
			rs.getString("PARVENTAS.MAILUSER"), rs.getBytes("PARVENTAS.MAILPASS"), rs.getString("PARVENTAS.MAILSECUR"),
			rs.getBoolean("PARVENTAS.MAILTRUST"), rs.getString("PARVENTAS.MAILFROM"), rs.getString("PARVENTAS.MAILBCC"));
	}

	public Integer getWarehouse() {
		return warehouse;
	}

	public boolean isConfirmSales() {
		return confirmSales;
	}

	public String getSalesSeries() {
		return salesSeries;
	}

	public String getIvaSeries() {
		return ivaSeries;
	}

	public String getProformaSeries() {
		return proformaSeries;
	}

	public Integer getIvaPortsId() {
		return ivaPortsId;
	}

	public Integer getIvaPackagingId() {
		return ivaPackagingId;
	}

	public SmtpMailer getMailConfig() {
		return mailConfig;
	}

	public boolean isMenuWeb() {
		return menuWeb;
	}

	public boolean isTbai() {
		return tbai;
	}

	public String getTbaiQr() {
		return tbaiQr;
	}
}
