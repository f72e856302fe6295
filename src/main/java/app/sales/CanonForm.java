/*
 * Edits the CANONES rows of the article in the editor's main page; each row names a canon article,
 * a calculation type, a factor and four flags. The constructor sets the choice options, binds the
 * columns, adds the ARTICULOS lookup for the canon name and a factor validator, sets defaults and
 * builds the table, so createPanel only lays out widgets that are already bound.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Formulario Cánones.
 */
class CanonForm extends BaseAccessPanel
{
  /** Canon. */
  private TextField canon = new TextField(15);

  /** Nombre del canon. */
  private TextField canonName = new TextField(43);

  /** Tipo de cálculo. */
  private ChoiceField canonType = new ChoiceField(false);

  /** Factor de cálculo. */
  private DecimalField factor = new DecimalField(5, 3, false);

  private CheckBox purchaseFlag = new CheckBox("Compra");
  private CheckBox saleFlag = new CheckBox("Venta");
  private CheckBox invisibleFlag = new CheckBox("Invisible");
  private CheckBox valueSaleFlag = new CheckBox("Valorar venta");

  /** Editor de artículos. */
  final ArticleEditor owner;

  /**
   * Crea un formulario de cánones.
   * @param owner Editor de artículos.
   */
  CanonForm( ArticleEditor owner )
  {
    super(owner, "CANONES", "Cánones");
    this.owner = owner;

    // A blank option comes first, ahead of the stored codes %, U and A shown with their labels.
    this.canonType.addBlank();
    this.canonType.addOption("% Precio", "%");
    this.canonType.addOption("Unitario", "U");
    this.canonType.addOption("Acumulado", "A");

    FieldMap fields = getFields();
    fields.add("ARTICULO");
    fields.put("CANON", this.canon);
    fields.put("TIPO", this.canonType);
    fields.put("FACTOR", this.factor);
    fields.put("COMPRA", this.purchaseFlag);
    fields.put("VENTA", this.saleFlag);
    fields.put("INVISIBLE", this.invisibleFlag);
    fields.put("VALVENTA", this.valueSaleFlag);
    setKeyColumns("ARTICULO,CANON");
    setMasterForm(owner.mainPage);
    addLookup(canon, this.canonName, "ARTICULOS", "Canon");
    setDefault(factor, Numbers.ZERO);
    // Only types % and A need a nonzero factor: type A with factor 0.000 is rejected, while U, or
    // a blank type, accepts the zero default.
    addValidator(this.factor, () ->
    {
      try
      {
        BigDecimal value = factor.getDecimal();
        String type = (String)canonType.getObject();
        if (("%".equals(type) || "A".equals(type)) && value.signum() == 0)
          throw new SQLException("El factor debe ser mayor que cero.");
      }
      catch (Throwable e)
      {
        // The lambda cannot declare SQLException, so it is rethrown unchecked.
        throw sneakyThrow(e);
      }
    });

    // Ámbito.
    setDefaultValue(this.purchaseFlag, true);
    // Purchase, sale and value-sale start ticked; Invisible gets no default here.
    setDefaultValue(this.saleFlag, true);

    setDefaultValue(this.valueSaleFlag, true);

    // Ticking Invisible clears Valorar venta, while unticking it leaves that box as it is.
    this.invisibleFlag.addActionListener(event -> { if (this.invisibleFlag.isSelected()) this.valueSaleFlag.setSelected(false); });

    // Tabla.
    ColumnSet s = getTable();
    s.addSortableTextColumn("CANON", "Canon", 15, "ARTICULO,CANON");
    s.addNameColumn(lookupColumn(this.canonName), "Nombre", 35);
    s.addTextColumn("TIPO", "T", 1);
    s.addDecimalColumn("FACTOR", " Factor ", 5, 3);
  }

  /**
   * Construye el panel.
   * @return Panel.
   */
  final JComponent createPanel()
  {
    FormPanel form = new FormPanel();
    form.setBorder(new FormBorder());

    form.addPairRow("Canon:", this.canon, this.canonName);
    form.nextRow(2);
    form.addRow("Tipo:", this.canonType);
    form.appendLabel("  Factor:");
    form.appendField(this.factor);

    form.addPairRow("Ámbito:", this.purchaseFlag, this.saleFlag);
    form.appendLabeledField("  ", this.invisibleFlag);
    form.appendLabeledField("  ", this.valueSaleFlag);

    form.appendButton(AppIcons.ACTION);
    owner.setLastFields(new JComponent[]{this.valueSaleFlag});

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTable(), BorderLayout.CENTER);
    panel.add(form, BorderLayout.SOUTH);
    return panel;
  }

  /** Relanza la excepción sin tener que declararla. */
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown )
    throws T
  {
    // The unchecked cast to T lets the original exception escape unwrapped; the RuntimeException
    // return type only lets callers write throw.
    throw (T)thrown;
  }
}
