/*
 * Defines the avisos listing. The constructor keeps the session options and creates the filter
 * dialog, createSection supplies the page source, and buildQuery turns the bound filter fields
 * into a call of the INF_AVISOS procedure.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

public
class AvisosReport extends ReportBase {
	Session options;

	public AvisosReport (AppContext cx, Session options) {
		super (cx, "Listado de Avisos");
		// This is assigned before the dialog is created, because the dialog's constructor reads
		// options.codeLength().
		this.options = options;
		new AvisosFilterPanel (this);
	}

	@Override
	public PageSource createSection (Rectangle sz, Connection cn, FieldMap fields)
		throws SQLException
	{
		return new AvisosListSection (this, sz, cn, fields);
	}

	SQLQuery buildQuery (Connection cn, FieldMap fields)
		throws SQLException
	{
		// Builds the situation argument from the checked boxes in digit order, so boxes 0 and 2
		// give "02"; if no box is checked, an SQLException is thrown.
		StringBuilder situation = new StringBuilder();
		for (char sit : new char[] {'0', '1', '2', '3'}) {
			if (fields.getBoolean("SITUACION" + sit))
				situation.append (sit);
		}
		if (situation.length() == 0) {
			throw new SQLException (
				"Se debe seleccionar al menos una situación.");
		}
		Integer anyo = fields.getInteger ("ANYO");
		XDate fecini = fields.getDate ("FECHAINI");
		XDate fecfin = fields.getDate ("FECHAFIN");

		// When no year is given, the year is taken from the dates if options.yearOf returns the
		// same value for both.
		if (anyo == null && fecini != null && fecfin != null) {
			int anyofec_ini = options.yearOf (fecini);
			if (anyofec_ini == options.yearOf (fecfin))
				anyo = anyofec_ini;
		}
		SQLQuery q = new SQLQuery
			(cn, "CALL INF_AVISOS (?,?,?,?,?,?,?,?,?,?,?,?)");
		// The argument order must match the twelve placeholders of the call.
		int i = 1;
		q.set (i++, anyo);
		q.set (i++, fields.getValue ("NUMERO"));
		q.set (i++, fields.getValue ("OPERARIO"));
		q.set (i++, fields.getValue ("DEPARTAMENTO"));
		q.set (i++, fields.getValue ("PROYECTO"));
		q.set (i++, situation.toString());
		q.set (i++, fields.getBoolean ("NOFINALIZ"));
		q.set (i++, fecini);
		q.set (i++, fecfin);
		q.set (i++, fields.getValue ("CLIENTE"));
		q.set (i++, fields.getValue ("AVISOSLIN"));
		q.set (i++, fields.getValue ("TRABAJOS"));
		q.run();
		return q;
	}
}
