/*
 * Builds the options dialog of the form 390. Each field is put into the FieldMap under the name
 * the report reads. The period defaults to the whole previous calendar year. The fields are
 * grouped on three tabs, and the last tab also holds the owner's destination panel.
 */
package app.sales;

import lib.util.XDate;

/**
 * Opciones del modelo 390: el periodo, el representante del declarante y la actividad principal.
 */
class Vat390Wizard extends FilterDialog {

	final Vat390Report owner;

	Vat390Wizard(Vat390Report owner) {
		super(owner);
		this.owner = owner;
		TextField from = new DateField(), to = new DateField();
		TextField representative = new TextField(40), repTaxId = new TextField(9, true);
		TextField powerDate = new DateField(), notary = new TextField(12);
		TextField activity = new TextField(40), activityCode = new TextField(1, true), section = new TextField(4, true);
		FieldMap fields = getFields();
		fields.put("FECHAINI", from);
		fields.put("FECHAFIN", to);
		fields.put("REPRESENTANTE", representative);
		fields.put("REPNIF", repTaxId);
		fields.put("REPFECHAPODER", powerDate);
		fields.put("REPNOTARIA", notary);
		fields.put("L390ACTIVIDAD", activity);
		fields.put("L390CODIGO", activityCode);
		fields.put("L390EPIGRAFE", section);
		// Dates are built as yyyymmdd integers: in 2024 the year is 2023, so the period runs from
		// 20230101 to 20231231.
		int year = new XDate().getAnyo() - 1;
		setDefault(from, new XDate(year * 10000 + 101));
		setDefault(to, new XDate(year * 10000 + 1231));
		// Only the two dates are required; the representative and activity fields may stay empty.
		setRequired(from, "Fecha inicial");
		setRequired(to, "Fecha final");
		FormPanel2 period = new FormPanel2();
		period.setBorder(new FormBorder("Periodo"));
		period.addRow("Desde:", from);
		period.addRow("Hasta:", to);
		FormPanel2 rep = new FormPanel2();
		rep.setBorder(new FormBorder("Representante"));
		rep.addRow("Nombre:", representative);
		rep.addRow("NIF:", repTaxId);
		rep.addRow("Fecha del poder:", powerDate);
		rep.addRow("Notaría:", notary);
		FormPanel2 act = new FormPanel2();
		act.setBorder(new FormBorder("Actividad principal"));
		act.addRow("Actividad:", activity);
		act.addRow("Clave:", activityCode);
		act.addRow("Epígrafe IAE:", section);
		act.addRow("Destino:", owner.destinationPanel(true));
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Periodo", period);
		tabs.addTab("Representante", rep);
		tabs.addTab("Actividad", act);
		getContentPane().add(tabs);
	}
}
