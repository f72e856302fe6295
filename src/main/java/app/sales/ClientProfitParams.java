/*
 * Builds the parameter window for the client profit report. It creates the input fields, fills the
 * choice lists, binds each field to a named report parameter with its default, and lays everything
 * out in four tabs. The owning report's five type filters are bound as parameters and also placed
 * directly as tab contents, so the filters the user edits are the objects the report reads when it
 * builds its query. Two listeners stop a project code and the tickets box from being set together.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

class ClientProfitParams extends BaseWindow3 {
	/**
	 * The owner is kept with its concrete type because the field widths come from owner.settings
	 * and the later steps reach the owner's filters. Client and representative code widths follow
	 * the configured code length; the other widths are fixed.
	 */
	ClientProfitParams(ClientProfitReport report) {
		super(report, "INFBENEFCLI");
		owner = report;
		clientCode = new NumberField(owner.settings.codeLength());
		clientName = new TextField(40);
		representativeCode = new NumberField(owner.settings.codeLength());
		representativeName = new TextField(40);
		projectCode = new NumberField(6);
		projectName = new TextField(40);
		articleCode = new TextField(15);
		articleName = new TextField(45);
		familyCode = new TextField(10);
		familyName = new TextField(30);
		warehouseCode = new NumberField(3);
		warehouseName = new TextField(37);
		titleField = new TextField(60);
		situationChoice = new ChoiceField(true);
		detailChoice = new ChoiceField(true);
		clientOrderChoice = new ChoiceField(true);
		articleOrderChoice = new ChoiceField(true);
		albaranesCheck = new CheckBox("Albaranes");
		ticketsCheck = new CheckBox("Tickets");
		trabajosCheck = new CheckBox("Trabajos");
		grossCheck = new CheckBox("Calcular importes brutos");
		profitCheck = new CheckBox("Beneficio sobre ventas");
		uncodedCheck = new CheckBox("Incluir ventas no codificadas");
		selectionCheck = new CheckBox("Incluir selección en listado");
		orderLabel = new JLabel("Ordenación artículos  ");
		setResizable(true);
		// These three calls must follow the field creation above, since each reads fields that
		// would still be null if called earlier. The date fields are the exception: their
		// declaration initialisers run before this body.
		initChoices();
		bindParameters();
		buildLayout();
	}
	/**
	 * Fills the four choice lists with pairs of display text and stored value. The two order lists
	 * start with an empty option, so an ordering can be left unset; situation and detail have no
	 * empty option.
	 */
	private void initChoices() {
		situationChoice.addOption("Pendientes", "P");
		situationChoice.addOption("Facturados", "F");
		detailChoice.addOption("Artículos", "ARTICULOS");
		detailChoice.addOption("Familias", "FAMILIAS");
		clientOrderChoice.addEmptyOption();
		clientOrderChoice.addOption("Código", "C");
		clientOrderChoice.addOption("Nombre", "N");
		clientOrderChoice.addOption("ABC unidades", "U");
		clientOrderChoice.addOption("ABC beneficios", "B");
		clientOrderChoice.addOption("ABC % beneficios", "%");
		articleOrderChoice.addEmptyOption();
		articleOrderChoice.addOption("Código", "C");
		articleOrderChoice.addOption("Nombre", "N");
		articleOrderChoice.addOption("ABC unidades", "U");
		articleOrderChoice.addOption("ABC beneficios", "B");
		articleOrderChoice.addOption("ABC % beneficios", "%");
		// Keeps the article order list and its label in step with the detail level: with no detail
		// chosen the list is disabled, otherwise the label names articles or families. Only the
		// two values added above can arrive, so any other value is treated as impossible.
		detailChoice.onSelectionChange((ChangeListener) event -> {
			String choice = (String) detailChoice.getObject();
			articleOrderChoice.setEnabled(choice != null);
			if (choice != null) {
				if (choice.equals("ARTICULOS")) {
					orderLabel.setText("Ordenación artículos");
				} else if (choice.equals("FAMILIAS")) {
					orderLabel.setText("Ordenación familias");
				} else {
					throw new AssertionError();
				}
			}
		});
	}
	private void bindParameters() {
		// The order of these binds matters. ClientProfitReport.createQuery passes the values up to
		// TRABAJOS by position to the stored procedure, so inserting, removing or moving a bind
		// before TRABAJOS shifts every later argument. SELECCION and TITULO come after it and are
		// outside that positional run.
		bind("FECHAINI", dateFrom);
		bind("FECHAFIN", dateTo);
		bind("FACFECHAINI", invoiceDateFrom);
		bind("FACFECHAFIN", invoiceDateTo);
		bind("CLIENTE", clientCode);
		bind("REPRESENTANTE", representativeCode);
		bind("PROYECTO", projectCode);
		bind("ARTICULO", articleCode);
		bind("FAMILIA", familyCode);
		bind("ALMACEN", warehouseCode);
		bind("SITUACION", situationChoice);
		bind("DETALLAR", detailChoice);
		bind("ORDENCP", clientOrderChoice);
		bind("ORDENAF", articleOrderChoice);
		bind("IMPBRUTOS", grossCheck);
		bind("BENEFVENT", profitCheck);
		bind("LINEASTXT", uncodedCheck);
		bind("ALBARANES", albaranesCheck);
		bind("TICKETS", ticketsCheck);
		bind("TRABAJOS", trabajosCheck);
		bind("SELECCION", selectionCheck);
		bind("TITULO", titleField);
		FieldMap params = getFieldMap();
		// Name fields are bound under the code's parameter name plus _NOM, so the descriptions
		// travel in the parameter map next to their codes.
		params.bindField("CLIENTE_NOM", clientName);
		params.bindField("ARTICULO_NOM", articleName);
		params.bindField("FAMILIA_NOM", familyName);
		params.bindField("ALMACEN_NOM", warehouseName);
		params.bindField("REPRESENTANTE_NOM", representativeName);
		params.bindField("PROYECTO_NOM", projectName);
		BindingHelper.bindCodeLookup(this, clientCode, clientName,
				"CLIENTES", "Cliente");
		BindingHelper.bindCodeLookup(this, representativeCode, representativeName,
				"REPRESENTANTES", "Representante");
		addLookup(projectCode, projectName, "PROYECTOS", "Proyecto");
		addLookup(articleCode, articleName, "ARTICULOS", "Artículo");
		addLookup(familyCode, familyName, "FAMILIAS", "Familia");
		addLookup(warehouseCode, warehouseName, "ALMACENES", "Almacén");
		// Each of the owner's five filters is bound twice, once for its bit value and once for its
		// code list. createQuery reads the same values straight from the filters.
		bind("CLITIPOS_BIT", owner.clientTypes.bitsField());
		bind("ARTTIPOS_BIT", owner.articleTypes.bitsField());
		bind("ALBSERIES_BIT", owner.saleSeries.bitsField());
		bind("DEPARTAMENTOS_BIT", owner.departments.bitsField());
		bind("FACSERIES_BIT", owner.invoiceSeries.bitsField());
		bind("CLITIPOS", owner.clientTypes.codesField());
		bind("ARTTIPOS", owner.articleTypes.codesField());
		bind("ALBSERIES", owner.saleSeries.codesField());
		bind("DEPARTAMENTOS", owner.departments.codesField());
		bind("FACSERIES", owner.invoiceSeries.codesField());
		// Defaults: all three sale kinds ticked, invoiced situation, article detail, profit on
		// sales, uncoded sales and the selection summary included, and the report's default title.
		setDefault(albaranesCheck, true);
		setDefault(ticketsCheck, true);
		setDefault(trabajosCheck, true);
		setDefault(titleField, owner.getDefaultTitle());
		setDefault(situationChoice, "F");
		setDefault(detailChoice, "ARTICULOS");
		setDefault(profitCheck, true);
		setDefault(uncodedCheck, true);
		setDefault(selectionCheck, true);
		// Tickets are not tied to projects: choosing one clears the other
		onChange(projectCode, () -> {
			if (projectCode.getObject() != null) {
				ticketsCheck.setSelected(false);
			}
		});
		// Ticking tickets empties both project fields; unticking leaves them as they are.
		ticketsCheck.addActionListener(event -> {
			if (ticketsCheck.isSelected()) {
				projectCode.setObject((Object) null);
				projectName.setObject((Object) null);
			}
		});
	}
	/**
	 * Places the fields in bordered form panels and labelled choice panels joined by split panels,
	 * then adds four tabs: the form, the client type filter, the article type filter, and the
	 * series and department filters side by side.
	 */
	private void buildLayout() {
		FormPanel2 dataPanel = new FormPanel2();
		dataPanel.setBorder(new FormBorder());
		dataPanel.addFieldRow("Fecha inicio:", dateFrom);
		dataPanel.addField(" Fin:", dateTo);
		dataPanel.addCodeNameRow("Cliente:", clientCode, clientName);
		dataPanel.addCodeNameRow("Representante:", representativeCode,
				representativeName);
		dataPanel.addCodeNameRow("Proyecto:", projectCode, projectName);
		FormPanel2 articlePanel = new FormPanel2();
		articlePanel.setBorder(new FormBorder());
		articlePanel.addCodeNameRowSpan("Artículo:", articleCode, articleName, 2);
		articlePanel.addCodeNameRowSpan("Familia:", familyCode, familyName, 2);
		articlePanel.addCodeNameRowSpan("Almacén:", warehouseCode, warehouseName, 2);
		articlePanel.addGap(3);
		articlePanel.addCheckRow("", grossCheck);
		articlePanel.append(profitCheck);
		articlePanel.addCheckRow("", uncodedCheck);
		articlePanel.appendText("   ");
		articlePanel.append(selectionCheck);
		articlePanel.addGap(4);
		articlePanel.addSpanningField("Título:", titleField, 2);
		articlePanel.addGap(4);
		articlePanel.addSpanningField("Destino:", owner.getDestinationField(true), 2);
		FormPanel2 situationPanel = new FormPanel2();
		situationPanel.setBorder(new FormBorder());
		situationPanel.append(ticketsCheck);
		situationPanel.append(albaranesCheck);
		situationPanel.append(trabajosCheck);
		situationPanel.addGap(4);
		situationPanel.appendLabel("Situación");
		situationPanel.append(situationChoice);
		FormPanel2 invoicePanel = new FormPanel2();
		invoicePanel.setBorder(new FormBorder());
		invoicePanel.appendLabel("Factura");
		invoicePanel.appendLabel("Fecha inicio:");
		invoicePanel.append(invoiceDateFrom);
		invoicePanel.appendLabel("Fecha fin:");
		invoicePanel.append(invoiceDateTo);
		JPanel detailPanel = new JPanel(new BorderLayout());
		detailPanel.setBorder(new FormBorder());
		detailPanel.add(new JLabel("Detallar"), "North");
		detailPanel.add(detailChoice, "Center");
		JPanel clientOrderPanel = new JPanel(new BorderLayout());
		clientOrderPanel.setBorder(new FormBorder());
		clientOrderPanel.add(new JLabel("Ordenación clientes"),
				"North");
		clientOrderPanel.add(clientOrderChoice, "Center");
		JPanel articleOrderPanel = new JPanel(new BorderLayout());
		articleOrderPanel.setBorder(new FormBorder());
		articleOrderPanel.add(orderLabel, "North");
		articleOrderPanel.add(articleOrderChoice, "Center");
		// optionsSplit stacks situation, invoice dates, detail level, client order and article
		// order; formSplit then joins the data panel, these options and the article panel.
		SplitPanel optionsSplit = new SplitPanel(false);
		optionsSplit.add(situationPanel);
		optionsSplit.add(invoicePanel);
		optionsSplit.add(detailPanel);
		optionsSplit.add(clientOrderPanel);
		optionsSplit.add(articleOrderPanel, 1);
		SplitPanel formSplit = new SplitPanel(true);
		formSplit.add(dataPanel);
		formSplit.add(optionsSplit);
		formSplit.add(articlePanel, 1);
		SplitPanel seriesSplit = new SplitPanel(false);
		seriesSplit.add(owner.saleSeries, 1);
		seriesSplit.add(owner.departments, 1);
		seriesSplit.add(owner.invoiceSeries, 1);
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", formSplit);
		tabs.addTab("Clasificación de clientes", owner.clientTypes);
		tabs.addTab("Clasificación de artículos", owner.articleTypes);
		tabs.addTab("Series y dptos.", seriesSplit);
		getContentPane().add(createHeaderPanel(), "North");
		getContentPane().add(tabs, "Center");
	}
	/**
	 * Runs the base reload first, then refreshes the client-type, article-type, sale-series and
	 * invoice-series filters. An exception from the base reload propagates before any refresh
	 * runs.
	 */
	@Override
	public void reload() throws ValidationException,
			EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException {
		super.reload();
		owner.clientTypes.refresh();
		owner.articleTypes.refresh();
		owner.saleSeries.refresh();
		owner.invoiceSeries.refresh();
	}
	private DateField dateFrom = new DateField();
	private DateField dateTo = new DateField();
	private DateField invoiceDateFrom = new DateField();
	private DateField invoiceDateTo = new DateField();
	private TextField clientCode;
	private TextField clientName;
	private TextField representativeCode;
	private TextField representativeName;
	private TextField projectCode;
	private TextField projectName;
	private TextField articleCode;
	private TextField articleName;
	private TextField familyCode;
	private TextField familyName;
	private TextField warehouseCode;
	private TextField warehouseName;
	private TextField titleField;
	private ChoiceField situationChoice;
	private ChoiceField detailChoice;
	private ChoiceField clientOrderChoice;
	private ChoiceField articleOrderChoice;
	private CheckBox albaranesCheck;
	private CheckBox ticketsCheck;
	private CheckBox trabajosCheck;
	private CheckBox grossCheck;
	private CheckBox profitCheck;
	private CheckBox uncodedCheck;
	private CheckBox selectionCheck;
	private JLabel orderLabel;
	/**
	 * The same report passed to the base constructor, kept for its settings, filters, default
	 * title and destination field.
	 */
	private final ClientProfitReport owner;
}
