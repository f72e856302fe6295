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
 * Opened from a supplier (its key, CODIGO): shows the first article of which the supplier has a
 * tariff, and that tariff.
 */
@Override
@lombok.SneakyThrows
public void selectRecord(FieldMap key)
{
	try (java.sql.PreparedStatement ps = listPanel.connection().prepareStatement("SELECT MIN(ARTICULO) FROM TARIFASPRO WHERE PROVEEDOR=?"))
	{
		ps.setObject(1, key.get("CODIGO"));
		try (java.sql.ResultSet rs = ps.executeQuery())
		{
			if (rs.next() && rs.getObject(1) != null && listPanel.find(rs.getObject(1)))
				editPanel.find(rs.getObject(1), key.get("CODIGO"));
		}
	}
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
