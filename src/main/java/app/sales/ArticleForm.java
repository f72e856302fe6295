package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Lógica para la administración
 * de los artículos.
 *
 */
public class ArticleForm extends RecordForm {
	
	private PreparedStatement serialUpdate;
	private PreparedStatement canonSelect;
	private PreparedStatement canonInsert;
	private PreparedStatement typeSelect;
	private PreparedStatement typeInsert;
	private PreparedStatement languageSelect;
	private PreparedStatement languageInsert;
	private PreparedStatement breakdownSelect;
	private PreparedStatement breakdownInsert;
	private PreparedStatement tariffSelect;
	private PreparedStatement tariffUpdate;
	private PreparedStatement[] stockCheckStatements;
	private BlobFileTable linkManager;
	private Boolean webStock;
	
	@Override
	public void handleAction(XArray arguments) throws SQLException {
		if ("DUPLICAR".equals(arguments.get(0))) {
			assert arguments.size()==2;
			XArray params = (XArray)arguments.get(1);
			assert params.size()==2;
			duplicateArticle((String)params.get(0), (String)params.get(1));
		} else {
			super.handleAction(arguments);
		}
	}
	
	@Override
	public void defineKeys() throws SQLException {
		setTable("ARTICULOS", "CODIGO");
	}
	
	/**
	 * Inserta un artículo, marcando si se controla su stock
	 * en la web según los parámetros web.
	 */
	@Override
	public void insertRecord() throws SQLException {
		setField("WSTOCK", getWebStock());
		super.insertRecord();
	}
	
	/**
	 * Actualiza un artículo. Se valida que no haya cambios
	 * en el control de stock y las series que afecten al artículo
	 * si el artículo tiene movimientos asociados. Se actualizan
	 * las series en caso de cambiar su tipo. Se recalculan los
	 * precios de las tarifas.
	 */
	@Override
	public void updateRecord() throws SQLException {
		SQLRow head = currentRow();
		SQLRow prev = previousRow();
		String article = head.getString("CODIGO");
		Integer serialType = head.getInteger("SERTIP");
		boolean serialChange = serialType==null!=prev.isNull("SERTIP");
		if (serialChange || head.isNull("PSTOCKN")!=prev.isNull("PSTOCKN"))
			checkNoMovements(article);
		
		super.updateRecord();
		if (serialType!=null && !serialType.equals(prev.getInteger("SERTIP")))
			updateSerialType(article, serialType);
		updateTariffPrices(head, prev);
	}
	
	/**
	 * Verifica que un artículo no tenga movimientos asociados a él.
	 * @param article Código del artículo a verificar.
	 * @exception SQLException si el artículo tiene movimientos.
	 */
	private void checkNoMovements(String article) throws SQLException {
		if (stockCheckStatements==null) {
			stockCheckStatements = new PreparedStatement[] {
				prepareCheckQuery("AJUSLIN"),
				prepareCheckQuery("COMALBLIN"),
				prepareCheckQuery("COMPEDLIN"),
				prepareCheckQuery("FABRICENT"),
				prepareCheckQuery("FABRICSAL"),
				prepareCheckQuery("PREFACMAT"),
				prepareCheckQuery("TICKETSLIN"),
				prepareCheckQuery("TRABAMAT"),
				prepareCheckQuery("TRASPLIN"),
				prepareCheckQuery("VENALBLIN"),
				prepareCheckQuery("VENPEDLIN")
			};
		}
		
		for (PreparedStatement statement : stockCheckStatements) {
			statement.setObject(1, article);
			if (statement.executeQuery().next())
				throw new SQLException("No se puede modificar la gesti\u00f3n de stock ni el control por series porque el art\u00edculo tiene movimientos.");
		}
	}
	
	/**
	 * Construye una sentencia para verificar que no hay un artículo
	 * en una tabla de líneas.
	 * @param line Tabla de líneas en la que buscar el artículo.
	 * @return Sentencia preparada.
	 * @exception SQLException si la creación de la sentencia falla.
	 */
	private PreparedStatement prepareCheckQuery(String line) throws SQLException {
		PreparedStatement statement;
		statement = prepareStatement2("SELECT ARTICULO FROM " + line + " ORDER BY ARTICULO INDEX ARTICULO=?");
		statement.setFetchSize(1); // no queremos más de uno
		return statement;
	}
	
	/**
	 * Actualiza el tipo de las series de un artículo.
	 * @param article Código del artículo del que actualizar
	 * el tipo de las series.
	 * @param type Valor nuevo de tipo.
	 * @exception SQLException si la actualización falla.
	 */
	private void updateSerialType(String article, Integer type)
		throws SQLException
	{
		if (serialUpdate==null)
			serialUpdate = getConnection().prepareStatement("UPDATE ARTSERIES SET TIPO=? WHERE ARTICULO=?");
		serialUpdate.setObject(1, type);
		serialUpdate.setObject(2, article);
		serialUpdate.executeUpdate();
	}
	
	/**
	 * Actualiza los precios del artículo en las tarifas que utilicen margen.
	 * @param head Registro actual.
	 * @param prev Registro antiguo.
	 * @exception SQLException si la actualización falla.
	 */
	private void updateTariffPrices(SQLRow head, SQLRow prev)
		throws SQLException
	{
		BigDecimal totCost = head.getBigDecimal("COSTEBRUTO");
		BigDecimal finCost = head.getBigDecimal("COSTEFIJO");
		Boolean varMargin = (Boolean)head.get("MARGENV");
		Integer slope = head.getInteger("ESCALAV");
		if (sameValue(totCost, prev.get("COSTEBRUTO")) &&
			sameValue(finCost, prev.get("COSTEFIJO")) &&
			sameValue(varMargin, prev.get("MARGENV")) &&
			sameValue(slope, prev.get("ESCALAV")))
				return;
		
		String article = head.getString("CODIGO");
		BigDecimal purchasePrice = totCost.add(finCost);
		
		XDate gl = new XDate();
		if (tariffSelect==null)
			tariffSelect = prepareStatement2("SELECT EXCLUSIVE TARIFA,MARGEN FROM TARIFASPRE WHERE MARGEN<>NULL ORDER BY ARTICULO,TARIFA INDEX ARTICULO=?");
		if (tariffUpdate==null)
			tariffUpdate = prepareStatement2("UPDATE TARIFASPRE SET PRECIO=?,FECHA=? WHERE TARIFA=? AND ARTICULO=?");
		
		tariffSelect.setObject(1, article);
		ResultSet cursor = tariffSelect.executeQuery();
		while (cursor.next()) {
			String rate = cursor.getString("TARIFA");
			BigDecimal margin = cursor.getBigDecimal("MARGEN");
			BigDecimal price = ArticlePricing.computePrice(
				varMargin, slope, purchasePrice, margin);
			
			int col = 1;
			tariffUpdate.setObject(col++, price);
			tariffUpdate.setObject(col++, gl);
			tariffUpdate.setObject(col++, rate);
			tariffUpdate.setObject(col++, article);
			if (tariffUpdate.executeUpdate()==0) throw new AssertionError();
		}
	}
	
	/**
	 * Duplica un artículo.
	 * <p>Es necesario duplicar los tipos, idiomas, cánones y
	 * desgloses del artículo a duplicar.
	 * @param copyFrom Código del artículo del que se están
	 * duplicando sus datos.
	 * @param copyTo Código del artículo nuevo.
	 * @exception SQLException si algún paso falla.
	 */
	private void duplicateArticle(String copyFrom, String copyTo)
		throws SQLException
	{
		setTable("ARTICULOS", "CODIGO");
		loadRecord(new Object[] { copyFrom });
		previousRow().setNulls();
		
		SQLRow head = currentRow();
		head.set("CODIGO", copyTo);
		head.set("PDTRECUNI", Numbers.ZERO);
		head.set("PDTSERUNI", Numbers.ZERO);
		insertRecord();
		
		copyTypes(copyFrom, copyTo);
		copyLanguages(copyFrom, copyTo);
		copyCanons(copyFrom, copyTo);
		copyBreakdowns(copyFrom, copyTo);
	}
	
	/**
	 * Copia los tipos de un artículo.
	 * @param copyFrom Código del artículo del que se están
	 * duplicando sus datos.
	 * @param copyTo Código del artículo nuevo.
	 * @exception SQLException si algún paso falla.
	 */
	private void copyTypes(String copyFrom, String copyTo)
		throws SQLException
	{
		ResultSet cursor = queryTypes(copyFrom);
		while (cursor.next()) insertType(
			copyTo,
			cursor.getString("TIPO"));
	}
	
	private ResultSet queryTypes(String article)
		throws SQLException
	{
		if (typeSelect==null)
			typeSelect = prepareStatement2("SELECT TIPO FROM ARTTIPOS ORDER BY ARTICULO INDEX ARTICULO=?");
		
		typeSelect.setObject(1, article);
		return typeSelect.executeQuery();
	}
	
	private void insertType(String article, String type)
		throws SQLException
	{
		if (typeInsert==null)
			typeInsert = prepareInsert("ARTTIPOS",
				new String[] { "ARTICULO", "TIPO" });
		
		typeInsert.setObject(1, article);
		typeInsert.setObject(2, type);
		typeInsert.executeUpdate();
	}
	
	/**
	 * Copia los idiomas de un artículo.
	 * @param copyFrom Código del artículo del que se están
	 * duplicando sus datos.
	 * @param copyTo Código del artículo nuevo.
	 * @exception SQLException si algún paso falla.
	 */
	private void copyLanguages(String copyFrom, String copyTo)
		throws SQLException
	{
		ResultSet cursor = queryLanguages(copyFrom);
		while (cursor.next()) insertLanguage(copyTo, cursor);
	}
	
	private ResultSet queryLanguages(String article)
		throws SQLException
	{
		if (languageSelect==null)
			languageSelect = prepareStatement2("SELECT IDIOMA,DESCRIP FROM ARTIDIOMAS ORDER BY ARTICULO INDEX ARTICULO=?");
		
		languageSelect.setObject(1, article);
		return languageSelect.executeQuery();
	}
	
	private void insertLanguage(String article, ResultSet cursor)
		throws SQLException
	{
		if (languageInsert==null)
			languageInsert = prepareInsert("ARTIDIOMAS",
				new String[] { "ARTICULO", "IDIOMA", "DESCRIP" });
		
		languageInsert.setObject(1, article);
		languageInsert.setObject(2, cursor.getObject("IDIOMA"));
		languageInsert.setObject(3, cursor.getObject("DESCRIP"));
		languageInsert.executeUpdate();
	}
	
	/**
	 * Copia los cánones de un artículo.
	 * @param copyFrom Código del artículo del que se están
	 * duplicando sus datos.
	 * @param copyTo Código del artículo nuevo.
	 * @exception SQLException si algún paso falla.
	 */
	private void copyCanons(String copyFrom, String copyTo)
		throws SQLException
	{
		ResultSet cursor = queryCanons(copyFrom);
		while (cursor.next()) insertCanon(copyTo, cursor);
	}
	
	private ResultSet queryCanons(String article)
		throws SQLException
	{
		if (canonSelect==null)
			canonSelect = prepareStatement2("SELECT CANON,TIPO,FACTOR,COMPRA,VENTA,INVISIBLE,VALVENTA FROM CANONES ORDER BY ARTICULO INDEX ARTICULO=?");
		
		canonSelect.setObject(1, article);
		return canonSelect.executeQuery();
	}
	
	private void insertCanon(String article, ResultSet cursor)
		throws SQLException
	{
		if (canonInsert==null)
			canonInsert = prepareInsert("CANONES", new String[] {
				"ARTICULO", "CANON", "TIPO", "FACTOR",
				"COMPRA", "VENTA", "INVISIBLE", "VALVENTA"
			});
		
		int col = 1;
		canonInsert.setObject(col++, article);
		canonInsert.setObject(col++, cursor.getObject("CANON"));
		canonInsert.setObject(col++, cursor.getObject("TIPO"));
		canonInsert.setObject(col++, cursor.getObject("FACTOR"));
		canonInsert.setObject(col++, cursor.getObject("COMPRA"));
		canonInsert.setObject(col++, cursor.getObject("VENTA"));
		canonInsert.setObject(col++, cursor.getObject("INVISIBLE"));
		canonInsert.setObject(col++, cursor.getObject("VALVENTA"));
		canonInsert.executeUpdate();
	}
	
	/**
	 * Copia los desgloses de un artículo.
	 * @param copyFrom Código del artículo del que se están
	 * duplicando sus datos.
	 * @param copyTo Código del artículo nuevo.
	 * @exception SQLException si algún paso falla.
	 */
	private void copyBreakdowns(String copyFrom, String copyTo)
		throws SQLException
	{
		ResultSet cursor = queryBreakdowns(copyFrom);
		while (cursor.next()) insertBreakdown(copyTo, cursor);
	}
	
	private ResultSet queryBreakdowns(String article)
		throws SQLException
	{
		if (breakdownSelect==null)
			breakdownSelect = prepareStatement2("SELECT * FROM ARTICDESGL ORDER BY ARTICULO INDEX ARTICULO=?");
		
		breakdownSelect.setObject(1, article);
		return breakdownSelect.executeQuery();
	}
	
	private void insertBreakdown(String article, ResultSet cursor)
		throws SQLException
	{
		ResultSetMetaData metadata = cursor.getMetaData();
		if (breakdownInsert==null) {
			String[] columns = new String[metadata.getColumnCount()];
			for (int i = 0; i<columns.length; i++)
				columns[i] = metadata.getColumnName(i+1);
			breakdownInsert = prepareInsert("ARTICDESGL", columns);
		}
		
		for (int i = 1; i<=metadata.getColumnCount(); i++) {
			String column = metadata.getColumnName(i);
			breakdownInsert.setObject(i, "ARTICULO".equals(column) ?
				article : cursor.getObject(i));
		}
		breakdownInsert.executeUpdate();
	}
	
	/**
	 * Elimina un artículo y todos sus archivos asociados.
	 * @exception SQLException si el borrado o el borrado de archivos asociados
	 * falla.
	 */
	@Override
	public void deleteRecord() throws SQLException {
		List linked = fetchLinkedRows();
		super.deleteRecord();
		linkManager.deleteFiles(linked);
	}
	
	/**
	 * Obtiene el listado de archivos locales a partir del artículo actual
	 * en edición.
	 * @return Listado de archivos asociados al artículo.
	 * @exception SQLException si la búsqueda de enlaces falla.
	 */
	private List fetchLinkedRows() throws SQLException {
		if (linkManager==null) {
			linkManager = new BlobFileTable();
			linkManager.attach(this);
		}
		return linkManager.removeMatching("ARTICULOS",
			"CODIGO", new Object[] { previousRow().get("CODIGO") });
	}
	
	/**
	 * Comprueba si hay que controlar el stock del artículo en la web.
	 * @return True si se controla el stock web, false si no.
	 */
	private Boolean getWebStock()
		throws SQLException
	{
		if (webStock==null) {
			ResultSet pars = createStatement2().executeQuery(
				"SELECT STOCK FROM PARWEB WHERE CODIGO=1");
			webStock = pars.next()==false || pars.getBoolean("STOCK");
		}
		
		return webStock;
	}
	
	@Override
	public void close() throws SQLException {
		super.close();
		closeResource(serialUpdate); serialUpdate = null;
		closeResource(canonInsert); canonInsert = null;
		closeResource(typeSelect); typeSelect = null;
		closeResource(typeInsert); typeInsert = null;
		closeResource(languageSelect); languageSelect = null;
		closeResource(languageInsert); languageInsert = null;
		closeResource(canonSelect); canonSelect = null;
		closeResource(breakdownSelect); breakdownSelect = null;
		closeResource(breakdownInsert); breakdownInsert = null;
		closeResource(tariffSelect); tariffSelect = null;
		closeResource(tariffUpdate); tariffUpdate = null;
		closeResource(linkManager);
		if (stockCheckStatements!=null) {
			for (PreparedStatement s : stockCheckStatements)
				s.close();
			stockCheckStatements = null;
		}
	}
	
}
