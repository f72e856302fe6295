/*
 * Lists delivery notes whose package labels are still waiting to be printed, and lets the user
 * delete them or mark them printed. The constructor builds and loads the table once. delete asks
 * for confirmation, defers to the base dialog, then reloads. performUpdate turns the selected rows
 * into year/series/number triples and hands them, with this dialog's connection, to the owning
 * panel's markPrinted. Closing cancels any running load and releases the table before the base
 * close runs.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

class PendingPackagesWindow extends BaseDialog {
	private ColumnSet table;
	final PendingLabelsPanel owner;
	
	PendingPackagesWindow(PendingLabelsPanel owner) {
		super(owner.getFrame(), "Consultar/Borrar bultos pendientes de imprimir");
		this.owner = owner;
		this.setEditable(false);
		this.buildTable();
		this.getContentPane().add(table);
	}
	
	private void buildTable() {
		// These key columns are shared by the pending table and the joined delivery note table, so
		// the same list is passed as both sides of the join.
		final String kn = "ANYO,SERIE,NUMERO";
		table = new ColumnSet(9, getConnection(), "VENALBATPRN", kn, 0, true);
		table.setMultiSelect(true);
		table.addNumberKey("ANYO", "A\u00f1o", 4, kn);
		table.addTextKey("SERIE", "Serie", 2, kn);
		table.addNumberKey("NUMERO", "N\u00famero", 6, kn);
		table.join(kn, kn, "VENALBARANES A");
		table.addDateColumn("A.FECHA", "Fecha");
		table.join("A.CLIENTE", "CODIGO", "CLIENTES C");
		table.join("C.TIPO,A.CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
		table.addTextColumn("X.NOMBREF", "Cliente", 30);
		table.join("ATRANSPORTE", "CODIGO", "ACREEDORES AC");
		table.join("AC.TIPO,ATRANSPORTE", "TIPO,CODIGO", "CONTACTOS AX");
		table.addTextColumn("AX.NOMBREF", "Agencia", 20);
		table.addNumberColumn("A.BULTOS", "Bultos", 3);
		// Only rows flagged for package printing are listed.
		table.setFilter("IMPBUL=TRUE");
		table.load();
	}
	
	@Override
	public void closeWindow() {
		this.table.cancelLoad();
		this.table.release();
		super.closeWindow();
	}
	
	@Override
	public void delete()
		throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		// With nothing selected, an SQLException carries the message to the caller and nothing is
		// deleted.
		if (!this.table.hasSelection())
			throw new SQLException("No se ha seleccionado ning\u00FAn albar\u00E1n.");
		if (!Dialogs.confirm(this,
				"Borrar Bultos", "\u00BFDesea borrar los bultos de los albaranes seleccionados?",
				"S\u00ED", "No", Dialogs.QUESTION)) return;
		super.delete();
		reload();
	}

	@Override
	public void performUpdate() {
		ArrayList<FieldMap> sel;
		XArray albaran, r = new XArray(this.table.getSelectedCount());
		FieldMap alb;
		for (Iterator<FieldMap> ias = (sel = this.table.getSelectedRows()).iterator();
				ias.hasNext();) {
			r.add(albaran = new XArray(3));
			albaran.add((Integer) (alb = ias.next()).get("ANYO"));
			albaran.add(alb.getString("SERIE"));
			albaran.add((Integer) alb.get("NUMERO"));
		}
		System.out.println("Actualizando...");
		this.owner.markPrinted(r, getConnection());
	}
}
