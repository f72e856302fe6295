/*
 * Builds the representatives window. The RepresentanteForm is created first, so that the
 * commissions list can use it as master and the follow-up panel can attach to it. initForm then
 * runs as the last step. The commission list edits REPCOMISIONES rows keyed by representative and
 * client.
 */
package app.sales;

/**
 * Ventana de representantes: su ficha, sus comisiones por cliente (REPCOMISIONES) y su
 * seguimiento.
 */
public class SupplierCommissionsWindow extends BaseWindow {

	/** General parameters of the company. */
	final Session context;
	/**
	 * The same object as context: both refer to the general parameters.
	 */
	final Session entity;

	RepresentanteForm form;
	BaseAccessPanel commissionsTab;
	FollowUpPanel2 commissionsManager;

	public SupplierCommissionsWindow(AppContext app, ManagementParams params) {
		super(app);
		setResizable(true);
		context = params.getGeneralParams();
		entity = context;
		form = new RepresentanteForm(this, false);
		commissionsTab = commissions();
		commissionsManager = new FollowUpPanel2(this, form, context);
		// Runs only after the commissions list and the follow-up panel have been tied to the form.
		form.initForm();
	}

	/** The commission of the representative for each client that has one of its own. */
	private BaseAccessPanel commissions() {
		TextField client = new NumberField(context.getCustomerCodeWidth());
		TextField clientName = new TextField(40);
		DecimalField commission = new DecimalField(4, 2, false);
		BaseAccessPanel list = new BaseAccessPanel(this, "REPCOMISIONES", "Comisiones");
		FieldMap rec = list.getRecord();
		// REPRESENTANTE has no field of its own; setMaster links the list to the form's CODIGO.
		rec.addColumn("REPRESENTANTE");
		rec.bind("CLIENTE", client);
		rec.bind("COMISION", commission);
		list.setKeyFields("REPRESENTANTE,CLIENTE");
		list.setMaster(form, "CODIGO");
		list.bindLookup(client, clientName, "CLIENTES", "Cliente");
		list.setRequired(commission, "Comisión");
		ColumnSet cols = list.getTable();
		// The client column sorts by REPRESENTANTE,CLIENTE, the same columns as the key.
		cols.addColumnWithOrder("CLIENTE", "Cliente", 6, "REPRESENTANTE,CLIENTE");
		cols.addTextColumn(list.getLookupColumn(clientName), "Nombre", 40);
		cols.addDecimalColumn("COMISION", "Comisión", 4, 2);
		FormPanel2 fields = new FormPanel2();
		fields.setBorder(new FormBorder());
		fields.addRow("Cliente:", client, clientName);
		fields.addRow("Comisión:", commission, "%");
		list.getContentPanel().add(fields, java.awt.BorderLayout.SOUTH);
		list.getContentPanel().add(cols, java.awt.BorderLayout.CENTER);
		return list;
	}

	boolean canViewCommissions() {
		// Looks up the named permission in the current session's permissions.
		return getSession().getPermissions().hasPermission("VER_COMISIONES_REPRESENTANTES");
	}
}
