/*
 * Builds the options dialog for the article profit report. Its fields are created first, and each
 * one is registered under a parameter key so the base window can collect it into a FieldMap. Code
 * fields are bound to name lookups, and everything is laid out in three tabs. The constructor
 * needs a fixed order: create fields, add choice options and listeners, register keys, defaults
 * and the validator, then lay out. The owner report's four classification boxes are both
 * registered and placed here, and prepareRun refreshes them before each run.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JPanel;

/**
 * Dialog for the options of an ArticleProfitReport.
 * @see ArticleProfitReport
 */
public class ArticleProfitOptions extends BaseWindow3 {

	ArticleProfitOptions(ArticleProfitReport r) {	
		super(r, "INFBENEFART");
		owner = r;
        // owner must be assigned on the line above first, because this reads owner.params.
        representativeCode = new NumberField(owner.params.getCompanyCode());
        representativeName = new TextField(40);
        deliveryNotes = new CheckBox("Albaranes");
        tickets = new CheckBox("Tickets");
        jobs = new CheckBox("Trabajos");
		grossAmounts = new CheckBox("Calcular importes brutos");
		detailFamilies = new CheckBox("Detallar familias");
		detailArticles = new CheckBox("Detallar artículos");
		profitOnSales = new CheckBox("Beneficio sobre ventas");
		includeSelection = new CheckBox("Incluir selección en listado");
		situation = new ChoiceField(true);
		familyOrder = new ChoiceField("Ordenación familias");
		articleOrder = new ChoiceField("Ordenación artículos");
		// setupItems adds the "F" option before registerParameters makes it the default for
		// situation, and buildLayout runs last so that every field it places already exists.
		setResizable(true); setupItems();
		registerParameters(); buildLayout();
	}
	
	private void setupItems() {
		situation.addOption("Pendientes", "P");
		situation.addOption("Facturados", "F");
		familyOrder.addBlank();
		familyOrder.addOption("Código", "C");
		familyOrder.addOption("Nombre", "N");
		familyOrder.addOption("ABC unidades", "U");
		familyOrder.addOption("ABC beneficios", "B");
		familyOrder.addOption("ABC % beneficios", "%");
		articleOrder.addBlank();
		articleOrder.addOption("Código", "C");
		articleOrder.addOption("Nombre", "N");
		articleOrder.addOption("ABC unidades", "U");
		articleOrder.addOption("ABC beneficios", "B");
		articleOrder.addOption("ABC % beneficios", "%");
		
		// At least one of families and articles stays detailed.
		detailFamilies.addItemListener(e -> {
			// The family order choice can only be used while families are detailed.
			boolean b = detailFamilies.isSelected();
			familyOrder.setEnabled(b);
			if (!b && !detailArticles.isSelected()) detailArticles.setSelected(true);
		});
		
		// Besides enforcing the rule above, this listener rewrites the title. For example,
		// unticking articles while families stay ticked gives "Informe de beneficios de familias".
		detailArticles.addItemListener(e -> {
			boolean b = detailArticles.isSelected();
			articleOrder.setEnabled(b);
			if (!b && !detailFamilies.isSelected()) detailFamilies.setSelected(true);
			String s = b ? "artículos" : "familias";
			title.setValue("Informe de beneficios de " + s);
		});
	}
	
	/**
	 * createQuery passes the map's values from position 1 up to the position of "TRABAJOS" as
	 * procedure arguments. Adding, removing or moving a register call before "TRABAJOS" can
	 * therefore change that argument list.
	 */
	private void registerParameters() {
		register("FECHAINI", startDate); register("FECHAFIN", endDate);
        register("FACFECHAINI", invoiceStartDate);
        register("FACFECHAFIN", invoiceEndDate);
		register("ARTINI", articleStart); register("ARTFIN", articleEnd);
		register("FAMILIA", familyCode); register("ALMACEN", warehouseCode); register("REPRESENTANTE", representativeCode);
		register("SITUACION", situation); register("IMPBRUTOS", grossAmounts); 
		register("DETALLFAM", detailFamilies); register("DETALLART", detailArticles);
		register("BENEFVENT", profitOnSales); register("ORDENFAM", familyOrder); register("ORDENART", articleOrder);
        register("ALBARANES", deliveryNotes); register("TICKETS", tickets); register("TRABAJOS", jobs);
        register("SELECCION", includeSelection); register("TITULO", title);
		// The looked-up names go into the map under "_NOM" keys through addField instead of
		// register, after "TITULO" and so past the "TRABAJOS" cutoff used by createQuery.
		FieldMap q = getFields();
		q.addField("ARTINI_NOM", articleStartName);
		q.addField("ARTFIN_NOM", articleEndName);
		q.addField("FAMILIA_NOM", familyName);
		q.addField("ALMACEN_NOM", warehouseName);
		q.addField("REPRESENTANTE_NOM", representativeName);
		// Each code field is tied to its name field, a lookup table and a caption. The
		// representative uses the static BindingHelper variant with the same argument pattern.
		bindLookup(articleStart, articleStartName, "ARTICULOS", "Artículo inicio");
		bindLookup(articleEnd, articleEndName, "ARTICULOS", "Artículo fin");
		bindLookup(familyCode, familyName, "FAMILIAS", "Familia");
		bindLookup(warehouseCode, warehouseName, "ALMACENES", "Almacén");
		BindingHelper.bindLookup(this, 
            representativeCode, representativeName, "REPRESENTANTES", "Representante");
		// The bits and list field of each owner box are registered here, although createQuery
		// reads getBits and getList straight from the boxes.
		register("ARTTIPOS_BIT", owner.articleTypes.getBitsField());
		register("ALBSERIES_BIT", owner.saleSeries.getBitsField());
		register("DEPARTAMENTOS_BIT", owner.departments.getBitsField());
		register("FACSERIES_BIT", owner.invoiceSeries.getBitsField());
		register("ARTTIPOS", owner.articleTypes.getListField());
		register("ALBSERIES", owner.saleSeries.getListField());
		register("DEPARTAMENTOS", owner.departments.getListField());
		register("FACSERIES", owner.invoiceSeries.getListField());
        // Every document kind, both detail levels, profit on sales and include selection start
        // ticked, and situation starts on "F". Gross amounts gets no default.
        setDefault(deliveryNotes, true); setDefault(tickets, true); setDefault(jobs, true);
		setDefault(detailFamilies, true); setDefault(detailArticles, true);
		setDefault(profitOnSales, true); setDefault(includeSelection, true);
		setDefault(situation, "F");
        // With the defaults both detail flags are set, so choosing the "Excel" destination makes
        // this validator throw until one of them is unticked. The error is raised as an
        // SQLException that carries the message.
        addValidator(() -> {
            FieldMap p = getFields();
            if (owner.getDestination().equals("Excel") && p.flag("DETALLART") && p.flag("DETALLFAM")) throw new
                SQLException("Cuando el destino es Excel, sólo se pueden detallar o " +
                "bien los artículos, o bien las familias.");
        });
	}
	
	/**
	 * The first tab, "Datos", holds the dates, document kinds, invoice dates and order choices,
	 * then the article range, then the location codes beside the flags, then title and
	 * destination. The article types box gets a tab of its own, and the three remaining owner
	 * boxes share the last tab.
	 */
	private void buildLayout() {
		FormPanel2 dates = new FormPanel2();
		dates.setBorder(new FormBorder());
		dates.addItem("Fecha inicio:");
		dates.addItem(startDate);
		dates.addItem("Fecha fin:");
		dates.addItem(endDate); 		
        FormPanel2 docs = new FormPanel2();
        docs.setBorder(new FormBorder());
        docs.addItem(tickets); docs.addItem(deliveryNotes); docs.addItem(jobs);
        docs.addSpace(4); docs.addItem("Situación");
        docs.addItem(situation);       
        FormPanel2 invBox = new FormPanel2();
        invBox.setBorder(new FormBorder());
        invBox.addItem("Factura"); invBox.addItem("Fecha inicio:");
        invBox.addItem(invoiceStartDate); invBox.addItem("Fecha fin:");
        invBox.addItem(invoiceEndDate);
		SplitPanel column1 = new SplitPanel(false);
		column1.add(dates); column1.add(docs); column1.add(invBox);
		column1.add(articleOrder); column1.add(familyOrder, 1);
		FormPanel2 articles = new FormPanel2();
		articles.setBorder(new FormBorder("Artículos"));
		articles.addRange("Inicio:", articleStart, articleStartName);
		articles.addRange("Fin:", articleEnd, articleEndName);
		FormPanel2 loc = new FormPanel2();
		loc.setBorder(new FormBorder());
		loc.addItem("Familia:"); loc.addItem(familyCode); loc.addFill(familyName);
		loc.addItem("Almacén:"); loc.addItem(warehouseCode); loc.addFill(warehouseName);
		loc.addItem("Representante:"); loc.addItem(representativeCode); loc.addFill(representativeName);
		FormPanel2 flags  = new FormPanel2();
		flags.setBorder(new FormBorder());
		flags.addItem(grossAmounts); flags.addItem(detailArticles);
		flags.addItem(detailFamilies); flags.addItem(profitOnSales);
		flags.addItem(includeSelection);
		JPanel column2 = new JPanel(new BorderLayout());
		column2.add(loc, "West"); column2.add(flags, "Center");
		FormPanel2 output = new FormPanel2();
		output.setBorder(new FormBorder());
		output.addLabeled("Título:", title);
		output.addLabeled("Destino:", owner.createDestinationField(true));
		SplitPanel n1 = new SplitPanel(true);
		n1.add(column1); n1.add(articles);
		n1.add(column2); n1.add(output, 1);
		SplitPanel n2 = new SplitPanel(false);
		n2.add(owner.saleSeries, 1);
		n2.add(owner.departments, 1);
		n2.add(owner.invoiceSeries, 1);
		TabbedPane tp = new TabbedPane();
		tp.addTab("Datos", n1);
		tp.addTab("Clasificación de artículos", owner.articleTypes);
		tp.addTab("Series y departamentos", n2);		
		// The header panel sits above the tab pane in the content pane.
		getContentPane().add(createHeaderPanel(), "North");
		getContentPane().add(tp, "Center");
	}

	{
		// This runs before the constructor body, so these fields are ready for registerParameters
		// and buildLayout. The NumberField assigned to warehouseCode is stored in a TextField
		// field.
		startDate = new DateField(); endDate = new DateField();
		invoiceStartDate = new DateField(); invoiceEndDate = new DateField();
		articleStart = new TextField(15); articleStartName = new TextField(45);
		articleEnd = new TextField(15); articleEndName = new TextField(45);
		familyCode = new TextField(10); familyName = new TextField(30);
		warehouseCode = new NumberField(3); warehouseName = new TextField(37);
		title = new TextField(60);
	}
	
	/**
	 * The four classification boxes are refreshed only after base preparation succeeds; an
	 * exception from super.prepareRun leaves them untouched.
	 */
	@Override
	public void prepareRun() throws ValidationException,
            EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
		super.prepareRun();
		owner.articleTypes.refresh();
		owner.saleSeries.refresh();
		owner.departments.refresh();
		owner.invoiceSeries.refresh();
	}
	
	/**
	 * This is the report that opened the dialog. It supplies params, the classification boxes, the
	 * destination field and getDestination.
	 */
	final ArticleProfitReport owner;
	private DateField startDate;
	private DateField endDate;
    private DateField invoiceStartDate;
    private DateField invoiceEndDate;
	private TextField articleStart;
	private TextField articleStartName;
	private TextField articleEnd;
	private TextField articleEndName;
	private TextField familyCode;
	private TextField familyName;
	private TextField warehouseCode;
	private TextField warehouseName;
	private TextField representativeCode;
	private TextField representativeName;
	private CheckBox deliveryNotes;
    private CheckBox tickets;
    private CheckBox jobs;
	private CheckBox grossAmounts;
	private CheckBox detailFamilies;
	private CheckBox detailArticles;
	private CheckBox profitOnSales;
	private CheckBox includeSelection;
	private ChoiceField situation;
	private ChoiceField familyOrder;
	private ChoiceField articleOrder;
	private TextField title;
}
