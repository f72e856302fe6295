/*
 * Searches ticket lines across two tabs. On the first tab the user enters article, description,
 * dates, client, warehouse and register. accept on that tab turns these into a filter and key
 * bounds for the TICKETSLIN table on the second tab. Moving through results shows the ticket's
 * client below the table, and performAction opens the ticket of the current line. Closing from the
 * results tab moves focus back to the article field instead.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ConstantValueHolder;

class TicketLineSearchDialog extends BaseWindow2
{	private InputField articleFrom=new InputField(15);
	/**
	 * Paired with articleFrom the same way the warehouse code and name are paired, so it shows the
	 * lookup result rather than an upper code.
	 */
	private InputField articleTo=new InputField(45);
	private InputField description=new InputField(45);
	private InputField dateFrom=new DateField();
	private InputField dateTo=new DateField();
	private InputField clientCode;
	private InputField clientName;
	private InputField warehouseCode;
	private InputField warehouseName;
	private InputField registerCode;
	private InputField registerName;
	private TabbedPane tabs;
	private ColumnSet ticketLines;
	private InputField clientFilter;
	private InputField clientNameFilter;
	final TicketLineSearch parent;

	TicketLineSearchDialog(TicketLineSearch parent)
	{	super(parent);
		this.parent=parent;
		this.clientCode=new NumberField(parent.company.getClientCodeWidth());
		this.clientName=new InputField(40);
		this.warehouseCode=new NumberField(3);
		this.warehouseName=new InputField(40);
		this.registerCode=new NumberField(2);
		this.registerName=new InputField(30);
		this.tabs=new TabbedPane();
		this.clientFilter=new NumberField(parent.company.getClientCodeWidth());
		this.clientNameFilter=new InputField(40);
		setResizable(true);
		setMaximizable(true);
		setupFilters();
		buildLayout();
	}

	private void setupFilters()
	{	FieldMap filters=getParameters();
		filters.put("ARTICULO",articleFrom);
		filters.put("DESCRIP",description);
		filters.put("FECHAINI",dateFrom);
		filters.put("FECHAFIN",dateTo);
		filters.put("CLIENTE",clientCode);
		filters.put("ALMACEN",warehouseCode);
		filters.put("CAJA",registerCode);
		FieldMap clientKey=new FieldMap();
		// The client lookup goes through CONTACTOS with TIPO fixed to C, and the code must also
		// exist in CLIENTES.
		clientKey.put("TIPO",new ConstantValueHolder("C"));
		clientKey.put("CODIGO",clientCode);
		clientKey.put("NOMBREF",clientName);
		addLookup("TIPO,CODIGO",clientKey,"CONTACTOS","Cliente");
		addExistenceCheck("CODIGO",clientKey,"CLIENTES");
		addCodeLookup(articleFrom,articleTo,"ARTICULOS","Artículo");
		addCodeLookup(warehouseCode,warehouseName,"ALMACENES","Almacén");
		FieldMap registerKey=new FieldMap();
		registerKey.put("ALMACEN",warehouseCode);
		registerKey.put("NUMERO",registerCode);
		registerKey.put("NOMBRE",registerName);
		// Registers are keyed by warehouse plus number in CAJASPV.
		addCompositeLookup("ALMACEN,NUMERO",registerKey,"CAJASPV","Caja");

		// The results-tab client fields are display-only and are filled by the row listener.
		tabs.setEnabled(false);
		clientFilter.setEnabled(false);
		clientNameFilter.setEnabled(false);

		// The article code sets the key start while the description adds a LIKE filter, so only
		// one of them may be given.
		addValidator(() ->
		{	if
			(	articleFrom.getObject()!=null
				&&
				description.getObject()!=null
			)
				throw new SQLException("No se puede indicar el código de un artículo y la descripción simultáneamente.");
		});
	}

	private void buildLayout()
	{	getContentPane().add(tabs);
		// Panel de búsqueda de tickets
		FormPanel2 p=new FormPanel2();
		p.setBorder(new EmptyBorder(7,7,7,7));
		p.addLookupRow("Artículo:" ,articleFrom,articleTo);
		p.addRow("Descripción:",description);
		p.addVerticalSpace(4);
		p.addLabeled("Fecha inicio:" ,dateFrom," Fin:");
		p.addField(dateTo);
		p.addLookupRow("Cliente:"  ,clientCode,clientName);
		p.addVerticalSpace(4);
		p.addLookupRow("Almacén:"  ,warehouseCode,warehouseName);
		p.addLookupRow("Caja:"  ,registerCode,registerName);
		// Primera página
		tabs.addTab("Selección",p);
		tabs.addTab("Tickets",buildTicketsTab());
	}

	private JComponent buildTicketsTab()
	{	buildTicketLines();
		// Panel cliente
		FormPanel2 p=new FormPanel2();
		p.setBorder(new FormBorder());
		p.addLookupRow("Cliente:",clientFilter,clientNameFilter);
		JPanel p2=new JPanel(new BorderLayout());
		p2.add(ticketLines,BorderLayout.CENTER);
		p2.add(p,BorderLayout.SOUTH);
		return p2;
	}

	private void buildTicketLines()
	{	String tableName="TICKETSLIN";
		String context="TICKET";
		this.ticketLines=new ColumnSet
		(	9,getDbConnection(),tableName,context,1,false
		);
		ticketLines.setVisibleRows(6);
		// Rows are ordered by article, date, ticket and line, the same key accept uses for its
		// bounds.
		String code1="ARTICULO,FECHA,TICKET,LINEA";
		ticketLines.addDateColumn("FECHA","Fecha",code1);
		ticketLines.addNumberColumn("T.ALMACEN"," Alm ",3);
		ticketLines.addNumberColumn("T.CAJA"," Caj ",2);
		ticketLines.addHiddenField("T.TIPO");
		ticketLines.addComputedColumn
		(	"Tipo",8,(r)->
			{	String text;
				String code=r.getString("T.TIPO");
				switch (code)
				{case "T":
					// Ticket
					text="Ticket";
					break;
				case "F":
					// Factura
					text="Factura";
					break;
				case "N":
					// Nota
					text="Nota";
					break;
				case "A":
					// Aparcado
					text="Aparcado";
					break;
				// Any other type code shows ?.
				default:
					text="?";
				}
				return text;
			}
		);
		ticketLines.addNumberColumn("T.NUMERO","Nº",6);
		ticketLines.addNumberColumn("T.CLIENTE"," Cliente ",parent.company.getClientCodeWidth());
		ticketLines.addJoin("ARTICULO","CODIGO","ARTICULOS A");
		ticketLines.addHiddenField("NOMBRE");
		ticketLines.addHiddenField("A.NOMBRE");
		ticketLines.addComputedTextColumn("Descripción",40,r ->
		{	String s=r.getString("A.NOMBRE");
			if (s==null)
				s=r.getString("NOMBRE");
			return s;
		});
		// TICKETS supplies the header fields. The client is then joined through CLIENTES to
		// CONTACTOS to get its display name X.NOMBREF.
		ticketLines.addJoin("TICKET","CODIGO","TICKETS T");
		ticketLines.addJoin("T.CLIENTE","CODIGO","CLIENTES C");
		ticketLines.addJoin("C.TIPO,C.CODIGO","TIPO,CODIGO","CONTACTOS X");
		ticketLines.addHiddenField("X.NOMBREF");
		ticketLines.initColumns();
		ticketLines.setRowListener
		(	()->
			{	FieldMap r=ticketLines.getCurrentRow();
				clientFilter.setValue(r.get("T.CLIENTE"));
				clientNameFilter.setValue(r.get("X.NOMBREF"));
			}
		);
	}

	@Override
	public void accept()
	{	// Seleccionar
		// On the results tab accept does nothing.
		if (tabs.getSelectedIndex()!=0)
			// Tab 2
			return;
		// Cleared first so the old row's client is not shown if the search finds nothing.
		clientFilter.setValue((Object)null);
		clientNameFilter.setValue((Object)null);
		ArrayList<String> where=new ArrayList<String>();
		Object o;
		// Codes are appended as plain values and conditions are joined with AND. For example,
		// client 42 and warehouse 3 give T.CLIENTE=42 AND T.ALMACEN=3.
		if ((o=clientCode.getObject())!=null)
			where.add("T.CLIENTE="+o);
		if ((o=warehouseCode.getObject())!=null)
			where.add("T.ALMACEN="+o);
		if ((o=registerCode.getObject())!=null)
			where.add("T.CAJA="+o);
		if ((o=description.getObject())!=null)
			// The description shown: the article's name, or the line's own for lines without one.
			where.add("COALESCE(A.NOMBRE,NOMBRE) LIKE '"+SqlText.toLikePattern((String)o)+"'");
		if (where.isEmpty())
			ticketLines.setFilter((String)null);
		else
		{	StringBuilder b=new StringBuilder();
			b.append(where.get(0));
			for (int i=1; i<where.size(); i++)
				b.append(" AND "+where.get(i));
			ticketLines.setFilter(b.toString());
		}

		// The start key holds the article code and, when a start date is given, that date as well.
		FieldMap inicio=new FieldMap
		(	"ARTICULO","FECHA","TICKET","LINEA"
		);
		inicio.put("ARTICULO",articleFrom.getObject());
		FieldMap fin=null;
		if ((o=dateFrom.getObject())==null)
			ticketLines.setLowerBound((FieldMap)null);
		else
		{	fin=new FieldMap(inicio);
			fin.put("FECHA",o);
			inicio.put("FECHA",o);
			ticketLines.setLowerBound(fin);
		}
		if ((o=dateTo.getObject())==null)
			ticketLines.setUpperBound((FieldMap)null);
		else
		{	fin=new FieldMap(inicio);
			fin.put("FECHA",o);
			// TICKET at Integer.MAX_VALUE makes the upper bound include every ticket on the end
			// date. For example, article A1 from D1 to D2 gives bounds (A1,D1) and
			// (A1,D2,MAX_VALUE).
			fin.put("TICKET",Integer.MAX_VALUE);
			ticketLines.setUpperBound(fin);
		}
		ticketLines.reload(inicio, true);
		if (ticketLines.hasRows())
			ticketLines.focusTable();
		else
			Dialogs.showMessage
			(	getParentContext(),getTitle(),"No se ha encontrado ninguna línea.","Aceptar",Dialogs.INFORMATION
			);
	}

	@Override
	public boolean canClose()
	{	switch (tabs.getSelectedIndex())
		{case 0:
			return true;
		case 1:
			FormUtils.focusInTab(articleFrom);
			return false;
		}
		// Only two tabs are added, so any other index cannot occur.
		throw new AssertionError();
	}

	@Override
	public void performAction()
	{	if (tabs.getSelectedIndex()==0)
			return;
		// Opens the TICKETS record whose CODIGO is the line's TICKET. Nothing happens when there
		// is no current row.
		FieldMap ticketLine=ticketLines.getCurrentRow();
		if (ticketLine!=null)
		{	FieldMap key=new FieldMap("CODIGO");
			key.put("CODIGO",ticketLine.get("TICKET"));
			getParentContext().openRecord("TICKETS",key);
		}
	}
}
