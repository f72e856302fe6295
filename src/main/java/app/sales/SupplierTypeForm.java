package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Formulario de tipos de proveedores.
 */
class SupplierTypeForm extends BaseForm {
  /** Código del tipo de proveedor. */
  private TextField codigoField = new NumberField(3);

  /** Nombre del tipo de proveedor. */
  private TextField nombreField = new TextField(30);

  /** Forma de pago del tipo de proveedor. */
  private TextField formaPagoField = new NumberField(2);
  /**
   * Holds the payment method description; it is not mapped to a column and is filled from
   * FORMASPAGO by the lookup bound below.
   */
  private TextField formaPagoDescField = new TextField(30);

  /** Soporta IVA. */
  private CheckBox ivaField = new CheckBox("I V A");

  /** Porcentaje de descuento comercial. */
  private TextField dtoComField = new DecimalField(4, 2, false);

  /** Porcentaje de descuento especial. */
  private TextField dtoEspField = new DecimalField(4, 2, false);

  /** Porcentaje de descuento por pronto pago. */
  private TextField dtoPprontoField = new DecimalField(4, 2, false);

  /** Porcentaje de gastos financieros. */
  private TextField gtosFinField = new DecimalField(4, 2, false);

  /** El módulo dueño del formulario. */
  final SupplierTypesModule owner;

  /**
   * El constructor.
   */
  SupplierTypeForm(SupplierTypesModule owner) {
    // The table name PROVEEDOREST binds this form to its rows, and the title is shown to the user.
    super(owner, "PROVEEDOREST", "Tipos de proveedores");

    this.owner = owner;

    r(true);

    buildFields();
    buildLayout();
  }

  /**
   * Construye y dispone los campos de la ficha.
   */
  private void buildFields() {
    FieldMap fields = getFieldMap();
    fields.put("CODIGO", codigoField);
    fields.put("NOMBRE", nombreField);
    fields.put("IVA", ivaField);
    fields.put("FORMAPAGO", formaPagoField);
    fields.put("DTOCOM", dtoComField);
    fields.put("DTOESP", dtoEspField);
    fields.put("DTOPPAG", dtoPprontoField);
    fields.put("PGASFIN", gtosFinField);

    // CODIGO is the record key, so delete and changeKey read it to guard type 1.
    setKeyFields("CODIGO");

    setSearchColumnNames("CODIGO,NOMBRE");

    // Binds the payment method code to FORMASPAGO so the description field shows the name of the
    // chosen method.
    addNameLookup(formaPagoField,
    	formaPagoDescField, "FORMASPAGO", "Forma de pago");

    setLabel(nombreField, "Nombre");
    setDefault(formaPagoField, 1);
    setEnabled(ivaField, true);
    setDefault(gtosFinField, Numbers.ZERO);
    setDefault(dtoComField, Numbers.ZERO);
    setDefault(dtoEspField, Numbers.ZERO);
    setDefault(dtoPprontoField, Numbers.ZERO);
  }

  /**
   * Construye los paneles con los campos.
   */
  private void buildLayout() {
    FormPanel2 p1 = new FormPanel2();
    p1.setBorder(new FormBorder());
    p1.addRow("C\u00f3digo:", codigoField);
    p1.addRow("Nombre:", nombreField);
    p1.addRow("Forma de pago:",
    	formaPagoField, formaPagoDescField);

    FormPanel2 p2 = new FormPanel2();
    p2.setBorder(new FormBorder());
    p2.addRow("", ivaField);
    p2.addRow("Gastos financieros:", gtosFinField, "%");

    FormPanel2 p3 = new FormPanel2();
    p3.setBorder(new FormBorder("Descuentos"));
    p3.addRow("Comercial:", dtoComField, "%");
    p3.addRow("Especial:", dtoEspField, "%");
    p3.addRow("Pronto pago:", dtoPprontoField, "%");

    SplitPanel sp = new SplitPanel(false);
    sp.add(p3);
    sp.add(p2, 1);

    SplitPanel sp1 = new SplitPanel(true);
    sp1.add(p1);
    sp1.add(sp);

    getContentPanel().add(sp1);
  }

  /**
   * El tipo 1 es el usado por defecto.
   */
  @Override
  public void delete() throws EOFException, FileNotFoundException,
      				InterruptedIOException,
      				UnsupportedEncodingException,
				SocketException, SQLException {
    
    // Assumes the key field holds an Integer; an empty code would make intValue fail before the
    // guard.
    Integer codigo = (Integer) codigoField.getObject();

    // Type 1 is the default supplier type, so removing it is refused before the base delete runs.
    if (codigo.intValue() == 1) {
      throw new SQLException(
        "No se puede borrar el tipo 1 porque se utiliza por defecto.");
    }

    super.delete();
  }

  /**
   * El tipo 1 es el usado por defecto.
   */
  @Override
  public void changeKey() throws SQLException {
    Integer codigo = (Integer) codigoField.getObject();

    // Renumbering type 1 is blocked for the same reason as deleting it, because other records
    // depend on that code.
    if (codigo.intValue() == 1) {
      throw new SQLException(
        "No se puede cambiar la clave del tipo 1 porque se utiliza por defecto.");
    }

    super.changeKey();
  }
}
