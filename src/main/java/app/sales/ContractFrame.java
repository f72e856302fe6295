/*
 * Builds a resizable window around a ManagementParams value, creating a header form and the views
 * that show records tied to it, then laying out and refreshing that header. Every view receives
 * the frame as its owner, and the follow-up panel and action bar also receive the header. The
 * follow-up panel also receives the params' session. Construction order matters: NoticesPanel
 * reads owner.headerPanel in its constructor, so the header must be assigned first, and
 * layoutPanels runs only after every panel field is set.
 */
package app.sales;

import lombok.SneakyThrows;

public class ContractFrame extends BaseWindow {

	ManagementParams contract;

	ClientForm2 headerPanel;
	ClientTypeForm linesPanel;
	FollowUpPanel2 detailPanel;
	ActionBar listPanel;
	PendingCollectionsView formPanel;
	CollectionsForm invoicePanel;
	InvoiceList sharePanel;
	DeliveryNotesView routePanel;
	JobsByDeptView chargePanel;
	DeliveryNoteLinesView packagePanel;
	JobMaterialsView statusPanel;
	TicketLinesView tracePanel;
	SalesDeliveryNotesView carrierPanel;
	OrderList ownerPanel;
	QuotesView copyPanel;
	ContractsView limitPanel;
	JobsSalesView rangePanel;
	NoticesPanel noticePanel;
	ProjectsView reportPanel;

	/**
	 * SneakyThrows lets checked exceptions from the panel constructors or the header calls leave
	 * this constructor without a throws clause.
	 */
	@SneakyThrows
	public ContractFrame(AppContext context, ManagementParams contract) {
		super(context);
		setResizable(true);
		this.contract = contract;
		Session session = contract.getSession();
		headerPanel = new ClientForm2(this);
		linesPanel = new ClientTypeForm(this);
		detailPanel = new FollowUpPanel2(this, headerPanel, session);
		listPanel = new ActionBar(this, headerPanel);
		formPanel = new PendingCollectionsView(this);
		invoicePanel = new CollectionsForm(this);
		sharePanel = new InvoiceList(this);
		routePanel = new DeliveryNotesView(this);
		chargePanel = new JobsByDeptView(this);
		packagePanel = new DeliveryNoteLinesView(this);
		statusPanel = new JobMaterialsView(this);
		tracePanel = new TicketLinesView(this);
		carrierPanel = new SalesDeliveryNotesView(this);
		ownerPanel = new OrderList(this);
		copyPanel = new QuotesView(this);
		limitPanel = new ContractsView(this);
		rangePanel = new JobsSalesView(this);
		noticePanel = new NoticesPanel(this);
		reportPanel = new ProjectsView(this);
		// The header lays out its tabs once every panel they show exists.
		headerPanel.layoutPanels();
		// The cast selects the AppSession overload of setSource for the null argument, which would
		// otherwise be ambiguous or resolve to a different overload.
		headerPanel.setSource((AppSession)null);
		headerPanel.refresh();
	}
}
