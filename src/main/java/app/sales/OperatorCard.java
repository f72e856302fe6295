package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class OperatorCard extends PageSource
{
 private ReportTable sheet;
 final ClientListPrint owner;
 private SQLQuery query;
 private ArrayList fieldNames;
 private boolean separateRows;
 private Integer lastOperator;
 private LinkedList pendingObservations;

 /**
  ***************************************************************************************************
  * Create a page source for reporting client data.
  * @param bounds Figures of the square defining the area where the report can print.
  * @param c Connection to query client data.
  * @param g Information about the report parameters.
  ***************************************************************************************************
  */

 OperatorCard(ClientListPrint parent,Rectangle bounds,Connection c,FieldMap g)
 { super(bounds);
   owner=parent;
   initLayout(g);
   separateRows=g.getBoolean("SEPARAR");
   query=parent.buildQuery(c,g);
 }

 /**
  ***************************************************************************************************
  * Set up the layout for client data.
  * @param g Information about the report parameters.
  ***************************************************************************************************
  */

 private void initLayout(FieldMap g)
 { sheet=new ReportTable(getArea(),FontStyle.TABLE);
   // Heading row for an operator, filled by fillOperator before each operator's clients.
   sheet.addField("OPERARIO",FontStyle.HEADING);
   sheet.endLine();
   sheet.addIntegerColumn("CODIGO","C\u00f3d.",new IntegerFormat(owner.config.getCodeLength()));
   sheet.addSeparator();
   // Negative widths share out the space left; the -2 columns get twice the share of the -1
   // column, if widths follow that rule.
   sheet.addColumn("NOMBREF","Nombre fiscal / comercial",-2);
   sheet.addSeparator();
   sheet.addColumn("DOMICILIO","Domicilio",-2);
   sheet.addSeparator();
   sheet.addColumn("POBLACION","Poblaci\u00f3n",-1);
   sheet.addSeparator();
   sheet.addTextColumn("TELEFONO","Tel / Fax",new LengthField(12));
   // Captured before endLine, so it holds only the client columns and not the observations line.
   fieldNames=sheet.getLineFields();
   sheet.endLine();
   if (g.getBoolean("OBSERV"))
   { sheet.indent(sheet.getBounds("DOMICILIO").x/2);
     sheet.addField("OBSERV",FontStyle.NOTES);
     sheet.endLine();
     // Only a non-null list turns observation printing on for the rest of the class.
     pendingObservations=new LinkedList();
   }
   sheet.setHeaderFields(fieldNames);
 }

 /**
  ***************************************************************************************************
  * Set up the layout and details for a header listing the operator for the next
  * rows.
  * @param to Table that will hold the header of the rows for an operator.
  * @param rowsAtStart Number of rows in the looked for table before adding a row for an operator.
  * @return Success value, determining if a row for a new operator could be added to the looked for
  * table or not.
  ***************************************************************************************************
  */

 private boolean fillOperator(ReportTable to,int rowsAtStart)
 { Integer operator=query.getInteger("OPERARIO");
   // Rows of the same operator as the previous row need no new header, so the caller keeps filling
   // without checking space here.
   if (lastOperator!=null && lastOperator.equals(operator)) return(true);
   // A header takes two rows and needs room for at least one data row after it; with separate
   // rows, a new operator only starts on a fresh page, so any used row refuses it.
   if (to.getRowsLeft()<4 || separateRows && to.getRowsLeft()<rowsAtStart) return(false);
   to.nextRow();
   to.setValue("OPERARIO",(Object)("Operario  "+operator+"  :  "+query.getString("X.NOMBREF")));
   // Remember the operator only after its header is written, so a refused header is retried on the
   // next page.
   lastOperator=operator;
   to.nextRow();
   return(true);
 }
 
 /**
  ***************************************************************************************************
  * Set up the layout and details for client data.
  * @param to Table that received the row.
  # It receives the form fields for the row.
  ***************************************************************************************************
  */

 private void fillRow(ReportTable to)
 { for (String name : (ArrayList<String>)fieldNames) to.setValue(name,query.get(name));
   // Commercial name, second address line, postal code and fax replace the primary values when
   // present.
   Object value=query.get("NOMBREC");
   if (value!=null) to.setValue("NOMBREF",value);
   value=query.get("DOMICILIO2");
   if (value!=null) to.setValue("DOMICILIO",value);
   value=query.get("CPOSTAL");
   if (value!=null) to.setValue("POBLACION",value);
   value=query.get("FAX");
   if (value!=null) to.setValue("TELEFONO",value);
   to.nextRow();
   // Wrapped observation lines are kept aside so appendObservations can spread them over this and
   // later pages.
   if (pendingObservations!=null) pendingObservations=to.wrapText("OBSERV",query.getString("OBSERV"));
   // The cursor moves before the test below, which must look at the following row to decide on a
   // closing line.
   query.next();
   // Draw a rule when observations follow, at the end of the data, or when the next row belongs to
   // another operator; lastOperator is set by fillOperator before any row is filled.
   if (pendingObservations!=null && !pendingObservations.isEmpty() || !query.hasNext() || !lastOperator.equals(query.get("OPERARIO")))
     to.drawLine("CODIGO","TELEFONO");
 }

 /**
  ***************************************************************************************************
  * Add textual observations about a client to the report, if any is pending.
  * @param to Table that received the rows.
  # It will receive as many rows as needed to include the observations.
  ***************************************************************************************************
  */

 private void appendObservations(ReportTable to)
 { if (pendingObservations==null || pendingObservations.isEmpty() || to.getRowsLeft()==0) return;
   // Observations may use every row left, down to the last one.
   int minAvailRows=0;
   while (!pendingObservations.isEmpty() && to.getRowsLeft()>minAvailRows)
   { to.setValue("OBSERV",pendingObservations.removeFirst());
     to.nextRow();
   }
 }

 /***************************************************************************************************
  * Set up the complete source page and print as many details about query documents as possible.
  ***************************************************************************************************
  */

 @Override
 public PageBox pageAt(int pageIndex)
 { PageBox p=toPageBox();
   // Each page gets a fresh copy of the layout, so rows left always start from a full page.
   ReportTable to=new ReportTable(sheet);
   // Row count of an empty page; comparing against it tells whether anything was added.
   int rowsAtStart=to.getRowsLeft();
   p.add(to);
   appendObservations(to);
   // Keep one row in reserve and stop when the operator header does not fit.
   while (to.getRowsLeft()>1 && query.hasNext() && fillOperator(to,rowsAtStart))
   { if (to.getRowsLeft()<rowsAtStart) to.drawLine("CODIGO","TELEFONO");
     fillRow(to);
     appendObservations(to);
   }
   // A page with nothing added ends the report: null is returned once both query and observations
   // are exhausted.
   return(to.getRowsLeft()<rowsAtStart? p:null);
 }
}
