/*
 * Extends the representative record report with two extra blocks. One is a management data section
 * switched by the GESTION checkbox. The other is a client commissions section printed two
 * commissions per line. defineColumns and layoutColumns add the Ges and Com columns, and addRows
 * and addCommissionRows fill them as FieldMap rows appended after the rows built by the
 * superclass. The commission rows are gathered by peeking ahead in the query and advancing it
 * while the next row still carries a commission client.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.sql.SQLException;
import java.util.LinkedList;

import lib.util.TextUtils;
import lib.util.XArray;

/**
 * Informe de la ficha de representantes.
 */
public class RepresentativeRecordReport extends RepresentativeVatPanel {

	private CheckBox gestionTitle = new CheckBox("Datos de gestión");
	private CheckBox commissionsTitle = new CheckBox("Comisiones de clientes");

	/**
	 * Crea un informe con la ficha de representantes.
	 * @param conf opciones de configuración
	 */
	public RepresentativeRecordReport(AppContext conf, Session sesion) {
		super(conf, sesion, false);

		// The procedure name must be set before init runs.
		setProcedure("GEST_INF_FICHAS_REPRESENTANTES");
		init();
	}

	@Override
	protected void defineColumns(FieldMap fields) {
		super.defineColumns(fields);

		// II.- Datos de gestión
		for (int i = 1; i <= 4; i++)
			fields.addField("Ges" + i);

		// Ges1 and Ges2 form the left label and value pair, and Ges3 and Ges4 the right pair.
		groupColumns("Ges1",  "Ges2");
		groupColumns("Ges3",  "Ges4");

		// III.- Comisiones de clientes
		for (int i = 0; i <= 9; i++)
			fields.addField("Com" + i);

		// -- Columna 1
		markColumn("Com0");
		// In each half, the code, name and rate cells are marked, while the colon cells Com1,
		// Com3, Com6 and Com8 are not.
		markColumn("Com2");
		markColumn("Com4");

		// -- Columna 2
		markColumn("Com5");
		markColumn("Com7");
		markColumn("Com9");
	}

	@Override
	protected void addParams(FieldMap fields) {
		super.addParams(fields);

		fields.put("GESTION", gestionTitle);
	}

	@Override
	protected void addCommissionTitle(FieldMap fields) {
		super.addCommissionTitle(fields);

		fields.put("COMISIONES", commissionsTitle);
	}

	@Override
	protected void layoutColumns(ReportTable rtab) {
		super.layoutColumns(rtab);

		// Both formats take a sample label string, and the label columns use them with right
		// alignment so labels end next to their values.
		TextFormat tp1 = new TextFormat("Nombre comercial:X");
		TextFormat tp2 = new TextFormat("Comisión como jefe de zona:X");

		// II.- Datos de gestión
		// -- Columna 4
      rtab.addColumn("Ges1", FontStyle.LABEL, tp1, Alignment.RIGHT);
      rtab.addGap();
      rtab.addColumn("Ges2", FontStyle.VALUE, -1);
      rtab.addGap();
		rtab.addColumn("Ges3", FontStyle.LABEL, tp2, Alignment.RIGHT);
      rtab.addGap();
      rtab.addColumn("Ges4", FontStyle.VALUE, -3);
      rtab.endRow();

      // III.- Comisiones de clientes
      TextFormat tpn = new TextFormat(session.getCodeLength());
      TextFormat tpv = new TextFormat("12,34 %");
		TextFormat tpd = new TextFormat("  :  ");

      // Com0 to Com4 and Com5 to Com9 form two identical halves of code, colon, name, colon and
      // rate, with two gaps between the halves.
      rtab.addGap();
      // -- Columna 1
		rtab.addColumn("Com0", FontStyle.DETAIL, tpn, Alignment.RIGHT);
		rtab.addColumn("Com1", FontStyle.DETAIL, tpd, Alignment.CENTER);
		rtab.addColumn("Com2", FontStyle.DETAIL);
		rtab.addColumn("Com3", FontStyle.DETAIL, tpd, Alignment.CENTER);
		rtab.addColumn("Com4", FontStyle.DETAIL, tpv, Alignment.RIGHT);

		rtab.addGap();
		rtab.addGap();
      // -- Columna 2
		rtab.addColumn("Com5", FontStyle.DETAIL, tpn, Alignment.RIGHT);
		rtab.addColumn("Com6", FontStyle.DETAIL, tpd, Alignment.CENTER);
		rtab.addColumn("Com7", FontStyle.DETAIL);
		rtab.addColumn("Com8", FontStyle.DETAIL, tpd, Alignment.CENTER);
		rtab.addColumn("Com9", FontStyle.DETAIL, tpv, Alignment.RIGHT);

      rtab.endRow();
	}

	@Override
	protected void addRows(FieldMap fields, SQLQuery q, LinkedList rows) {
		super.addRows(fields, q, rows);

		addGestionSection(fields, q, rows);
	}

	@Override
	protected void addCommissionRows(FieldMap fields, SQLQuery q, LinkedList rows)
			throws SQLException {
		super.addCommissionRows(fields, q, rows);

		addClientCommissions(q, rows);
	}

	private void addGestionSection(FieldMap fields, SQLQuery q, LinkedList rows) {
		// When the GESTION checkbox is off, no management rows are added.
		if (!fields.getBoolean("GESTION"))
			return;

		// Valores extra
		newRow(rows).put("SECCION", "Datos de gestión");

		FieldMap f = newRow(rows);
		f.put("Ges1", "Comisión:");
		f.put("Ges2", TextUtils.appendUnit(q.get("COMISION"), "%"));
		f.put("Ges3", "Comisión como jefe de zona:");
		f.put("Ges4", TextUtils.appendUnit(q.get("COMISIONJ"), "%"));

		f = newRow(rows);
		f.put("Ges3", "Jefe de zona:");
		f.put("Ges4", describe(q, "JEFEZONA"));
	}

	private void addClientCommissions(SQLQuery q, LinkedList rows)
			throws SQLException {
		final String prefix = "COMISION_";

		// hasNext2 and get2 look at the next row without moving the cursor, so nothing is consumed
		// when no commission follows.
		if (!q.hasNext2() || q.get2(prefix + "CLIENTE") == null)
			return;

		// Recoger comisiones
		XArray cods = new XArray();
		XArray names = new XArray();
		XArray rates = new XArray();

		while (q.hasNext2() && q.get2(prefix + "CLIENTE") != null) {
			// The cursor advances first, then reads the row it just moved onto.
			q.next();

			cods.add(q.get(prefix + "CLIENTE"));
			names.add(q.get(prefix + "NOMBRE"));
			rates.add(q.get(prefix + "PORCENT"));
		}

		// Rellenar datos
		AmountFormatter rfrm = new AmountFormatter(4, 2);
		FieldMap f = newRow(rows);

		f.put("SECCION", "Comisiones de clientes");

		for (int i = 0; i < cods.size(); i++) {
			// colcli is 0 for even positions and 5 for odd ones. For three commissions: the first
			// fills Com0 to Com4 of a new row, the second fills Com5 to Com9 of that row, and the
			// third starts another row and leaves its right half empty.
			int colcli = 5 * (i % 2);

			String rate = rfrm.format(rates.get(i));

			if (i % 2 == 0)
				f = newRow(rows); // siguiente fila

			f.put("Com" + (colcli++), cods.get(i));
			f.put("Com" + (colcli++), ":");
			f.put("Com" + (colcli++), names.get(i));
			f.put("Com" + (colcli++), ":");
			f.put("Com" + (colcli++), TextUtils.appendUnit(rate, "%"));
		}
	}
}
