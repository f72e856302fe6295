/*
 * Extends TrackingBaseForm with one extra tab, Seguim.; its FollowUpPanel2 is built after the base
 * components, from the inherited container and session.
 */
package app.sales;

    public class TrackingForm extends TrackingBaseForm  {

	private FollowUpPanel2 trackingPanel;

	public TrackingForm (AppContext context, Session session)  {
	    super (context, session, "B", false);
	    // initComponents must run before setupLayout, because addExtraTabs reads trackingPanel.
	    initComponents();
	    setupLayout ();
	}

	@Override
	protected void initComponents () {
	    super.initComponents ();
	    trackingPanel = new FollowUpPanel2 (this, container, session);
	}

	@Override
	protected void addExtraTabs (TabbedPane pane)  {
	    pane.addTab ("Seguim.", trackingPanel.getPanel ());
	}
    }
