package app.sales;

class SalesDeliveryNoteForm extends ProjectTabBase {

final ProjectPanel parent;

SalesDeliveryNoteForm(ProjectPanel panel)
{
	super(panel, "VENALBARANES", "Ventas - Albaranes");
	parent = panel;

	// Columnas clave del subformulario
	FieldMap columns = getFields();

	// These four columns form the key that links the grid to the project form.
	columns.addColumn("PROYECTO");
	columns.addColumn("ANYO");
	columns.addColumn("SERIE");
	columns.addColumn("NUMERO");
	// The joined key names serve both as the key and as the sort order of each sortable column.
	String keys = columns.getNameList();

	// Filtro del subformulario y watch entre el subformulario y el formulario padre
	setKeys(keys);
	setMaster(panel.projectForm);

	// Columnas del formulario
	ColumnSet p = getGrid();

	p.addSortableNumber("ANYO", "Año", 4, keys);
	p.addSortableText("SERIE", "S", 2, keys);
	p.addSortableNumber("NUMERO", "Nº", 6, keys);
	p.addNumber("CLIENTE", "", panel.company.getClientCodeLength());
	// The client name is looked up in CONTACTOS with the literal type 'C'.
	p.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
	p.addText("CONTACTOS.NOMBREF", "Cliente", 30);
	p.addText("REFERENCIA", "Referencia", 20);
	p.addDate("FECHA", "Fecha");
}

}
