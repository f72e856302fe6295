/*
 * Header form for PROYECTOS that edits a project's code, name, client, hidden flag and notes, and
 * acts as the master that the project tabs follow. ProjectPanel creates this form first, then the
 * tabs, and only after that calls buildLayout. buildLayout gathers the tabs' grids and panels into
 * nested tab sets below the header fields. load is overridden to fill a PROYECTOS report's filter
 * with the current code and name and run it.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Ficha de cabecera de un proyecto.
 */
class ProjectForm extends BaseForm {

  private TextField codeField = new NumberField(6);
  private TextField nameField = new TextField(40);

  private TextField clientField;
  private TextField clientDescField;

  private TextAreaPanel notesField;
  private CheckBox hiddenCheck;

  final ProjectPanel project;

  /**
   * El constructor.
   */
  ProjectForm(ProjectPanel panel) {
    super(panel, "PROYECTOS", "Proyectos");

    project = panel;

    // The client field's width follows the company's code length.
    clientField = new NumberField(project.company.getCodeLength());
    clientDescField = new TextField(40);
    notesField = new TextAreaPanel(2, 2);
    hiddenCheck = new CheckBox("Ocultar proyecto en búsquedas");

    s(true);

    buildFields();
  }

  /**
   * Construye y dispone los campos de la ficha.
   */
  private void buildFields() {
    FieldMap fields = getFieldMap();
    fields.put("CODIGO", codeField);
    fields.put("NOMBRE", nameField);
    fields.put("CLIENTE", clientField);
    // OCULTO is the flag that ProjectPanel.buildTable filters with NOT OCULTO, so checking it
    // removes the project from that table.
    fields.put("OCULTO", hiddenCheck);
    fields.put("OBSERV", notesField);

    setKeyFields("CODIGO");

    setSearchColumnNames("CODIGO,NOMBRE");

    setLabel(nameField, "Nombre");

    // Ties the client code to CLIENTES so that clientDescField shows the client's name; the
    // description field is not in the field map.
    BindingHelper.bind(this, clientField, clientDescField, "CLIENTES", "Cliente");
  }

  /**
   * Construye los paneles/tablas dependientes.
   */
  final void buildLayout() {
    FormPanel2 fp = new FormPanel2();
    fp.setBorder(new FormBorder());
    fp.addRow("C\u00f3digo:", codeField);
    fp.addRow("  Descripci\u00f3n:", nameField);
    fp.addGap(2);
    fp.addRow("Cliente:", clientField, clientDescField);
    fp.addRow("  ", hiddenCheck);

    TabbedPane mainTabs = new TabbedPane();

    // Reads the expenses, follow-up and documents tabs from ProjectPanel; if this ran before
    // createTabs had assigned those fields, these calls would throw NullPointerException.
    TabbedPane projectTabs = new TabbedPane();
    projectTabs.addTab("Observaciones", notesField);
    projectTabs.addTab(" Gastos ", project.expensesTab.createPanel());
    projectTabs.addTab("Seguimiento", project.followUpTab.createPanel());
    projectTabs.addTab("Documentos", project.documentsTab.buildDocumentsPanel());
    mainTabs.addTab(" Datos ", projectTabs);

    TabbedPane procurementTabs = new TabbedPane();
    // The purchase and sales tabs, along with notices and jobs, contribute only their grids.
    procurementTabs.addTab("Pedidos", project.purchaseOrdersTab.getGrid());
    procurementTabs.addTab("Albaranes", project.purchaseDeliveryTab.getGrid());
    mainTabs.addTab(" Compras ", procurementTabs);

    TabbedPane salesTabs = new TabbedPane();
    salesTabs.addTab("Presupuestos", project.quotesTab.getGrid());
    salesTabs.addTab("Pedidos", project.salesOrdersTab.getGrid());
    salesTabs.addTab("Albaranes", project.salesDeliveryTab.getGrid());
    salesTabs.addTab("Contratos", project.contractsTab.getGrid());
    mainTabs.addTab(" Ventas ", salesTabs);

    mainTabs.addTab(" Avisos ", project.noticesTab.getGrid());
    mainTabs.addTab("Trabajos", project.jobsTab.getGrid());

    getContentPanel().add(fp, BorderLayout.NORTH);
    getContentPanel().add(mainTabs, BorderLayout.CENTER);
  }

  @Override
  public void load() throws EOFException, FileNotFoundException,
	InterruptedIOException, UnsupportedEncodingException,
	SocketException, SQLException {
      
    // Instead of reading a record, this builds a PROYECTOS report, copies the current code and
    // name into its filter as PROYECTO and NOMBRE, and runs it immediately.
    ReportBase reportSource = getContext().newReportObject("PROYECTOS");

    FieldMap filter = reportSource.getFilterDialog().getFields();
    filter.put("PROYECTO", codeField.getObject());
    filter.put("NOMBRE", nameField.getObject());

    reportSource.runNow();
  }
}
