/*
 * Extends the supplier record report with a management data section, switched by the GESTION
 * checkbox and laid out as pairs of label and value columns. defineColumns and layoutColumns add
 * the four Ges columns. addEconomicRows reads the pending amounts and risk limit, then derives
 * current and available risk. It appends one section title row and five data rows after the
 * superclass's rows.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.util.LinkedList;

import lib.util.TextUtils;

/**
 * Informe de la ficha de proveedores.
 */
public class SupplierRecordReport extends SupplierVatPanel {

	private CheckBox gestionTitle = new CheckBox("Datos de gestión");

	/**
	 * Crea un informe con la ficha de proveedores.
	 * @param conf opciones de configuración
	 */
	public SupplierRecordReport(AppContext conf, Session sesion) {
		super(conf, sesion, false);

		// The supplier type filter uses eight levels.
		typeFilter.setLevels(8);

		setProcedure("GEST_INF_FICHAS_PROVEEDORES");
		init();
	}

	@Override
	protected void defineColumns(FieldMap fields) {
		super.defineColumns(fields);

		for (int i = 1; i <= 4; i++)
			fields.addField("Ges" + i);

		// Ges1 and Ges2 form the left label and value pair, and Ges3 and Ges4 the right pair.
		groupColumns("Ges1","Ges2");
		groupColumns("Ges3", "Ges4");
	}

	@Override
	protected void addParams(FieldMap fields) {
		super.addParams(fields);

		fields.put("GESTION", gestionTitle);
	}

	@Override
	protected void layoutColumns(ReportTable rtab) {
		super.layoutColumns(rtab);

		TextFormat tp1 = new TextFormat("Pendiente de facturar:X");
		TextFormat tp2 = new TextFormat("Descuento por pronto pago:X");

		// Columna 4
      rtab.addColumn("Ges1", FontStyle.LABEL, tp1, Alignment.RIGHT);
      rtab.addGap();
      rtab.addColumn("Ges2", FontStyle.VALUE, -1);
      rtab.addGap();
      rtab.addColumn("Ges3", FontStyle.LABEL, tp2, Alignment.RIGHT);
      rtab.addGap();
      rtab.addColumn("Ges4", FontStyle.VALUE, -2);
      rtab.endRow();
	}

	@Override
	protected void addRows(FieldMap fields, SQLQuery q, LinkedList rows) {
		super.addRows(fields, q, rows);

		addEconomicRows(fields, q, rows);
	}

	protected void addEconomicRows(FieldMap fields, SQLQuery q, LinkedList rows) {
		if (!fields.getBoolean("GESTION"))
			return;

		BigDecimal pagospdt = q.getBigDecimal("PAGOSPDT");
		BigDecimal pdtserv = q.getBigDecimal("PDTSERV");
		BigDecimal pdtfact = q.getBigDecimal("PDTFACT");
		BigDecimal rlimite = q.getBigDecimal("RLIMITE");
		BigDecimal rgccc = null;
		BigDecimal rand = null;

		// Current risk is the sum of pending payments, pending to serve and pending to invoice,
		// and stays null if any of the three is null. For example, 100 + 50 + 25 = 175.
		if (pagospdt != null && pdtserv != null && pdtfact != null)
			rgccc = pagospdt.add(pdtserv).add(pdtfact);

		// Available risk is the limit minus current risk: with a limit of 500 and the 175 above,
		// it is 325. It stays null if either value is missing.
		if (rlimite != null && rgccc != null)
			rand = rlimite.subtract(rgccc);

		// Valores extra
		newRow(rows).put("SECCION", "Datos de gestión");

		FieldMap f = newRow(rows);
		f.put("Ges1", "Pagos pendientes:");
		f.put("Ges2", pagospdt);
		f.put("Ges3", "Tipo de portes:");
		f.put("Ges4", describe(q, "TPORTES"));

		// This row fills only the left pair.
		f = newRow(rows);
		f.put("Ges1", "Pendiente de servir:");
		f.put("Ges2", pdtserv);

		f = newRow(rows);
		f.put("Ges1", "Pendiente de facturar:");
		f.put("Ges2", pdtfact);
		f.put("Ges3", "Descuento comercial:");
		f.put("Ges4", TextUtils.appendUnit(q.get("DTOCOM"), "%"));

		f = newRow(rows);
		f.put("Ges1", "Riesgo Actual:");
		f.put("Ges2", rgccc);
		f.put("Ges3", "Descuento especial:");
		f.put("Ges4", TextUtils.appendUnit(q.get("DTOESP"), "%"));

		f = newRow(rows);
		f.put("Ges1", "Riesgo límite:");
		f.put("Ges2", rlimite);
		f.put("Ges3", "Descuento por pronto pago:");
		f.put("Ges4", TextUtils.appendUnit(q.get("DTOPPAG"), "%"));

		f = newRow(rows);
		f.put("Ges1", "Riesgo disponible:");
		f.put("Ges2", rand);
		f.put("Ges3", "Gastos financieros:");
		f.put("Ges4", TextUtils.appendUnit(q.get("PGASFIN"), "%"));
	}

}
