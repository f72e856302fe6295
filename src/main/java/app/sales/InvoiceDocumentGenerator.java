package app.sales;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import data.jdbc.ConnectionBase;
import lib.util.SystemUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * Generar documentos PDF y XML de factura, firma y almacenado.
 */
public class InvoiceDocumentGenerator extends ConnectionBase {

	private PreparedStatement ivaFileQuery;
	private PreparedStatement formatQuery;
	private PreparedStatement markPrintedStatement;
	private ExportFormat reportSource;
	private ReportBuilder reportBuilder;
	private InvoiceLinesReport signer;
	private BlobFileTable fileRepository;
	private boolean keystoreLoaded;
	private byte[] keystore;
	private byte[] keystorePassword;

	/**
	 * Generar los ficheros PDF y XML de la factura, o almacenar los recibidos, en el repositorio.
	 * @param selection {año, serie, número[, XML, longitud XML, extensión XML, PDF, longitud PDF]}
	 * @throws SQLException
	 */
	@Override
	public void run(XArray selection) throws SQLException {
		int p = 0;
		Integer year = (Integer) selection.get(p++);
		String series = (String) selection.get(p++);
		Integer number = (Integer) selection.get(p++);

		// With only the invoice key present, the files are generated here. Otherwise the five
		// extra elements carry the received XML and PDF.
		if (selection.size() == p) {
			// Generar y almacenar el XML y el PDF.
			generateDocuments(year, series, number);

		} else {
			// Almacenar los ficheros XML y PDF recibidos.
			InputStream xmlStream = (InputStream) selection.get(p++);
			int xmlLength = (Integer) selection.get(p++);
			String xmlExtension = (String) selection.get(p++);

			InputStream pdfStream = (InputStream) selection.get(p++);
			int pdfLength = (Integer) selection.get(p++);

			assert(selection.size() == p);
			storeSignedFiles(year, series, number, xmlStream, xmlLength, xmlExtension, pdfStream, pdfLength);
		}
	}

	/**
	 * Almacenar los ficheros XML y PDF de la factura en el repositorio de ficheros.
	 * Si el XML es nulo, sólo se almacena el PDF.
	 */
	private void storeSignedFiles(Integer year, String series, Integer number, InputStream xmlStream, int xmlLength, String xmlExt, InputStream pdfStream, int pdfLength) throws SQLException {
		String xmlName = buildFileName(year, series, number, xmlExt);
		String pdfName = buildFileName(year, series, number, "pdf");

		// Verificar si hay ficheros registrados en DOCIVAREP.
		boolean xmlExists = hasStoredFile(year, series, number, xmlName);
		boolean pdfExists = hasStoredFile(year, series, number, pdfName);

		// A null XML stream means only the PDF is handled. The PDF stream is always expected.
		if (xmlStream != null) {
			if (xmlExists) {
				// Ya registrado: verificar integridad del fichero XML.
				verifyComplete(xmlStream, xmlLength);
			} else {
				// Registrar archivo con su contenido.
				storeFile(year, series, number, xmlName, xmlLength, xmlStream);
			}
		}
		// Ya registrado: verificar integridad del fichero PDF.
		if (pdfExists) {
			// When a file is already registered, the stream is still read to the end, so a short
			// upload is rejected instead of being silently accepted.
			verifyComplete(pdfStream, pdfLength);
		} else {
			// Registrar archivo.
			storeFile(year, series, number, pdfName,  pdfLength, pdfStream);
		}

		// Marcar cabecera de la factura como "imprimido".
		markPrinted(year, series, number);
	}

	/**
	 * Lee un InputStream para averiguar si tiene el tamaño esperado.
	 */
	private void verifyComplete(InputStream stream, int length) throws SQLException {
		try {
			// Buffer para leer por partes.
			byte[] buffer = new byte[12 * 1024];

			// Leer todo el fichero y descartarlo (después comparar el tamaño total).
			int i;
			// The length counts down by the bytes read. For example, an expected 30000 after reads
			// of 12288, 12288 and 5424 ends at 0.
			while ((i = stream.read(buffer)) != -1) {
				// Restar los bytes leídos del tamaño total esperado.
				length -= i;
			}
			// El resto debe ser cero a final de lectura.
			if (length != 0)
				throw new EOFException("Fichero incompleto.");

		} catch (IOException ex) {
			throw SystemUtil.toSQLException(ex);
		}
	}

	/**
	 * Marcar la cabecera de la factura como imprimida.
	 */
	private void markPrinted(Integer year, String series, Integer number) throws SQLException {
		if (markPrintedStatement == null)
			markPrintedStatement = prepareStatement2("UPDATE VENFACTURAS SET IMPRIMIR=FALSE WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		try {
			int p = 1;
			markPrintedStatement.setObject(p++, year);
			markPrintedStatement.setObject(p++, series);
			markPrintedStatement.setObject(p++, number);
			// The zero update count is not checked here, unlike markInvoiceSent. If the key
			// matches no invoice, nothing is reported.
			markPrintedStatement.executeUpdate();
			// Confirmar transacción SQL.
			disableAutoCommit();

		} finally {
			// Si no se confirmó abortar transacción SQL.
			rollbackTransaction();
		}
	}

	/**
	 * Generar los archivos PDF y XML de factura.
	 */
	public void generateDocuments(Integer year, String series, Integer number) throws SQLException {
		// Obtener el keystore de la base de datos.
		loadKeystore();
		// Nombres de los ficheros del XML y el PDF.
		String xmlName = buildFileName(year, series, number, keystore == null ? "xml" : "xsig");
		String pdfName = buildFileName(year, series, number, "pdf");
		// Verificar si ya están registrados para la factura.
		boolean xmlExists = hasStoredFile(year, series, number, xmlName);
		boolean pdfExists = hasStoredFile(year, series, number, pdfName);
		// Each file is generated only when it is not registered yet. When both are registered the
		// method returns without doing any work, so calling it again is harmless.
		if (xmlExists && pdfExists)
			return;

		try {
			// Generar y almacenar el XML.
			if (!xmlExists)
				signAndStore(year, series, number, xmlName);
			// Generar y almacenar el PDF.
			if (!pdfExists)
				renderAndStore(year, series, number, pdfName);

		} catch (Exception ex) {
			throw SystemUtil.toSQLException(ex);
		}
	}

	/**
	 * @return "Factura_<año>-<serie>-<número>.<extensión>".
	 */
	private String buildFileName(Integer year, String series, Integer number, String ext) {
		return "Factura_" + year + "-" + series + "-" + number + "." + ext;
	}

	/**
	 * @return Si existe el fichero registrado en DOCIVAREP.
	 */
	private boolean hasStoredFile(Integer year, String series, Integer number, String fileName) throws SQLException {
		if (ivaFileQuery == null) {
			ivaFileQuery = prepareStatement2("SELECT ANYO FROM DOCIVAREP,FILES F WHERE FILE=F.CODE AND F.NAME=? ORDER BY ANYO,SERIE,NUMERO,FILE INDEX ANYO=?,SERIE=?,NUMERO=?");
			// Only whether a row exists matters, so at most one row is fetched at a time.
			ivaFileQuery.setFetchSize(1);
		}
		int p = 1;
		ivaFileQuery.setObject(p++, fileName);
		ivaFileQuery.setObject(p++, year);
		ivaFileQuery.setObject(p++, series);
		ivaFileQuery.setObject(p++, number);
		ResultSet rset = ivaFileQuery.executeQuery();

		return rset.next();
	}

	/**
	 * Obtener el keystore de la base de datos.
	 */
	private void loadKeystore() throws SQLException {
		if (keystoreLoaded)
			return;

		try (Statement stmt = createStatement2()) {
			ResultSet rset = stmt.executeQuery("SELECT KEYSTORE,PASSWD FROM PARKEYSTORE WHERE CODIGO=1");
			// The keystore is read only when PARKEYSTORE row 1 exists and has a non-null PASSWD.
			// It is loaded once per instance, even when nothing is found.
			keystorePassword = rset.next() ? rset.getBytes("PASSWD") : null;
			keystore = keystorePassword == null ? null : rset.getBytes("KEYSTORE");
			keystoreLoaded = true;
		}
	}

	/**
	 * Generar el XML y registrarlo en el repositorio de ficheros.
	 */
	private void signAndStore(Integer year, String series, Integer number, String fileName) throws SQLException {
		if (signer == null) {
			signer = new InvoiceLinesReport();
			signer.copyFrom(this);
		}
		try {
			// Ejecutar generador de la factura.
			byte[] content = signer.generate(year, series, number, keystorePassword);
			// Guardar archivo.
			if (content != null)
				storeFile(year, series, number, fileName, content.length, new ByteArrayInputStream(content));

		} catch (Exception ex) {
			throw SystemUtil.toSQLException(ex);
		}
	}

	/**
	 * Generar el PDF de la factura y registrarlo en el repositorio de ficheros.
	 */
	private void renderAndStore(Integer year, String series, Integer number, String fileName) throws IOException, SQLException {
		// Parámetros, formato personalizado y número de copias.
		XMap parameters = new XMap();
		parameters.put("ANYO", year);
		parameters.put("SERIE", series);
		parameters.put("NUMERO", number);
		parameters.put("FORMATO", queryFormat(year, series, number));
		parameters.put("NUMCOPIAS", 0);

		// Generador de PDF.
		if (reportBuilder == null)
			(reportBuilder = new ReportBuilder()).setConnection(getConnection());
		if (reportSource == null)
			reportSource = new InvoiceReport();

		File tempFile = null;

		try {
			// Ejecutar generador.
			reportBuilder.generate(reportSource, parameters, keystore, keystorePassword, false);
			// Obtener el fichero generado.
			tempFile = reportBuilder.getOutputFile();

			// Grabar archivo PDF.
			try (InputStream in = new FileInputStream(tempFile)) {
				long length = tempFile.length();
				// The length is narrowed to int for storeFile, so PDFs of 2 GB or more are not
				// supported.
				assert(length < Integer.MAX_VALUE);
				storeFile(year, series, number, fileName, (int) length, in);
			}

		} finally {
			// The temporary PDF is deleted even when generation or storing fails.
			if (tempFile != null)
				FileUtils.delete(tempFile);
		}
	}

	/**
	 * Registrar los datos del fichero en el repositorio de ficheros.
	 */
	private void storeFile(Integer year, String series, Integer number, String fileName, int length, InputStream istream) throws SQLException {
		try {
			// Datos del registro de DOCIVAREP del fichero a grabar.
			XMap record = new XMap();
			record.put("ANYO", year);
			record.put("SERIE", series);
			record.put("NUMERO", number);
			record.put("NOMBRE", fileName);
			record.put("FECHA", new XDate());

			// Registrar inputStream en el repositorio.
			if (fileRepository == null) {
				fileRepository = new BlobFileTable();
				fileRepository.attach(this);
				fileRepository.setTable("DOCIVAREP", "FILE");
			}
			// Registrar registro en DOCIVAREP y el inputstream en el repositorio.
			fileRepository.insertFile(record, fileName, length, istream);

			// Confirmar la transacción SQL.
			disableAutoCommit();

		} finally {
			// Si no se confirmó, abortar la transacción SQL.
			rollbackTransaction();
		}
	}

	/**
	 * @return Formato de listado del cliente, de la serie o 1 por defecto.
	 */
	private Integer queryFormat(Integer year, String series, Integer number) throws SQLException {
		if (formatQuery == null)
			formatQuery = prepareStatement2("SELECT C.FORVENFAC,S.FORMATO FROM VENFACTURAS,CLIENTES C,IVASREP S WHERE ANYO=? AND SERIE=? AND NUMERO=? AND CLIENTE=C.CODIGO AND SERIE=S.CODIGO");

		int p = 1;
		formatQuery.setObject(p++, year);
		formatQuery.setObject(p++, series);
		formatQuery.setObject(p++, number);
		ResultSet rset = formatQuery.executeQuery();
		rset.next();

		Integer format = (Integer) rset.getObject("C.FORVENFAC");
		if (format == null)
			format = (Integer) rset.getObject("S.FORMATO");
		// The client's FORVENFAC takes priority, then the series FORMATO, then 1 when both are
		// null.
		return format == null ? 1 : format;
	}

	@Override
	public void close() throws SQLException {
		closeResource(ivaFileQuery);
		ivaFileQuery = null;
		closeResource(formatQuery);
		formatQuery = null;
		closeResource(markPrintedStatement);
		markPrintedStatement = null;
		closeResource(reportSource);
		closeResource(reportBuilder);
		closeResource(signer);
		closeResource(fileRepository);
	}
}
