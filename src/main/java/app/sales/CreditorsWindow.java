/*
 * A window for a contact table, ACREEDORES by default, built around a ContactEditor with several
 * subpages that depend on it. The public constructor runs the protected one, then createSubpages
 * and finishSetup. Subclasses can pass another table name and override createList.
 */
package app.sales;

public class CreditorsWindow extends BaseWindow {
protected final ManagementParams source;
final String tableName;
protected ContactEditor list;
ClassificationTypes contactsPage;
FollowUpPanel2 detailPage;
ActionBar summaryPage;
PendingPaymentsList notesPage;
AllPaymentsList historyPage;
VatPage vatPage;

public CreditorsWindow(AppContext context, ManagementParams source) {
this(context, source, "ACREEDORES");
createSubpages();
finishSetup();
}

protected CreditorsWindow(AppContext context, ManagementParams source, String tableName) {
super(context);
setResizable(true);
this.source = source;
this.tableName = tableName;
}





protected void createSubpages() {
Session session = source.getSession();

// The editor is created and set up before the subpages, since FollowUpPanel2, ActionBar and
// VatPage take it or read it as their master.
list = createList();
list.setupForm();
contactsPage = new ClassificationTypes(this);
detailPage = new FollowUpPanel2(this, list, session);
summaryPage = new ActionBar(this, list);
notesPage = new PendingPaymentsList(this);
historyPage = new AllPaymentsList(this);
vatPage = new VatPage(this);
}




protected void finishSetup() {
// The editor becomes the top form with no master, and its header is laid out only after every
// subpage exists.
list.setMaster((AppSession)null);
list.layoutHeader();
}

protected ContactEditor createList() {
return new ContactEditor(this);
}
}
