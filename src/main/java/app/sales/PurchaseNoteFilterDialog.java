/*
 * Builds the filter dialog for the purchase note listing. Each field is registered in the field
 * map under the key that PurchaseNoteReport, PurchaseNotePage and PurchaseNoteRows read, change
 * listeners keep the dependent check boxes consistent, and the layout puts the selection form and
 * destination panel on one tab and the report's supplier type filter on another. The constructor
 * creates every field before setupListeners, bindFilters and buildLayout run, since all three use
 * them.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

class PurchaseNoteFilterDialog extends FilterDialog { 
	private TextField 
		dateFrom=new DateField(),
		dateTo=new DateField();
	private TextField supplierCode, supplierName, projectCode, projectName;
	private ChoiceField pendingStatus;
	private CheckBox breakdownCheck, totalUnitsCheck, serialCheck, expiryCheck, 
		detailedCheck, pageBreakCheck;
	final PurchaseNoteReport report;
	
	PurchaseNoteFilterDialog(PurchaseNoteReport report) {
		super(report);
		this.report=report;
		// Sized from session.getCompanyCode(), the same value the page uses to format the supplier
		// column.
		supplierCode=new NumberField (report.session.getCompanyCode());
		supplierName=new TextField (40);
		projectCode=new NumberField (6);
		projectName=new TextField (40);
		pendingStatus=new ChoiceField (false);
		breakdownCheck=new CheckBox ("Desglosar l\u00edneas");
		totalUnitsCheck=new CheckBox ("Totalizar unidades");
		serialCheck=new CheckBox ("Incluir series de art\u00edculos");
		expiryCheck=new CheckBox ("Incluir caducidad de las series");
		detailedCheck=new CheckBox ("Listado detallado");
		pageBreakCheck=new CheckBox ("Separar p\u00e1ginas por albar\u00e1n");
		setResizable(true);
		setupListeners();
		bindFilters();
		buildLayout();
	}
	
	private void setupListeners() {
		// The option values become PENDIENTES: true selects pending notes, false invoiced ones,
		// and the page summary prints the matching word.
		pendingStatus.addOption("Pendientes", Boolean.valueOf(true));
		pendingStatus.addOption("Facturados", Boolean.valueOf(false));
		
		// Unit totals and series only apply to broken-down lines, so turning breakdown off
		// disables both and clears them along with expiry; the page looks up the PRECIO column for
		// unit totals, and that column exists only with breakdown.
		breakdownCheck.addChangeListener(event -> {
			boolean selected = breakdownCheck.isSelected();
			
			totalUnitsCheck.setEnabled(selected);
			serialCheck.setEnabled(selected);
			
			if (!selected) {
				totalUnitsCheck.setSelected(false);
				serialCheck.setSelected(false);
				expiryCheck.setSelected(false);
			}
		});
		
		// Expiry is printed only beneath a series column, so its box follows the series box.
		serialCheck.addChangeListener(event -> {
			boolean selected = serialCheck.isSelected();
			
			expiryCheck.setEnabled(selected);
			
			if (!selected) {
				expiryCheck.setSelected(false);
			}
		});
		
		// Starts disabled because the series box starts unselected.
		expiryCheck.setEnabled(false);
	}
	
	private void bindFilters() {
		FieldMap fields = getFieldMap();
		
		fields.put("FECHAINI", dateFrom);
		fields.put("FECHAFIN", dateTo);
		fields.put("PROVEEDOR", supplierCode);
		fields.put("PROVEEDOR_NOM", supplierName);
		fields.put("PROYECTO", projectCode);
		fields.put("PROYECTO_NOM", projectName);
		fields.put("PENDIENTES", pendingStatus);
		fields.put("DESGLOSAR", breakdownCheck);
		fields.put("TOTALUDS", totalUnitsCheck);
		fields.put("ARTSERIE", serialCheck);
		fields.put("CADUCIDAD", expiryCheck);
		fields.put("DETALLAR", detailedCheck);
		fields.put("PAGINA", pageBreakCheck);
		
		BindingHelper.bindLookup(this, supplierCode, supplierName, "PROVEEDORES", "Proveedor");
		bindLookup(projectCode, projectName, "PROYECTOS", "Proyecto");
		setDefault(pendingStatus, Boolean.valueOf(true));
		setDefault(breakdownCheck, Boolean.valueOf(true));
	}
	
	private void buildLayout() {
		// lineCairo holds the selection rows in display order; the date range shares one row, with
		// the end date added after a " Fin:" label instead of on its own row.
		FormPanel2 lineCairo = new FormPanel2();
		lineCairo.setBorder(new FormBorder());
		
		lineCairo.addRow("Fecha inicio:", dateFrom);
		lineCairo.addLabel(" Fin:");
		lineCairo.addComponent(dateTo);
		lineCairo.addPair("Proveedor:", supplierCode, supplierName);
		lineCairo.addPair("Proyecto:", projectCode, projectName);
			lineCairo.addSpacing(6);
		lineCairo.addRow("Situaci\u00f3n:", pendingStatus);
			lineCairo.addSpacing(6);
		lineCairo.addRow("", breakdownCheck);
		lineCairo.addRow("", totalUnitsCheck);
		lineCairo.addRow("", serialCheck);
		lineCairo.addRow("", expiryCheck);
		lineCairo.addRow("", detailedCheck);
		lineCairo.addRow("", pageBreakCheck);
		
		JPanel selectionPanel = new JPanel(new BorderLayout());
		selectionPanel.add(lineCairo, BorderLayout.NORTH);
		selectionPanel.add(report.createDestinationPanel(true), BorderLayout.SOUTH);
		
		TabbedPane tabs = new TabbedPane();
		tabs.add("Selecci\u00f3n", selectionPanel);
		// This tab shows the report's own TypeFilter, whose from and to codes createQuery passes
		// to the procedure.
		tabs.add("Clasificaci\u00f3n de proveedores", report.typeList);
		
		getContentPane().add(tabs);
	}
	
	@Override
 	public void validateFilters() throws ValidationException, EOFException, FileNotFoundException, 
 			InterruptedIOException, UnsupportedEncodingException, SocketException {
		super.validateFilters();
			
 		report.typeList.reload();
		// Keeps expiry enabled only while the series box is selected.
		expiryCheck.setEnabled(serialCheck.isSelected());
	}
}
