/*
 * Produces the rows of one printed work order. First come the header rows from TRABAJOS joined to
 * customer, contacts, tax and sender data, then one row per material line, then one per labor
 * line. The print format is loaded before the header query is opened, because the material query
 * takes its language from it and the first header row copies the format columns. The format flags
 * decide which labels and reference parts appear. ROW_TYPE is laid out in index blocks that the
 * header and format queries select and copy by position. All rows share one outputRow. close
 * resets the state for the next work order.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class WorkOrderRows2 extends TypedConnection {

	protected SQLQuery headerQuery;
	protected SQLQuery materialQuery;
	protected SQLQuery laborQuery;
	protected SQLQuery formatQuery;
	private String supplierName;
	private String responsableName;
	private String serieLabel;
	private String barcodeLabel;
	private boolean useReference;
	private boolean useProject;
	private boolean firstRow=true;
	protected final SQLRow outputRow=newRowOf(ROW_TYPE);
	
	/**
	 * Columns from ANYO up to the last I.RECPOR form the header block, which is selected by name
	 * in openHeaderQuery and copied by index in nextRow, so names here must match real header
	 * query columns.
	 */
	protected static final SQLRowType ROW_TYPE=new SQLRowType();
	static {
		ROW_TYPE.add("ANYO",Types.INTEGER);
		ROW_TYPE.add("DEPARTAMENTO",Types.CHAR);
		ROW_TYPE.add("NUMERO",Types.INTEGER);
		ROW_TYPE.add("FECHA",Types.DATE);
		ROW_TYPE.add("AVIANYO",Types.INTEGER);
		ROW_TYPE.add("AVINUMERO",Types.INTEGER);
		ROW_TYPE.add("SITUACION",Types.CHAR);
		ROW_TYPE.add("REFERENCIA",Types.CHAR);
		ROW_TYPE.add("OBSERV",Types.CHAR);
		ROW_TYPE.add("FIRMA",Types.CHAR);
		ROW_TYPE.add("CLIENTE",Types.INTEGER);
		String[] 
			contactColumns={
			"NOMBREF","NOMBREC",
			"DOMICILIO","DOMICILIO2","CPOSTAL",
			"POBLACION","PROVINCIA","PAIS",
			"DNICIF",
			"TELEFONO1","TELEFONO2"
			};
		for (String x:contactColumns)
			ROW_TYPE.add("C."+x,Types.CHAR);
		ROW_TYPE.add("RX.EMAIL",Types.CHAR);
		ROW_TYPE.add("R.MAILBCC",Types.CHAR);
		ROW_TYPE.add("R.MAILSMTP",Types.CHAR);
		ROW_TYPE.add("R.MAILPORT",Types.INTEGER);
		ROW_TYPE.add("R.MAILSECUR",Types.CHAR);
		ROW_TYPE.add("R.MAILTRUST",Types.BIT);
		ROW_TYPE.add("R.MAILUSER",Types.CHAR);
		ROW_TYPE.add("R.MAILPASS",Types.BINARY);
		for (int i=1;i<=4;i++) { // VAT.
			ROW_TYPE.add("S.IVAPOR"+i,Types.DECIMAL);
			ROW_TYPE.add("I.IVAPOR"+i,Types.DECIMAL);
			ROW_TYPE.add("I.RECPOR"+i,Types.DECIMAL);
		}
	}
	/**
	 * Exclusive 1-based end indexes of the header block and of the format block (F., L. and M.
	 * columns), taken as the column count plus one when each block ends.
	 */
	private static final int articleColumnEnd;
	private static final int formatColumnStart,formatColumnEnd;
	static {
		// The 42 columns added above give 43, so loops over 1..42 cover exactly the header block.
		articleColumnEnd=1+ROW_TYPE.getColumnCount();
		
		ROW_TYPE.add("MONEDA",Types.CHAR);
		ROW_TYPE.add("IVA",Types.BIT);
		ROW_TYPE.add("REQUIV",Types.BIT);
		
		// Starts after MONEDA, IVA and REQUIV, which are filled separately from the header query.
		formatColumnStart=1+ROW_TYPE.getColumnCount();
		String header="F.";
		String[] trabajosColumns={
			"TIPO",
			"CLIENTE",
			"TRABAJO",
			"FECHA",
			"AVISO",
			"REFERENCIA",
			"PROVEEDOR",
			"DNICIF",
			"TELEFONO",
			"PAGINA", // N.º de página.
			"RESPONSABLE",
			"CLAVE",
			"ARTSERIE",
			"CBARRAS",
			"CONCEPTO",
			"FECHALIN",
			"UNIDADES",
			"MEDIDA",
			"PRECIO",
			"DESCUENTO",
			"IMPORTE",
			"FIRMA",
			"TOTALMAT",
			"TOTALMOB",
			"BASE",
			"IVAIMP",
			"TOTAL",
			"TITULO",
			"COPIA",
			"ARTIDIOMA",
			"LENGUAJE",
			"FFECHA",
			"FFECHALIN",
			"OBSERV",
			"PIE1",
			"PIE2",
			"IMPRESORA"
		};
		for (String x:trabajosColumns)
			ROW_TYPE.add(header+x,Types.CHAR);
		ROW_TYPE.add(header+"XAVISO",Types.BIT);
		ROW_TYPE.add(header+"XREFERENCIA",Types.BIT);	
		ROW_TYPE.add(header+"XPROYECTO",Types.BIT);
		ROW_TYPE.add(header+"XPROVEEDOR",Types.BIT);
		ROW_TYPE.add(header+"XDNICIF",Types.BIT);
		ROW_TYPE.add(header+"XRESPONSABLE",Types.BIT);
		ROW_TYPE.add(header+"XCLAVE",Types.BIT);
		ROW_TYPE.add(header+"XARTSERIE",Types.BIT);
		ROW_TYPE.add(header+"XCBARRAS",Types.BIT);
		ROW_TYPE.add(header+"XFECHALIN",Types.BIT);
		ROW_TYPE.add(header+"XUNIDADES",Types.BIT);
		ROW_TYPE.add(header+"XMEDIDA",Types.BIT);
		ROW_TYPE.add(header+"XPRECIO",Types.BIT);
		ROW_TYPE.add(header+"XDESCUENTO",Types.BIT);
		ROW_TYPE.add(header+"XIMPORTE",Types.BIT);
		ROW_TYPE.add(header+"XTITULO",Types.BIT);
		ROW_TYPE.add(header+"PAUTADO",Types.BIT);
		ROW_TYPE.add(header+"AHORRAR",Types.BIT);
		ROW_TYPE.add(header+"COMADECIMAL",Types.BIT);
		ROW_TYPE.add(header+"COLORORG",Types.BIT);
		ROW_TYPE.add(header+"COLORCOP",Types.BIT);
		ROW_TYPE.add(header+"DUPLEX",Types.BIT);
		String[] rectangle={"PAGMARSUP","PAGMARIZQ","PAGMARINF","PAGMARDER"};
		for (String x:rectangle)
			ROW_TYPE.add(header+x,Types.INTEGER);
		ROW_TYPE.add("L.IMAGEN",Types.BINARY);
		
		String[] membretes={"MEMBRETN","MEMBRETR"};
		for (String x:membretes)
			ROW_TYPE.add("M."+x,Types.CHAR);
		// The line columns added after this point are filled only by material and labor rows.
		formatColumnEnd=1+ROW_TYPE.getColumnCount();
		ROW_TYPE.add("ARTICULO",Types.CHAR);
		ROW_TYPE.add("OPERARIO",Types.INTEGER);
		ROW_TYPE.add("CONCEPTO",Types.CHAR);
		ROW_TYPE.add("UNIDADES",Types.DECIMAL);
		ROW_TYPE.add("HORAS",Types.DECIMAL);
		ROW_TYPE.add("MEDIDA",Types.CHAR);
		ROW_TYPE.add("PRECIO",Types.DECIMAL);		
		ROW_TYPE.add("DESCUENTO",Types.DECIMAL);
		ROW_TYPE.add("IMPORTE",Types.DECIMAL);
		ROW_TYPE.add("TIPOIVA",Types.INTEGER);
	}

	/**
	 * Expects exactly year, department, work order number and format code.
	 */
	@Override public void run(XArray args) throws SQLException {
		Iterator<Object> iterator=args.iterator();
		Integer year=(Integer)iterator.next();
		String department=(String)iterator.next();
		Integer workOrder=(Integer)iterator.next();
		Integer format=(Integer)iterator.next();
		assert !iterator.hasNext();		
		loadWorkOrder(year,department,workOrder,format);
	}

	/**
	 * Labor and material queries are opened only when the header query finds the work order.
	 */
	public void loadWorkOrder(Integer year, String department, Integer workOrder, Integer format) throws SQLException {
		loadFormat(format);
		openHeaderQuery(year,department,workOrder);
		if (headerQuery.hasNext()) {
			openLaborQuery(year,department,workOrder);
			openMaterialQuery(year,department,workOrder);
		}
	}
	
	private void loadFormat(Integer format) throws SQLException {
		// While formatQuery still has its row, nothing is re-read and the format argument is not
		// used; close nulls formatQuery so the next load binds the new format.
		if (formatQuery==null || !formatQuery.hasNext()) {
			if (formatQuery==null) {
				StringBuilder sb=new StringBuilder();
				sb.append("SELECT "+ROW_TYPE.getName(formatColumnStart));
				for (int i=formatColumnStart+1; i<formatColumnEnd; ++i)
					sb.append(","+ROW_TYPE.getName(i));
				sb.append(" FROM FORTRABAJOS F,LOGOTIPOS L,MEMBRETES M ");
				sb.append("WHERE CODIGO=? AND F.LOGOTIPO=L.CODIGO ");
				sb.append("AND F.MEMBRETE=M.CODIGO");
				formatQuery=newQuery(sb.toString());
			}
			formatQuery.set(1,format);
			formatQuery.run();
			// A missing format aborts the load before any work order query runs.
			if (!formatQuery.hasNext())
				throw new SQLException("No se ha encontrado el formato: "+format);
			// Each label is kept only when its X flag is set; a null label later suppresses that
			// text in the rows.
			supplierName=formatQuery.getBoolean("F.XPROVEEDOR")?formatQuery.getString("F.PROVEEDOR"):null;
			responsableName=formatQuery.getBoolean("F.XRESPONSABLE")?formatQuery.getString("F.RESPONSABLE"):null;
			serieLabel=formatQuery.getBoolean("F.XARTSERIE")?formatQuery.getString("F.ARTSERIE"):null;
			barcodeLabel=formatQuery.getBoolean("F.XCBARRAS")?formatQuery.getString("F.CBARRAS"):null;
			useReference=formatQuery.getBoolean("F.XREFERENCIA");
			useProject=formatQuery.getBoolean("F.XPROYECTO");
		}
	}

	private void openHeaderQuery(Integer year, String department, Integer workOrder) {
		// The SQL is built once; later loads only rebind the three key parameters.
		if (headerQuery==null) {
			StringBuilder sb=new StringBuilder();
			sb.append("SELECT RESPONSABLE,RS.NOMBREF,");
			sb.append("CL.PROVEEDOR,CL.IVA,CL.REQUIV,");
			sb.append("M.SIMBOLO,Y.NOMBRE,DESCRIP");
			for (int i=1;i<articleColumnEnd;i++)
				sb.append(","+ROW_TYPE.getName(i));
			sb.append(" FROM TRABAJOS,DEPARTAMENTOS D,IVASREP S,");
			sb.append("IVAREP I,CLIENTES CL,CONTACTOS C,");
			sb.append("MONEDAS M,CONTACTOS RS,PROYECTOS Y,");
			sb.append("REPRESENTANTES R,CONTACTOS RX ");
			sb.append("WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=? ");
			sb.append("AND DEPARTAMENTO=D.CODIGO AND D.IVASERIE=S.CODIGO ");
			sb.append("AND FACANYO=I.ANYO AND FACSERIE=I.SERIE ");
			sb.append("AND FACNUMERO=I.NUMERO ");
			sb.append("AND CLIENTE=CL.CODIGO AND CL.MONEDA=M.CODIGO ");
			sb.append("AND CL.TIPO=C.TIPO AND CLIENTE=C.CODIGO ");
			// The *= outer join keeps the work order when it has no responsible contact, leaving
			// RESPONSABLE and RS.NOMBREF null.
			sb.append("AND 'O'*=RS.TIPO AND RESPONSABLE*=RS.CODIGO ");
			sb.append("AND PROYECTO=Y.CODIGO ");
			sb.append("AND REPRESENTANTE=R.CODIGO ");
			sb.append("AND R.TIPO=RX.TIPO AND R.CODIGO=RX.CODIGO");
			headerQuery=newQuery(sb.toString());
		}
		int column=1;
		headerQuery.set(column++,year);
		headerQuery.set(column++,department);
		headerQuery.set(column++,workOrder);
		headerQuery.run();
	}
	
	private void openLaborQuery(Integer year, String department, Integer workOrder) {
		// Sorted by date within the work order, which is fixed by the three INDEX parameters.
		if (laborQuery==null)
			laborQuery=newQuery(
				"SELECT FECHA,OPERARIO,C.NOMBRE,HORAS,PRECIO,DESCUENTO,TIPOIVA,OBSERV "+
				"FROM TRABAMOB,OPERARIOS O,CATEGORIAS C "+
				"WHERE OPERARIO=O.CODIGO AND O.CATEGORIA=C.CODIGO ORDER BY ANYO,DEPARTAMENTO,NUMERO,FECHA "+
				"INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?"
			);
		int column=1;
		laborQuery.set(column++,year);
		laborQuery.set(column++,department);
		laborQuery.set(column++,workOrder);
		laborQuery.run();
	}
	
	/**
	 * Subclasses can read material lines from another table; the value is used only when
	 * materialQuery is first built.
	 */
	protected String materialTable() {
		return "TRABAMAT";
	}

	private void openMaterialQuery(Integer year,String department,Integer workOrder) {				
		if (materialQuery==null) {
			StringBuilder sb=new StringBuilder();
			sb.append("SELECT FECHA,ARTICULO,NOMBRE,");
			sb.append("A.NOMBRE,A.DESCRIP,I.DESCRIP,A.MEDIDA,");
			sb.append("A.CBARRAS,A.REQUIV,ARTSERIE,ST.IMPRIMIR,");
			sb.append("UNIDADES,PRECIO,DESCUENTO,OBSERV,TIPOIVA");
			sb.append(" FROM "+materialTable());
			sb.append(",ARTICULOS A,ARTSERIES S,ARTSERTIP ST,ARTIDIOMAS I");
			sb.append(" WHERE ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO");
			sb.append(" AND ARTSERIE*=S.SERIE AND S.TIPO=ST.CODIGO");
			sb.append(" AND ARTICULO*=I.ARTICULO AND ?*=I.IDIOMA");
			// The INVISIBLE filter applies only to the default TRABAMAT table.
			if ("TRABAMAT".equals(materialTable()))
				sb.append(" AND NOT INVISIBLE");
			sb.append(" ORDER BY ANYO,DEPARTAMENTO,NUMERO,FECHA");
			sb.append(" INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
			materialQuery=newQuery(sb.toString());
		}
		int column=1;
		// The first parameter is the language for ARTIDIOMAS, read from the loaded format row, so
		// loadFormat must have run first.
		materialQuery.set(column++,formatQuery.get("F.ARTIDIOMA"));		
		materialQuery.set(column++,year);
		materialQuery.set(column++,department);
		materialQuery.set(column++,workOrder);
		materialQuery.run();
	}
	
	/**
	 * Category name, with the line's comment on a second line when present.
	 */
	private String laborDescription() {
		StringBuilder sb=new StringBuilder();
		sb.append(laborQuery.getString("C.NOMBRE"));
		String comment=laborQuery.getString("OBSERV");
		if (comment!=null)
			{ sb.append('\n'); sb.append(comment); }
		return sb.toString();
	}
	
	private String materialDescription() {
		StringBuilder sb=new StringBuilder();
		String articleId=materialQuery.getString("ARTICULO");
		String serie=materialQuery.getString("ARTSERIE");
		Boolean printableSerie=(Boolean)materialQuery.get("ST.IMPRIMIR");
		String barcode=materialQuery.getString("A.CBARRAS");
		String comment=materialQuery.getString("OBSERV");
		// Lines without an article use their own NOMBRE; otherwise the text is the translated
		// description, then the article description, then the article name.
		if (articleId==null)
			sb.append(materialQuery.getString("NOMBRE"));
		else {
			String translation=materialQuery.getString("I.DESCRIP");
			if (translation==null) {
				translation=materialQuery.getString("A.DESCRIP");
				if (translation==null)
					translation=materialQuery.getString("A.NOMBRE");
			}
			sb.append(translation);
		}
		if (comment!=null)
			sb.append(" "+comment);
		// A null ST.IMPRIMIR, left by the outer join when the series has no matching row, counts
		// as not printable.
		if (serieLabel!=null && serie!=null && Boolean.TRUE.equals(printableSerie))
			sb.append("\n"+serieLabel+": "+serie);		
		if (barcodeLabel!=null && barcode!=null)
			sb.append("\n"+barcodeLabel+": "+barcode);		
		return sb.toString();
	}
	
	/**
	 * Joins whichever parts are enabled and present; reference "R1" and project "Alpha" give "R1 -
	 * Alpha", and if neither is present REFERENCIA is set to null.
	 */
	private void fillReference() {
		String reference=null;
		String projectName=null;
		if (useReference)
			reference=headerQuery.getString("REFERENCIA");
		if (useProject)
			projectName=headerQuery.getString("Y.NOMBRE");		
		if (reference==null && projectName==null)
			outputRow.setNull("REFERENCIA");
		else {
			StringBuilder builder=new StringBuilder();
			if (reference!=null) builder.append(reference);
			if (projectName!=null) {
				if (reference!=null) builder.append(" - ");
				builder.append(projectName);
			}
			outputRow.set("REFERENCIA",builder.toString());
		}
	}
	
	/**
	 * Replaces the header OBSERV with DESCRIP only for situation "2" when DESCRIP is not null.
	 */
	private void fillSituation() {
		String situation=headerQuery.getString("SITUACION");
		if ("2".equals(situation)) {			
			String description=headerQuery.getString("DESCRIP");
			if (description!=null)
				outputRow.set("OBSERV",description);
		}
	}
	
	/**
	 * Prepends a line to OBSERV; label "Prov." and supplier "X" turn "note" into "Prov. X\nnote".
	 */
	private void appendSupplier() {
		if (supplierName==null) return;
		String supplier=headerQuery.getString("CL.PROVEEDOR");
		if (supplier==null) return;
		StringBuilder sb=new StringBuilder();
		sb.append(supplierName+" ");
		sb.append(supplier);
		String od=outputRow.getString("OBSERV");
		if (od!=null) sb.append("\n"+od);
		outputRow.set("OBSERV",sb.toString());
	}

	/**
	 * Prepends "label code : name"; called before appendSupplier in nextRow, so the supplier line
	 * ends up above it.
	 */
	private void appendResponsable() {
		if (responsableName==null) return;		
		Integer responsable=headerQuery.getInteger("RESPONSABLE");
		if (responsable==null) return;
		StringBuilder sb=new StringBuilder();
		sb.append(responsableName+" ");
		String name=headerQuery.getString("RS.NOMBREF");
		sb.append(responsable+" : "+name);
		String od=outputRow.getString("OBSERV");
		if (od!=null) sb.append("\n"+od);
		outputRow.set("OBSERV",sb.toString());
	}

	/**
	 * Emits every header row first, then all material rows, then all labor rows, and returns null
	 * when all three are exhausted.
	 */
	@Override public SQLRow nextRow() throws SQLException {
		outputRow.setNulls();
		if (headerQuery!=null && headerQuery.hasNext()) {			
			outputRow.set("IVA",headerQuery,"CL.IVA");
			outputRow.set("REQUIV",headerQuery,"CL.REQUIV");
			outputRow.set("MONEDA",headerQuery,"M.SIMBOLO");
			// Copies the header block by index, using the column names to read from the header
			// query.
			for (int i=1;i<articleColumnEnd;i++)
				outputRow.set(i,headerQuery.get(ROW_TYPE.getName(i)));
			// Format columns go only into the first row after a close; later header rows leave
			// them null.
			if (firstRow) {
				for (int i=formatColumnStart;i<formatColumnEnd;i++)
					outputRow.set(i,formatQuery.get(ROW_TYPE.getName(i)));
				// Overrides the format's own flag so that it is true whenever either the reference
				// or the project is shown.
				outputRow.set("F.XREFERENCIA",useReference||useProject);
				firstRow=false;
			}
			fillReference();
			fillSituation();
			appendResponsable();
			appendSupplier();
			headerQuery.next();
			return outputRow;
		} else {
			// setNulls above means material and labor rows carry only line columns, not the header
			// data.
			if (materialQuery!=null && materialQuery.hasNext()) {				
				BigDecimal units=materialQuery.getBigDecimal("UNIDADES");
				BigDecimal price=materialQuery.getBigDecimal("PRECIO");
				BigDecimal discount=materialQuery.getBigDecimal("DESCUENTO");
				BigDecimal total=ArticlePricing.applyDiscountTotal(units,price,discount);
				outputRow.set("ARTICULO",materialQuery);
				outputRow.set("CONCEPTO",materialDescription());
				outputRow.set("FECHA",materialQuery);
				outputRow.set("UNIDADES",units);
				outputRow.set("MEDIDA",materialQuery,"A.MEDIDA");
				outputRow.set("PRECIO",price);
				outputRow.set("DESCUENTO",discount);
				outputRow.set("IMPORTE",total);
				outputRow.set("TIPOIVA",materialQuery);
				// The article's REQUIV takes the place of the customer's for material lines.
				outputRow.set("REQUIV",materialQuery,"A.REQUIV");
				materialQuery.next();
				return outputRow;
			} else {
				if (laborQuery!=null && laborQuery.hasNext()) {									
					BigDecimal hours=laborQuery.getBigDecimal("HORAS");
					BigDecimal price=laborQuery.getBigDecimal("PRECIO");
					BigDecimal discount=laborQuery.getBigDecimal("DESCUENTO");
					BigDecimal total=ArticlePricing.applyDiscountTotal(hours,price,discount);
					outputRow.set("OPERARIO",laborQuery);
					outputRow.set("CONCEPTO",laborDescription());
					outputRow.set("FECHA",laborQuery);
					outputRow.set("HORAS",hours);
					// Labor is always measured in hours, and REQUIV is cleared for these lines.
					outputRow.set("MEDIDA","h");
					outputRow.set("PRECIO",price);
					outputRow.set("DESCUENTO",discount);
					outputRow.set("IMPORTE",total);
					outputRow.set("TIPOIVA",laborQuery);
					outputRow.setNull("REQUIV");
					laborQuery.next();
					return outputRow;
				} else return null;
			}
		}
	}

	/**
	 * Resets firstRow and nulls every query so the next load rebuilds the SQL and copies format
	 * columns again.
	 */
	@Override public void close() throws SQLException {
		firstRow=true;
		closeResource(headerQuery);
		headerQuery=null;
		closeResource(formatQuery);
		formatQuery=null;
		closeResource(laborQuery);
		laborQuery=null;
		closeResource(materialQuery);
		materialQuery=null;
	}

}
