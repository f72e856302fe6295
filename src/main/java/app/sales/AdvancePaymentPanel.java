/*
 * Shows TICKETS rows as a read-only grid, with insert, modify and delete all switched off in the
 * constructor. Its record is keyed by ACTNOTA plus the five document key fields, and the frame's
 * ticket form is set as its master. The same six fields are passed as the ordering for each
 * sortable column.
 */
package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;

class
AdvancePaymentPanel
extends
	BaseAccessPanel
{
	final SalesDocumentFrame frame;
	
	AdvancePaymentPanel(
			final SalesDocumentFrame frame)
	{
		super(frame, "TICKETS", "Entregas a cuenta");
		this.frame = frame;
		this.setCanInsert(false);
		this.setCanModify(false);
		this.setCanDelete(false);
		this.defineFields();
		this.defineColumns();
	}
	
	private
	void
	defineFields()
	{
		final FieldMap r = this.getRecord();
		r.addField("ACTNOTA");
		r.addField("ANYO");
		r.addField("ALMACEN");
		r.addField("CAJA");
		r.addField("TIPO");
		r.addField("NUMERO");
		this.setKeyFields("ACTNOTA,ANYO,ALMACEN,CAJA,TIPO,NUMERO");
		this.setMaster(this.frame.form);
	}
	
	private
	void
	defineColumns()
	{
		final String uic = "ACTNOTA,ANYO,ALMACEN,CAJA,TIPO,NUMERO";
		ColumnSet cs = this.createColumns(9);
		cs.addColumn("ANYO", "Año", 4, uic);
		cs.addColumn("ALMACEN", " Alm. ", 3, uic);
		cs.addColumn("CAJA", " Caj. ", 2, uic);
		cs.addColumn("NUMERO", "Ticket", 6, uic);
		cs.addDateColumn("FECHA", "Fecha");
		cs.addPlainColumn("VENDEDOR", "", this.frame.session.getContactCodeLength());
		cs.addJoin("VENDEDOR", "CODIGO", "REPRESENTANTES R");
		cs.addJoin("R.TIPO,VENDEDOR", "TIPO,CODIGO", "CONTACTOS RX");
		cs.addTextColumn("RX.NOMBREF", "Vendedor", 29);
		cs.addDecimalColumn("TOTAL", "Total", 8, 2);
		// BANTARJETA is loaded but kept hidden so that the computed last column can read it.
		cs.addHiddenColumn("BANTARJETA");
		// no bank card: "E", otherwise "T"
		cs.addComputedCharColumn(
			"",
			1,
			(Function<FieldMap, Object>) (r) -> {
				return r.isNull("BANTARJETA") ? "E": "T";
			});
	}
	
	final
	JComponent
	getComponent()
	{
		return this.getGrid();
	}
}
