/*
 * Edits the ACCESOS records that grant a user access to a company and year. Each record is keyed
 * on user, company and year, and the company and year pair must match a BDDATOS entry. The company
 * code also fetches its name from EMPRESAS. Inserting and deleting call the USER_ADMIN procedure
 * with CREATE or DROP rather than writing the row directly. An update succeeds only when nothing
 * has changed. Refreshing keeps the year empty whenever the company is empty.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel de gestión de usuarios.
 */
class AccessPanel extends BaseAccessPanel {

    /**
     * companyCode and yearField are the editable key fields. companyName only shows the
     * description looked up from EMPRESAS for the typed company code.
     */
    private TextField companyCode = new NumberField(4), companyName
        = new TextField(40), yearField = new NumberField(4);
    final UsersWindow owner;

    /**
     * Crea el panel.
     */
    AccessPanel(UsersWindow owner) {
        super(owner, "ACCESOS", "Accesos");
        this.owner = owner;
        setModifiable(false);
        FieldMap fields = getFields();
        // USUARIO is added without a visible field object, yet it is still the first of the three
        // key columns set below.
        fields.add("USUARIO");
        fields.put("EMPRESA", companyCode);
        fields.put("ANYO", yearField);
        setKeyColumns("USUARIO,EMPRESA,ANYO");
        setPresenter(owner.presenter);
        setFocusField(yearField);
        // A second map reuses the same two field objects, so the BDDATOS reference is matched on
        // exactly the company and year the user typed.
        fields = new FieldMap();
        fields.put("EMPRESA", companyCode);
        fields.put("ANYO", yearField);
        addReference("EMPRESA,ANYO", fields, "BDDATOS", "Base de Datos");
        addLookupDescription(companyCode, companyName, "EMPRESAS", "Empresa");
        ColumnSet cs = createColumnSet(7);
        // This and the year column pass the same ordering string, so sorting by either column
        // orders the list by user, company and year.
        cs.addColumn("EMPRESA", "", 4, "USUARIO,EMPRESA,ANYO DESC");
        cs.addTextColumn(columnFor(companyName), "Empresa", 40);
        cs.addColumn("ANYO", "Año", 4, "USUARIO,EMPRESA,ANYO DESC");
    }

    /**
     * Puts the record list in the centre and the company and year form below it.
     */
    final JPanel buildPanel() {
        FormPanel center = new FormPanel();
        FormBorder border = new FormBorder();
        center.setBorder(border);
        center.addRow("Empresa:", companyCode, companyName);
        // The blank-icon label fills the third slot of the row, where the company row holds its
        // description field.
        center.addRow("Año:", yearField, new JLabel(AppIcons.BLANK));
        owner.registerComponents(new JComponent[] {yearField});
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getListComponent(), BorderLayout.CENTER);
        panel.add(center, BorderLayout.SOUTH);
        return panel;
    }

    // Overridden.
    @Override
    public void insertRecord() {
        // The procedure's result rows are printed, not checked, so only a thrown exception signals
        // failure to the caller.
        runAdminProcedure("CREATE");
    }

    // Overridden.
    @Override
    public void updateRecord() {
        try {
            // An unchanged record returns quietly. Any difference from the original values raises
            // a message-less SQLException, which sneakyThrow passes out unchecked, so an existing
            // access cannot be edited in place.
            if (getFields().equals(getOriginalFields())
                == false)
            {
                throw new SQLException();
            }
        }
        catch (Throwable exc)
            {  throw sneakyThrow(exc);  }
    }

    // Overridden.
    @Override
    public void deleteRecord() {
        // Deletion also goes through USER_ADMIN, using the same login, company and year as
        // insertion.
        runAdminProcedure("DROP");
    }

    // Overridden.
    @Override
    public void refreshRecord() throws EOFException, FileNotFoundException,
        InterruptedIOException, UnsupportedEncodingException,
        SocketException, SQLException
    {
        // Runs after the superclass reload, so a record with no company ends up with an empty year
        // rather than a leftover value.
        super.refreshRecord();
        if(companyCode.getObject() == null)
            yearField.setValue((Object) null);
    }

    /**
     * Ejecuta el procedimiento remoto indicado.
     */
    private void runAdminProcedure(String action) {
        // Parameter order must match the procedure: action, login, company, year.
        try (PreparedStatement st = getConnection().prepareStatement
                ("CALL USER_ADMIN (?,?,?,?)"))
        {
            int parameter = 1;
            st.setObject(parameter++, action);
            st.setObject(parameter++, owner.presenter.login.getObject());
            st.setObject(parameter++, companyCode.getObject());
            st.setObject(parameter++, yearField.getObject());
            // The procedure may return any number of rows, including none. Each row's MESSAGE
            // column is written to standard output.
            ResultSet rset = st.executeQuery();
            while (rset.next()) {
                String message = rset.getString("MESSAGE");
                System.out.println(message);
            }
        }
        catch (Throwable exc)
            {  throw sneakyThrow(exc);  }
    }

    /**
     * Relanza una excepción sin necesidad de declararla.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(exc).
        throw (T) thrown;
    }
}
