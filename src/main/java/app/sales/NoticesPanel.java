/*
 * Read-only, non-searchable list of notices for the client shown in the contract frame's header,
 * linked through the header's CODIGO field and listed newest first. Opening a row opens the
 * notices table at that notice's year and number.
 */
package app.sales;

/**
 * Avisos del cliente.
 * 
 * Tabla: AVISOS
 * 
 * Usado por: {@link ContractFrame}
 */
class NoticesPanel extends BaseAccessPanel {

	final ContractFrame owner;

	NoticesPanel(ContractFrame owner) {
		super(owner, "AVISOS", "Avisos");
		this.owner = owner;
		setCanSearch(false);
		setCanInsert(false);
		setCanEdit(false);
		setCanDelete(false);
		setCanOpen(true);
		setupFields();
	}

	private void setupFields() {
		FieldMap fields = getFields();
		fields.addField("CLIENTE");
		fields.addField("FECHA");
		fields.addField("ANYO");
		fields.addField("NUMERO");
		setKey("CLIENTE,FECHA,ANYO,NUMERO");
		// CLIENTE rows follow the header's CODIGO, so headerPanel must already exist when this
		// constructor runs.
		linkMaster(owner.headerPanel, "CODIGO");
		setupQuery();
	}

	private void setupQuery() {
		ColumnSet query = getColumns();
		query.addDateSorted("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,ANYO DESC,NUMERO DESC");
		query.addNumber("NUMERO", "Nº", 6);
		query.addHidden("SITUACION");
		// Codes 0 to 3 map to Pendiente, Leído, En curso and Finalizado; any other value, null
		// included, shows "?".
		query.addComputedText("Situación", 10, (row) -> {
			String x = row.getString("SITUACION");
			if ("0".equals(x))
				return "Pendiente";
			if ("1".equals(x))
				return "Leído";
			if ("2".equals(x))
				return "En curso";
			if ("3".equals(x))
				return "Finalizado";
			else
				return "?";
		});
		query.addText("USUARIO", "Usuario", 15);
		query.addLongText("OBSERV", "Descripción", 30);
	}

	@Override
	public void openRecord() {
		// Only year and number form the key passed to openTable; the client and date of the
		// current row are left out.
		FieldMap m = new FieldMap("ANYO", "NUMERO");
		m.setValues(getFields());
		getApp().openTable("AVISOS", m);
	}
}
