package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.ObjectEquality;

//	Una instancia de esta clase se crea para obtener cada página contínua del
//	informe. Las sucesivas llamadas con este objeto realizan las peticiones
//	de página por parte del paginador del informe.

class OrderReport2 extends PageSource
{
	//////////////////////////////////////////////////////////////////
	//	Variables privadas
	//////////////////////////////////////////////////////////////////
	
	//	Operación
	private boolean detailed; // TRUE = Forma de pago y observaciones.
	/**
	 * When true, each order is followed by its detail rows and a second header row of line titles
	 * is printed.
	 */
	private boolean breakdown;// TRUE = Detalle de líneas de pedido
	/**
	 * When true, no per-subject totals are printed; only the grand total closes the report.
	 */
	private boolean orderByService; //TRUE = Se ordenan los informes por fecha de servicio
	
	//	Datos
	private SQLQuery query;
	private ReportTable table;
	private ArrayList headerCells;
	private ArrayList lineCells;
	/**
	 * Subject of the last printed order; null until the first order, so no subtotal is printed
	 * before it.
	 */
	private Integer lastSubject;
	private AddressLines headerFilters = new AddressLines();
	/**
	 * Wrapped note lines still to print; pageAt drains them before reading another row, so notes
	 * can run across pages.
	 */
	private LinkedList pendingNotes = new LinkedList();
	/**
	 * Shared by the discount column and the payment block so both show the same four-by-two
	 * format.
	 */
	private AmountFormatter discountFormat = new AmountFormatter(4, 2);
	/**
	 * Subject subtotals, reset by addTotals; the grand totals only grow.
	 */
	private BigDecimal orderTotal = Numbers.ZERO;
	private BigDecimal grandTotal = Numbers.ZERO;
	private BigDecimal pendingTotal = Numbers.ZERO;
	private BigDecimal grandPendingTotal = Numbers.ZERO;
	
	//	Objetos auxiliares
	final OrderListReport owner;

	
	//////////////////////////////////////////////////////////////////
	//	Gestión de campos
	//////////////////////////////////////////////////////////////////
	

	//	Construye las columnas del informe
	//
	private void buildColumns(FieldMap params)
	{
		//	Genera las columnas

		table = new ReportTable(getSize(), FontStyle.NORMAL);
				
		// Header style is used only when extra rows follow each order, so the order line stands
		// apart from them.
		FontStyle headFont = (detailed || breakdown ? FontStyle.HEADER : FontStyle.NORMAL);
		
		AmountFormatter amountFormatter = new AmountFormatter(9, 2);
		AmountFormatter quantityFormatter =
			ScaledNumberField.newScaledField(7, owner.session);

		//	Columnas de la línea de cabecera de cada pedido.

		table.addColumn("ANYO", headFont, "Año", "1234");
		table.gap();
		table.addColumn("SERIE", headFont, "S", "WW");
		table.skip(4);
		table.addColumn("NUMERO", headFont, "Nº", new IntegerFormat(6));
		table.gap();
		table.addColumn("FPEDIDO", headFont,"Fecha", new DateFormatter(false));
		table.gap();
		// The service-date column is added when PENDIENTES is empty or true, and left out when it
		// is false.
		if (params.isEmpty("PENDIENTES") || params.getBoolean("PENDIENTES")){
			table.addColumn ("FSERVICIO",headFont,"F. servicio", new DateFormatter(false));
			table.gap();}
		table.addColumn(owner.partyColumn, headFont, "", new IntegerFormat(owner.session.getCompanyCode()));
		table.gap();
		table.addColumn("S.NOMBRE", headFont, owner.partyLabel, -3);
		table.gap();
		table.addColumn("REFERENCIA", headFont, "Referencia", -2);
		table.gap();
		table.addColumn("TOTPEDIDO", headFont, "Total bruto", amountFormatter);
		table.gap();
		table.addColumn("PENDIENTE", headFont, "Total pdte.", amountFormatter);
		// Captured before newRow so these are the order-line cells only; printRow and printTitles
		// depend on that.
		headerCells = table.rowCells();
		
		//	Línea de subtotales.
		
		table.newRow();
		Rectangle rect = table.bounds("REFERENCIA");
		// The TOTAL label is right-aligned to end where REFERENCIA ends, just left of the amount
		// columns.
		table.addField("TOTAL", FontStyle.TOTAL, 0, rect.x + rect.width, Alignment.RIGHT);
		rect = table.bounds("FPEDIDO");
		// Left edge for the payment titles and notes, which by default start after the order date.
		int lastx = rect.x + rect.width;
	
		//	La tabla de líneas (opcional) aparece debajo del encabezado.
		
		if (breakdown)
		{
			// Detail rows are indented to start under the order number.
			table.skip(table.bounds("NUMERO").x);
			table.addColumn("ARTICULO", FontStyle.LINE_TEXT, "Artículo", new TextFormat(15));
			table.gap();
			table.addColumn("A.NOMBRE", FontStyle.LINE_NAME, "Descripción", -1);
			table.gap();
			table.addColumn("PRECIO", FontStyle.LINE_NUMBER, "Precio", new AmountFormatter(6));
			table.gap();
			table.addColumn("DESCUENTO", FontStyle.LINE_NUMBER, "Dto.%", discountFormat);
			table.skip(4);
			table.addColumn("UNIDADES", FontStyle.LINE_NUMBER, "Unidades", quantityFormatter);
			table.gap();
			table.addColumn("IMPORTE", "Importe", amountFormatter);
			table.gap();
			table.addColumn("PDTUNI", FontStyle.LINE_NUMBER, "Unidades", quantityFormatter);
			table.gap();
			table.addColumn("PDTIMP", FontStyle.LINE_NUMBER, "Importe", amountFormatter);
			lineCells = table.rowCells();
			table.newRow();
			Rectangle pdteUNI = table.bounds("PDTUNI");
			Rectangle pdteIMP = table.bounds("PDTIMP");
			// TXTPDTE spans both pending columns, so "Pendiente" is centred over units and amount.
			table.addField ("TXTPDTE", pdteUNI.x, pdteIMP.x - pdteUNI.x + pdteIMP.width, Alignment.CENTER);
			
			//	Desplaza la columna de la derecha hasta alinearse con la de 
			//	detalles de línea.

			rect = table.bounds("ARTICULO");
			// With a breakdown, the payment titles and notes line up after the article column.
			lastx = rect.x + rect.width;
		}

		//	Campos de forma de pago y otros datos del pedido.
	
		if (detailed)
		{
			table.addField("TITULO1", lastx, Alignment.RIGHT);
			table.gap();
			table.addField("VALOR1", -1);
			table.gap();
			table.addField("TITULO2", new TextFormat("Forma de pagoXX"), Alignment.RIGHT);
			table.gap();
			table.addField("VALOR2", -1);
			table.newRow();
		}

		//	Observaciones debajo de la línea anterior

		table.skip(lastx);
		table.gap();
		table.addField("OBSERV", FontStyle.LINE_TEXT);
		table.gap();
		// Keeps OBSERV clear of the total columns' width at the right edge.
		table.skip(table.bounds("TOTPEDIDO").width);
		table.newRow();
		
		//	Línea de texto para los filtros

		table.addField("TEXTO", FontStyle.FILTER_TEXT);
		table.newRow();
	}
	
	
	//	Obtiene los datos de los campos de filtro.
	
	private void fillHeaderFields(FieldMap map)
	{
		// Collects filter text once; fillRows prints it on every page.
		AddressLines filters = headerFilters;

		filters.addCode("Serie",
			map.get("SERIE"), map.get("S.NOMBRE"));
		filters.addRange("Fecha",
			map.get("FECHAINI"), map.get("FECHAFIN"));
		filters.addRange("F. servicio",
			map.get("FSERVICIOINI"), map.get("FSERVICIOFIN"));
		filters.addCode("Sujeto",
			map.get(owner.partyColumn), map.get("NOMBRE"));
		// Only the sales table has a representative filter.
		if (owner.orderTable.equals("VENPEDIDOS"))
			filters.addCode("Representante",
				map.get("REPRESENTANTE"), map.get("R.NOMBRE"));
		filters.addCode("Proyecto",
			map.get("PROYECTO"), map.get("P.NOMBRE"));
		filters.addText(owner.typeLookup, owner.partyPlural);
		filters.finish();
	}
	
	
	//	Vuelca los filtros y los títulos de columnas en la tabla de salida
	
	private void fillRows(ReportTable out)
	{
		// takeLine removes lines, so only the first page built gets the filter text.
		while (!headerFilters.isEmpty())
		{
			out.setValue("TEXTO", headerFilters.takeLine());
			out.nextLine();
		}
		out.printTitles(headerCells);
		if (lineCells != null)
		{
			out.setValue ("TXTPDTE", "Pendiente");
			out.printFieldsRuled("TXTPDTE", "TXTPDTE");
			out.printTitles(lineCells);
			out.nextLine();
		}
	}
	
	
	//	Rellena en la tabla la línea con los subtotales. El acumulado queda
	//	reseteado.
	
	private void addTotals(ReportTable table)
	{
		// A blank line is added before the totals unless the payment block has already left a gap.
		if (!detailed || breakdown) table.nextLine();
		table.setValue("TOTAL",
			"Total " + owner.partyLabel.toLowerCase() + ":");
		table.setValue("TOTPEDIDO", orderTotal);
		table.setValue("PENDIENTE", pendingTotal);
		table.printFieldsRuled("TOTPEDIDO", "PENDIENTE");
		// Resets the subject subtotal so the next subject starts from zero.
		orderTotal = pendingTotal = Numbers.ZERO;
	}
	
	
	//	Incluye en el informe la información de forma de pago y portes.
	//	También incluye los comentarios de los pedidos.
	
	private void addPaymentInfo(ReportTable table)
	{
		table.setValue("TITULO1", "Forma de pago:");
		table.setValue("VALOR1", query.get("FORMAPAGO"));
		// Prints only the VALOR1 cell; the title set beforehand appears with it on the same line.
		table.printFields("VALOR1", "VALOR1");
		table.setValue("TITULO1", "Descuentos:");
		table.setValue("VALOR1",
			discountFormat.format(query.get("DTOCOM")) + " %, "
			+ discountFormat.format(query.get("DTOESP")) + " %, "
			+ discountFormat.format(query.get("DTOPPAG")) + " %");
		table.printFields("VALOR1", "VALOR1");

		//	Datos sobre portes y representantes

		if (owner.orderTable.equals("COMPEDIDOS"))
		{
			table.setValue("TITULO2", "Tipo de portes:");
			table.setValue("VALOR2", query.get("TPORTES"));
			table.printFields("VALOR2", "VALOR2");
		}
		if (owner.orderTable.equals("VENPEDIDOS"))
		{
			table.setValue("TITULO1", "Tipo de portes:");
			table.setValue("VALOR1", query.get("TPORTES"));
			table.printFields("VALOR1", "VALOR1");

			table.setValue("TITULO2", "Representante:");
			table.setValue("VALOR2", query.get("REPRESENTANTE"));
			table.printFields("VALOR2", "VALOR2");
			table.setValue("TITULO2", "Comisión:");
			table.setValue("VALOR2",
				discountFormat.format(query.get("COMISION")) + " "+"%");
			table.printFields("VALOR2", "VALOR2");
		}
	
		//	Observaciones, con vuelco parcial.

		table.nextLine();
		// Lines that don't fit here go to pendingNotes and are printed at the top of the next loop
		// passes.
		pendingNotes = table.wrap
			("OBSERV", query.getString("OBSERV"));
		// No notes: a blank line separates this order from the next one.
		if (pendingNotes.isEmpty()) table.nextLine();
		else
		{
			// The label goes on only when a line is free for it; an empty line is added after the
			// notes as a separator.
			if (table.remainingLines() > 0) table.setValue("TITULO1", "Observaciones:");
			pendingNotes.add ("");
		}
	}

	private void accumulateTotals()
	{
	BigDecimal dec;
		// TOTPEDIDO is added without a null check; PENDIENTE may be null and is then skipped.
		dec = query.getBigDecimal("TOTPEDIDO");
		orderTotal = orderTotal.add(dec);
		grandTotal = grandTotal.add(dec);
		dec = query.getBigDecimal("PENDIENTE");
		if (dec != null)
		{
			pendingTotal = pendingTotal.add(dec);
			grandPendingTotal = grandPendingTotal.add(dec);
		}
	}


	//	CONSTRUCTOR

	OrderReport2 (OrderListReport report, Rectangle size, Connection conn, FieldMap map)
	{
		super(size);
		owner = report;
		detailed = map.getBoolean("DETALLAR");
		// Either the pending or the service breakdown option turns on the detail rows.
		breakdown = map.getBoolean("DESGLPDT") || map.getBoolean("DESGLSER");
		orderByService = map.getBoolean("ORDENFSERV");
		// Columns must exist before the query, because pageAt copies this table for every page.
		buildColumns(map);
		fillHeaderFields(map);
		query = report.buildQuery(conn, map);
	}


	//	Obtiene la siguiente página del informe

	@Override
	public PageBox pageAt(int n)
	{
		PageBox resultado = toPageBox();
		ReportTable report = new ReportTable(table);
		fillRows(report);
		resultado.add(report);
		// Lines left after the titles; if no fewer remain at the end, nothing was written.
		int headerLines = report.remainingLines();
		
		
		//	Al activar la forma de pago nuestras columnas necesitan mas espacio
		//	por lo que se necesitan más líneas para escribir los datos.
		
		int orderLines, totalLines;
		
		//	Líneas necesarias para los totales; sin cortes por sujeto bastan dos.
		
		if (detailed) orderLines = 5; else orderLines = 2;
		// Subject changes need room for a subtotal, so four lines are kept; by service date there
		// are no subtotals.
		if (orderByService) totalLines = 2; else totalLines = 4;
	
		//	Loop principal: mientras haya datos en el resultado y espacio libre.

		while ((!pendingNotes.isEmpty() || query.hasNext()) && report.remainingLines() > 0)
		{
			//	Si hay observaciones pendientes del pedido anterior
		
			if (!pendingNotes.isEmpty())
			{
				report.setValue("OBSERV", pendingNotes.removeFirst());
				report.nextLine();
				continue;
			}
		
			//	Las filas sin año son líneas de detalle del pedido, con sus
			//	observaciones.
				
			if (query.get("ANYO") == null)
			{
				ReportBase.printRow(query, lineCells, report);
				pendingNotes = report.wrap
					("OBSERV", query.getString("OBSERV"));
				query.next();
				continue;
			}
		
			//	Si cambia el sujeto y los informes ordenan por sujeto
			//	hay que hacer el cierre de los totales y guardar el sujeto nuevo.

			if (!ObjectEquality.isEqual(lastSubject, query.get(owner.partyColumn)))
			{
				if (!orderByService)
				{
					// Leaves the subject change for the next page instead of splitting the
					// subtotal from its orders.
					if (report.remainingLines() < totalLines) break;
									if (lastSubject != null)
					{
						addTotals(report);
						if (!breakdown) report.nextLine();
					}
				}
				// Updated when subjects are not grouped too, so the final total can check for at
				// least one order.
				lastSubject = (Integer)query.get(owner.partyColumn);
			}
			
			//	Queda suficiente espacio para la línea principal?
						
			if (report.remainingLines() < orderLines) break;
			
			//	Separa los pedidos desglosados, salvo al principio de la página.

			if (breakdown && report.remainingLines() < headerLines) report.nextLine();
			
			//	Escribe la línea del pedido
			
			ReportBase.printRow(query, headerCells, report);

			//	Escribe los datos extra

			if (detailed) addPaymentInfo(report);
				
			//	Totaliza a nivel de sujeto y total general.
	
			accumulateTotals();

			//	Avanza el cursor

			query.next();
		}

		//	Al final incluye en la tabla los totales. El procedimiento
		//	es el mismo que en el cambio de cliente.
		
		if (!query.hasNext() && lastSubject != null
				&& grandTotal != null && report.remainingLines() >= totalLines)
			{
				if (!orderByService)
					{
						addTotals(report);				
					}
					
				// Grand total goes one line below the last subtotal.
				report.nextLine(); // salto de línea
				report.setValue("TOTAL", "Total general:");
				report.setValue("TOTPEDIDO", grandTotal);
				report.setValue("PENDIENTE", grandPendingTotal);
				report.printFieldsRuled("TOTPEDIDO", "PENDIENTE");

				//	Resetea el total general para evitar un nuevo pase

				grandTotal = null;
			}
	
		//	Si no se ha escrito nada, devuelve NULL
			
		if (report.remainingLines() < headerLines) return resultado;
		// Null tells the paginator there are no more pages.
		return null;
	}
}
