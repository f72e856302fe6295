/*
 * Master form for TARIFAS, keyed by CODIGO and searchable by code and name, with lookups for
 * currency and parent tariff. crearPanel lays out the header and embeds the owner's price,
 * discount and family panels as tabs, so those editors must exist before it runs. Before saving, a
 * changed currency other than 1 asks for confirmation, because margins would be lost. After the
 * base save, a currency that differs from MONEDA in getSavedRow clears MARGEN for every TARIFASPRE
 * row of this tariff.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ObjectEquality;

class TarifaEditor extends BaseForm {

  TextField codigo = new TextField(10);
  private TextField nombre = new TextField(30);
  TextField moneda = new NumberField(2);
  private TextField monedaNombre = new TextField(15);
  private TextField padre = new TextField(10);
  private TextField padreNombre = new TextField(30);
  private TextAreaPanel observaciones = new TextAreaPanel();

  final TarifaEspecialDialog owner;

  TarifaEditor(TarifaEspecialDialog owner) {
    super(owner, "TARIFAS", "Tarifas especiales");
    this.owner = owner;
    setEditable(true);
    configurarCampos();
  }

  private void configurarCampos() {
    FieldMap campos = getFields();
    campos.put("CODIGO", codigo);
    campos.put("NOMBRE", nombre);
    campos.put("MONEDA", moneda);
    campos.put("PADRE", padre);
    campos.put("OBSERV", observaciones);
    setKeyColumns("CODIGO");
    setSearchColumns("CODIGO,NOMBRE");
    // relaciones
    addLookup(moneda, monedaNombre, "MONEDAS", "Moneda");
    addLookup(padre, padreNombre, "TARIFAS", "Tarifa Padre");
    setRequired(nombre, "Nombre");
    // New tariffs default to currency 1, the one confirmarCambios exempts from the margin warning.
    setInitialValue(moneda, 1);
  }

  final void crearPanel() {
    FormPanel2 datos = new FormPanel2();
    datos.setBorder(new FormBorder());
    datos.beginGrid();
    datos.addGridHeader("Tarifa:");
    datos.addGridHeader("Nombre:");
    datos.nextGridRow();
    datos.addGridField("C\u00f3digo:", codigo);
    datos.addGridComponent(nombre);
    datos.nextGridRow();
    datos.addGridField("Padre:", padre);
    datos.addGridComponent(padreNombre);
    datos.addText("  Moneda:");
    datos.addComponent(moneda);
    datos.addComponent(monedaNombre);
    datos.addComponent(AppIcons.FILLER);
    owner.registerComponents(new JComponent[]{moneda});
    TabbedPane pest = new TabbedPane();
    // Reads owner.tarifa, owner.descuentos and owner.familias, so the owner must create them
    // first, as crearComponentes does.
    pest.addTab("Precios", owner.tarifa.createPanel());
    pest.addTab("Descuentos", owner.descuentos.crearPanel());
    pest.addTab("Familias", owner.familias.crearPanel());
    pest.addTab("Observaciones", observaciones);
    getContentPanel().add(datos, BorderLayout.NORTH);
    getContentPanel().add(pest, BorderLayout.CENTER);
  }

  @Override
  public boolean confirmarCambios() throws IOException, SQLException {
    // Unboxed in the comparison with 1 below only when a currency is present.
    Integer newValue = (Integer) moneda.getObject();
    // si la moneda no es la contable y ha cambiado, se avisa de que se perder\u00e1n los m\u00e1rgenes
    if (!isReadOnly() && isModified()) {
      // newValue != 1 unboxes and compares numerically. Example: saved 1, new 2 gives the warning;
      // new 1 or null gives none; saved 2, new 2 gives none.
      if (newValue != null && newValue != 1
              && !ObjectEquality.isEqual(newValue, getSavedRow().getValue("MONEDA"))) {
        return Dialogs.confirm(getApplication(), getDialogTitle(),
                "S\u00f3lo se pueden indicar m\u00e1rgenes en tarifas con "
                + "moneda contable.\n\n" +
                "Si ha indicado m\u00e1rgenes, estos se perder\u00e1n.\n\n" +
                "\u00bfDesea guardar estos cambios?",
                "S\u00ed", "No", Dialogs.WARNING);
      }
    }
    // When no warning applies, the base confirmation decides.
    return super.confirmarCambios();
  }

  @Override
  public void guardarCambios() throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, UnsupportedEncodingException, SocketException {
    try {
      super.guardarCambios();
      // Runs after the base save. When the screen currency differs from MONEDA in getSavedRow,
      // every MARGEN of this tariff's TARIFASPRE rows is set to NULL.
      if (!ObjectEquality.isEqual((Integer) moneda.getObject(), getSavedRow().getValue("MONEDA"))) {
        String sql = "UPDATE TARIFASPRE SET MARGEN=NULL WHERE TARIFA=?";
        try (PreparedStatement stmUpdate = getConnection().prepareStatement(sql)) {
          stmUpdate.setObject(1, codigo.getObject());
          stmUpdate.executeUpdate();
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // relanza la excepci\u00f3n sin tener que declararla
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
