package app.sales;

class SalesOrderForm extends ProjectTabBase {

final ProjectPanel parent;

SalesOrderForm(ProjectPanel panel)
{
	super(panel, "VENPEDIDOS", "Ventas - Pedidos");
	parent = panel;

	// Columnas clave del subformulario
	FieldMap columns = getFields();

	// The same four key columns tie the orders to the project form.
	columns.addColumn("PROYECTO");
	columns.addColumn("ANYO");
	columns.addColumn("SERIE");
	columns.addColumn("NUMERO");
	// Used both as the key and as the sort order of the sortable columns.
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
	p.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
	p.addText("CONTACTOS.NOMBREF", "Cliente", 30);
	p.addText("REFERENCIA", "Referencia", 20);
	// The order date, FPEDIDO, is shown as the date column.
	p.addDate("FPEDIDO", "Fecha");
}
}
