/*
 * Provides the filter dialog for the avisos listing. The constructor creates every input field,
 * then wires the not-finished checkbox, binds each field to a parameter key in the inherited field
 * map and lays the fields out. Those three steps read the fields, so they must follow the fields'
 * creation. The keys bound here are the ones AvisosReport.buildQuery and AvisosListSection read
 * back, so a key renamed on one side must be renamed on the other. On accept, the page orientation
 * is chosen from the project-detail box before the inherited accept handling runs.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.event.ChangeListener;

class AvisosFilterPanel extends FilterDialog {

	private NumberField yearField = new NumberField (4);
	private NumberField numberField = new NumberField (6);
	private TextField operarioField, operarioNameField;
	private TextField departmentField, departmentNameField;
	private TextField projectField, projectNameField;
	private TextField clientField, clientNameField;
	private DateField startDateField, endDateField;
	private CheckBox pendingBox, readBox, inProgressBox,
		finishedBox, noFinishedBox, detailFollowBox, detailJobsBox,
		detailProjectsBox;

	final AvisosReport report;

	AvisosFilterPanel (AvisosReport report) {

		super (report);
		this.report = report;
		// Code widths come from report.options, so AvisosReport must assign its options before it
		// creates this panel, as its constructor does.
		this.operarioField = new NumberField (report.options.codeLength());
		this.operarioNameField = new TextField (40);
		this.departmentField = new TextField (2);
		this.departmentNameField = new TextField (30);
		this.projectField = new NumberField (6);
		this.projectNameField = new TextField (40);
		this.clientField = new NumberField (report.options.codeLength());
		this.clientNameField = new TextField (40);
		this.startDateField = new DateField();
		this.endDateField = new DateField();
		this.pendingBox = new CheckBox ("Pendiente");
		this.readBox = new CheckBox ("Leído");
		this.inProgressBox = new CheckBox ("En curso");
		this.finishedBox = new CheckBox ("Finalizado");
		this.noFinishedBox =
			new CheckBox ("No finalizados en fecha prevista");
		this.detailFollowBox = new CheckBox ("Detallar seguimiento");
		this.detailJobsBox = new CheckBox ("Detallar trabajos");
		this.detailProjectsBox = new CheckBox ("Detallar proyectos");

		bindNoFinishedToggle();
		bindParameters();
		layoutFilters();
	}

	private void bindNoFinishedToggle() {

		// While "No finalizados" is checked, the four situation boxes are locked: pending, read
		// and in progress are checked and finished is unchecked. Unchecking it only re-enables
		// them and keeps whatever states they hold. A ChangeListener fires on any button-model
		// change, not just on selection, so the body only writes fixed states and is harmless when
		// repeated.
		ChangeListener onChangeNotFinished = event -> {
			boolean isNotFinished = noFinishedBox.isSelected();
			pendingBox.setEnabled (!isNotFinished);
			readBox.setEnabled (!isNotFinished);
			inProgressBox.setEnabled (!isNotFinished);
			finishedBox.setEnabled (!isNotFinished);
			if (isNotFinished) {
				pendingBox.setSelected (true);
				readBox.setSelected (true);
				inProgressBox.setSelected (true);
				finishedBox.setSelected (false);
			}
		};
		noFinishedBox.addChangeListener (onChangeNotFinished);
	}

	private void bindParameters() {

		FieldMap fields = getFields();
		fields.bind ("OPERARIO", this.operarioField);
		fields.bind ("O.NOMBRE", this.operarioNameField);
		fields.bind ("DEPARTAMENTO", this.departmentField);
		fields.bind ("D.NOMBRE", this.departmentNameField);
		fields.bind ("PROYECTO", this.projectField);
		fields.bind ("P.NOMBRE", this.projectNameField);
		fields.bind ("ANYO", this.yearField);
		fields.bind ("NUMERO", this.numberField);
		// The digit suffixes 0 to 3 matter, because buildQuery rebuilds these keys by appending
		// each digit to "SITUACION".
		fields.bind ("SITUACION0", this.pendingBox);
		fields.bind ("SITUACION1", this.readBox);
		fields.bind ("SITUACION2", this.inProgressBox);
		fields.bind ("SITUACION3", this.finishedBox);
		fields.bind ("NOFINALIZ", this.noFinishedBox);
		fields.bind ("FECHAINI", this.startDateField);
		fields.bind ("FECHAFIN", this.endDateField);
		fields.bind ("CLIENTE", this.clientField);
		fields.bind ("AVISOSLIN", this.detailFollowBox);
		fields.bind ("TRABAJOS", this.detailJobsBox);
		fields.bind ("PROYECTOS", this.detailProjectsBox);

		// A separate map holding only year and number serves as the composite key for the AVISOS
		// lookup.
		FieldMap q = new FieldMap();
		q.bind ("ANYO", this.yearField);
		q.bind ("NUMERO", this.numberField);
		addLookup ("ANYO,NUMERO", q, "AVISOS", "Aviso");
		BindingHelper.addLookup (this, this.operarioField,
			this.operarioNameField, "OPERARIOS", "Operario");
		addLookup (this.departmentField,
			this.departmentNameField, "DEPARTAMENTOS", "Departamento");
		addLookup (this.projectField,
			this.projectNameField, "PROYECTOS", "Proyecto");
		BindingHelper.addLookup (this, this.clientField,
			this.clientNameField, "CLIENTES", "Cliente");
		// Starting with pending checked means a fresh dialog has at least one situation selected,
		// which buildQuery requires before it runs the procedure.
		setDefault (this.pendingBox, Boolean.valueOf (true));
	}

	private void layoutFilters() {

		FormPanel2 flayout = new FormPanel2();
		// Year and number share a row, as do the four situation boxes and the start and end dates.
		// The gaps separate the lookups, the situation group, the date and client group, and the
		// detail options.
		flayout.newRow ("Año:", this.yearField);
		flayout.addLabel (" Número:");
		flayout.addField (this.numberField);
		flayout.addRow ("Operario:", this.operarioField, this.operarioNameField);
		flayout.addRow ("Departamento:", this.departmentField, this.departmentNameField);
		flayout.addRow ("Proyecto:", this.projectField, this.projectNameField);
		flayout.addGap (4);
		flayout.addRow ("Situación:", this.pendingBox, this.readBox);
		flayout.addField (this.inProgressBox);
		flayout.addField (this.finishedBox);
		flayout.newRow ("", this.noFinishedBox);
		flayout.addGap (4);
		flayout.newRow ("Fecha Inicio:", this.startDateField);
		flayout.addLabel (" Fin:");
		flayout.addField (this.endDateField);
		flayout.addRow ("Cliente:", this.clientField, this.clientNameField);
		flayout.addGap (4);
		flayout.newRow ("", this.detailFollowBox);
		flayout.newRow ("", this.detailJobsBox);
		flayout.newRow ("", this.detailProjectsBox);
		getContentPane().add (flayout);
	}

	@Override
	public void onAccept()
		throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
	{
		// The page is portrait unless projects are detailed, because only then does
		// AvisosListSection append the extra Proyecto column. It is set before delegating so that
		// the orientation is already in place when the inherited accept handling runs.
		report.setPortrait (!detailProjectsBox.isSelected());
		super.onAccept();
	}
}
