/*
 * Export format for delivery notes that names the header and line fields used by the report. It
 * also holds the per-field and per-group settings maps and the list of built pages. createPageView
 * and createAltPageView hand the report to its page sources. createQuery builds a
 * DeliveryNoteLayout, whose totals flags drive hiddenColumnDefaults. Several protected hooks have
 * empty bodies here.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lib.util.SmtpMailer;
import lib.util.XMap;

public class DeliveryNoteReport2 extends ExportFormat {
	ManagementParams parameters;
	final Set selectedKeys;
	protected FieldMap headerFields;
	ArrayList lineFieldNames;
	FieldMap lineFields;
	HashMap fieldSettings;
	HashMap groupSettings;
	ArrayList pages;
	SmtpMailer sheet;
	
	public DeliveryNoteReport2() {
		// Public form leaves both the parameters and the key set null.
		this(null, null);
	}
	
	protected DeliveryNoteReport2(ManagementParams params, Set keys) {
		headerFields = new FieldMap("ANYO", "SERIE", "NUMERO", "FECHA", 
				"PROVEEDOR", "CLIENTE", "DNICIF", "TELEFONO",
				"FORMAPAGO", "FPOBSERV", "REFERENCIA",
				"IVAPOR1", "IVAPOR2", "IVAPOR3", "IVAPOR4", "IVA",
				"RECPOR1", "RECPOR2", "RECPOR3", "RECPOR4", "REQUIV",
				"ALBVALOR", "DTOCOM", "DTOESP", "DTOPPAG", "MONEDA",
				"TPORTES", "PORTES", "EMBALAJES", "BULTOS", "PESO", "VOLUMEN",
				"AGENCIA", "REPRESENTANTE", "RUTA",
				"ENOMBREF", "ENOMBREC", "EDOMICILIO", "EDOMICILIO2", "ECPOSTAL", "EPOBLACION", "EPROVINCIA", "EPAIS",
				"NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS",
				"OBSERV", "FIRMA", "FACMAIL", "FORMATO");
		lineFieldNames = new ArrayList(Arrays.asList(new String[] {"ARTICULO", "NOMBRE", "ARTSERIE", "UBICACION", 
				"SUREFERENCIA", "UNIDADES", "MEDIDA", "GRUPO", "UNICAJA", "CAJAS", "PRECIO", "DESCUENTO",
				"DTO1", "DTO2", "DTO3", "TIPOIVA", "PEDNUMERO"}));
		lineFields = new FieldMap(lineFieldNames);
		fieldSettings = new HashMap();
		groupSettings = new HashMap();
		pages = new ArrayList();
		// initFormat runs after the field and settings maps exist but before parameters and
		// selectedKeys are assigned.
		initFormat();
		parameters = params;
		selectedKeys = keys;
		// Computed line fields are appended to lineFields after it is built from the seventeen
		// names above.
		lineFields.addField("DIRFISCAL");
		lineFields.addField("TITULO");
		lineFields.addField("NETO");
		lineFields.addField("IMPORTE");
		lineFields.addField("IVAPOR");
	}
	
	protected String getReportName() {
		return "INF_VENALBPRN";
	}

	protected void setupParameters(FieldMap fields) {
	}
	
	@Override
	public PageSource createPageView(Rectangle size, XMap params) throws SQLException {
		return new DeliveryNotePages(this, size, params);
	}
	
	@Override
	public PageSource createAltPageView(Rectangle size, XMap params) {
		return new DeliveryNoteRowSource(this, size);
	}
	
	protected DeliveryNoteLayout createQuery(Rectangle pageSize, SQLQuery query) {
		return new DeliveryNoteLayout(this, pageSize, query);
	}
	
	/**
	 * A name is added only when the table defines that field.
	 */
	protected void addIfVisible(HashSet fields, ReportTable table, String name) {
		if (table.hasField(name)) fields.add(name);
	}
	
	protected void addVisibleFields(HashSet fields, ReportTable table, FieldMap style) {
	}
	
	protected void applyFilter(ReportTable table, FieldMap style) {
	}

	protected void adjustFilter(ReportTable table, FieldMap style) {
	}
	
	/**
	 * Maps a column name to a zero value for each totals flag that is set; e.g. groupTotals and
	 * unitTotals set give {GRUPO=0, UNIDADES=Numbers.ZERO}. UNIDADES uses Numbers.ZERO instead of
	 * an Integer.
	 */
	protected Map hiddenColumnDefaults(DeliveryNoteLayout view) {
		HashMap hide = new HashMap();
		if (view.groupTotals)
			hide.put("GRUPO", Integer.valueOf(0));
		if (view.boxTotals)
			hide.put("CAJAS", Integer.valueOf(0));
		if (view.unitTotals)
			hide.put("UNIDADES", Numbers.ZERO);
		return hide;
	}
	
	@Override
	public SmtpMailer getSheet() {
		return sheet;
	}
}
