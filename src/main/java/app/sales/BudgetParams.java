/*
 * Defines the filter dialog for the budget listing: it creates the input fields, registers them
 * under the parameter keys the report reads, binds code fields to lookup tables and lays them out
 * in two tabs. Construction and assembly are split: BudgetReport calls buildPanel right after the
 * constructor, and buildPanel runs its steps in a fixed order. The dialog shares state with its
 * BudgetReport through owner. It reads the code length and output destination from it, and it
 * shows and commits the report's client type filter. Line, follow-up and observation detail cannot
 * stay selected together with Excel output.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.event.ChangeListener;

public class BudgetParams extends FilterDialog {

	/**
	 * These four are built by initializers, which run after super(r) but before owner is set, so
	 * their widths are fixed rather than read from the report.
	 */
	private TextField yearField = new NumberField(4);
	private TextField seriesField = new TextField(2);
	private TextField seriesName = new TextField(30);
	private TextField numberField = new NumberField(6);
	private TextField clientField;
	private TextField clientName;
	private TextField representativeField;
	private TextField representativeName;
	private TextField projectField;
	private TextField projectName;
	private ChoiceField situationField;
	private CheckBox noClientsCheck;
	private CheckBox lineDetailCheck;
	private CheckBox followUpCheck;
	private CheckBox observationCheck;
	private CheckBox internalObsCheck;
	private DateField budgetDateFrom;
	private DateField budgetDateTo;
	private DateField presentedDateFrom;
	private DateField presentedDateTo;
	private DateField finishDateFrom;
	private DateField finishDateTo;
	
	final BudgetReport owner;

	protected BudgetParams(BudgetReport r) {
		super(r);
		this.owner = r;
		// Fields sized from owner.context are built here, after owner is assigned; client and
		// representative codes share the configured code length.
		clientField = new NumberField(owner.context.getCodeLength());
		clientName = new TextField(40);
		representativeField = new NumberField(owner.context.getCodeLength());
		representativeName = new TextField(40);
		projectField = new NumberField(6);
		projectName = new TextField(40);
		situationField = new ChoiceField(false);
		noClientsCheck = new CheckBox("Clientes no codificados");
		lineDetailCheck = new CheckBox("Detallar líneas");
		followUpCheck = new CheckBox("Detallar seguimiento");
		observationCheck = new CheckBox("Detallar observaciones");
		internalObsCheck = new CheckBox("Detallar observaciones internas");
		budgetDateFrom = new DateField();
		budgetDateTo = new DateField();
		presentedDateFrom = new DateField();
		presentedDateTo = new DateField();
		finishDateFrom = new DateField();
		finishDateTo = new DateField();
	}

	
	/**
	 * List items and listeners are set first, fields are registered before the bindings refer to
	 * them, and layout places the already bound fields. The Excel listeners are attached last,
	 * after buildLayout has requested the destination panel from the owner.
	 */
	final void buildPanel() {
		setResizable(true);
		initItems();
		registerFields(getFields());
		addMainFields();
		buildLayout();
		bindExcelListeners();
	}

	
	private void initItems() {

		// Selecting the uncoded-clients option disables the client code and empties both code and
		// name, so it cannot be combined with a client filter; unticking re-enables the field but
		// restores nothing.
		noClientsCheck.addItemListener(ev -> {
			boolean sel = noClientsCheck.isSelected();
			clientField.setEnabled(!sel);
			if (sel) {
				clientField.setValue((Object) null);
				clientName.setValue((Object) null);
			}
		});

		// The second argument is the value stored for each label, so Presentado is sent as "1",
		// the default that addMainFields sets.
		situationField.addItem("Estudio", "0");
		situationField.addItem("Presentado", "1");
		situationField.addItem("Aceptado", "2");
		situationField.addItem("Anulado", "3");

	}

	
	private void bindExcelListeners() {
		
		// One listener serves all four detail boxes: ticking any of them while the destination is
		// Excel switches the destination to Pantalla, and unticking never changes it.
		ChangeListener lstn = ev -> {
			CheckBox btn = (CheckBox) ev.getSource();
			if (btn.isSelected() && "Excel".equals(owner.getDestination()))
				owner.setDestination("Pantalla");
		};
		lineDetailCheck.addChangeListener(lstn);
		followUpCheck.addChangeListener(lstn);
		observationCheck.addChangeListener(lstn);
		internalObsCheck.addChangeListener(lstn);
		// In the other direction, choosing Excel clears every detail box, so detail output and
		// Excel never stay selected together.
		owner.getDestinationChoice().addChangeListener((ChangeListener) ev -> {
			if ("Excel".equals(owner.getDestination())) {
				lineDetailCheck.setSelected(false);
				followUpCheck.setSelected(false);
				observationCheck.setSelected(false);
				internalObsCheck.setSelected(false);
			}
		});
	}

	
	/**
	 * BudgetReport.buildParams copies positions 1 to 18 by index, so the order here matters. The
	 * eighteen filter values come first, ending with FECHAFINFIN, and the four name fields follow
	 * so they stay out of that range.
	 */
	private void registerFields(FieldMap f) {

		f.add("ANYO", yearField);
		f.add("SERIE", seriesField);
		f.add("NUMERO", numberField);
		f.add("NOCLIENTES", noClientsCheck);
		f.add("CLIENTE", clientField);
		f.add("REPRESENTANTE", representativeField);
		f.add("PROYECTO", projectField);
		f.add("SITUACION", situationField);
		f.add("PRESUPLIN", lineDetailCheck);
		f.add("PRESUPSEGUI", followUpCheck);
		f.add("OBSERV", observationCheck);
		f.add("OBSINT", internalObsCheck);
		f.add("FECHAINI", budgetDateFrom);
		f.add("FECHAFIN", budgetDateTo);
		f.add("FECHAPRESINI", presentedDateFrom);
		f.add("FECHAPRESFIN", presentedDateTo);
		f.add("FECHAFININI", finishDateFrom);
		f.add("FECHAFINFIN", finishDateTo);
		f.add("SERIE_NOM", seriesName);
		f.add("CLIENTE_NOM", clientName);
		f.add("R.NOMBRE", representativeName);
		f.add("PROYECTO_NOM", projectName);
	}

	
	private void addMainFields() {

		FieldMap f = new FieldMap();
		f.add("ANYO", yearField);
		f.add("SERIE", seriesField);
		f.add("NUMERO", numberField);
		// Year, series and number together identify one budget in PRESUPUESTOS; a second binding
		// on year and number alone is registered for the same table.
		bindRecordKey("ANYO,SERIE,NUMERO", f, "PRESUPUESTOS", "Presupuesto");
		bindSecondaryKey("ANYO,NUMERO", f, "PRESUPUESTOS");
		bindCodeName(seriesField, seriesName, "PRESUPSERIES", "Serie");
		setDefault(situationField, "1");
		BindingHelper.bindContact(this, clientField, clientName, "CLIENTES", "Cliente");
		BindingHelper.bindContact(this, representativeField, representativeName, "REPRESENTANTES", "Representante");
		bindCodeName(projectField, projectName, "PROYECTOS", "Proyecto");

		// A number is kept only when both year and series are filled; otherwise any change empties
		// it again, e.g. typing 15 with no series leaves the field blank.
		addChangeAction(numberField, 
				() -> { if (yearField.getObject() == null || seriesField.getObject() == null)
							numberField.setValue((Object) null);
					});
	}

	
	private void buildLayout() {

		FormPanel2 p1 = new FormPanel2();
		p1.setBorder(new FormBorder());
		p1.addRow("Año:", yearField);
		p1.addLabel("  Serie:");
		p1.addField(seriesField);
		p1.addField(seriesName);
		p1.addLabel("  Nº:");
		p1.addField(numberField);

		FormPanel2 p2 = new FormPanel2();
		p2.setBorder(new FormBorder());
		p2.addRow("", noClientsCheck);
		p2.addCodeRow("Cliente:", clientField, clientName);
		p2.addCodeRow("Representante:", representativeField, representativeName);
		p2.addCodeRow("Proyecto:", projectField, projectName);
		p2.addSpace(4);
		p2.addRow("Situación:", situationField);
		p2.addSpace(4);
		p2.addRow("", lineDetailCheck);
		p2.addRow("", followUpCheck);
		p2.addRow("", observationCheck);
		p2.addRow("", internalObsCheck);

		FormPanel2 p3 = new FormPanel2();
		p3.setBorder(new FormBorder("Fecha presupuesto"));
		p3.addRow("Inicio:", budgetDateFrom);
		p3.addRow("Fin:", budgetDateTo);

		FormPanel2 p4 = new FormPanel2();
		p4.setBorder(new FormBorder("Fecha presentado"));
		p4.addRow("Inicio:", presentedDateFrom);
		p4.addRow("Fin:", presentedDateTo);

		FormPanel2 p5 = new FormPanel2();
		p5.setBorder(new FormBorder("Fecha finalización"));
		p5.addRow("Inicio:", finishDateFrom);
		p5.addRow("Fin:", finishDateTo);

		SplitPanel sh1 = new SplitPanel(false);
		sh1.add(p3);
		sh1.add(p4);
		sh1.add(p5, 1);
		SplitPanel sh2 = new SplitPanel(true);
		sh2.add(p1);
		sh2.add(p2);
		sh2.add(sh1);
		sh2.add(owner.getDestinationPanel(true), 1);

		// The second tab shows owner.clientTypes, the same object that buildParams reads and
		// accept commits.
		TabbedPane t = new TabbedPane();
		t.addTab(" Datos ", sh2);
		t.addTab("Clasificación de clientes", owner.clientTypes);

		getContentPane().add(t);
	}

	
	@Override
	public void accept() throws ValidationException, EOFException,
			FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// The client type selection is committed only after super.accept returns; if it throws,
		// the exception propagates and the commit is skipped.
		super.accept();
		owner.clientTypes.commit();
	}
	

}
