/*
 * Prints the stock count listing: one line per article with calculated stock and blank recount
 * columns, extra lines per series when series are listed, and optional family headings. The
 * constructor reads the flags, lays out the template and prints its headings, then runs the query;
 * pageAt copies the template and reads rows until the page fills, keeping the last family and
 * article codes across pages.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Implementación del listado resumido de recuentos de almacén.
 */
class StockCountSummaryPage extends PageSource
{ private final StockCountReport owner;
  private SQLQuery rows; // datos del listado
  private ReportTable writer; // configuración del listado
  /**
   * Last family printed; null turns family headings off.
   */
  private String ultfam;
  /**
   * Last article printed; a page that starts on the same article continues with series lines only.
   */
  private String ultref;
  private boolean pagpro;
  private boolean conseries;

  StockCountSummaryPage(StockCountReport owner, Rectangle pagesize, Connection cnx, FieldMap param)
  { super(pagesize);
    this.owner=owner;

    pagpro=param.getBoolean("PAGINA");
    conseries=param.getBoolean("SERIE");
    // A non-null start enables family headings; location order has no family heading row in the
    // layout.
    ultfam=(param.getString("ORDEN").equals("UBICACION")?null:"");

    // Preparar aspecto del listado
    establecerContenido(param);
    // Ejecutar consulta con los parámetros indicados
    rows=owner.runQuery(cnx,param);
  }

  private void establecerContenido(FieldMap param)
  { // Establecer la fuente deseada
    // The series column takes space, so series mode uses smaller fonts.
    FontStyle estilo=(conseries?FontStyle.SMALL:FontStyle.NORMAL);
    FontStyle fuetit=(conseries?FontStyle.SMALL_CODE:FontStyle.CODE);

    String info="Almacén:  "+param.getString("ALMACEN")+" : "+owner.filterPanel.warehouseNameField.getDisplayText();

    IntegerFormat cantidaditos=new IntegerFormat(7);
    AmountFormatter unidades=ScaledNumberField.newScaledField(7,owner.settings);

    writer=new ReportTable(getArea(),estilo);

    // Location leads the columns when ordering by it; otherwise it follows the article name.
    if (param.getString("ORDEN").equals("UBICACION"))
    { writer.addStyledColumn("UBICACION",fuetit,"Ubicación",new TextFormat(10));
      writer.addSeparator();
    }
    writer.addStyledColumn("CODIGO",fuetit,"Código",new TextFormat(15));
    writer.addSeparator();
    writer.addWideColumn("NOMBRE","Artículo");
    writer.addSeparator();
    if (!param.getString("ORDEN").equals("UBICACION"))
    { writer.addStyledColumn("UBICACION",fuetit,"Ubicación",new TextFormat(10));
      writer.addSeparator();
    }

    if (conseries)
    { writer.addStyledColumn("SERIE",fuetit,"Serie",new TextFormat(15));
      writer.addSeparator();
    }
    writer.addColumn("STOCKCAJ","Cajas",cantidaditos);
    writer.addSeparator();
    writer.addColumn("STOCKUNI","Unidades",unidades);
    writer.addSeparator();
    // pageAt never fills the recount columns, leaving room for the counted values.
    writer.addColumn("CAJAS","Cajas",cantidaditos);
    writer.addSeparator();
    writer.addColumn("UNIDADES","Unidades",unidades);
    ArrayList Cols=writer.getColumns();
    writer.endRow();
    if (!param.getString("ORDEN").equals("UBICACION"))
    { writer.moveTo(writer.getBounds("NOMBRE").x);
      writer.addStyledField("FAMILIA",FontStyle.GROUP,-1);
      writer.endRow();
    }
    // Encabezados del listado
    writer.addStyledField("TEXTO",FontStyle.TEXT,-1);
    writer.endRow();
    Rectangle rcjs=writer.getBounds("STOCKCAJ"); Rectangle ruds=writer.getBounds("STOCKUNI");
    // Spans the heading from the box column's left edge to the units column's right edge, e.g. x
    // 300 and a units column at 360 wide 50 give width 110, centered.
    writer.addFieldAt("STOCK",rcjs.x,ruds.x+ruds.width-rcjs.x,Alignment.CENTER);
    rcjs=writer.getBounds("CAJAS"); ruds=writer.getBounds("UNIDADES");
    writer.addFieldAt("RECUENTO",rcjs.x,ruds.x+ruds.width-rcjs.x,Alignment.CENTER);

    writer.set("TEXTO",info);
    // Imprimir condiciones activas
    if (owner.filterPanel.familyField.getObject()!=null) writer.set("TEXTO","Familia:  "
        +owner.filterPanel.familyField.getObject()+" : "+owner.filterPanel.familyNameField.getObject());

    // These headings are printed into the template while it is built, not in pageAt.
    writer.newLine();
    writer.set("STOCK","Stock calculado");
    writer.printHeading("STOCK","STOCK");
    writer.set("RECUENTO","Recuento");
    writer.printHeading("RECUENTO","RECUENTO");
    writer.newLine();
    writer.printHeaders(Cols);
  }

  @Override
  public PageBox pageAt(int npag)
  { boolean contenido=false;
    PageBox pagina=toPageBox();
    ReportTable rpt=new ReportTable(writer);
    pagina.add(rpt);

    while (rows.hasNext() && rpt.linesLeft()>=1)
    { // Imprimir la cabecera de la familia
      if (ultfam!=null && !ultfam.equals(rows.get("FAMILIA")))
      { if (rpt.linesLeft()<4 || (contenido && pagpro)) break;
        ultfam=rows.getString("FAMILIA");
        rpt.newLine();
        rpt.set("FAMILIA","Familia:  "+ultfam+"  :  "+rows.get("F.NOMBRE"));
        rpt.newLine();
        rpt.newLine();
      }
      boolean nuevo=(ultref==null || !ultref.equals(rows.getString("CODIGO")));
      // Cambió el artículo, imprimir cabecera
      if (nuevo)
      { ultref=rows.getString("CODIGO");
        rpt.set("CODIGO",ultref);
        rpt.set("NOMBRE",rows.get("NOMBRE"));
        rpt.set("UBICACION",rows.get("UBICACION"));
      }
      if (conseries) rpt.set("SERIE",rows.get("SERIE"));
      rpt.set("STOCKUNI",rows.get("STOCKUNI"));
      rpt.set("STOCKCAJ",rows.get("STOCKCAJ"));
      if (nuevo) rpt.printLine();
      else if (!conseries) throw new AssertionError();
      else rpt.printRange("SERIE","UNIDADES");
      contenido=true;
      rows.next();
    }
    // La página no tiene ningún contenido
    return contenido ? pagina : null;
  }
}
