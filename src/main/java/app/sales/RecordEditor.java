/*
 * Party form over "ACREEDORES" records whose editor is RecordForm2. When built with extensions it
 * also creates the follow-up panel that RecordForm2's layout places in a tab.
 */
package app.sales;

public class RecordEditor extends PartyForm {

   FollowUpPanel2 tableView;

   public RecordEditor(AppContext user, Session sess) {
      this(user, sess, true);
   }

   public RecordEditor(AppContext user, Session sess, boolean showExtensions) {
      super(user, sess, "ACREEDORES", false);
      // Without extensions, initComponents and initLayout are skipped and tableView stays null.
      if (showExtensions) {
         initComponents();
         initLayout();
      }
   }

   /* initial manual setup */

   @Override
   protected void initComponents() {
      super.initComponents();
      tableView = new FollowUpPanel2(this, dataSource, session);
   }

   /* parent override */

   @Override
   protected PartyEditor createEditor() {
      return new RecordForm2(this, true);
   }

}
