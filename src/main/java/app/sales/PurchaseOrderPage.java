package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.TextUtils;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

class PurchaseOrderPage extends PageSource {

	// Datos
	private Integer supplierCode;
	private XDate orderDate, serviceDate;
	private BigDecimal totalUnits;
	/**
	 * Net amounts per VAT type: index 0 has no type, and 1..4 match TIPOIVA and the I.IVAPOR1..4
	 * header rates.
	 */
	private BigDecimal[] vatAmounts = new BigDecimal[]{Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO, Numbers.ZERO};
	private String orderNumber, currencySymbol;
	private String deliveryName, deliveryAddress, deliveryAddress2, deliveryPostalCode, deliveryCity, deliveryProvince;
	private String deliveryContactName, deliveryCountry;
	private String supplierName, supplierAddress, supplierAddress2, supplierPostalCode, supplierCity, supplierProvince;
	private String supplierContactName, supplierCountry;
	private String supplierPhone, supplierFax, observations;
	private XArray rows = new XArray(); // Puede ser FieldMap, String o null (hueco)
	private XArray notes = new XArray(); // Notas posteriores al detalle
	private ReportTable currentTable;
	private int copies, copiesPrinted, rowIndex, noteIndex, pageNumber, totalPages;
	private boolean showPrices;
	final PedidoReportDefinition owner;
	
	// Constructor
	PurchaseOrderPage(PedidoReportDefinition owner, Rectangle pageBounds, XMap arguments) throws SQLException {
		super(pageBounds);
		this.owner = owner;
		// The session is created lazily and shared through owner, so later pages reuse it.
		if (owner.session == null) owner.session = new ManagementParams(owner.getConnection());
		owner.withNotes = owner.session.getGeneralParams().getSettings().isWithNotes();
		Integer orderYear = arguments.getInteger("ANYO");
		String orderSeries = arguments.getString("SERIE");
		Integer orderNumber = arguments.getInteger("NUMERO");
		loadHeader(orderYear, orderSeries, orderNumber);
		owner.currentLine = new OrderPrintBuilder(owner, pageBounds, arguments.getInteger("FORMATO"));
		showPrices = arguments.getBoolean("VALORAR") && // Solo si se ha pedido expresamente
				(owner.currentLine.lineTable.hasColumn("PRECIO") || owner.currentLine.lineTable.hasColumn("IMPORTE"));
		copies = arguments.getInteger("NUMCOPIAS");
		// null means there is no UNIDADES column, so units are neither accumulated nor shown in
		// the totals.
		totalUnits = owner.currentLine.lineTable.hasColumn("UNIDADES") ? Numbers.ZERO : null;
		loadLines(orderYear, orderSeries, orderNumber);
		// Must run after loadLines, which builds rows and notes; it also resets pageNumber to 0 so
		// the first advancePage yields 1.
		computeTotalPages();
	}
	
	
	// Lee todos los datos de cabecera
	private void loadHeader(Integer year, String series, Integer number) throws SQLException {
		try (PreparedStatement stm = owner.prepareStatement(
			"SELECT FPEDIDO,FSERVICIO,REFERENCIA,Y.NOMBRE,OBSERV,DTOCOM,DTOESP,DTOPPAG," +
			"PROVEEDOR,ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL,EPOBLACION,EPROVINCIA,EPAIS," +
			"C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS,C.TELEFONO1,C.FAX,C.CONTACTO," +
			"TPORTES.NOMBRE,F.NOMBRE,M.SIMBOLO,P.IVA,I.IVAPOR1,I.IVAPOR2,I.IVAPOR3,I.IVAPOR4 FROM " +
			"COMPEDIDOS,COMPEDSER S,IVASSOP I,PROVEEDORES P,CONTACTOS C,TPORTES,FORMASPAGO F,MONEDAS M,PROYECTOS Y WHERE " +
			"ANYO=? AND SERIE=? AND NUMERO=? AND SERIE=S.CODIGO AND S.IVASERIE=I.CODIGO AND PROVEEDOR=P.CODIGO AND P.TIPO=C.TIPO " +
			"AND P.CODIGO=C.CODIGO AND TPORTES=TPORTES.CODIGO AND FORMAPAGO=F.CODIGO AND P.MONEDA=M.CODIGO AND PROYECTO=Y.CODIGO")) {
			int index = 1;
			stm.setObject(index++, year);
			stm.setObject(index++, series);
			stm.setObject(index++, number);
			ResultSet rset = stm.executeQuery();
			if (!rset.next()) throw new SQLException("No se ha encontrado el pedido.");
			// Display number in the form year-series.number, for example 2024-A.15.
			orderNumber = year + "-" + series + "." + number;
			currencySymbol = rset.getString("M.SIMBOLO");
			orderDate = (XDate) rset.getDate("FPEDIDO");
			serviceDate = (XDate) rset.getDate("FSERVICIO");
			deliveryName = rset.getString("ENOMBREF");
			deliveryContactName = rset.getString("ENOMBREC");
			deliveryAddress = rset.getString("EDOMICILIO");
			deliveryAddress2 = rset.getString("EDOMICILIO2");
			deliveryPostalCode = rset.getString("ECPOSTAL");
			deliveryCity = rset.getString("EPOBLACION");
			deliveryProvince = rset.getString("EPROVINCIA");
			deliveryCountry = rset.getString("EPAIS");
			supplierCode = (Integer) rset.getObject("PROVEEDOR");
			owner.detailed = rset.getBoolean("P.IVA");
			// Loads header rates I.IVAPOR1..n into totals[0..n-1], so totals must not have more
			// than 4 entries.
			for(int i = 1; i <= owner.totals.length; i++)
				owner.totals[i - 1] = rset.getBigDecimal("I.IVAPOR" + i);
			supplierName = rset.getString("C.NOMBREF");
			supplierContactName = rset.getString("C.NOMBREC");
			supplierAddress = rset.getString("C.DOMICILIO");
			supplierAddress2 = rset.getString("C.DOMICILIO2");
			supplierPostalCode = rset.getString("C.CPOSTAL");
			supplierCity = rset.getString("C.POBLACION");
			supplierProvince = rset.getString("C.PROVINCIA");
			supplierCountry = rset.getString("C.PAIS");
			supplierPhone = rset.getString("C.TELEFONO1");
			supplierFax = rset.getString("C.FAX");
			observations = rset.getString("OBSERV");
			// Otros parametros
			owner.headerParams.put("CONTACTO", rset.getString("C.CONTACTO"));
			owner.headerParams.put("REFERENCIA", buildReference(rset));
			owner.headerParams.put("TPORTES", rset.getString("TPORTES.NOMBRE"));
			owner.headerParams.put("FORMAPAGO", rset.getString("F.NOMBRE"));
			owner.headerParams.put("DTOCOM", rset.getBigDecimal("DTOCOM"));
			owner.headerParams.put("DTOESP", rset.getBigDecimal("DTOESP"));
			owner.headerParams.put("DTOPPAG", rset.getBigDecimal("DTOPPAG"));
			
		}
	}
	
	// Formatea la referencia mas el nombre del proyecto.
	private String buildReference(ResultSet rset) throws SQLException {
		String reference = rset.getString("REFERENCIA"), project = rset.getString("Y.NOMBRE");
		// Joins the two with " - " when both are present; otherwise returns whichever one is not
		// null, or null if neither is.
		return reference==null ? project : project==null ? reference : (reference + " - " + project);
	}

	// true, si la ultima pagina esta a medias y no termina en un hueco
	private boolean needsRowPadding() {
		// Uses columnCount as the number of rows per page: true when the last page is partly
		// filled and its last row is not already a null gap.
		return rows.size() % owner.currentLine.lineTable.columnCount() > 0 && rows.get(rows.size() - 1)!=null;
	}
	
	// Agregar un texto libre, dividido en lineas, al final del detalle
	private void addNameLines(String projectName) {
		if (projectName!=null) {
			if (needsRowPadding()) rows.add(null);
			int maxWidth = owner.currentLine.lineTable.columnCount();
			for(String name : (LinkedList<String>) owner.currentLine.lineTable.splitText("NOMBRE", projectName))
				if (name.length() > 0 || rows.size() % maxWidth > 0) rows.add(name);
		}
	}
	
	// Agregar observaciones al final del pedido
	private void addNotes(String notes) {
		if (notes!=null) this.notes.addAll(ReportBase.wrapLines(owner.currentLine.lineTable, notes));
	}
	
	// Agregar el texto con los datos del destino, cuando se ha indicado alguno
	private void addAddressLines(XArray rows) {
		if (deliveryName!=null || deliveryContactName!=null || deliveryAddress!=null || deliveryAddress2!=null || deliveryPostalCode!=null ||
			deliveryCity!=null || deliveryProvince!=null || deliveryCountry!=null) {
			rows.add(""); // Linea en blanco
			rows.add(owner.currentLine.shipAddress);
			if (deliveryName!=null) rows.add(deliveryName);
			if (deliveryContactName!=null) rows.add(deliveryContactName);
			if (deliveryAddress!=null) rows.add(deliveryAddress);
			if (deliveryAddress2!=null) rows.add(deliveryAddress2);
			if (deliveryPostalCode!=null) rows.add(deliveryPostalCode);
			if (deliveryCity!=null) rows.add(deliveryCity);
			if (deliveryProvince!=null) rows.add(deliveryProvince);
			if (deliveryCountry!=null) rows.add(deliveryCountry);
		}
	}
	
	
	// Construye el campo con los datos de cada linea de pedido
	private FieldMap buildLine(SQLQuery set) {
		FieldMap target = owner.lineParams.create();
		StringBuilder desc = buildDescription(set); //  Descripcion compuesta de lineas
		// Obtener los descuentos agrupados
		String discount = DiscountGroup.formatDiscounts(set, owner.currentLine.commaDecimal);
		// When the grouped discount text does not fit in the DESCUENTO column, it is moved into
		// the description and the column shows "...".
		if (owner.currentLine.discount!=null && discount!=null && // Si no cabe, se coloca el descuento abajo.
			!owner.currentLine.lineTable.fits("DESCUENTO", discount)) {
			desc.append("\n" + owner.currentLine.discount + ":  " + discount);
			discount = "...";
		}
		// Copiar campos necesarios
		target.put("LINEA", set.get("LINEA"));
		target.put("SUREFERENCIA", set.get("R.REFERENCIA"));
		target.put("ARTICULO", set.get("ARTICULO"));
		target.put("NOMBRE", desc.toString());
		target.put("FSERVICIO", set.get("FSERVICIO"));
		if (set.getBoolean("T.IMPRIMIR")) target.put("ARTSERIE", set.get("ARTSERIE"));
		// Cantidad y precio
		BigDecimal units = set.getBigDecimal("UNIDADES");
		BigDecimal box = set.getBigDecimal("A.UNICAJA");
		BigDecimal price = set.getBigDecimal("PRECIO");
		BigDecimal percent = set.getBigDecimal("DESCUENTO");
		target.put("CAJAS", StockLookup.boxCountAbs(units, box, null));
		target.put("UNIDADES", units);
		target.put("MEDIDA", set.get("A.MEDIDA"));
		target.put("DESCUENTO", discount);
		target.put("TIPOIVA", set.get("TIPOIVA"));
		if (showPrices) {
			target.put("PRECIO", price);
			target.put("IMPORTE", ArticlePricing.applyDiscountTotal(units, price, percent));
		}
		owner.onRow(target, set);
		return target;
	}
	
	// Descripcion en base a los datos de la linea de pedido (articulo o libre + observaciones + serie)
	private StringBuilder buildDescription(SQLQuery set) {
		Object article = set.get("ARTICULO"), notes = set.get("OBSERV");
		StringBuilder description = new StringBuilder();
		if (article==null) { // Sin articulo, se imprime el NOMBRE
			description.append(set.get("NOMBRE"));
		} else {  // Descripcion, puede venir vacio
			Object language = set.get("I.DESCRIP");
			if (language==null) language = set.get("A.DESCRIP");
			description.append(language==null ? set.get("A.NOMBRE") : language);
		}
		if (notes!=null) description.append(" ").append(notes); // Observaciones
		if (owner.currentLine.reference!=null && set.get("R.REFERENCIA")!=null) // Tiene referencia de suministrador
			description.append("\n" + owner.currentLine.reference + ": " + set.get("R.REFERENCIA"));
		if (owner.currentLine.serial!=null && set.getBoolean("T.IMPRIMIR")) // Imprime el numero de serie
			description.append("\n" + owner.currentLine.serial + ": " + set.get("ARTSERIE"));
		return description;
	}
	
	// Acumular totales de lineas
	private void accumulateLine(FieldMap line) { 
		if (totalUnits!=null && line.getDecimal("UNIDADES")!=null) totalUnits = totalUnits.add(line.getDecimal("UNIDADES"));
		if (showPrices) {
			// Without a per-type breakdown, every amount is accumulated in slot 0; otherwise
			// TIPOIVA selects the slot directly, so it must be below vatAmounts.length (5).
			int index = owner.detailed ? line.getInt("TIPOIVA") : 0;
			BigDecimal amount = line.getDecimal("IMPORTE");
			vatAmounts[index] = vatAmounts[index].add(amount);
		}
	}
	
	// Completar con huecos hasta llenar la pagina (y agregar el suma y sigue).
	private void padPage() {
		boolean withTotals = totalUnits!=null || showPrices && owner.currentLine.lineTable.hasColumn("IMPORTE");
		int index = rows.size() % owner.currentLine.lineTable.columnCount();
		int limit = owner.currentLine.lineTable.columnCount() - (withTotals ? 2 : 0);
		// Fills the page with null gaps until the row after the limit; index++ <= limit adds
		// (limit - index + 1) nulls. A page that is already full (index 0) gets no padding.
		if (index > 0) while(index++ <= limit) rows.add(null);
		// The carried total shows the units and amounts accumulated so far, so accumulateLine must
		// have run for every previous line.
		if (withTotals) rows.add(buildTotal(owner.currentLine.sumAndFollow));
	}
	
	// Genera todas las lineas de detalle del pedido
	private void loadLines(Integer year, String series, Integer number) {
		boolean customTotal = totalUnits!=null || showPrices && owner.currentLine.lineTable.hasColumn("IMPORTE");
		// When a total row is printed, two rows per page are held back: one for padding and one
		// for the "sumAndFollow" row that padPage adds. For example, with columnCount 40 and
		// totals, 38 data rows fit on each page.
		int lineCount = 0, maxLines = owner.currentLine.lineTable.columnCount() - (customTotal ? 2 : 0);
		try (SQLQuery set = owner.newQuery("SELECT LINEA,ARTICULO,NOMBRE,ARTSERIE,T.IMPRIMIR,OBSERV,FSERVICIO,UNIDADES,PRECIO,DESCUENTO,DTO1,DTO2,DTO3," +
				"A.UNICAJA,A.MEDIDA,A.NOMBRE,A.DESCRIP,I.DESCRIP,R.REFERENCIA,TIPOIVA" + owner.extraColumns() + " FROM " +
				"COMPEDLIN,ARTICULOS A,ARTSERIES S,ARTSERTIP T,ARTIDIOMAS I,COMPEDIDOS P,TARIFASPRO R WHERE " +
				"ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO AND ARTSERIE*=S.SERIE AND S.TIPO=T.CODIGO AND ARTICULO*=I.ARTICULO AND " +
				"?*=I.IDIOMA AND ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO AND ARTICULO*=R.ARTICULO AND P.PROVEEDOR*=R.PROVEEDOR " +
				"ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?")) {
			int index = 1;
			set.set(index++, owner.currentLine.language);
			set.set(index++, year);
			set.set(index++, series);
			set.set(index++, number);
			set.run();
			while (set.hasNext()) {
				FieldMap line = buildLine(set);
				LinkedList names = owner.currentLine.lineTable.splitText("NOMBRE", line.getString("NOMBRE"));
				// Multi-line descriptions get a blank separator row unless saveInk is set. The
				// null added here is later dropped at the top of a page by the check below.
				if (!owner.currentLine.saveInk && names.size() > 1) names.add(null); // Linea en blanco, al final, si hay mas de una
				// The page break comes before the line is added, so a new line never starts in the
				// two rows kept for the running total.
				if (lineCount >= maxLines) { padPage(); lineCount = 0; } // Cambio de pagina, si ya se ha completado
				accumulateLine(line);
				// The first text line goes into the FieldMap row itself; the remaining lines are
				// added as plain String rows after it.
				line.put("NOMBRE", names.removeFirst());
				rows.add(line);
				lineCount++;
				while (!names.isEmpty()) {
					if (lineCount < maxLines) {
						String rest = (String) names.removeFirst();
						// A blank continuation line that would open a new page is skipped and does
						// not count toward lineCount.
						if (lineCount <= 0 && (rest==null || rest.length() <= 0)) continue; // Sin huecos al principio de pagina
						lineCount++;
						rows.add(rest);
					} else { padPage(); lineCount = 0; }
				}
				// The cursor is only advanced here, so every path inside the loop must finish
				// processing the current line first.
				set.next();
			}
		}
		addNameLines(observations);
		addNotes(owner.currentLine.observations); // Observaciones posteriores a las lineas de material
		buildRows(customTotal);
	}
	
	// Contruye todas las filas de texto del cuerpo (detalle, totales y descuentos).
	private void buildRows(boolean showTotal) {
		XArray footer = new XArray();
		addAddressLines(footer);
		if (showTotal) footer.add(buildTotal(owner.currentLine.total));
		if (showPrices) {
			addDiscount(footer, owner.currentLine.commercialDiscount, "DTOCOM");
			addDiscount(footer, owner.currentLine.specialDiscount, "DTOESP");
			addDiscount(footer, owner.currentLine.paymentDiscount, "DTOPPAG");
		}
		ReportBase.layoutRows(rows, footer, notes, owner.currentLine.lineTable, owner.currentLine.bodyHeight);
	}
	
	// Aplicar el descuento indicado a los importes y agregar su fila
	private void addDiscount(XArray rows, String name, String param) {
		BigDecimal value = owner.headerParams.getDecimal(param), newTotal = Numbers.ZERO;
		// A null name or zero percentage adds no row and leaves the amounts untouched. The
		// discounts apply in sequence, each one to the amounts left by the previous one.
		if (name!=null && value.signum()!=0) {
			for(int index = 0; index < vatAmounts.length; index++) {
				BigDecimal amount = vatAmounts[index].multiply(value); // Importe descontado
				// Each type's discount is rounded to 2 decimals with HALF_UP before it is
				// subtracted. For example, 123.45 at 10% gives 12.345, which rounds to 12.35,
				// leaving 111.10.
				amount = amount.divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
				vatAmounts[index] = vatAmounts[index].subtract(amount);
				newTotal = newTotal.add(amount);
			}
			if (owner.currentLine.lineTable.hasColumn("IMPORTE")) {
				FieldMap aux = owner.lineParams.create();
				rows.add(aux);
				aux.put("TITULO", name + "  " + owner.currentLine.smallFormat.format(value) + " %:");
				aux.put("IMPORTE", newTotal.negate());
			}
		}
	}
	
	// Construir la fila de total con el titulo indicado
	private FieldMap buildTotal(String totalName) {
		BigDecimal importe = Numbers.ZERO;
		for(BigDecimal scope : vatAmounts) importe = importe.add(scope);
		FieldMap aux = owner.lineParams.create();
		aux.put("TITULO", totalName == null ? "" : totalName + ":");
		aux.put("UNIDADES", totalUnits);
		aux.put("IMPORTE", importe);
		return aux;
	}
	 
	// Calcular total de paginas
	private void computeTotalPages() {
		totalPages = ReportBase.countPages(rows, notes, owner.currentLine.lineTable, owner.currentLine.bodyHeight);
		pageNumber = 0;
	}
	
	// true, si ya no quedan mas paginas que crear
	private boolean hasMore() {
		return !hasPendingContent();
	}
	
	// true, si quedan paginas por rellenar
	private boolean hasPendingContent() {
		return hasPendingRows() || hasPendingCopies();
	}
	
	// true, si quedan filas por incorporar, a la pagina siguiente
	private boolean hasPendingRows() {
		// Also pending when the current table has no room left for the body height, so a page that
		// filled up exactly still counts as pending.
		return rowIndex < rows.size() || noteIndex < notes.size() || !ReportBase.hasRoom(currentTable, owner.currentLine.bodyHeight);
	}
	
	// true, si quedan copias por imprimir
	private boolean hasPendingCopies() {
		return copiesPrinted < copies;
	}
	
	// Cambiar el indice de lineas, al ir a mostrar la siguiente pagina
	private void advancePage(int index) {
		// Rows still pending means the same copy continues; otherwise a new copy restarts from row
		// 0 with page 1. Calling this with neither pending is a logic error, hence the
		// AssertionError.
		if (hasPendingRows()) pageNumber++;
		else if (hasPendingCopies()) {
			// Se empieza una nueva copia desde el principio
			noteIndex = rowIndex = 0; pageNumber = 1;
			copiesPrinted++;
		} else throw new AssertionError();
		// Once the first copy is done, the page index reached is stored in owner.maxLines, and
		// only while it still holds Integer.MAX_VALUE, so it is recorded once.
		if (copiesPrinted > 0 && owner.maxLines==Integer.MAX_VALUE) owner.maxLines = index;
	}
	
	// Rellena el bloque de direccion del suministrador
	private void fillContactBlock(PageBox box) {
		ReportTable table = owner.currentLine.supplierSection.newTable();
		String codeText = "C\u00f3d: " + supplierCode + " ";
		String aux;
		if ((aux = supplierName)!=null) table.setText("TEXTO", (Object) aux);
		if ((aux = supplierContactName)!=null) table.setText("TEXTO", (Object) aux);
		if ((aux = supplierAddress)!=null) table.setText("TEXTO", (Object) aux);
		if ((aux = supplierAddress2)!=null) table.setText("TEXTO", (Object) aux);
		if (supplierPostalCode!=null || supplierCity!=null) {
			StringBuilder format = new StringBuilder();
			if (supplierPostalCode!=null) format.append(supplierPostalCode + "  ");
			if (supplierCity!=null) format.append(supplierCity);
			table.setText("TEXTO", (Object) format.toString());
		}
		if ((aux = supplierProvince)!=null) table.setText("TEXTO", (Object) aux);
		if ((aux = supplierCountry)!=null) table.setText("TEXTO", (Object) aux);
		Cell code = new Cell(table.getBounds());
		code.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
		code.setText((Object) codeText);
		box.add(table);
		box.add(code);
	}
	
	// Rellena rotulos y datos complementarios del pedido (incluye pagina y total de paginas)
	private void fillOrderBlock(PageBox box) {
		ReportTable table = owner.currentLine.orderSection.newTable();
		table.setText("PEDIDO", (Object) orderNumber); 
		table.setText("FECHAP", orderDate);
		table.setText("PAGINA", (Object) (pageNumber + "  /  " + totalPages));
		table.setValue("FECHAS", serviceDate);
		table.setValue("TELEFONO", (Object) supplierPhone);
		table.setValue("FAX", (Object) supplierFax);
		box.add(table);
	}
	
	// Rellenar tabla con lineas de detalle
	private void fillTable(PageBox box) {
		currentTable = owner.currentLine.lineTable.newTable();
		box.add(currentTable);
		fillRows();
		fillNotes();
	}

	// Rellena las filas de detalle que caben en la pagina
	private void fillRows() {
		Rectangle nameBounds = currentTable.getColumnBounds("NOMBRE");
		currentTable.setStyledText("TITULO", FontStyle.TITLE, nameBounds.x, nameBounds.width, Alignment.RIGHT); // Rotulo de datos, alineado a la derecha
		currentTable.setStyledText("NEGRITA", FontStyle.BOLD, nameBounds.x, nameBounds.width, Alignment.LEFT); // Negrita, a la izquierda (direcc. envio)
		while (rowIndex < rows.size()) {
			Object obj = rows.get(rowIndex);
			if (currentTable.remainingHeight() > 0) { // Se puede imprimir
				rowIndex++;
				if (obj instanceof FieldMap) {
					FieldMap line = (FieldMap) obj;
					// Rows with a TITULO are total or discount rows built by
					// buildTotal/addDiscount; material lines never set TITULO.
					if (!line.isNull("TITULO")) { // Es una fila de totales o descuentos
						currentTable.setText("TITULO", line.get("TITULO"));
						currentTable.setValue("UNIDADES", line.get("UNIDADES"));
						currentTable.setValue("IMPORTE", line.get("IMPORTE"));
						currentTable.nextRow();
						String[] remColumns = new String[]{"ARTICULO","ARTSERIE","FSERVICIO","CAJAS","UNIDADES","MEDIDA","PRECIO","DESCUENTO","IMPORTE"};
						for(String column : remColumns) if (currentTable.isColumnVisible(column)) currentTable.copyColumn(column, column);
					} else { // Es una fila normal de material
						currentTable.setValue("LINEA",line.get("LINEA"));
						currentTable.setValue("SUREFERENCIA", line.get("SUREFERENCIA"));
						currentTable.setValue("ARTICULO", line.get("ARTICULO"));
						currentTable.setText("NOMBRE", line.get("NOMBRE"));
						currentTable.setValue("ARTSERIE",line.get("ARTSERIE"));
						currentTable.setValue("FSERVICIO",line.get("FSERVICIO"));
						BigDecimal units = line.getDecimal("UNIDADES");
						// Quantity, price and VAT are printed only for lines with non-zero units;
						// lines with a zero price also leave price, discount and amount blank.
						if (units!=null && units.signum()!=0) {
							currentTable.setValue("CAJAS",line.get("CAJAS"));
							currentTable.setValue("UNIDADES",units);
							currentTable.setValue("MEDIDA",line.get("MEDIDA"));
							BigDecimal price = line.getDecimal("PRECIO");
							if (price !=null && price.signum()!=0) {
								currentTable.setValue("PRECIO", price); //No puede ser 0.
								currentTable.setValue("DESCUENTO", line.get("DESCUENTO"));
								currentTable.setValue("IMPORTE", line.get("IMPORTE"));
							}
							fillVatRow(line);
						}
						currentTable.endRow();
					}
				} else { // Es texto (como la direccion de envio)
					String name = (String) obj;
					// Only the exact shipAddress heading string is printed in bold; all other text
					// rows go to NOMBRE.
					String textColumn = owner.currentLine.shipAddress.equals(name) ? "NEGRITA" : "NOMBRE";
					currentTable.setText(textColumn, (Object) name); 
					currentTable.nextRow();
				}
			} else break;
		}
	}
	
	// Rellena la columna del tipo de IVA de la linea
	private void fillVatRow(FieldMap line) {
		if (currentTable.isColumnVisible("IVAPOR")) { // Hay columna de IVA
			if (owner.detailed && !line.isNull("TIPOIVA")) { // Desglose activado y con tipo de IVA
				if (owner.withNotes) { // Tipo mas recargo
					StringBuilder text = new StringBuilder();
					text.append(TextUtils.formatDecimal(vatAmountFor(line), owner.currentLine.commaDecimal));
					String per = TextUtils.formatDecimal(vatPercentFor(line), owner.currentLine.commaDecimal);
					// The separator is shortened to "+" when the rate and the surcharge together
					// would exceed 9 characters. For example, "21.00" and "5.20" give 5 + 4 = 9,
					// which keeps " + ".
					text.append(text.length() + per.length() > 9 ? "+" : " + ");
					text.append(per);
					currentTable.setText("IVAPOR", (Object) text.toString());
				} else { // Solo el tipo
					currentTable.setText("IVAPOR", vatAmountFor(line));
				}
			}
		}
	}
	
	// Obtiene el porcentaje del tipo de IVA de la linea.
	private BigDecimal vatAmountFor(FieldMap line) {
		int index = line.getInt("TIPOIVA");
		// TIPOIVA is 1-based; a header rate that is null falls back to the general rate for that
		// type.
		BigDecimal value = owner.totals[index - 1];
		// Si no esta en la cabecera, coinicide con el general
		if (value==null) value = owner.session.getGeneralParams().getSettings().getTaxRate(index).getRate();
		return value;
	}

	// Obtiene el % de recargo de equivalencia del tipo indicado.
	private BigDecimal vatPercentFor(FieldMap line) {
		return owner.session.getGeneralParams().getSettings().getTaxRate(line.getInt("TIPOIVA")).getSurcharge();
	}
	
	// Rellenar el resto del espacio disponible, con las notas
	private void fillNotes() {
		noteIndex = ReportBase.fillRowsFrom(rows, rowIndex, notes, noteIndex, currentTable);
	}

	// Rellena la caja que incluye el total del pedido
	private void fillTotals(PageBox box) {
		if (!showPrices) return;
		BigDecimal total = Numbers.ZERO;
		for(BigDecimal value : vatAmounts) total = total.add(value);
		if (owner.currentLine.vatIncluded) { // Se suma el IVA de cada tipo
			Settings settings = owner.session.getGeneralParams().getSettings();
			// Starts at 1 because slot 0 holds amounts with no VAT type, so no tax is added for
			// them. Tax and surcharge are each rounded separately to 2 decimals.
			for(int index = 1; index < vatAmounts.length; index++) {
				TaxRate vat = settings.getTaxRate(index);
				BigDecimal percent = owner.totals[index - 1];
				if (percent==null) percent = vat.getRate(); // Si no esta en la cabecera, coincide con el general
				total = total.add(vatAmounts[index].multiply(percent).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP));
				if (owner.withNotes) { // Con recargo
					percent = vat.getSurcharge();
					total = total.add(vatAmounts[index].multiply(percent).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP));
				}
			}
		}
		Cell totals = owner.currentLine.totalCell.newCell();
		totals.setText((Object) (owner.currentLine.largeFormat.format(total) + "  " + currencySymbol));
		box.add(totals);
	}

	// Rellena los campos del bloque con los parametros de cabecera del mismo nombre
	private void fillFooter(PageBox box) {
		FieldSet texts = owner.currentLine.contactBlock.newFieldSet();
		box.add(texts);
		for(Iterator i = texts.keys(); i.hasNext();) {
			String key = (String) i.next();
			Object value = owner.headerParams.get(key);
			if (value != null) texts.put(key, value);
		}
	}
	
	// Posiciona el buffer y devuelve la pagina de reverso
	private PageBox newPage(int index) {
		owner.buffer.setPage(index);
		return owner.currentLine.backPage;
	}

	//Crea la siguiente pagina, para el indice de pagina indicado.
	@Override
	public PageBox pageAt(int index) {
		// hasMore() is true when nothing is pending, so despite its name a true result ends the
		// document and null is returned.
		if (hasMore()) return null; // There are no more pages.
		// A page is drawn while rows remain, when there is no reverse page, or on odd indexes;
		// otherwise the even index becomes a reverse page and no content is consumed.
		if (hasPendingRows() || owner.currentLine.backPage == null || index % 2 != 0) { // Hay que imprimir.
			PageBox back = owner.currentLine.createBackPage();
			// Must run before the blocks are filled, because it updates pageNumber (shown in the
			// order block) and resets rowIndex/noteIndex when a new copy starts.
			advancePage(index);
			fillContactBlock(back);
			fillOrderBlock(back);
			fillTable(back);
			// Checked after fillTable, since the pending state depends on how many rows and notes
			// this page consumed.
			if (!hasPendingRows()) { // Esta es ultima, agregar ciertas areas.
				back.add(owner.currentLine.signatureDocument);
				fillTotals(back);
				fillFooter(back);
			}
			// Marcar como copia
			if (copiesPrinted > 0 && index>=copiesPrinted) ReportBase.applyStyle(currentTable, owner.currentLine.bodyHeight, owner.currentLine.copyType);
			return back;
		} else { // Pagina de reverso
			return newPage(index);
		}
	}
}
