/*
 * Cost update report over ticket lines, keyed by article, date, ticket and line. Its grid shows
 * each line's store, till, ticket type and number, date, customer and cost price.
 */
package app.sales;

public class TicketCostUpdate extends CostUpdateReport {

	public TicketCostUpdate(AppContext ec, Session session) {
		super(ec, session, "TICKETSLIN",
				"ARTICULO,FECHA,TICKET,LINEA",
				"Actualización de costes sobre tickets");
	}

	@Override
	protected void configureTable(FormGrid la) {
		// The ticket header, aliased T, supplies store, till, type, number and customer; the
		// customer row C leads to its contact X for the name.
		la.addJoin("TICKET", "CODIGO", "TICKETS T");
		la.addColumn("T.ALMACEN", " Alm. ", 3);
		la.addColumn("T.CAJA", " Caj. ", 3);
		la.addInlineColumn("T.TIPO", "", 1);
		la.addColumn("T.NUMERO", "Nº", 6);
		la.addColumn("FECHA", "Fecha");
		la.addJoin("T.CLIENTE", "CODIGO", "CLIENTES C");
		la.addJoin("C.TIPO,C.CODIGO", "TIPO,CODIGO", "CONTACTOS X");
		// The customer code column is as wide as the configured code length; it is followed by the
		// contact's name.
		la.addLookupColumn("T.CLIENTE", "", settings.getCodeLength());
		la.addTextColumn("X.NOMBREF", "Cliente", 30);
		// Cost price column, six wide.
		la.addColumn("PCOSTE", "Precio coste", 6, false, true);
		la.addSearchField("NOMBRE");
		la.setFocusColumn(7);
		la.endColumns();

		la.setWhere("UNIDADES<>0 AND T.ACTNOTA=NULL");
	}

}
