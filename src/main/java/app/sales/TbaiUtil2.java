package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lombok.SneakyThrows;

/**
 * Utilidades para TicketBai: activación, URL del código QR y serie y número de los documentos.
 */
public class TbaiUtil2 {

	private static final String[] tbaiSerieFields = { "TicketBai", "Factura", "CabeceraFactura", "SerieFactura" };
	private static final String[] tbaiNumFields = { "TicketBai", "Factura", "CabeceraFactura", "NumFactura" };
	private static final String[] tbaiCancelSerieFields = { "AnulaTicketBai", "IDFactura", "CabeceraFactura", "SerieFactura" };
	private static final String[] tbaiCancelNumFields = { "AnulaTicketBai", "IDFactura", "CabeceraFactura", "NumFactura" };

	/**
	 * Devuelve true si la configuración de publicación TBAI está habilitada.
	 */
	@SneakyThrows
	public static boolean isTbaiEnabled(Connection conn) {
		// Reads the sales parameter row with CODIGO 1; it assumes that row exists.
		try (PreparedStatement st = conn.prepareStatement("SELECT TBAI FROM PARVENTAS WHERE CODIGO=1")) {
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getBoolean(1);
		}
	}

	/**
	 * Compone y devuelve la URL del código QR para verificación del registro publicado, escapando '+' y '/'
	 * del identificador y añadiendo el código de control.
	 */
	public static String buildQrUrl(String url, String id, String serie, Integer number, BigDecimal totals) {

		// Without a base URL the link is marked as a draft, but it still gets a checksum.
		if (url == null) {
			url = "BORRADOR";
		}
		String idUrl = id.replace("+", "%2B").replace("/", "%2F");
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append("?id=").append(idUrl);
		sb.append("&s=").append(serie);
		sb.append("&nf=").append(number);
		sb.append("&i=").append(totals);
		// The checksum covers the whole URL built so far and is appended last.
		String checksum = CrcCalculator.checksum(sb.toString());
		sb.append("&cr=").append(checksum);
		return sb.toString();
	}

	/**
	 * Devuelve la serie de este documento en el sistema de publicación TBAI.
	 */
	public static String getSerie(XmlDocument doc) {

		String serie = doc.findValue(tbaiSerieFields);
		if (serie == null) {
			serie = doc.findValue(tbaiCancelSerieFields);
		}
		return serie;
	}

	/**
	 * Devuelve el número compuesto de este documento en el sistema de publicación TBAI.
	 */
	public static String getNumero(XmlDocument doc) {

		String serie = doc.findValue(tbaiSerieFields);
		String[] numFields = tbaiNumFields;
		if (serie == null) {
			serie = doc.findValue(tbaiCancelSerieFields);
			numFields = tbaiCancelNumFields;
		}
		if (!serie.endsWith(".")) {
			serie = serie + ".";
		}
		return serie + doc.findValue(numFields);
	}
}
