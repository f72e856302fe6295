/*
 * Extends the VAT panel for the suppliers table with an optional economic-data section. A check
 * box registered as ECONOMICOS switches the section on, and four Eco columns lay it out as two
 * label and value pairs per line. addRows appends the section's entries after the base entries for
 * each record.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.util.LinkedList;

import lib.util.TextUtils;

public class SupplierVatPanel extends VatPanel {
	private CheckBox economicSection=new CheckBox("Datos económicos");
		
	public SupplierVatPanel(AppContext appContext,
			AppConfig sessionConfig,String caption) {
		super(appContext,sessionConfig,caption);
		// The type table name takes the first three letters of the caption, so "PROVEEDORES" gives
		// "TIPOSPRO"; a caption shorter than three characters throws.
		typeFilter=new TypeFilter(appContext);
		typeFilter.setLevel(7);
		typeFilter.setTable("TIPOS"+caption.substring(0,3));
		}
		
	public SupplierVatPanel(AppContext appContext,AppConfig sessionConfig,
			boolean initDefaults) {
		this(appContext,sessionConfig,"PROVEEDORES");
		// init runs only after the three-argument constructor has set up the type filter.
		if(initDefaults) init();
		}
	
	public SupplierVatPanel(AppContext appContext,AppConfig sessionConfig) {
		this(appContext,sessionConfig,true);
		}	

	@Override protected void addEconomicParams(FieldMap h) {
		super.addEconomicParams(h);
		// Campos con datos económicos.
		for(int i=1; i<=4; i++) h.declareField("Eco"+i);
		// Eco1 sits beside Eco2 and Eco3 beside Eco4, matching the label and value pairs set in
		// addEconomicRows.
		alignFields("Eco1","Eco2");
		alignFields("Eco3","Eco4");
		}
	
	@Override protected void addParams(FieldMap h) {
		super.addParams(h);
		h.addField("ECONOMICOS",economicSection);
		}
	
	@Override protected void layoutColumns(ReportTable table) {
		super.layoutColumns(table);	
		// Each template is the longest label its column receives, plus one character.
		TextFormat f=new TextFormat("Días fijos pago:X");
		TextFormat f2=new TextFormat("Cuenta ret. fiscal:X");
		table.addLabelColumn("Eco1",FontStyle.NORMAL,f,Alignment.RIGHT);
		table.addGap();
		table.addStyledColumn("Eco2",FontStyle.BOLD,-3);
		table.addGap();
		table.addLabelColumn("Eco3",FontStyle.NORMAL,f2,Alignment.RIGHT);
		table.addGap();
		table.addStyledColumn("Eco4",FontStyle.BOLD,-4);
		table.endLine();
		}
		
	@Override protected void addRows(FieldMap params,SQLQuery query,
			LinkedList pendingSections) {
		super.addRows(params,query,pendingSections);
		addEconomicRows(params,query,pendingSections);
		}
	
	private void addEconomicRows(FieldMap params,SQLQuery query,
			LinkedList pendingSections) {
		final String SECT="Datos económicos";
		// Nothing is added unless the economic-data box is ticked.
		if(!params.getBoolean("ECONOMICOS")) return;
		StringBuilder days=new StringBuilder();
		// Joins the two fixed payment days, with a comma only when both exist: 5 and 20 give "5,
		// 20", only the second gives "20", and neither gives an empty string.
		if(query.get("DFPAGO1")!=null) {
			days.append(query.get("DFPAGO1"));
			if(query.get("DFPAGO2")!=null) days.append(", ");
			}
		if(query.get("DFPAGO2")!=null) days.append(query.get("DFPAGO2"));
		// The first entry carries only SECCION, so the cursor prints it as a section header.
		newEntry(pendingSections).set("SECCION",SECT);
		FieldMap h;
		h=newEntry(pendingSections);
		h.set("Eco1","IVA:");
		h.set("Eco2",query.getBoolean("IVA")? "Sí":"No");
		h.set("Eco3","Banco:");
		h.set("Eco4",describe(query,"BANCO"));
		h=newEntry(pendingSections);
		h.set("Eco1","Moneda:");
		h.set("Eco2",describe(query,"MONEDA"));
		h=newEntry(pendingSections);
		h.set("Eco1","Forma de pago:");
		h.set("Eco2",describe(query,"FORMAPAGO"));
		h.set("Eco3","Cuenta ret. fiscal:");
		h.set("Eco4",describe(query,"RETCUENTA"));
		h=newEntry(pendingSections);
		h.set("Eco1","Días fijos pago:");
		h.set("Eco2",days.toString());
		h.set("Eco3","Retención:");
		h.set("Eco4",TextUtils.appendUnit(query.get("RETENCION"),"%"));
		}
	}
