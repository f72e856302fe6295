/*
 * Supplier maintenance window built on PartyForm, with a follow-up list helper and SupplierEditor
 * as its editor. The superclass is told not to build. With build true, initComponents creates
 * listHelper before initLayout, because the editor's layout reads it.
 */
package app.sales;

public class SupplierForm extends PartyForm {

	FollowUpPanel2 listHelper;

	public SupplierForm(AppContext context, Session session) {
		this(context, session, true);
	}

	public SupplierForm(AppContext context, Session session, boolean build) {
		super(context, session, false);
		if (build) {
			initComponents();
			initLayout();
		}
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		listHelper = new FollowUpPanel2(this, dataSource, session);
	}

	@Override
	protected PartyEditor createEditor() {
		return new SupplierEditor(this, true);
	}

}
