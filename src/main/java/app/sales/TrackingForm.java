package app.sales;

    /**
     * Follow-up form whose only tab is the tracking panel.
     */
    public class TrackingForm extends BaseTrackingForm  {

	private FollowUpPanel2 trackingPanel;

	public TrackingForm (AppContext context, Session session)  {
	    super (context, session, false);
	    // initialize must run before buildForm, because addTabs reads trackingPanel.
	    initialize();
	    buildForm ();
	}

	@Override
	protected void initialize () {
	    super.initialize ();
	    trackingPanel = new FollowUpPanel2 (this, context, session);
	}

	@Override
	protected void addTabs (TabbedPane pane)  {
	    pane.addTab ("Seguim.", trackingPanel.getPanel ());
	}
    }
