package app.sales;

public class RecordEditor extends BaseEditor {

   FollowUpPanel2 tableView;

   public RecordEditor(AppContext user, Session sess) {
      this(user, sess, true);
   }

   public RecordEditor(AppContext user, Session sess, boolean showExtensions) {
      // The base class is built without its own setup; setup and display run here so tableView
      // exists before the form lays out its tabs.
      super(user, sess, false);
      if (showExtensions) {
         setup();
         display();
      }
   }

   /* initial manual setup */

   @Override
   protected void setup() {
      super.setup();
      tableView = new FollowUpPanel2(this, context, session);
   }

   /* parent override */

   @Override
   protected BaseForm createForm() {
      // The true flag makes the form set up its fields immediately.
      return new RecordForm2(this, true);
   }

}
