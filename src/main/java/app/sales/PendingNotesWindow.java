/*
 * Point-of-sale window for collecting pending notes. It creates the collection form, and
 * loadSettings copies the warehouse, register, date, payment, client name and location values from
 * the open TPV window before clearing that form. printNote prints the NotasCobrar report for both
 * the form and the receipt dialog.
 */
package app.sales;

import lib.util.XDate;

public class PendingNotesWindow extends BaseDialog3 {

	Session session;
	NoteCollectForm collectForm;
	NoteReceiptDialog receiptDialog;
	Integer terminalId;
	Integer deviceId;
	Integer documentType;
	Integer cashierId;
	String companyName;
	/**
	 * These values stay null until loadSettings has run.
	 */
	XDate workDate;
	
	public PendingNotesWindow(AppContext appContext, Session session) {
		super(appContext, "TPV - Cobro de notas pendientes");
		this.session = session;
		collectForm = new NoteCollectForm(this);
	}
	
	@Override
	public void loadSettings() {
		PosWindow posWindow = (PosWindow)
			getMainFrame().getWindow("TPV");
		terminalId = posWindow.getWarehouseId();
		deviceId = posWindow.getCashRegisterId();
		workDate = posWindow.getDate();
		documentType = posWindow.getPayment();
		companyName = posWindow.getClientName();
		cashierId = posWindow.getLocation();
		collectForm.clearForm();
	}
	
	final void printNote(FieldMap g, boolean screen) {
		try {
			ReportBase report = getMainFrame().newReport("NotasCobrar");
			// screen true shows the report on screen, false sends it to the printer; errors are
			// shown, not thrown.
			report.setDestination(screen ? "Pantalla" : "Impresora");
			report.print(g);
		} catch (Exception e) {
			showError(e);
		}
	}
	
}
