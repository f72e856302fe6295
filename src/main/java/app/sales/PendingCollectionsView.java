/*
 * Read-only list of a customer's collections from COBROS, limited to SITUACION 0 and sorted by due
 * date. defaultFilter supplies that situation plus the current header customer code. The payment
 * method name comes from a join with FORMASPAGO. registerSubset publishes the selected CODIGO
 * under COBROS.
 */
package app.sales;

import lib.util.ConstantValueHolder;

// Lista de cobros pendientes del cliente.
class PendingCollectionsView extends BaseAccessPanel {

	final ContractFrame owner;

	PendingCollectionsView(ContractFrame owner) {
		super(owner, "COBROS", "Cobros pendientes");
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		defineFields();
	} //PendingCollectionsView

	private void defineFields() {
		FieldMap payments = getFields();
		payments.addField("CLIENTE");
		payments.addField("FECHAVEN");
		payments.addField("CODIGO");
		// SITUACION is bound to a constant holder with value '0', in line with the situation that
		// defaultFilter requests.
		payments.bindField("SITUACION", new ConstantValueHolder('0'));
		setOrder("CLIENTE,FECHAVEN,CODIGO");
		linkMaster(owner.headerPanel, "CODIGO");
		defineColumns();
	} //defineFields


	private void defineColumns() {
		ColumnSet payments = getTable();
		// The first two columns, due date and document, stay fixed while the others scroll.
		payments.setFrozenColumns(2);
		payments.addDateColumn("FECHAVEN", "Vencimiento", "SITUACION,CLIENTE,FECHAVEN,CODIGO");
		payments.addTextColumn("DOCUMENTO", "Documento", 20);
		payments.addNumberColumn("FORMAPAGO", "", 2);
		// Joins FORMAPAGO to FORMASPAGO.CODIGO so the next column can show the method's NOMBRE.
		payments.addJoin("FORMAPAGO", "CODIGO", "FORMASPAGO");
		payments.addWideColumn("FORMASPAGO.NOMBRE", "Forma de pago", 22);
		payments.addDecimalColumn("IMPORTE", "Importe", 9, 2);
	} //defineColumns


	/**
	 * Field order matches the due-date sort key. SITUACION is fixed to "0", CLIENTE is read from
	 * the header's code at call time, and FECHAVEN and CODIGO are left unset.
	 */
	@Override public FieldMap defaultFilter() {
		FieldMap conditions = new FieldMap("SITUACION", "CLIENTE", "FECHAVEN", "CODIGO");
		conditions.setValue("SITUACION", "0");
		conditions.setValue("CLIENTE", owner.headerPanel.code.getObject());
		return conditions;
	} //defaultFilter


	@Override public void registerSubset() {
		// Only the collection CODIGO is copied before registering under COBROS.
		FieldMap payments = new FieldMap("CODIGO");
		payments.copyValues(getFields());
		getSubsets().register("COBROS", payments);
	} //registerSubset

} //class PendingCollectionsView
