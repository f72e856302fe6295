/*
 * Edits purchase forecast records of the COMPREVISION table inside a PurchaseForecastForm. The
 * constructor creates the input fields and registers them under their column names, together with
 * the key, search fields, lookups, defaults and a units check. It then lays them out in a header
 * and two tabs. Field sizes and the scaled units field read the owner's company and parameters, so
 * those must be set before this editor is built.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ObjectHolder;
import lib.util.XDate;

class ForecastEditor extends BaseForm {

  private TextField code;
  private TextField article;
  private TextField articleName;
  private DecimalField units;
  private TextField provider;
  private TextField providerName;
  private TextField user;
  private TextField date;
  private TextField deliveryDate;
  private TextField customer;
  private TextField customerName;
  private TextAreaPanel notes;

  final PurchaseForecastForm owner;

  ForecastEditor(PurchaseForecastForm owner) {
    super(owner, "COMPREVISION", "Previsiones de compra");
    this.owner = owner;
    this.code = new NumberField(6);
    this.article = new TextField(15);
    this.articleName = new TextField(45);
    this.units = new ScaledNumberField(6, owner.parameters, false);
    this.provider = new NumberField(owner.company.getCodeLength());
    this.providerName = new TextField(40);
    this.user = new TextField(15);
    this.date = new DateField();
    this.deliveryDate = new DateField();
    this.customer = new NumberField(owner.company.getCodeLength());
    this.customerName = new TextField(40);
    this.notes = new TextAreaPanel();
    enableEditing(true);

    setupFields();
    buildLayout();
  }

  private void setupFields() {
    // Only the fields put here map to record columns; the three name fields are filled by the
    // lookups below and are not stored.
    FieldMap fields = getFields();
    fields.put("CODIGO", code);
    fields.put("ARTICULO", article);
    fields.put("UNIDADES", units);
    fields.put("PROVEEDOR", provider);
    fields.put("USUARIO", user);
    fields.put("FECHA", date);
    fields.put("FENTREGA", deliveryDate);
    fields.put("CLIENTE", customer);
    fields.put("OBSERV", notes);

    setPrimaryKey("CODIGO");
    setSearchFields("CODIGO,ARTICULO,PROVEEDOR");

    FieldMap articleFields = new FieldMap();
    articleFields.put("CODIGO", article);
    articleFields.put("NOMBRE", articleName);
    // Entering an article code fills both the code and its NOMBRE, which goes into articleName,
    // from ARTICULOS.
    addLookup("CODIGO", articleFields, "ARTICULOS", "ARTICULO", "Artículo");

    BindingHelper.bindLookup(this, "PROVEEDOR", providerName, "PROVEEDORES", "Proveedor");
    BindingHelper.bindNamedLookup(this, customer, customerName, "CLIENTES", "Cliente");

    // New records take the session's user code, and the field stays read-only so it cannot be
    // changed by hand.
    setDefault((ObjectHolder) user, (Object) getAppContext().getSession().getUserCode());
    setEditable(user, false);
    setLabel(article, "Artículo");
    setDefault(date, XDate.CURRENT);
    setLabel(units, "Unidades");
    addValidator(units, () -> {
      // Zero or negative units are rejected, so 0 fails and any positive amount passes.
      if (units.getValue().signum() <= 0) {
        throw new SQLException("Las unidades deben ser mayores que 0.");
      }
    });
  }

  private void buildLayout() {
    FormPanel2 mainPanel = new FormPanel2();
    mainPanel.setBorder(new FormBorder());
    // The header row shows the code with the user field beside it, above the tabs.
    mainPanel.addLabeledFieldWithTag("Código:", code, "  Usuario:");
    mainPanel.addField(user);
    FormUtils.setFocusOrder(code, new JComponent[] {article});

    FormPanel2 datosPanel = new FormPanel2();
    datosPanel.setBorder(new FormBorder());
    datosPanel.addLabeledPair("Artículo:", article, articleName);
    datosPanel.addSpacing(4);
    datosPanel.addLabeledField("Unidades:", units);
    datosPanel.addLabel("  Fecha:");
    datosPanel.addField(date);
    datosPanel.addLabel("  Fecha entrega:");
    datosPanel.addField(deliveryDate);
    datosPanel.addSpacing(4);
    datosPanel.addLabeledPair("Proveedor:", provider, providerName);
    datosPanel.addLabeledPair("Cliente:", customer, customerName);
    datosPanel.setIcon(AppIcons.FORM);

    // Sets the focus order on the owning window, not on this form.
    owner.setFocusOrder(new JComponent[] {customer});

    TabbedPane tabbedPane = new TabbedPane();
    tabbedPane.addTab("Datos", datosPanel);
    tabbedPane.addTab("Observaciones", notes);

    getMainPanel().add(mainPanel, BorderLayout.NORTH);
    getMainPanel().add(tabbedPane, BorderLayout.CENTER);
  }

}
