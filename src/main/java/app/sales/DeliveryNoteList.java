/*
 * Shows a grid of COMALBARANES rows that allows no insert, edit, delete or copy, kept in step with
 * the window's invoice master form; its action opens the full COMALBARANES window.
 */
package app.sales;

    class DeliveryNoteList extends BaseAccessPanel  {

	final PurchaseInvoiceWindow owner;

	DeliveryNoteList (PurchaseInvoiceWindow window)  {
	    super (window, "COMALBARANES", "Albaranes");
	    owner = window;
	    setInsertEnabled (false); setEditEnabled (false); setDeleteEnabled (false); setCopyEnabled (false);
	    setActionEnabled (true);
	    FieldMap fields = getFields ();
	    fields.addKey ("PROVEEDOR");
	    fields.addKey ("FACFECHA");
	    fields.addKey ("FACNUMERO");
	    fields.addKey ("FECHA");
	    fields.addKey ("NUMERO");
	    // The same five-column key string marks the date and number grid columns as key columns.
	    String keyFields = "PROVEEDOR,FACFECHA,FACNUMERO,FECHA,NUMERO";
	    setKeyColumns (keyFields);
	    setMasterForm (window.invoice);
	    ColumnSet buffer = createColumns (7);
	    buffer.setFirstColumn (6);
	    buffer.addDateColumn ("FECHA", "Fecha", keyFields);
	    buffer.addTextColumn ("NUMERO", "N\u00famero", 15, keyFields);
	    buffer.addDecimalColumn ("PORTES", "Portes", 11, 2);
	    buffer.addDecimalColumn ("EMBALAJES", "Embalajes", 11, 2);
	    buffer.addDecimalColumn ("TOTALBARAN", "Total", 11, 2);
	}

	@Override
	public void performAction ()  {
	    // Passes the list's field map, whose keys are the five columns added above.
	    getApplication ().openWindow ("COMALBARANES", getFields ());
	}
    }
