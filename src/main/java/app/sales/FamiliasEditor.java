/*
 * Edits the per-family discount rows of TARIFASFAM for the tariff chosen in the owner's
 * TarifaEditor, which is set as master. Rows are keyed by TARIFA and FAMILIA and hold a discount
 * and a date. The constructor maps the fields and adds the FAMILIAS lookup before it defines the
 * table columns. crearPanel then places the table above an entry form.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.DefaultChainedValueHolder;

class FamiliasEditor extends BaseAccessPanel {

  private TextField familiaCodigo = new TextField(10);
  private TextField familiaNombre = new TextField(30);
  private TextField fecha = new DateField();
  private DecimalField descuento = new DecimalField(4, 2, false);

  final TarifaEspecialDialog owner;

  FamiliasEditor(TarifaEspecialDialog owner) {
    super(owner, "TARIFASFAM", "Familias");
    this.owner = owner;
    configurarCampos();
  }

  private void configurarCampos() {
    configurarRelacion();
    crearTabla();
  }

  private void definirCampos(FieldMap fields) {
    fields.addKey("TARIFA");
    fields.put("FAMILIA", familiaCodigo);
    fields.put("DESCUENTO", descuento);
    fields.put("FECHA", fecha);
  }

  private void configurarRelacion() {
    definirCampos(getFields());
    setKeyColumns("TARIFA,FAMILIA");
    setMaster(owner.tarifas);
    FieldMap campos = new FieldMap();
    campos.put("CODIGO", familiaCodigo);
    campos.put("NOMBRE", familiaNombre);
    // The family's DESCUENTO1 is chained into the discount field with zero as copy value, matching
    // the zero initial value set just after.
    campos.put("DESCUENTO1", new DefaultChainedValueHolder(descuento, Numbers.ZERO));
    addLookupRelation("CODIGO", campos, "FAMILIAS", "Familia");
    setInitialValue(descuento, Numbers.ZERO);
  }

  private void crearTabla() {
    ColumnSet cols = createColumns(9);
    cols.addKeyColumn("FAMILIA", "Familia", 10, "TARIFA,FAMILIA");
    // The name column comes from the lookup's name field, not from a stored column of TARIFASFAM.
    cols.addLinkedColumn(columnOf(familiaNombre), "Nombre", 30);
    cols.addDecimalColumn("DESCUENTO", " % Dto ", 4, 2);
    cols.addColumn("FECHA", "Fecha");
  }

  final JComponent crearPanel() {
    FormPanel2 booking = new FormPanel2();
    booking.setBorder(new FormBorder());
    booking.addRow("Familia:", familiaCodigo, familiaNombre);
    booking.addRowWithText("Descuento:", descuento, "%");
    booking.addText("   Fecha:");
    booking.addComponent(fecha);
    booking.addComponent(AppIcons.FILLER);
    // Only the date field is handed to the owner's component registration.
    owner.registerComponents(new JComponent[]{fecha});
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTablePanel(), BorderLayout.CENTER);
    panel.add(booking, BorderLayout.SOUTH);
    return panel;
  }

}
