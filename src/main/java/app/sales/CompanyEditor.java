package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Ficha de una empresa (EMPRESAS): su código y su nombre, con sus ejercicios debajo.
 */
class CompanyEditor extends BaseForm {

  final CompanyModule owner;

  CompanyEditor(CompanyModule owner) {
    super(owner, "EMPRESAS", "Empresas");
    this.owner = owner;
    FieldMap fields = getFieldMap();
    fields.put("CODIGO", owner.code);
    fields.put("NOMBRE", owner.name);
    setKeyFields("CODIGO");
    setRequired(owner.name, "Nombre");
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRow("Código:", owner.code);
    panel.addRow("Nombre:", owner.name);
    getContentPanel().add(panel, BorderLayout.NORTH);
  }

  /** Shows a record, or an empty one ready to be filled in when there is none. */
  void setRecord(FormRecord record) {
    if (record == null)
      newRecord();
    else
      showRecord(record);
  }

  /**
   * Deletes the company with its years: GEST_BORRAR_EMPRESA drops each year's database and deletes
   * its BDDATOS rows, the users' accesses to them, its EMPRESAS row and its files.
   */
  @Override
  public void delete() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    if (!isNewRecord())
      try (PreparedStatement st = getConnection().prepareStatement("CALL GEST_BORRAR_EMPRESA (?)")) {
        st.setObject(1, getSavedRecord().get("CODIGO"));
        st.execute();
      }
    super.delete();
  }

  /** Puts the input in the code of the company. */
  void activate() {
    owner.code.requestFocusInWindow();
  }
}
