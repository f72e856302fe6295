/*
 * Builds the pages of a warehouse movement listing from one query result. In detail mode it prints
 * a block per article with a line per movement and optional per-article totals; otherwise it
 * prints unit and box lines per article. The constructor records the conditions, then builds the
 * totals row type and the template layout, both of which read the detail flag set first, and then
 * runs the query. pageAt ignores its page number: each call copies the template and resumes the
 * shared cursor where the last page stopped, and the totals print once the rows run out.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Páginas del listado de movimientos de almacén, con o sin detalle.
 */
class StockCountDetailPage extends PageSource
{ private final MovementsReport owner;
  /**
   * Cursor shared by every page; each page resumes at its current row.
   */
  private SQLQuery rs;
  private boolean detallar;
  private ReportTable rptab;
  /**
   * Headers of the first template row, taken before endRow so printTitle can print them.
   */
  private ArrayList Cols;
  /**
   * Condition lines; printTitle drains them, so they appear only on the first page.
   */
  private AddressLines rango = new AddressLines();
  /**
   * Movement types to total, keyed by the prefix of their U and C columns; insertion order fixes
   * the order of the total lines.
   */
  private HashMap<String,String> grupos = new LinkedHashMap<>();
  /**
   * Units per box of the current article; when null, box counts are not printed.
   */
  private BigDecimal unicaja;
  private SQLRow totales; // Totales generales
  /**
   * Present only when detailing with TOTALIZAR; reset to nulls after each article's totals print.
   */
  private SQLRow totTip;  // Totales del artículo
  private SQLRowType tipTotales; // Tipo de la fila de totales

  StockCountDetailPage(MovementsReport owner, Rectangle pagesize, Connection cnx, FieldMap ficha)
  { super(pagesize);
    this.owner=owner;

    // Generar array con las condiciones activas
    agregarCondiciones(ficha);
    // Inicializar lista de tipos de totales
    crearTotales(ficha);
    // Preparar aspecto del listado
    establecerContenido();
    // Consultar información
    this.rs=owner.runQuery(cnx,ficha);
  }

  /**
   * Sets detallar, which crearTotales and establecerContenido read, so the constructor calls it
   * first.
   */
  private void agregarCondiciones(FieldMap ficha)
  { detallar=ficha.getBoolean("DETALLAR");
    rango.addRange("Fecha",ficha.getString("FECHAINI"),ficha.getString("FECHAFIN"));
    rango.addLine("Familia",ficha.getString("FAMILIA"),owner.filterPanel.familyName.getDisplayText());
    rango.addRange("Artículo",ficha.getString("ARTINI"),ficha.getString("ARTFIN"));
    rango.addLine("Almacén",ficha.getString("ALMACEN"),owner.filterPanel.warehouseName.getDisplayText());
    rango.addValue("Serie",ficha.getString("ARTSERIE"));
    owner.prepareParams(rango,ficha);
    rango.addFilter(owner.typeFilter,"artículos");
    rango.finish();
  }

  /**
   * Adds one DECIMAL units column (suffix U) and one INTEGER boxes column (suffix C) per movement
   * type. The summary takes every type plus opening and closing stock units, while the detail
   * takes only the types whose flag is set, e.g. only VENTAS checked gives VENTASU and VENTASC.
   */
  private void crearTotales(FieldMap ficha)
  { tipTotales=new SQLRowType();
    if (!detallar)
    { tipTotales.add("STKINIU",Types.DECIMAL);
      tipTotales.add("STOCKUNI",Types.DECIMAL);
    }
    if (!detallar || ficha.getBoolean("COMPRAS"))
    { grupos.put("COMPRAS","Compras");
      tipTotales.add("COMPRASU",Types.DECIMAL);
      tipTotales.add("COMPRASC",Types.INTEGER);
    }
    if (!detallar || ficha.getBoolean("VENTAS"))
    { grupos.put("VENTAS","Ventas");
      tipTotales.add("VENTASU",Types.DECIMAL);
      tipTotales.add("VENTASC",Types.INTEGER);
    }
    if (!detallar || ficha.getBoolean("AJUSTES"))
    { grupos.put("AJUSTES","Ajustes");
      tipTotales.add("AJUSTESU",Types.DECIMAL);
      tipTotales.add("AJUSTESC",Types.INTEGER);
    }
    if (!detallar || ficha.getBoolean("FABENT"))
    { grupos.put("FABENT","Acabados de fabricación");
      tipTotales.add("FABENTU",Types.DECIMAL);
      tipTotales.add("FABENTC",Types.INTEGER);
    }
    if (!detallar || ficha.getBoolean("FABSAL"))
    { grupos.put("FABSAL","Materias primas de fabricación");
      tipTotales.add("FABSALU",Types.DECIMAL);
      tipTotales.add("FABSALC",Types.INTEGER);
    }
    if (!detallar || ficha.getBoolean("TRASPASOS"))
    { grupos.put("TRASPASOS","Traspasos");
      tipTotales.add("TRASPASOSU",Types.DECIMAL);
      tipTotales.add("TRASPASOSC",Types.INTEGER);
    }

    // Grand totals start at zero in every column so fillTotalsPage can add to them directly.
    totales=new SQLRow(tipTotales);
    for (int n=1;n<=tipTotales.getColumnCount();n++)
      totales.set(n,tipTotales.getType(n)==Types.DECIMAL?Numbers.ZERO:Integer.valueOf(0));

    // Per-article totals cells are not given values here.
    if (detallar && ficha.getBoolean("TOTALIZAR"))
      totTip=new SQLRow(tipTotales);
  }

  private void establecerContenido()
  { // Establecer la fuente deseada
    boolean hires=owner.isHighResolution();
    rptab=new ReportTable(getArea(),hires?FontStyle.SMALL:FontStyle.NORMAL);
    AmountFormatter cantidad=ScaledNumberField.newScaledField(7,owner.params);
    IntegerFormat cantidaditos=new IntegerFormat(7);

    // Detail rows: movement columns, then the article heading, then the total label.
    if (detallar)
    { rptab.addColumn("FECHA","Fecha",new DateFormatter(!hires));
      rptab.addSeparator();
      rptab.addStyledColumn("ARTSERIE",FontStyle.CODE,"Serie",new TextFormat(15));
      rptab.addSeparator();
      rptab.addAlignedColumn("ALMACEN","Alm.","123",Alignment.RIGHT);
      rptab.addSeparator();
      rptab.addColumn("SUJETO","",new IntegerFormat(owner.params.getCodeLength()));
      rptab.addSeparator();
      rptab.addWideColumn("NOMBRE","Sujeto / Descripción");
      rptab.addSeparator();
      rptab.addSampleColumn("DOCUMENTO","Documento","Tra 1234.WW.123456");
      rptab.addSeparator();
      rptab.addSampleColumn("TIPO","Tipo","Fabricación");
      rptab.addSeparator();
      owner.decorateTable(rptab);
      rptab.addColumn("CAJAS","Cajas",new IntegerFormat(7));
      rptab.addSeparator();
      rptab.addColumn("UNIDADES","Unidades",cantidad);

      Cols=rptab.getColumns();
      rptab.endRow();
      // ---------------------------------------------------------
      rptab.addStyledField("ARTICULO",FontStyle.GROUP,-1);
      rptab.endRow();
      // El texto de los totales termina en el borde derecho de la columna TIPO
      Rectangle rpos=rptab.getBounds("TIPO");
      rptab.addFieldAt("TOTAL",0,rpos.x+rpos.width,Alignment.RIGHT);
    }
    else
    { rptab.addStyledColumn("ARTICULO",FontStyle.CODE,"Artículo",new TextFormat(15));
      rptab.addSeparator();
      rptab.moveTo(-1);
      rptab.addColumn("STKINIU","Stock anterior",cantidad);
      rptab.addSeparator();
      rptab.addColumn("COMPRASU","Compras",cantidad);
      rptab.addSeparator();
      rptab.addColumn("VENTASU","Ventas",cantidad);
      rptab.addSeparator();
      rptab.addColumn("AJUSTESU","Ajustes",cantidad);
      rptab.addSeparator();
      rptab.addColumn("FABENTU","Acabados",cantidad);
      rptab.addSeparator();
      rptab.addColumn("FABSALU","M. primas",cantidad);
      rptab.addSeparator();
      rptab.addColumn("TRASPASOSU","Traspasos",cantidad);
      rptab.addSeparator();
      rptab.addColumn("STOCKUNI","Stock",cantidad);

      Cols=rptab.getColumns();
      rptab.endRow();

      // Las cajas se alinean bajo las columnas de unidades
      rptab.addField("STKINIC",cantidaditos);
      rptab.alignTo(rptab.getBounds("STKINIU"));
      rptab.addField("COMPRASC",cantidaditos);
      rptab.alignTo(rptab.getBounds("COMPRASU"));
      rptab.addField("VENTASC",cantidaditos);
      rptab.alignTo(rptab.getBounds("VENTASU"));
      rptab.addField("AJUSTESC",cantidaditos);
      rptab.alignTo(rptab.getBounds("AJUSTESU"));
      rptab.addField("FABENTC",cantidaditos);
      rptab.alignTo(rptab.getBounds("FABENTU"));
      rptab.addField("FABSALC",cantidaditos);
      rptab.alignTo(rptab.getBounds("FABSALU"));
      rptab.addField("TRASPASOSC",cantidaditos);
      rptab.alignTo(rptab.getBounds("TRASPASOSU"));
      rptab.addField("STOCKCAJ",cantidaditos);
      rptab.alignTo(rptab.getBounds("STOCKUNI"));
      // ---------------------------------------------------------
      rptab.addAlignedField("TOTAL",-1,Alignment.RIGHT);

      rptab.addSeparator();

      rptab.addSpace(0,rptab.getBounds("STKINIU").x);
      Rectangle rpos=rptab.getBounds("ARTICULO");
      rptab.moveTo(rpos.x+rpos.width);

      rptab.addSeparator();
      rptab.addStyledField("NOMBRE",FontStyle.NAME,-1);
      rptab.endRow();
    }
    // Texto de las condiciones del listado
    rptab.addStyledField("TEXTO",FontStyle.TEXT,-1);
    rptab.endRow();

  }

  /**
   * Imprimir la cabecera de un artículo, en una línea.
   * @param rpt Tabla de  impresion.
   * @return Se ha impreso la cabecera.
   */
  private boolean printRow(ReportTable rpt)
  { if (rpt.linesLeft()<3||!rs.hasNext()) return false;
    rpt.newLine();
    rpt.set("ARTICULO","Artículo:   "+rs.getString("ARTICULO")+"   :   "+rs.getString("NOMBRE"));
    rpt.printLine();
    // Keeps the article's units per box for printDetail, then steps past the heading row to the
    // movement row the caller prints next.
    unicaja=rs.getBigDecimal("UNICAJA");
    rs.next();
    return true;
  }

  /**
   * Acumular totales por tipo.
   */
  private void accumulate()
  { String tip=rs.getString("TIPO");
    BigDecimal su=totales.getBigDecimal(tip+"U");
    BigDecimal uv=rs.getBigDecimal("UNIDADES");
    int sc=totales.getInt(tip+"C");
    int cv=rs.getInt("CAJAS");
    if (su==null) su=Numbers.ZERO;
    totales.set(tip+"U",su.add(uv));
    totales.set(tip+"C",Integer.valueOf(sc+cv));

    if (totTip!=null)
    { su=totTip.getBigDecimal(tip+"U");
      sc=totTip.getInt(tip+"C");
      if (su==null) su=Numbers.ZERO;
      totTip.set(tip+"U",su.add(uv));
      totTip.set(tip+"C",Integer.valueOf(sc+cv));
    }
  }

  /**
   * Imprimir una línea de con los datos de un movimiento.
   * @param rpt Tabla de impresion.
   */
  private void printDetail(ReportTable rpt)
  { rpt.set("FECHA",rs.get("FECHA"));
    rpt.set("ARTSERIE",rs.get("ARTSERIE"));
    rpt.set("ALMACEN",rs.get("ALMACEN"));
    rpt.set("SUJETO",rs.get("SUJETO"));
    rpt.set("NOMBRE",rs.get("NOMBRE"));
    rpt.set("DOCUMENTO",rs.get("DOCUMENTO"));
    rpt.set("TIPO",owner.movementTypeLabel(rs.getString("TIPO")));
    owner.decorateTableRow(rpt,rs);

    // Box count shown only when the article heading gave a units-per-box value.
    if (unicaja!=null) rpt.set("CAJAS",rs.get("CAJAS"));
    rpt.set("UNIDADES",rs.get("UNIDADES"));
    rpt.printLine();
  }

  /**
   * Imprimir la cabecera de las primera página con las condiciones que
   * han establecido en la consulta.
   * @param rpt Tabla de impresión.
   */
  private void printTitle(ReportTable rpt)
  { while (!rango.isEmpty())
    { rpt.set("TEXTO",rango.nextLine());
      rpt.newLine();
    }
    rpt.printHeaders(Cols);
  }

  private boolean printTotals(ReportTable rpt, SQLRow rowTot)
  { int count=0;
    for (int n=1;n<=tipTotales.getColumnCount();n++)
      if (!rowTot.isNull(n)) count++;
    if (count==0) return true; // No hay nada que imprimir.
    if (rpt.linesLeft()<=count) return false; // No cabe todavía.
    // Grand totals are recognized by identity with the totales field; the label goes only on the
    // first printed type line because scab is then cleared.
    String scab=(rowTot==totales ? "Total general... " : "Total... ");
    rpt.newLine();

    for (Map.Entry<String,String> p:grupos.entrySet())
    { String tip=p.getKey();
      String txt=p.getValue();
      BigDecimal unidades=rowTot.getBigDecimal(tip+"U");
      Integer cajas=rowTot.getInteger(tip+"C");
      if (unidades!=null||cajas!=null)
      { rpt.set("TOTAL",scab+txt+":");
        rpt.set("UNIDADES",unidades);
        rpt.set("CAJAS",cajas);
        rpt.printRange("CAJAS","UNIDADES");
        scab="";
      }
    }
    // Clearing to nulls makes the next count zero, so an article without movements prints no
    // totals, and accumulate starts the next article from empty.
    rowTot.setNulls();
    return true;
  }

  @Override
  public PageBox pageAt(int npag) throws SQLException
  { PageBox pagina=toPageBox();
    // Each page works on a fresh copy of the template table.
    ReportTable rpt=new ReportTable(rptab);
    pagina.add(rpt);
    printTitle(rpt);
    return detallar ? fillPage(pagina,rpt) : fillTotalsPage(pagina,rpt);
  }

  private PageBox fillPage(PageBox pagina, ReportTable rpt)
  { boolean contenido=false;
    // -----------------,-----------------,-----------------
    // Código de artículo con descripción
    //------------------,-----------------,-----------------
    // Línea de movimiento
    //------------------,-----------------------------------
    // Pie del bloque :   Ventas...    -1.023,000     -1.023
    while (rs.hasNext() && rpt.linesLeft()>0 && (rs.get("ARTICULO")==null
      || (totTip==null || printTotals(rpt,totTip)) && printRow(rpt)))
    { // Sumar al acumulado del tipo de movimiento
      accumulate();
      // Imprimir línea de movimiento
      printDetail(rpt);
      contenido=true;
      rs.next();
    }

    // After the last row, pending article totals and then grand totals print; each field is nulled
    // once printed so later calls skip it, and a set that does not fit stays for a later page.
    if (!rs.hasNext())
    { if (totTip!=null && printTotals(rpt,totTip))
      { contenido=true;
        totTip=null;
      }

      if (totales!=null && printTotals(rpt,totales))
      { contenido=true;
        totales=null;
      }
    }

    // Si en la siguiente hoja no se imprime nada que
    // sea distinto del título, se ignora
    return contenido ? pagina : null;
  }

  private PageBox fillTotalsPage(PageBox pagina, ReportTable rpt) throws SQLException
  { boolean contenido=false;
    // Each article takes up to four lines (blank, name, boxes, units); with hasNext the page needs
    // more than seven lines left, while the hasNext2 test accepts more than three.
    while ((rs.hasNext() && rpt.linesLeft()>7) || (rs.hasNext2() && rpt.linesLeft()>3))
    { // Actualizar totales
      // Adds each totals column from the same-named query column, in the order crearTotales built
      // them, e.g. STKINIU 10 on a running 25 gives 35.
      for (int n=1;n<=tipTotales.getColumnCount();n++)
      { if (tipTotales.getType(n)==Types.DECIMAL)
          totales.set(n,totales.getBigDecimal(n).add(rs.getBigDecimal(tipTotales.getName(n))));
        else
          totales.set(n,Integer.valueOf(totales.getInt(n)+rs.getInt(tipTotales.getName(n))));
      }
      // -----------------,-----------------,-----------------
      // Código de artículo con descripción
      //------------------,-----------------,-----------------
      // Línea de cajas
      //------------------,-----------------------------------
      // Línea de unidades
      rpt.newLine();
      rpt.set("ARTICULO",rs.get("ARTICULO"));
      rpt.set("NOMBRE",rs.get("NOMBRE"));
      unicaja=rs.getBigDecimal("UNICAJA");
      rpt.printLine();

      if (unicaja!=null)
      { rpt.set("TOTAL","Cajas:");
        rpt.set("STKINIC",rs.get("STKINIC"));
        rpt.set("COMPRASC",rs.get("COMPRASC"));
        rpt.set("VENTASC",rs.get("VENTASC"));
        rpt.set("AJUSTESC",rs.get("AJUSTESC"));
        rpt.set("FABENTC",rs.get("FABENTC"));
        rpt.set("FABSALC",rs.get("FABSALC"));
        rpt.set("TRASPASOSC",rs.get("TRASPASOSC"));
        rpt.set("STOCKCAJ",rs.get("STOCKCAJ"));
        rpt.printRange("STKINIC","STOCKCAJ");
      }
      rpt.set("TOTAL","Unidades:");
      rpt.set("STKINIU",rs.get("STKINIU"));
      rpt.set("COMPRASU",rs.get("COMPRASU"));
      rpt.set("VENTASU",rs.get("VENTASU"));
      rpt.set("AJUSTESU",rs.get("AJUSTESU"));
      rpt.set("FABENTU",rs.get("FABENTU"));
      rpt.set("FABSALU",rs.get("FABSALU"));
      rpt.set("TRASPASOSU",rs.get("TRASPASOSU"));
      rpt.set("STOCKUNI",rs.get("STOCKUNI"));
      rpt.printRange("STKINIU","STOCKUNI");
      contenido=true;
      rs.next();
    }

    // On a later call with no rows left the grand line is set again, but contenido stays false, so
    // that page is discarded.
    if (!rs.hasNext())
    {
      rpt.newLine();
      rpt.set("TOTAL","Total unidades:");
      rpt.set("STKINIU",totales.get("STKINIU"));
      rpt.set("COMPRASU",totales.get("COMPRASU"));
      rpt.set("VENTASU",totales.get("VENTASU"));
      rpt.set("AJUSTESU",totales.get("AJUSTESU"));
      rpt.set("FABENTU",totales.get("FABENTU"));
      rpt.set("FABSALU",totales.get("FABSALU"));
      rpt.set("TRASPASOSU",totales.get("TRASPASOSU"));
      rpt.set("STOCKUNI",totales.get("STOCKUNI"));
      rpt.printRange("STKINIU","STOCKUNI");
    }
    return contenido ? pagina : null;
  }
}
