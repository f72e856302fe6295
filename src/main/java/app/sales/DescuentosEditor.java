/*
 * Edits the article discount rows of TARIFASDTO for the tariff selected in the owner's
 * TarifaEditor, which is set as master. Rows are keyed by TARIFA and ARTICULO and hold three
 * discount fields, stored together as DESCUENTO, plus a date. Choosing an article fills its name,
 * its family and its first discount. The family code then drives a second relation to FAMILIAS,
 * whose discount goes through ValorDescuentoCampo; that holder ignores a new value while it
 * already holds one. The constructor sets up fields before table columns, and crearPanel must run
 * after that.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

public class DescuentosEditor extends BaseAccessPanel {

  private TextField articuloCodigo = new TextField(15);
  private TextField articuloNombre = new TextField(45);
  private TextField fecha = new DateField();
  private DecimalField dto1 = new DecimalField(4, 2, false);
  private DecimalField dto2 = new DecimalField(4, 2, false);
  private DecimalField dto3 = new DecimalField(4, 2, false);
  /**
   * DESCUENTO is stored from this group built over the three percentage fields, not from any
   * single one of them.
   */
  private ObjectHolder descuento = new DiscountGroup(dto1, dto2, dto3);

  final TarifaEspecialDialog owner;

  protected DescuentosEditor(TarifaEspecialDialog owner) {
    super(owner, "TARIFASDTO", "Descuentos");
    this.owner = owner;
    inicializar();
  }

  protected void inicializar() {
    configurarCampos();
    crearTabla();
  }

  protected void definirCampos(FieldMap fields) {
    fields.addKey("TARIFA");
    fields.put("ARTICULO", articuloCodigo);
    fields.put("DESCUENTO", descuento);
    fields.put("DTO1", dto1);
    fields.put("DTO2", dto2);
    fields.put("DTO3", dto3);
    fields.put("FECHA", fecha);
  }

  private void configurarCampos() {
    definirCampos(getFields());
    setKeyColumns("TARIFA,ARTICULO");
    setMaster(owner.tarifas);
    // Receives the article's family code from the ARTICULOS lookup. It is the key that links that
    // lookup to the FAMILIAS relation below.
    MutableValueHolder familia = new MutableValueHolder();
    FieldMap campos = new FieldMap();
    campos.put("CODIGO", articuloCodigo);
    campos.put("NOMBRE", articuloNombre);
    campos.put("FAMILIA", familia);
    // The article's DESCUENTO1 is chained into dto1 with a null copy value.
    campos.put("DESCUENTO1", new DefaultChainedValueHolder(dto1, null));
    addLookupRelation("CODIGO", campos, "ARTICULOS", "Art\u00edculo");
    // descuento de la familia
    ValorDescuentoCampo fv = new ValorDescuentoCampo(this, dto1, Numbers.ZERO);
    campos = new FieldMap();
    campos.put("CODIGO", familia);
    campos.put("DESCUENTO1", fv);
    addRelation("CODIGO", campos, "FAMILIAS");
    setInitialValue(dto1, Numbers.ZERO);
    setInitialValue(dto2, Numbers.ZERO);
    setInitialValue(dto3, Numbers.ZERO);
  }

  private void crearTabla() {
    ColumnSet cols = createColumns(9);
    cols.addKeyColumn("ARTICULO", "Art\u00edculo", 15, "TARIFA,ARTICULO");
    // The name column is taken from the lookup's name field through columnOf, not from a
    // TARIFASDTO column.
    cols.addLinkedColumn(columnOf(articuloNombre), "Nombre", 15);
    cols.addDecimalColumn("DESCUENTO", " % Dto ", 4, 2);
    cols.addColumn("FECHA", "Fecha");
  }

  final JComponent crearPanel() {
    FormPanel2 booking = new FormPanel2();
    booking.setBorder(new FormBorder());
    booking.addRow("Art\u00edculo:", articuloCodigo, articuloNombre);
    // The three discounts share one row: dto1 and dto2 come with the label, then dto3, the % text
    // and the date are appended.
    booking.addRow("Descuentos:", dto1, dto2);
    booking.addComponent(dto3);
    booking.addText("%    Fecha:");
    booking.addComponent(fecha);
    booking.addComponent(AppIcons.FILLER);
    owner.registerComponents(new JComponent[]{fecha});
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTablePanel(), BorderLayout.CENTER);
    panel.add(booking, BorderLayout.SOUTH);
    return panel;
  }

}
