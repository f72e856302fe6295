/*
 * Builds customer record sheets on top of the base report form: a management-data block, shipping
 * and transport address blocks, and three detail tables for recent sales, pending collections and
 * pending orders. The define* overrides register checkboxes and filter fields in field maps under
 * keys that the fill methods later read back with isChecked. buildTableLayout stores the column
 * list of each detail table in a field, and fillTableSection and fillTableRows print headers and
 * rows from those lists, so it must run before any table is filled. Each query row names its
 * detail table in a TABLA column, and values this class does not handle go to the base class.
 */
package app.sales;

import data.jdbc.SQLQuery;
import lib.util.ObjectEquality;
import lib.util.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;

public class CustomerRecordForm extends BaseReportForm
{
	/**
	 * Kept so that buildTableLayout can build the scaled unit columns of the sales and order
	 * tables.
	 */
	private ManagementParams session;

	/**
	 * The checkboxes go into the field map under GESTION, DIRENVIO, DIRTRANS, VENTAS, COBROS and
	 * PEDIDOS; the first three are read back in addManagementSection and addAddressSection to
	 * decide whether a section is written.
	 */
	private CheckBox managementData = new CheckBox("Datos de gestión");
	private CheckBox shippingAddress = new CheckBox("Dirección de envío");
	private CheckBox transportAddress = new CheckBox("Dirección de transporte");
	private CheckBox recentSales = new CheckBox("Últimas ventas");
	private CheckBox pendingCollections = new CheckBox("Cobros pendientes");
	private CheckBox pendingOrders = new CheckBox("Pedidos pendientes");

	private TextField fromPostalCode = new TextField(8, true);
	private TextField toPostalCode = new TextField(8, true);
	private TextField countryCode = new TextField(2, true);
	/**
	 * Its length comes from the environment's code length, and the constructor binds it to
	 * salesRepName through the REPRESENTANTES lookup.
	 */
	private TextField salesRep = new NumberField(AppEnvironment.getCodeLength());
	private TextField salesRepName = new TextField(40);
	private TextField untilDate = new DateField();

	/**
	 * These three lists stay null until buildTableLayout captures the column set of each detail
	 * table; the table section and row methods pass them on to printHeaders and printRow.
	 */
	private ArrayList salesRows;
	private ArrayList collectionRows;
	private ArrayList orderRows;

	public CustomerRecordForm( AppContext pc, ManagementParams session )
	{
		super( pc, session.getSession(), false );
		setOptionKey( "GEST_INF_FICHAS_CLIENTES" );
		this.session = session;
		init();
		LookupHelper2.bindLookup( getWindow(), salesRep, salesRepName, "REPRESENTANTES", "Representante" );
	}

	@Override
	protected void defineManagementLayout( FieldMap fm )
	{
		super.defineManagementLayout( fm );
		// Adds the four management columns Ges1 to Ges4 and links them in pairs, so Ges1 and Ges3
		// hold the labels and Ges2 and Ges4 hold the matching values, as addManagementSection
		// fills them.
		for ( int i = 1; i <= 4; i++ )
			fm.addField( "Ges" + i );
		linkFields( "Ges1","Ges2");
		linkFields( "Ges3","Ges4");
	}

	@Override
	protected void defineAddressFields( FieldMap fm )
	{
		super.defineAddressFields( fm );
		fm.put( "GESTION", managementData );
		fm.put( "DIRENVIO", shippingAddress );
		fm.put( "DIRTRANS", transportAddress );
	}

	@Override
	protected void defineSalesFields( FieldMap fm )
	{
		super.defineSalesFields( fm );
		fm.put( "CPINI", fromPostalCode );
		fm.put( "CPFIN", toPostalCode );
		fm.put( "CODPAIS", countryCode );
		fm.put( "REPRESENTANTE", salesRep );
		fm.put( "VENTAS", recentSales );
		fm.put( "FECHAVEN", untilDate );
		fm.put( "COBROS", pendingCollections );
		fm.put( "PEDIDOS", pendingOrders );
	}

	@Override
	protected void buildTableLayout( ReportTable t )
	{
		super.buildTableLayout( t );

		// Datos de gestión

		TextFormat amf = new TextFormat( "Importe mínimo factura:X" );
		TextFormat dpp = new TextFormat( "Descuento por pronto pago:X" );
		DateFormatter df = new DateFormatter();
		t.addColumn( "Ges1", FontStyle.NORMAL, amf, Alignment.RIGHT );
		t.nextColumn();
		t.addColumn( "Ges2", FontStyle.BOLD, -3 );
		t.nextColumn();
		t.addColumn( "Ges3", FontStyle.NORMAL, dpp, Alignment.RIGHT );
		t.nextColumn();
		t.addColumn( "Ges4", FontStyle.BOLD, -8 );

		// Detalle de últimas ventas
		t.startRow();
		FontStyle f = FontStyle.SMALL;
		t.addColumn( "VENTAS_FECHA", f, "Fecha", df );
		t.nextColumn();
		t.addColumn( "VENTAS_ALBARAN", f, "Albarán", new TextFormat( "WW.123456" ) );
		t.nextColumn();
		t.addColumn( "VENTAS_FACTURA", f, "Factura", new TextFormat( "1234.WW.123456" ) );
		t.nextColumn();
		t.addColumn( "VENTAS_ARTICULO", FontStyle.SMALL_BOLD, "Artículo", new TextFormat( 15 ) );
		t.nextColumn();
		t.addColumn( "VENTAS_NOMBRE", f, "Descripción" );
		t.nextColumn();
		t.addColumn( "VENTAS_CAJAS", f, "Cajas", new IntegerFormat( 6 ) );
		t.nextColumn();
		t.addColumn( "VENTAS_UNIDADES", f, "Unidades", ScaledNumberField.newScaledField( 6, session ) );
		t.nextColumn();
		t.addColumn( "VENTAS_PRECIO", f, "Precio", new AmountFormatter( 10, 4 ) );
		t.nextColumn();
		t.addColumn( "VENTAS_DESCUENTO", f, "Dto.", new AmountFormatter( 4, 2 ) );
		// Only the sales columns are in this list, because the next startRow opens a fresh set for
		// collections.
		salesRows = t.getRowColumns();

		// Cobros pendientes
		t.startRow();
		f = FontStyle.COMPACT;
		t.addColumn( "COBROS_FECHAVEN", f, "Vencim.", df );
		t.nextColumn();
		t.addColumn( "COBROS_DOCUMENTO", f, "Documento", -2 );
		t.nextColumn();
		t.addColumn( "COBROS_FECHADOC", f, "F. doc.", df );
		t.nextColumn();
		t.addColumn( "COBROS_FORMAPAGO", f, "Forma de pago", -3 );
		t.nextColumn();
		t.addColumn( "COBROS_GESTIPO", f, "Tipo", new TextFormat( "Reembolso" ) );
		t.nextColumn();
		t.addColumn( "COBROS_GESTION", f, "Gestión", -4 );
		t.nextColumn();
		t.addColumn( "COBROS_IMPORTE", f, "Importe", new AmountFormatter( 9, 2 ) );
		t.nextColumn();
		t.addColumn( "COBROS_IMPAGADO", f, "I", new TextFormat( "W" ) );
		collectionRows = t.getRowColumns();
		// The total row holds a right-aligned "Total:" label column, then moves to the x of
		// COBROS_IMPORTE so that the total written by fillTableRows sits under the amounts.
		t.startRow();
		t.addColumn( "COBROS_TOTAL", f, -1, Alignment.RIGHT );
		t.nextColumn();
		t.moveTo( 0, t.getColumn( "COBROS_IMPORTE" ).x );

		// Pedidos pendientes
		f = FontStyle.NORMAL;
		t.addColumn( "PEDIDOS_NUMERO", f, "Nº", new TextFormat( "WW.123456" ) );
		t.addSpace( 4 );
		t.addColumn( "PEDIDOS_FECHA", f, "Fecha", df );
		t.nextColumn();
		t.addColumn( "PEDIDOS_ARTICULO", FontStyle.NORMAL_BOLD, "Artículo", new TextFormat( 15 ) );
		t.nextColumn();
		t.addColumn( "PEDIDOS_NOMBRE", f, "Descripción" );
		t.nextColumn();
		t.addColumn( "PEDIDOS_FSERVICIO", f, "F. servicio", df );
		t.nextColumn();
		t.addColumn( "PEDIDOS_CAJAS", f, "Cajas", new IntegerFormat( 6 ) );
		t.nextColumn();
		t.addColumn( "PEDIDOS_UNIDADES", f, "Unidades", ScaledNumberField.newScaledField( 6, session ) );
		t.nextColumn();
		t.addColumn( "PEDIDOS_PRECIO", f, "Precio", new AmountFormatter( 10, 4 ) );
		t.nextColumn();
		t.addColumn( "PEDIDOS_DESCUENTO", f, "Dto.", new AmountFormatter( 4, 2 ) );
		t.nextColumn();
		t.addColumn( "PEDIDOS_IMPORTE", f, "Importe", new AmountFormatter( 9, 2 ) );
		// Captured in the same way as the other two tables; the PEDIDOS_TOTAL row below repeats
		// the collections total layout and aligns on PEDIDOS_IMPORTE.
		orderRows = t.getRowColumns();
		t.startRow();
		t.addColumn( "PEDIDOS_TOTAL", f, -1, Alignment.RIGHT );
		t.nextColumn();
		t.moveTo( 0, t.getColumn( "PEDIDOS_IMPORTE" ).x );
	}

	@Override
	protected void fillSections( FieldMap cf, SQLQuery qr, LinkedList data )
	{
		// Sections are appended in a fixed order after the base sections, and the order matters:
		// shipping is compared with the unprefixed base address, and transport with the E-prefixed
		// shipping address.
		super.fillSections( cf, qr, data );
		addManagementSection( cf, qr, data );
		addAddressSection( cf, qr, data, "DIRENVIO", "Dirección de envío", "", "E" );
		addAddressSection( cf, qr, data, "DIRTRANS", "Dirección de transporte", "E", "T" );
	}

	/**
	 * Writes nothing when GESTION is unchecked. Current risk is pending payments plus pending to
	 * serve plus pending to invoice, and available risk is the limit minus that risk. For example,
	 * 1000, 200 and 300 give a risk of 1500, and a limit of 2000 leaves 500. If any of the three
	 * parts is null, both derived values stay null, and a null limit leaves the available risk
	 * null.
	 */
	private void addManagementSection( FieldMap ff, SQLQuery r, LinkedList data )
	{
		if ( !ff.isChecked( "GESTION" ) )
			return;

		BigDecimal pgpdt = r.getBigDecimal( "PAGOSPDT" );
		BigDecimal psrvdt = r.getBigDecimal( "PDTSERV" );
		BigDecimal pfacdt = r.getBigDecimal( "PDTFACT" );
		BigDecimal rlimite = r.getBigDecimal( "RLIMITE" );

		BigDecimal riesgo = null, sriesgo = null;
		if ( pgpdt != null && psrvdt != null && pfacdt != null )
			riesgo = pgpdt.add( psrvdt ).add( pfacdt );
		if ( rlimite != null && riesgo != null )
			sriesgo = rlimite.subtract( riesgo );

		// A SECCION title row comes first, then one label and value pair per column; rows that set
		// only Ges3 and Ges4 leave the left pair empty.
		addRow( data ).put( "SECCION", "Datos de gestión" );
		FieldMap f = addRow( data );
		f.put( "Ges1", "Valorar albaranes:" );
		// Boolean columns are shown as Sí or No.
		f.put( "Ges2", r.getBoolean( "ALBVALOR" ) ? "Sí" : "No" );
		f.put( "Ges3", "Cliente a facturar:" );
		f.put( "Ges4", getDisplayValue( r, "CFACTURAR" ) );

		f = addRow( data );
		f.put( "Ges1", "Agrupar albaranes:" );
		f.put( "Ges2", r.getBoolean( "ALBAGRUP" ) ? "Sí" : "No" );
		f.put( "Ges3", "e-mail envío de facturas:" );
		f.put( "Ges4", r.getString( "FACMAIL" ) );

		f = addRow( data );
		f.put( "Ges1", "Desglosar albaranes:" );
		f.put( "Ges2", r.getBoolean( "ALBDESGL" ) ? "Sí" : "No" );
		f.put( "Ges3", "Descuento comercial:" );
		// Percent columns get a "%" suffix through TextUtils.appendUnit.
		f.put( "Ges4", TextUtils.appendUnit( r.get( "DTOCOM" ), "%" ) );

		f = addRow( data );
		f.put( "Ges3", "Descuento especial:" );
		f.put( "Ges4", TextUtils.appendUnit( r.get( "DTOESP" ), "%" ) );

		f = addRow( data );
		f.put( "Ges1", "Desglosar artículos:" );
		f.put( "Ges2", r.getBoolean( "FARTDESGL" ) ? "Sí" : "No" );
		f.put( "Ges3", "Descuento por pronto pago:" );
		f.put( "Ges4", TextUtils.appendUnit( r.get( "DTOPPAG" ), "%" ) );

		f = addRow( data );
		f.put( "Ges1", "Agrupar artículos:" );
		f.put( "Ges2", r.getBoolean( "FARTAGRUP" ) ? "Sí" : "No" );

		f = addRow( data );
		f.put( "Ges1", "Factura automática:" );
		f.put( "Ges2", r.getBoolean( "FACAUTO" ) ? "Sí" : "No" );
		f.put( "Ges3", "Nº proveedor:" );
		f.put( "Ges4", r.get( "PROVEEDOR" ) );

		f = addRow( data );
		f.put( "Ges3", "Código EAN:" );
		f.put( "Ges4", r.get( "CODIGOEAN" ) );

		f = addRow( data );
		f.put( "Ges1", "Importe mínimo factura:" );
		f.put( "Ges2", r.get( "IMPORTEMINF" ) );
		f.put( "Ges3", "Tarifa:" );
		f.put( "Ges4", r.get( "TARIFA" ) );

		f = addRow( data );
		f.put( "Ges1", "Importe mínimo giro:" );
		f.put( "Ges2", r.get( "IMPORTEMING" ) );
		f.put( "Ges3", "Tipo descuento:" );
		f.put( "Ges4", r.get( "DESCUENTO" ) );

		f = addRow( data );
		f.put( "Ges1", "Gastos financieros:" );
		f.put( "Ges2", TextUtils.appendUnit( r.get( "PGASFIN" ), "%" ) );
		f.put( "Ges3", "Tarifa especial:" );
		f.put( "Ges4", getDisplayValue( r, "TARIFACLI" ) );

		f = addRow( data );
		f.put( "Ges1", "Nº copias albarán:" );
		f.put( "Ges2", r.get( "NCOPIASA" ) );

		f = addRow( data );
		f.put( "Ges1", "Nº copias factura:" );
		f.put( "Ges2", r.get( "NCOPIASF" ) );
		f.put( "Ges3", "Bloquear ventas:" );
		f.put( "Ges4", r.getBoolean( "BLOQUEADO" ) ? "Sí" : "No" );

		f = addRow( data );
		f.put( "Ges3", "Empresa aseguradora:" );
		f.put( "Ges4", r.get( "VENSEGURO" ) );

		f = addRow( data );
		f.put( "Ges1", "Pagos pendientes:" );
		f.put( "Ges2", pgpdt );
		f.put( "Ges3", "Código aseguradora:" );
		f.put( "Ges4", r.get( "SEGUROCLI" ) );

		f = addRow( data );
		f.put( "Ges1", "Pendiente de servir:" );
		f.put( "Ges2", psrvdt );

		f = addRow( data );
		f.put( "Ges1", "Pendiente de facturar:" );
		f.put( "Ges2", pfacdt );
		f.put( "Ges3", "Representante:" );
		f.put( "Ges4", getDisplayValue( r, "REPRESENTANTE" ) );

		f = addRow( data );
		f.put( "Ges3", "Asignar cobros:" );
		f.put( "Ges4", r.getBoolean( "REPASIGCOBROS" ) ? "Sí" : "No" );

		f = addRow( data );
		f.put( "Ges1", "Riesgo actual:" );
		f.put( "Ges2", riesgo );
		f.put( "Ges3", "Ruta:" );
		f.put( "Ges4", getDisplayValue( r, "RUTA" ) );

		f = addRow( data );
		f.put( "Ges1", "Riesgo límite:" );
		f.put( "Ges2", rlimite );
		f.put( "Ges3", "Agencia de transporte:" );
		f.put( "Ges4", getDisplayValue( r, "ATRANSPORTE" ) );

		f = addRow( data );
		f.put( "Ges1", "Riesgo disponible:" );
		f.put( "Ges2", sriesgo );
		f.put( "Ges3", "Portes:" );
		f.put( "Ges4", getDisplayValue( r, "TPORTES" ) );
	}

	/**
	 * field is the checkbox key and title the section heading. prdf is the column prefix of the
	 * address to show, and prf is the prefix of the address it is compared with. For transport,
	 * prdf "T" reads TNOMBREF and the other T columns, and prf "E" compares them with ENOMBREF and
	 * the other E columns.
	 */
	private void addAddressSection( FieldMap ff, SQLQuery r, LinkedList data, String field, String title, String prf, String prdf )
	{
		if ( !ff.isChecked( field ) )
			return;

		// All eight columns are read with the display prefix, and the section is skipped only when
		// every one of them equals its counterpart under the comparison prefix.
		String nf = r.getString( prdf + "NOMBREF" );
		String nc = r.getString( prdf + "NOMBREC" );
		String dm = r.getString( prdf + "DOMICILIO" );
		String d2 = r.getString( prdf + "DOMICILIO2" );
		String cp = r.getString( prdf + "CPOSTAL" );
		String pb = r.getString( prdf + "POBLACION" );
		String pr = r.getString( prdf + "PROVINCIA" );
		String pa = r.getString( prdf + "PAIS" );

		// The section is omitted when the address equals the previous one
		if ( ObjectEquality.isEqual( r.get( prf + "NOMBREF" ), nf ) )
			if ( ObjectEquality.isEqual( r.get( prf + "NOMBREC" ), nc ) )
				if ( ObjectEquality.isEqual( r.get( prf + "DOMICILIO" ), dm ) )
					if ( ObjectEquality.isEqual( r.get( prf + "DOMICILIO2" ), d2 ) )
						if ( ObjectEquality.isEqual( r.get( prf + "CPOSTAL" ), cp ) )
							if ( ObjectEquality.isEqual( r.get( prf + "POBLACION" ), pb ) )
								if ( ObjectEquality.isEqual( r.get( prf + "PROVINCIA" ), pr ) )
									if ( ObjectEquality.isEqual( r.get( prf + "PAIS" ), pa ) )
										return;

		// The rows use the Dir1 to Dir4 label and value columns, the same ones addTypeRow fills.
		addRow( data ).put( "SECCION", title );
		FieldMap f = addRow( data );
		f.put( "Dir1", "Nombre fiscal:" );
		f.put( "Dir2", nf );
		f.put( "Dir3", "C. postal:" );
		f.put( "Dir4", cp );

		f = addRow( data );
		f.put( "Dir1", "Nombre comercial:" );
		f.put( "Dir2", nc );
		f.put( "Dir3", "Población:" );
		f.put( "Dir4", pb );

		f = addRow( data );
		f.put( "Dir1", "Domicilio:" );
		f.put( "Dir2", dm );
		f.put( "Dir3", "Provincia:" );
		f.put( "Dir4", pr );

		f = addRow( data );
		// The second address line is labelled with a ditto mark under "Domicilio:".
		f.put( "Dir1", "''  :" );
		f.put( "Dir2", d2 );
		f.put( "Dir3", "País:" );
		f.put( "Dir4", pa );
	}

	@Override
	public void addTypeRow( SQLQuery r, FieldMap cf )
	{
		// After the base type row, this adds the Tipo label and its display value in the Dir3 and
		// Dir4 slots of the same map.
		super.addTypeRow( r, cf );
		cf.put( "Dir3", "Tipo:" );
		cf.put( "Dir4", getDisplayValue( r, "TIPOG" ) );
	}

	@Override
	protected void buildHeaderFields( FormPanel2 p )
	{
		// The header holds the postal-code range and country filters on one line, then the sales
		// representative code with its looked-up name.
		p.addSpace( 4 );
		p.add( "C. postal inicio:", fromPostalCode, " Fin:", 3 );
		p.add( toPostalCode );
		p.add( " País:" );
		p.add( countryCode );
		p.add( "Representante:", salesRep, salesRepName, 3 );
		p.addSpace( 4 );
	}

	@Override
	protected void buildFooterFields( FormPanel2 p )
	{
		// The recent-sales checkbox shares one line with its until-date field.
		p.beginLine( "", recentSales );
		p.endLine( "- hasta fecha:", untilDate );
		p.add( "", pendingCollections, 3 );
		p.add( "", pendingOrders, 3 );
	}

	@Override
	protected void fillTableSection( ReportTable rt, SQLQuery r )
	{
		// TABLA selects the title and the captured column list. newLine separates the title from
		// the printed headers, and any other value is handed to the base class.
		String tb = r.getString( "TABLA" );
		if ( "VENTAS".equals( tb ) )
		{
			rt.setValue( "TABLA", (Object) "Últimas ventas" );
			rt.newLine();
			rt.printHeaders( salesRows );
		}
		else if ( "COBROS".equals( tb ) )
		{
			rt.setValue( "TABLA", (Object) "Cobros pendientes" );
			rt.newLine();
			rt.printHeaders( collectionRows );
		}
		else if ( "PEDIDOS".equals( tb ) )
		{
			rt.setValue( "TABLA", (Object) "Pedidos pendientes" );
			rt.newLine();
			rt.printHeaders( orderRows );
		}
		else
			super.fillTableSection( rt, r );
	}

	@Override
	protected void fillTableRows( ReportTable rt, SQLQuery qr )
	{
		// In every detail table, a row whose key column is null is not a data row. For sales it
		// prints a blank line. For collections and orders it prints "Total:" in the total column
		// and the amount under the amount column, and draws a line over that one column.
		String fld;
		String tb = qr.getString( "TABLA" );
		if ( "VENTAS".equals( tb ) )
		{
			if ( qr.get( "VENTAS_FECHA" ) == null )
				rt.newLine();
			else
				printRow( qr, salesRows, rt );
		}
		else if ( "COBROS".equals( tb ) )
		{
			if ( qr.get( "COBROS_FECHAVEN" ) == null )
			{
				fld = "COBROS_IMPORTE";
				rt.setValue( "COBROS_TOTAL", (Object) "Total:" );
				rt.setValue( fld, qr.get( fld ) );
				rt.drawLine( fld, fld );
			}
			else
				printRow( qr, collectionRows, rt );
		}
		else if ( "PEDIDOS".equals( tb ) )
		{
			if ( qr.get( "PEDIDOS_NUMERO" ) == null )
			{
				fld = "PEDIDOS_IMPORTE";
				rt.setValue( "PEDIDOS_TOTAL", (Object) "Total:" );
				rt.setValue( fld, qr.get( fld ) );
				rt.drawLine( fld, fld );
			}
			else
				printRow( qr, orderRows, rt );
		}
		else
			super.fillTableRows( rt, qr );
	}

	@Override
	protected LinkedList getObservationRows( ReportTable rt, SQLQuery r )
	{
		// Sales and order observations are split into TABLA_OBSERV lines, collections have no
		// observation rows, and other tables use the base behaviour.
		String tb = r.getString( "TABLA" );
		if ( "VENTAS".equals( tb ) )
			return rt.splitLines( "TABLA_OBSERV", r.getString( "VENTAS_OBSERV" ) );
		if ( "COBROS".equals( tb ) )
			return null;
		if ( "PEDIDOS".equals( tb ) )
			return rt.splitLines( "TABLA_OBSERV", r.getString( "PEDIDOS_OBSERV" ) );
		return super.getObservationRows( rt, r );
	}
}
