/*
 * Tracking form that adds a Seguimiento tab built from a FollowUpPanel2, which is created after
 * the base components.
 */
package app.sales;

public class TrackingForm2 extends TrackingBaseForm {

  private FollowUpPanel2 trackingPanel;

  public TrackingForm2(AppContext appContext, Session session) {
    super(appContext, session, false);
    initComponents();
    setupLayout();
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    trackingPanel = new FollowUpPanel2(this, container, session);
  }

  @Override
  protected void addExtraTabs(TabbedPane tabbedPane) {
    // Relies on initComponents having run; otherwise trackingPanel is still null.
    tabbedPane.addTab("Seguimiento", trackingPanel.createSummaryPanel());
  }

}
