/*
 * Imports purchase delivery notes through two kinds of call to run. An array of three values sets
 * the supplier, warehouse and family for the lines that follow. It locks every table, loads
 * supplierRow and familyRow, and prepares the header and line helpers, so it must precede any line
 * call. Each line array starts a new header when its date or number differs from the current
 * header row. When its article code is not found, it creates the article from family defaults and
 * supplier discounts, then inserts the line. Helpers are created on first need, initialised with
 * copyFrom(this), and closed by close.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

public class DeliveryNoteImporter2 extends ConnectionBase  {
	private PurchaseDeliveryNote header;
	private DeliveryNoteLine2 lines;
	private ArticleForm articles;
	private ArticleRowLoader locator;
	private ArticlePricing prices;

	/**
	 * Set by each context call and written to ALMACEN on every line.
	 */
	private Integer warehouseId;

	/**
	 * The instance initializer uses supplierType declared below; this works because static
	 * initializers run before any instance exists. The columns listed are the ones read from
	 * PROVEEDORES.
	 */
	private SQLRow supplierRow=new SQLRow(supplierType);
	private static final SQLRowType supplierType=new SQLRowType();
	static {
		supplierType.add("CODIGO",Types.INTEGER);
		supplierType.add("IVA",Types.BIT);
		supplierType.add("MONEDA",Types.INTEGER);
		supplierType.add("TPORTES",Types.INTEGER);
		supplierType.add("FORMAPAGO",Types.INTEGER);
		supplierType.add("DTOCOM",Types.DECIMAL);
		supplierType.add("DTOESP",Types.DECIMAL);
		supplierType.add("DTOPPAG",Types.DECIMAL);
	}

	/**
	 * Holds the FAMILIAS columns copied into new articles and used for lines that have no article.
	 */
	private SQLRow familyRow=new SQLRow(familyType);
	private static final SQLRowType familyType=new SQLRowType();
	static {
		familyType.add("CODIGO",Types.CHAR);
		familyType.add("TIPOIVA",Types.INTEGER);
		familyType.add("COSTEMANUAL",Types.BIT);
		familyType.add("ESCALAC",Types.INTEGER);
		familyType.add("ESCALAV",Types.INTEGER);
		familyType.add("MARGENV",Types.BIT);
		familyType.add("MARGEN1",Types.DECIMAL);
		familyType.add("MARGEN2",Types.DECIMAL);
		familyType.add("MARGEN3",Types.DECIMAL);
		familyType.add("MARGEN4",Types.DECIMAL);
		familyType.add("MARGEN5",Types.DECIMAL);
		familyType.add("DESCUENTO1",Types.DECIMAL);
		familyType.add("DESCUENTO2",Types.DECIMAL);
		familyType.add("DESCUENTO3",Types.DECIMAL);
		familyType.add("DESCUENTO4",Types.DECIMAL);
		familyType.add("DESCUENTO5",Types.DECIMAL);
		familyType.add("MEDIDA",Types.CHAR);
		familyType.add("PSTOCKN",Types.BIT);
		familyType.add("SERTIP",Types.INTEGER);
		familyType.add("CADUCIDAD",Types.INTEGER);
		familyType.add("FORARTICETIQ",Types.INTEGER);
		familyType.add("FETIQN",Types.INTEGER);
		familyType.add("FETIQD",Types.INTEGER);
		familyType.add("FETIQT",Types.CHAR);
		familyType.add("REQUIV",Types.BIT);
		familyType.add("VENTAS",Types.CHAR);
		familyType.add("ABVENTAS",Types.CHAR);
		familyType.add("COMPRAS",Types.CHAR);
		familyType.add("ABCOMPRAS",Types.CHAR);
	}

	@Override
	public void run(XArray array) throws SQLException {
		assert (array.size()==1);
		XArray lineOrContext=(XArray)array.get(0);
		// A line carries ten values, so a size of three marks a context call instead.
		if (lineOrContext.size()==3) loadContext(lineOrContext); // supplier, warehouse and family
		else importLines(lineOrContext);
	}

	private void loadContext(XArray values) throws SQLException {
		Iterator<Object> iterator=values.iterator();
		Integer supplierId=(Integer)iterator.next();
		warehouseId=(Integer)iterator.next();
		String familyId=(String)iterator.next();
		assert (!iterator.hasNext());

		lockTables();
		loadRowByCode("PROVEEDORES",supplierId,supplierRow);
		loadRowByCode("FAMILIAS",familyId,familyRow);
		// The helpers are created on the first context call, while defineKeys and refreshLines run
		// on every context call.
		if (header==null) {
			header= new PurchaseDeliveryNote();
			header.copyFrom(this);
		}
		if (lines==null) {
			lines=new DeliveryNoteLine2();
			lines.copyFrom(this);
		}
		header.defineKeys();
		lines.refreshLines();
	}

	private void lockTables() throws SQLException {
		try (Statement statement=createStatement2()) {
			statement.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
		}
	}

	private void loadRowByCode(String tableName,Object code,SQLRow row) throws SQLException {
		// Selects the columns declared in the row's type and copies the first matching row into
		// row.
		try (PreparedStatement statement=prepareStatement2("SELECT "+row.getType().enumColumns()+" FROM "+tableName+" WHERE CODIGO=?")) {
			statement.setObject(1,code);
			ResultSet resultSet=statement.executeQuery();
			resultSet.next();
			row.set(resultSet);
		}
	}

	private void importLines(XArray lineValues) throws SQLException {
		Iterator<Object> iterator=lineValues.iterator();
		// Line values come in this fixed order: date, number, article code, name, serial, units,
		// boxes, price, discount and VAT type.
		XDate fecha=XDate.get(iterator.next()); // 1
		String numero=(String)iterator.next();
		String codigo=(String)iterator.next();
		String nombre=(String)iterator.next();
		String serie=(String)iterator.next();
		BigDecimal unidades=(BigDecimal)iterator.next(); // 6
		Integer cajas=(Integer)iterator.next();
		BigDecimal precio=(BigDecimal)iterator.next();
		BigDecimal dto=(BigDecimal)iterator.next();
		Integer tipoiva=(Integer)iterator.next(); // 10
		assert (!iterator.hasNext());

		// Consecutive lines with the same date and number share one header. For example, lines for
		// (d1,"A"), (d1,"A") and (d1,"B") write two headers.
		if (!valuesEqual(fecha,header.getRow().get("FECHA")) || !valuesEqual(numero,header.getRow().get("NUMERO"))) {
			writeHeader(fecha,numero);
		}
		SQLRow art=null;
		// A null code skips the lookup, and the line is written with its own name and no article.
		// A created article is looked up again so art has the row as the locator returns it.
		if (codigo!=null && (art=findArticle(codigo))==null) {
			createArticleIfMissing(codigo,nombre,serie,cajas,precio,dto,tipoiva);
			art=findArticle(codigo);
		}
		writeLine(fecha,numero,art,nombre,serie,unidades,cajas,precio,dto);
	}

	private void writeHeader(XDate fecha,String numero) throws SQLException {
		header.defineKeys();
		SQLRow row=header.getRow();
		row.set("PROVEEDOR",supplierRow,"CODIGO");
		row.set("FECHA",fecha);
		row.set("NUMERO",numero);
		row.set("FORMAPAGO",supplierRow);
		row.set("DTOCOM",supplierRow);
		row.set("DTOESP",supplierRow);
		row.set("DTOPPAG",supplierRow);
		// exchangeRate reads the header's FECHA, so FECHA must be set before this line.
		row.set("CAMBIO",exchangeRate());
		row.set("TOTALBARAN",Numbers.ZERO);
		row.set("TPORTES",supplierRow);
		row.set("PORTES",Numbers.ZERO);
		row.set("EMBALAJES",Numbers.ZERO);
		header.insert();
	}

	private void writeLine(XDate fecha,String numero,SQLRow art,String nombre,String serie,BigDecimal unidades,
						   Integer cajas,BigDecimal precio,BigDecimal dto) throws SQLException {
		lines.refreshLines();
		SQLRow row=lines.getRow();
		row.set("PROVEEDOR",supplierRow,"CODIGO");
		row.set("FECHA",fecha);
		row.set("NUMERO",numero);
		// With an article, ARTICULO holds its code and NOMBRE is null. Without one, the line's own
		// name is kept, NETO is true and TIPOIVA comes from the family.
		row.set("ARTICULO",art==null?null:art.get("CODIGO"));
		row.set("NOMBRE",art==null?nombre:null);
		row.set("ALMACEN",warehouseId);
		row.set("ARTSERIE",serie);
		row.set("UNIDADES",unidades);
		row.set("CAJAS",cajas);
		row.set("PRECIO",precio);
		row.set("DESCUENTO",dto);
		// The single discount goes to both DESCUENTO and DTO1, with the other two discount columns
		// zero.
		row.set("DTO1",dto);
		row.set("DTO2",Numbers.ZERO);
		row.set("DTO3",Numbers.ZERO);
		row.set("NETO",art==null?Boolean.valueOf(true):art.get("NETO"));
		row.set("TIPOIVA",art==null?familyRow.get("TIPOIVA"):art.get("TIPOIVA"));
		lines.insertLine();
	}

	private void createArticleIfMissing(String codigo,String nombre,String serie,Integer cajas,
			BigDecimal precio,BigDecimal dto,Integer tipoiva) throws SQLException {
		if (articles==null) {
			articles=new ArticleForm();
			articles.copyFrom(this);
		}
		// ESCALAC sets the scale of the computed cost, and ESCALAV and MARGENV shape each sale
		// price computed from the five family margins.
		Integer escalac=familyRow.getInteger("ESCALAC"),escalav=familyRow.getInteger("ESCALAV");
		boolean margenv=familyRow.getBoolean("MARGENV");
		BigDecimal costeBruto=computeNetCost(precio,dto,escalac);
		BigDecimal margen1=familyRow.getBigDecimal("MARGEN1"),margen2=familyRow.getBigDecimal("MARGEN2");
		BigDecimal margen3=familyRow.getBigDecimal("MARGEN3"),margen4=familyRow.getBigDecimal("MARGEN4");
		BigDecimal margen5=familyRow.getBigDecimal("MARGEN5");
		if (tipoiva!=null && tipoiva==0) tipoiva=null; // el tipo de iva 0 se guarda como null en artículos
		articles.defineKeys();
		SQLRow art=articles.getRow();
		art.set("CODIGO",codigo);
		art.set("NOMBRE",nombre);
		art.set("FAMILIA",familyRow,"CODIGO");
		art.set("TIPOIVA",tipoiva);
		art.set("COSTEBRUTO",costeBruto);
		art.set("COSTEFIJO",Numbers.ZERO);
		art.set("COSTEMANUAL",familyRow);
		art.set("ESCALAC",escalac);
		art.set("ESCALAV",escalav);
		art.set("MARGENV",margenv);
		art.set("MARGEN1",margen1);
		art.set("MARGEN2",margen2);
		art.set("MARGEN3",margen3);
		art.set("MARGEN4",margen4);
		art.set("MARGEN5",margen5);
		art.set("PVENTA1",ArticlePricing.computePrice(margenv,escalav,costeBruto,margen1));
		art.set("PVENTA2",ArticlePricing.computePrice(margenv,escalav,costeBruto,margen2));
		art.set("PVENTA3",ArticlePricing.computePrice(margenv,escalav,costeBruto,margen3));
		art.set("PVENTA4",ArticlePricing.computePrice(margenv,escalav,costeBruto,margen4));
		art.set("PVENTA5",ArticlePricing.computePrice(margenv,escalav,costeBruto,margen5));
		// A null VAT type, including a 0 turned to null above, uses a zero rate instead of looking
		// one up. PVENTAIVA is then PVENTA1 with that rate added at 2 decimals.
		BigDecimal tasaiva=tipoiva==null?Numbers.ZERO:prices.getVatRate(tipoiva);
		art.set("PVENTAIVA",ArticlePricing.addVat(art.getBigDecimal("PVENTA1"),tasaiva,2));
		art.set("DESCUENTO1",familyRow);
		art.set("DESCUENTO2",familyRow);
		art.set("DESCUENTO3",familyRow);
		art.set("DESCUENTO4",familyRow);
		art.set("DESCUENTO5",familyRow);
		art.set("MEDIDA",familyRow);
		art.set("FORARTICETIQ",familyRow);
		art.set("FETIQN",familyRow);
		art.set("FETIQD",familyRow);
		art.set("FETIQT",familyRow);
		art.setNull("ETIQPVP");
		// UNICAJA is null for a line with zero boxes and Numbers.ZERO otherwise.
		art.set("UNICAJA",cajas==0?null:Numbers.ZERO);
		art.set("PESO",Numbers.ZERO);
		art.set("VOLUMEN",Numbers.ZERO);
		art.set("REQUIV",familyRow);
		art.set("PSTOCKN",familyRow);
		art.setNull("CBARRAS");
		art.setNull("COMPEDMINIMO");
		art.set("PDTRECUNI",Numbers.ZERO); art.set("PDTSERUNI",Numbers.ZERO);
		// The family's serial type applies only when the imported line carries a serial.
		art.set("SERTIP",serie==null?null:familyRow.get("SERTIP"));
		art.set("CADUCIDAD",familyRow);
		art.setNull("COMISION");
		art.setNull("COMISIONJ");
		art.set("VENTAS",familyRow);
		art.set("ABVENTAS",familyRow);
		art.set("COMPRAS",familyRow);
		art.set("ABCOMPRAS",familyRow);
		art.set("OCULTO",false);
		articles.insert();
	}

	private SQLRow findArticle(String codigo) throws SQLException {
		if (locator==null) {
			locator=new ArticleRowLoader();
			locator.copyFrom(this);
		}
		// Reads the supplier code and the header's CAMBIO, so loadContext and a header must
		// already exist.
		Integer supplierId=supplierRow.getInteger("CODIGO");
		BigDecimal exchangeRate=header.getRow().getBigDecimal("CAMBIO");
		return locator.findArticle(codigo,"P",supplierId,exchangeRate);
	}

	private BigDecimal exchangeRate() throws SQLException {
		if (prices==null) {
			prices=new ArticlePricing();
			prices.copyFrom(this);
		}
		// The rate is for the supplier's MONEDA on the header's date.
		return prices.getExchangeRate(supplierRow.getInteger("MONEDA"),header.getRow().getDate("FECHA"));
	}

	@SneakyThrows
	private BigDecimal computeNetCost(BigDecimal precio,BigDecimal dto,int escalac) {
		// The price is reduced by the line discount and the supplier's DTOCOM, DTOESP and DTOPPAG,
		// with 6 passed to applyDiscounts. It is then multiplied by the header's CAMBIO and
		// rounded half-up to ESCALAC decimals; for example, 12.34567 at rate 1 with ESCALAC 2
		// gives 12.35.
		return ArticlePricing.applyDiscounts(precio,6,dto,supplierRow.getBigDecimal("DTOCOM"),supplierRow.getBigDecimal("DTOESP"),supplierRow.getBigDecimal("DTOPPAG"))
			.multiply(header.getRow().getBigDecimal("CAMBIO"))
			.setScale(escalac,RoundingMode.HALF_UP);
	}

	@Override
	public void close() throws SQLException {
		// Releases each helper that the import methods created on demand.
		closeResource(header);
		closeResource(lines);
		closeResource(articles);
		closeResource(locator);
		closeResource(prices);
	}

}
