package app.sales;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import lib.util.XDate;

/**
 * Ventana de trabajos: la cabecera del trabajo, sus materiales y su mano de obra, y los diálogos
 * que se abren desde su menú.
 */
public class JobWindow extends BaseWindow {

	/** Data module of the company. */
	final ManagementParams session;
	final ManagementParams environment;
	/** General parameters: code lengths, years and VAT rates. */
	final Session source;

	JobForm form;
	MaterialForm materials;
	LaborForm labor;
	/** The "Documentos" tab of the job. */
	ActionBar formDisplay;

	PopupMenu documents;
	RateAssignDialog printer;
	DuplicateJobDialog duplicateDialog;
	ChangeDepartmentDialog changeDepartmentDialog;
	ChangeWarehouseDialog changeWarehouseDialog;

	private final List<JComponent> markedFields = new ArrayList<>();
	/** Whether the client's trade name, when it has one, shows beside its code in place of its fiscal name. */
	boolean linked = true;

	public JobWindow(AppContext context, ManagementParams params) {
		super(context);
		setResizable(true);
		session = params;
		environment = params;
		source = params.getGeneralParams();
		form = new JobForm(this);
		formDisplay = new ActionBar(this, form);
		materials = new MaterialForm(this);
		labor = new LaborForm(this);
		form.buildLayout();
	}

	boolean isAdmin() {
		return getSession().isAdmin();
	}

	boolean canSeeCommissions() {
		return getSession().getPermissions().hasPermission("VER_COMISIONES_REPRESENTANTES");
	}

	boolean canChangeConditions() {
		return getSession().getPermissions().hasPermission("CAMBIAR_CONDICIONES_VENTAS");
	}

	/** Whether the client of the job pays VAT; null while no client is read. */
	Boolean appliesVat() {
		return (Boolean) form.ivaCode.getObject();
	}

	/** Adds fields after which the input goes back to the first field of their panel. */
	void addMarkedFields(JComponent... fields) {
		for (JComponent f : fields)
			markedFields.add(f);
		setLastFields(markedFields.toArray(new JComponent[0]));
	}

	/** The tabs of the job's lines, after its data. */
	void addTabs(TabbedPane tabs) {
		tabs.addTab("Materiales", materials.buildPanel());
		tabs.addTab("Mano de obra", labor.buildPanel());
	}

	/** Starts a new job with the data of a notice. */
	void fillForm(Integer year, String department, XDate date, Integer client, Integer noticeYear,
			Integer noticeNumber, Integer manager, String notes) {
		form.newRecord();
		form.year.setObject(year);
		form.department.setObject(department);
		form.date.setObject(date);
		form.client.setObject(client);
		form.noticeYear.setObject(noticeYear);
		form.noticeNumber.setObject(noticeNumber);
		form.operator.setObject(manager);
		form.notes.setObject(notes);
		toFront();
	}

	/** Imprimir: the job shown opens 'Trabajos - Imprimir' on its key; a job not saved prints nothing. */
	@Override
	public void printDocument() {
		if (form.isNewRecord() || form.isRecordEmpty())
			return;
		getAppContext().runReport("TrabajosPrn", form.getFieldMap());
	}

	/** Formulario 'Trabajos'. */
	public static FormDescriptor listing(AppContext context, Session session) {
		return createTable(context, session);
	}

	public static FormDescriptor createTable(AppContext context, Session session) {
		String key = "ANYO,DEPARTAMENTO,NUMERO";
		FormDescriptor d = new FormDescriptor(context, "Trabajos", "TRABAJOS", key);
		d.addNumberColumn("ANYO", "Año", 4, key);
		d.addTextColumn("DEPARTAMENTO", "D", 2, key);
		d.addNumberColumn("NUMERO", "Número", 6, key);
		d.addNumberColumn("CLIENTE", "", session.getCustomerCodeWidth(), "CLIENTE,ANYO,DEPARTAMENTO,NUMERO");
		d.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
		d.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
		d.addColumn("X.NOMBREF", "Cliente", 30);
		d.addDateColumn("FECHA", "Fecha");
		d.addTextColumn("REFERENCIA", "Referencia", 20);
		return d;
	}
}
