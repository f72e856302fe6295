/*
 * Serves sales orders: a lines panel and a delivery note header panel are built, then serveLines
 * packs the chosen order lines into an array and calls a stored procedure with the order key and
 * note header. The procedure name and the lines panel come from overridable methods. The returned
 * note number is kept and decides whether the next line-by-line call reuses the same note.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import lib.util.XArray;
import lombok.SneakyThrows;

@SuppressWarnings("serial")
public class OrderServiceFrame extends BaseDialog3 {

	Session config;
	protected ManagementParams session;

	protected ServeOrderFrame linesPanel;
	protected DeliveryNoteForm3 headerPanel;

	Integer lastSeries;
	Integer lastNumber;

	String lastSeriesText;
	String lastNumberText;

	Integer serviceNumber;
	Integer serviceNumberCopy;

	Integer lastLine;
	BigDecimal lastUnits;
	BigDecimal lastAmount;

	public OrderServiceFrame(AppContext p, ManagementParams session) {
		this(p, session, true);
	}

	/**
	 * With b false no panels are built here, and build can be called later.
	 */
	public OrderServiceFrame(AppContext p, ManagementParams session, boolean b) {
		super(p, "Ventas - Servicio de pedidos");
		config = session.getGeneralParams();
		this.session = session;
		if (b) build();
	}


	protected void build() {
		createLinesPanel();
		new DeliveryNoteForm3(this, getContext());
	}


	protected ServeOrderFrame createLinesPanel() {
		return new ServeOrderFrame(this, true);
	}


	/**
	 * Read by serveLines to form the CALL statement.
	 */
	protected String getProcedureName() {
		return "VENPEDIDOS_SERVIR";
	}


	@SneakyThrows
	protected void serveLines(Connection pCheck, ArrayList serve) {
		System.out.println("Recibiendo las líneas seleccionadas...");

		XArray array = new XArray(serve.size());
		for (Object srvRaw: serve)
		{
			FieldMap srvObj = (FieldMap) srvRaw;

			// Element order per line is what the procedure reads: line, item, item series, pending
			// units, served units and boxes, price, discounts, remarks and the cancel-remainder
			// flag.
			XArray srv = new XArray(9);
			array.add(srv);

			srv.add(srvObj.get("LINEA"));
			srv.add(srvObj.get("ARTICULO"));
			srv.add(srvObj.getString("#ARTSERIE"));
			srv.add(pendingUnits(srvObj));
			srv.add(srvObj.get("#UNISERVIDO"));
			srv.add(srvObj.get("#CAJSERVIDO"));
			srv.add(srvObj.get("PRECIO"));
			srv.add(srvObj.get("DESCUENTO"));
			srv.add(srvObj.get("DTO1"));
			srv.add(srvObj.get("DTO2"));
			srv.add(srvObj.get("DTO3"));
			srv.add(srvObj.get("OBSERV"));
			srv.add(srvObj.get("#ANULARRESTO"));
		}

		// In line-by-line mode, once a service number exists, newSheet stays false and lines go to
		// the same note; otherwise the header's new-note switch decides.
		boolean newSheet = false;
		if (!linesPanel.serveLineByLine.isSelected() || serviceNumber == null)
		{
			newSheet = headerPanel.newNoteSwitch.isSelected();
		}

		try (PreparedStatement ps = pCheck.prepareStatement(
			"CALL " + getProcedureName() + " " +
			"(?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))
		{
			int p = 1;
			ps.setObject(p++, linesPanel.year.getObject());
			ps.setObject(p++, linesPanel.series.getObject());
			ps.setObject(p++, linesPanel.number.getObject());
			ps.setObject(p++, newSheet);
			ps.setObject(p++, headerPanel.year.getObject());
			ps.setObject(p++, headerPanel.series.getTextValue());
			ps.setObject(p++, headerPanel.number.getObject());
			ps.setObject(p++, headerPanel.date.getObject());
			ps.setObject(p++, linesPanel.warehouse.getObject());
			ps.setObject(p++, headerPanel.transportAgency.getObject());
			ps.setObject(p++, headerPanel.packages.getObject());
			ps.setObject(p++, headerPanel.weight.getObject());
			ps.setObject(p++, headerPanel.volume.getObject());
			ps.setObject(p++, array);

			ResultSet res = ps.executeQuery();
			// Only the first result row is read; its NUMERO becomes serviceNumber for the next
			// call's newSheet choice.
			res.next();

			serviceNumber = (Integer) res.getObject("NUMERO");
		}

		// serve must hold at least one line: get(0) supplies lastLine and lastUnits.
		FieldMap service = (FieldMap) serve.get(0);

		lastSeries = (Integer) headerPanel.year.getObject();
		lastSeriesText = headerPanel.series.getTextValue();
		lastLine = (Integer) service.get("LINEA");
		lastUnits = service.getDecimal("#UNISERVIDO");

		lastNumber = lastSeries;
		lastNumberText = lastSeriesText;
		serviceNumberCopy = serviceNumber;
	}


	/**
	 * Units still to serve: UNIDADES minus UNISERVIDO minus UNIANULADO; for example 10 − 4 − 1
	 * gives 5.
	 */
	BigDecimal pendingUnits(FieldMap field)
	{	return field.getDecimal("UNIDADES")
		   .subtract(field.getDecimal("UNISERVIDO"))
		   .subtract(field.getDecimal("UNIANULADO"));
	}

}
