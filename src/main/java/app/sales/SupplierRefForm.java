package app.sales;

/**
 * Visualización y mantenimiento de las referencias de proveedor de los artículos.
 * @see BaseWindow
 * @see SupplierArticleTariffForm
 * @see SupplierTariffForm
 */
public class SupplierRefForm extends BaseWindow {

/**
 * Parámetros de gestión
 */
ManagementParams config;

/**
 * Panel con la lista de referencias.
 */
SupplierArticleTariffForm listPanel;

/**
 * Formulario de mantenimiento de una referencia
 */
SupplierTariffForm editPanel;

public SupplierRefForm(AppContext context, ManagementParams config)
{
	super(context);
	setResizable(true);

	this.config = config;

	// Both panels exist before the list panel is built.
	listPanel = new SupplierArticleTariffForm(this);
	editPanel = new SupplierTariffForm(this);

	listPanel.buildPanel();
}

/**
 * Opened from an article (its key, ARTICULO): shows that article and its suppliers' tariffs.
 * Opened from a supplier (its key, CODIGO): lists the supplier's tariffs (the references' list,
 * kept to that supplier) and shows the article and the tariff picked from it.
 */
@Override
@lombok.SneakyThrows
public void selectRecord(FieldMap key)
{
	if (key.containsKey("ARTICULO"))
	{
		listPanel.find(key.get("ARTICULO"));
		return;
	}
	FormDescriptor list = getContext().findDescriptor("ArticulosRefProveedor");
	FieldMap keys = new FieldMap("PROVEEDOR", "REFERENCIA", "ARTICULO");
	keys.put("PROVEEDOR", key.get("CODIGO"));
	list.lookup("REFERENCIA", keys, true);
	FieldMap selected = list.getSelected();
	if (list.isConfirmed() && selected != null && listPanel.find(selected.get("ARTICULO")))
		editPanel.find(selected.get("ARTICULO"), key.get("CODIGO"));
}

public static FormDescriptor createReferenceGrid(AppContext context)
{
	// References are keyed and sorted by reference, article and supplier.
	FormDescriptor p = new FormDescriptor(context, "Referencias de artículos de proveedores", "TARIFASPRO", "REFERENCIA,ARTICULO,PROVEEDOR");

	p.addSortableText("REFERENCIA", "Referencia", 15, "REFERENCIA,ARTICULO,PROVEEDOR");
	p.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
	p.addText("A.NOMBRE", "Artículo", 40);
	p.addJoin("PROVEEDOR", "CODIGO", "PROVEEDORES P");
	// The supplier's name comes from CONTACTOS, matched on the supplier's type and code.
	p.addJoin("P.TIPO,P.CODIGO", "TIPO,CODIGO", "CONTACTOS C");
	p.addText("C.NOMBREF", "Proveedor", 30);
	return p;
}
}
