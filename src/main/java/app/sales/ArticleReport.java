/*
 * Builds and runs the article listing query from a filter map and hands it to a paged printout
 * (ArticleReportPage) and a row export (ArticleReportRows). buildParameters adds the article-type
 * selection to the filter map. createPage loads ManagementParams on demand before any page is
 * built, because the page layout reads it. buildQuery turns the filter keys into SQL text and runs
 * it. valuationLabel and valueOf read the "C"/"V" valuation code the same way for both outputs.
 * The empty protected hooks let a subclass add columns, tables, conditions and export cells.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XMap;

public class ArticleReport extends ExportFormat {
	/**
	 * Comes from the list's source in the protected constructor, or is loaded in createPage when
	 * it is still null; ArticleReportPage reads measure and stock widths from it.
	 */
	ManagementParams typeCache;
  private final ArticleListReport report;

  public ArticleReport() {
  	this.report = null;
  }
  
	protected ArticleReport(ArticleListReport list) {
    this.report = list;
		this.typeCache = list.source;
  }
  
	@Override
	public XMap buildParameters(FieldMap params) {
		XMap map = super.buildParameters(params);
		// The match-all flag and the selected types end up bound to the two placeholders of
		// TIPOS_COMPROBAR in buildQuery; when the selection is null, no type filter is added.
		map.put("ARTTIPOS_TODOS", report.reportBuilder.isMatchAll());
    map.put("ARTTIPOS", report.reportBuilder.getSelectedTypes());
		return map;
  }

  @Override
  public PageSource createPage(Rectangle rectangle, XMap filterMap) throws SQLException {
    // The no-argument constructor leaves this null, so it is loaded once from the database before
    // the first page.
    if (typeCache == null)
      typeCache = new ManagementParams(getDatabase());
    return new ArticleReportPage(this, rectangle, filterMap);
  }
  
  @Override
  public PageSource openPreview(Rectangle rectangle, XMap filterMap) {
  	setTitle("Listado de artículos");
  	return super.openPreview(rectangle, filterMap);
  }

  @Override
  public ReportRows createRows(ReportOutput output, XMap filterMap) throws IOException {
    return new ArticleReportRows(this, output, filterMap);
  }

  /**
   * Reads every filter key, appends the select list, the FROM tables, the WHERE conditions, the
   * ORDER BY and an optional INDEX clause in that order, binds the type parameters and runs the
   * query, so callers get a cursor ready for hasNext/next.
   */
  SQLQuery buildQuery(XMap map) {
    String artFrom = map.getString("ARTINI");
    String artTo = map.getString("ARTFIN");
    String family = map.getString("FAMILIA");
    String valuation = map.getString("VALORAR");
    Integer supplier = map.getInteger("PROVEEDOR");
    boolean stockNegative = map.getBoolean("STOCKNEG");
    boolean stockZero = map.getBoolean("STOCKCERO");
    boolean stockPositive = map.getBoolean("STOCKPOS");
    boolean alphabetic = map.getBoolean("ALFABETICO");
    boolean includeNotes = map.getBoolean("OBSERV");
    boolean includeDescription = map.getBoolean("DESCRIP");
    boolean includeVat = map.getBoolean("IVAINCL");
    Boolean hidden = map.getBoolean("OCULTO");
    XArray types = (XArray) map.get("ARTTIPOS");
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT FAMILIA,F.NOMBRE,CODIGO,NOMBRE,IVA.PORCENT,");
    builder.append("MEDIDA,A.UVFECHA,A.UCFECHA,A.STOCKUNI");
    // A null valuation adds no price columns; "C" adds both cost parts, which valueOf sums; "V"
    // adds one sale price column, with or without VAT; any other code throws.
    if (valuation != null) {
      if ("C".equals(valuation)) {
        builder.append(",COSTEFIJO,COSTEBRUTO");
      } else {
        if (!"V".equals(valuation))
          throw new AssertionError();
        builder.append(includeVat ? ",PVENTAIVA" : ",PVENTA1");
      }
    }
    if (includeDescription)
      builder.append(",DESCRIP");
    if (includeNotes)
      builder.append(",OBSERV");
    appendExtraColumns(builder);
    builder.append(" FROM ARTICULOS,FAMILIAS F,IVATIPOS IVA");
    if (supplier != null)
      builder.append(",TARIFASPRO T");
    appendExtraTables(builder);
    builder.append(",ALMACEN_SELECT (CODIGO) A");
    if (types != null) {
      // The two ? placeholders are bound after the text is built: 1 to the match-all flag, 2 to
      // the type array.
      builder.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
    }
    builder.append(" WHERE FAMILIA=F.CODIGO AND TIPOIVA=IVA.CODIGO");
    if (supplier != null) {
      builder.append(" AND CODIGO=T.ARTICULO");
      // The supplier is an Integer, so it is appended as a bare number.
      builder.append(" AND " + supplier + "=T.PROVEEDOR");
    }
    appendExtraConditions(builder);
    // A null choice adds no condition, so hidden and visible articles are both listed.
    if (hidden != null) {
      builder.append(hidden.booleanValue() ? " AND OCULTO" : " AND NOT OCULTO");
    }
    // The date is embedded through its string form as a quoted literal, keeping only articles
    // whose last sale is before it.
    if (map.get("UVFECHA") != null) {
      builder.append(" AND A.UVFECHA<'" + map.get("UVFECHA") + "'");
    }
    if (map.get("UCFECHA") != null) {
      builder.append(" AND A.UCFECHA<'" + map.get("UCFECHA") + "'");
    }
    // The code range is filtered in WHERE only for an alphabetic listing of one family; in every
    // other case it goes to the INDEX clause below.
    if (alphabetic && family != null) {
      if (artFrom != null)
        builder.append(" AND CODIGO>=" + quoted(artFrom));
      if (artTo != null)
        builder.append(" AND CODIGO<=" + quoted(artTo));
    }
    // A condition is added only when one or two of the three boxes are set; none or all three mean
    // no stock filter. Example: negative and positive only give " AND (A.STOCKUNI<0 OR
    // A.STOCKUNI>0)".
    if ((!stockNegative || !stockZero || !stockPositive) && (stockNegative || stockZero || stockPositive)) {
      builder.append(" AND (");
      if (stockNegative)
        builder.append("A.STOCKUNI<0");
      if (stockZero) {
        if (stockNegative)
          builder.append(" OR ");
        builder.append("A.STOCKUNI=0");
      }
      if (stockPositive) {
        if (stockNegative || stockZero)
          builder.append(" OR ");
        builder.append("A.STOCKUNI>0");
      }
      builder.append(")");
    }
    if (types != null) {
      builder.append(" AND TIPOS_COMPROBAR");
    }
    // Rows come grouped by family first, which the page relies on to print one heading each time
    // the family changes.
    builder.append(" ORDER BY FAMILIA,");
    if (alphabetic)
      builder.append("NOMBRE,");
    builder.append("CODIGO");
    // index conditions for the family and, when not filtered in WHERE, the code range
    ArrayList list = new ArrayList();
    if (family != null)
      list.add("FAMILIA=" + quoted(family));
    // An INDEX range includes its bounds, so "CODIGO>" and "CODIGO<" take the same articles as
    // the WHERE form's ">=" and "<=".
    if (!alphabetic || family == null) {
      if (artFrom != null)
        list.add("CODIGO>" + quoted(artFrom));
      if (artTo != null)
        list.add("CODIGO<" + quoted(artTo));
    }
    for (int i = 0; i < list.size(); i++) {
      // Joins the conditions as " INDEX a,b".
      builder.append(i == 0 ? " INDEX " : ",");
      builder.append((String) list.get(i));
    }
    SQLQuery query = createQuery(builder.toString());
    if (types != null) {
      query.set(1, map.getBoolean("ARTTIPOS_TODOS"));
      query.set(2, types);
    }
    query.run();
    return query;
  }
	
  /**
   * Doubles every single quote before wrapping in quotes, e.g. O'Neil becomes 'O''Neil'.
   */
  private static String quoted(Object value) {
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }

  /**
   * Gives the price column heading for a valuation code; any code other than "C" or "V" throws.
   */
  final String valuationLabel(String valuation) {
		if ("C".equals(valuation)) {
    	return "Precio coste";
    } else if ("V".equals(valuation)) {
    	return "Precio venta";
    } else {
    	throw new AssertionError();
    }
  }
  
	/**
	 * Cost is COSTEBRUTO plus COSTEFIJO; sale price reads PVENTAIVA or PVENTA1, the same column
	 * buildQuery selected for the VAT flag. With assertions off, any code other than "C" reads the
	 * sale price.
	 */
	BigDecimal valueOf(SQLQuery query, String valuation, boolean includeVat) {
    if ("C".equals(valuation)) {
      return query.getBigDecimal("COSTEBRUTO").add(query.getBigDecimal("COSTEFIJO"));
    } else if (!assertionsOff && !"V".equals(valuation)) {
    	throw new AssertionError();
    }
    return query.getBigDecimal(includeVat ? "PVENTAIVA" : "PVENTA1");
	}

	/**
	 * Text appended here comes after the optional DESCRIP and OBSERV columns and before FROM, so
	 * it must start with a comma.
	 */
	protected void appendExtraColumns(StringBuilder builder) {
	}

	/**
	 * Appended after the supplier table and before ALMACEN_SELECT, so each table needs a leading
	 * comma.
	 */
	protected void appendExtraTables(StringBuilder builder) {
	}

	/**
	 * Appended after the family, VAT and supplier joins, so each condition needs a leading " AND".
	 */
	protected void appendExtraConditions(StringBuilder builder) {
	}
	
	/**
	 * Called by ArticleReportRows between the price header and the description header;
	 * addRowDetails is called at the matching point of each row so that cells line up.
	 */
	protected void addHeaders(ReportOutput output) {
	}

	protected void addRowDetails(ReportOutput output, SQLQuery query) {
	}

  /**
   * True when assertions are disabled for ArticleListReport; valueOf then skips its valuation
   * check.
   */
  private static final boolean assertionsOff = !ArticleListReport.class.desiredAssertionStatus();
}
