package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lombok.SneakyThrows;

/**
 * Ventana base de presupuestos. Reúne la cabecera, las líneas, la barra de
 * acciones y los formularios y diálogos de generación de documentos.
 */
public class QuoteBasePanel extends BaseWindow2 {

    /** Sesión de usuario de la ventana. */
    protected ManagementParams session;
    /** Sesión de aplicación obtenida de {@link #session}. */
    Session appSession;

    /**
     * Created in initComponents, so these stay null when the panel is built with init false until
     * a subclass calls it.
     */
    BudgetForm budgetForm;        // cabecera del registro
    BudgetLinesForm linesForm;    // líneas del registro
    BudgetFollowUpForm followUpForm; // seguimiento
    ActionBar actionBar;           // barra de acciones

    // Listas y formularios de documentos.
    PurchaseOrderList purchaseOrderList;
    PurchaseDeliveryNoteList deliveryNoteList;
    SalesOrdersForm salesOrdersForm;
    DeliveryNotesForm deliveryNotesForm;
    JobsForm jobsForm;
    TransfersForm transfersForm;

    // Diálogos compartidos con las subclases.
    CopyLinesDialog copyLinesDialog;
    PurchaseOrderDialog purchaseOrderDialog;
    SalesOrderDialog salesOrderDialog;
    PurchaseDeliveryNoteDialog purchaseDeliveryDialog;
    SalesNoteDialog salesNoteDialog;
    WorkOrderDialog workOrderDialog;
    TransferNoteDialog transferNoteDialog;
    CustomerCreateDialog customerDialog;
    RateAssignDialog rateDialog;
    DuplicateBudgetDialog duplicateDialog;

    /**
     * Constructor que construye los componentes de inmediato.
     *
     * @param app Contexto de aplicación donde se enlaza la vista.
     */
    public QuoteBasePanel(AppContext app, ManagementParams session) {
        this(app, session, true);
    }

    /**
     * Constructor completo.
     *
     * @param app       contexto de aplicación.
     * @param init      {@code true} invoca {@link #initComponents()}.
     */
    public QuoteBasePanel(AppContext app, ManagementParams session, boolean init) {
        // With init false, a subclass can set its own state first and call initComponents itself,
        // since createHeader and createLines can be overridden.
        super(app);
        this.setResizable(true);
        this.setMaximized(true);
        this.setEditable(true);
        this.session = session;
        this.appSession = session.getSession();

        if (init) {
            initComponents();
        }
    }

    /** Construye y dispone los sub-formularios del panel. */
    protected void initComponents() {
        // Header first: ActionBar takes budgetForm, and buildPanel runs only after every sub-form
        // exists.
        budgetForm = this.createHeader();
        linesForm = this.createLines();
        followUpForm = new BudgetFollowUpForm(this);
        actionBar = new ActionBar(this, budgetForm);
        purchaseOrderList = new PurchaseOrderList(this);
        deliveryNoteList = new PurchaseDeliveryNoteList(this);
        salesOrdersForm = new SalesOrdersForm(this);
        deliveryNotesForm = new DeliveryNotesForm(this);
        jobsForm = new JobsForm(this);
        transfersForm = new TransfersForm(this);

        budgetForm.buildPanel();
    }

    /**
     * Construye el {@link FormDescriptor} de la consulta de presupuestos
     * ({@code PRESUPUESTOS}), con cliente, fecha, total y moneda.
     *
     * @param app contexto de aplicación.
     * @param s sesión de aplicación (longitud del código de cliente).
     * @return descriptor de la consulta.
     */
    public static FormDescriptor buildQuery(final AppContext app, final Session s) {
        // The key hierarchy year, series, number is used as the secondary sort for every sortable
        // column.
        final String hierarchy = "ANYO,SERIE,NUMERO";
        final FormDescriptor fd = new FormDescriptor(app, "Presupuestos", "PRESUPUESTOS", hierarchy);

        fd.addNumberColumn("ANYO", "Año", 4, hierarchy);
        fd.addTextColumn("SERIE", "S", 2, hierarchy);
        fd.addNumberColumn("NUMERO", " N\u00famero ", 6, hierarchy);

        // Cliente.
        fd.addNumberColumn("CLIENTE", "", s.getCodeLength(), "CLIENTE," + hierarchy);
        fd.join("CLIENTE", "CODIGO", "CLIENTES C");
		// The contact row is matched on customer type and code, so its NOMBREF may be missing; the
		// computed column falls back to the customer's own NOMBREF.
		fd.join("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
		fd.addHidden("X.NOMBREF");
        fd.addHidden("NOMBREF");
        // Nombre del cliente: X.NOMBREF y, si es nulo, NOMBREF.
        fd.addComputedColumn("Cliente", 30, (field) -> {
        	String name = field.getString("X.NOMBREF");
        	return (name != null ? name : field.getString("NOMBREF"));
        });

        // Fecha.
        fd.addDateColumn("FECHA", "Fecha", "FECHA," + hierarchy);

        // Total y moneda.
        fd.addDecimalColumn("TOTAL", "Total", 9, 2);
        // The currency symbol comes from the customer's currency, not from the quote.
        fd.join("C.MONEDA", "CODIGO", "MONEDAS M");
        fd.addLabelColumn("M.SIMBOLO", "", 3);

        // Filtro de clientes con TIPO 'C'.
        fd.addHidden("C.TIPO");
        // Customer filter limited to TIPO 'C'.
        fd.addFilter("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF", app.getTable("CLIENTES"), new Object[] { "C" });

        return fd;
    }

	@Override
	public void openRecordSheet() {
		// Nothing opens for an empty record or one still being edited, so the sheet never shows
		// unsaved data.
		if (budgetForm.isBlank() || budgetForm.isEditing())
			return;
		final FieldMap params = new FieldMap("ANYO","SERIE","NUMERO","FORMATO","NOMBRE");
		params.put("ANYO", budgetForm.year.getObject());
		params.put("SERIE", budgetForm.series.getObject());
		params.put("NUMERO", budgetForm.number.getObject());
		// Formato del presupuesto o, si no tiene, el de la serie.
		if (budgetForm.quoteFormat.getObject() != null) {
			params.put("FORMATO", budgetForm.quoteFormat.getObject());
		} else {
			params.put("FORMATO", budgetForm.serieFormat.getObject());
		}

		getApp().openForm("PresupuestosFichas", params);
	}

	/**
	 * Ejecuta el procedimiento almacenado {@code FRM_PRESUPLIN ('CANONES', ...)}
	 * sobre el presupuesto actual.
	 */
	@SneakyThrows
	protected void updateLines() {
		// The key is passed as one array in the year, series, number order the procedure expects.
		try (final PreparedStatement ps = getConnection().prepareStatement("CALL FRM_PRESUPLIN ('CANONES',?)")) {
			final XArray r = new XArray();
			r.add(budgetForm.year.getObject());
			r.add(budgetForm.series.getObject());
			r.add(budgetForm.number.getObject());
			ps.setObject(1, r);
			ps.executeUpdate();
		}
	}

	/** {@code true} si el usuario puede modificar las condiciones de venta. */
	final boolean canChangeConditions() {
		return getApp().getPermissions().isAllowed("CAMBIAR_CONDICIONES_VENTAS");
	}

	/**
	 * Prepara el procedimiento almacenado de los menús de presupuestos
	 * ({@code PRESUPUESTOS_MENU(sentencia, ?)}); el segundo argumento lo carga
	 * {@link #buildMenuArray(PreparedStatement)} antes de ejecutarlo.
	 */
	PreparedStatement prepareMenuStatement(final String statement) throws SQLException {
		// Parameter 2 stays unset here; buildMenuArray must be called before the statement runs.
		PreparedStatement ps = getConnection().prepareStatement("CALL PRESUPUESTOS_MENU (?,?)");
		ps.setObject(1, statement);
		return ps;
	}

	/**
	 * Devuelve un array de argumentos con la clave (año, serie y número) del presupuesto actual,
	 * que se carga como segundo argumento del procedimiento almacenado
	 * (véase {@link #prepareMenuStatement(String)}). El que lo solicita añade después sus datos.
	 */
	XArray buildMenuArray(final PreparedStatement ps) throws SQLException {
		XArray r = new XArray();
		r.add(budgetForm.year.getObject());
		r.add(budgetForm.series.getObject());
		r.add(budgetForm.number.getObject());
		// The array is set as parameter 2 before the caller adds more items; callers add their
		// data to the returned array afterwards, so the order of their additions is the order the
		// procedure reads.
		ps.setObject(2, r);
		return r;
	}

	/** Monta el formulario de la cabecera de presupuestos. */
	protected BudgetForm createHeader() {
		return new BudgetForm(this, true);
	}

	/** Monta la tabla de líneas de presupuestos. */
	protected BudgetLinesForm createLines() {
		return new BudgetLinesForm(this, true);
	}

	/**
	 * Enlaza el cambio con la moneda del presupuesto: al cambiar la moneda, el cambio pasa a ser el
	 * último de esa moneda en CAMBIOS (1 para la moneda propia, la 1). El foco pasa del importe a la
	 * moneda y de esta al cambio.
	 */
	void linkCurrency(final DecimalField rate, final TextField currency, final DecimalField amount) {
		FormUtils.setFocusChain(amount, currency, rate);
		currency.onChange(advance -> {
			Integer code = currency.getValue();
			if (code == null)
				return true;
			if (code == 1) {
				rate.setDecimal(BigDecimal.ONE);
				return true;
			}
			try (PreparedStatement ps = getConnection().prepareStatement(
					"SELECT CAMBIO FROM CAMBIOS WHERE MONEDA=? ORDER BY FECHA DESC")) {
				ps.setObject(1, code);
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					rate.setDecimal(rs.getBigDecimal("CAMBIO"));
				return true;
			} catch (SQLException e) {
				Dialogs.showError(this, e);
				return false;
			}
		});
	}

	/** {@code true} si el usuario puede ver las comisiones de los representantes. */
	final boolean canViewRepresentativeCommissions() {
		return getApp().getPermissions().isAllowed("VER_COMISIONES_REPRESENTANTES");
	}

}
