/*
 * Asks for a new client code and copies the client selected in the owner's grid to that code
 * through CLIENTE_DUPLICAR. execute runs the procedure, and accept then moves the grid to the new
 * code.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class ClientDuplicateDialog extends BaseDialog {
    private NumberField newCode;
    final ClientForm owner;

    ClientDuplicateDialog(ClientForm owner) {
        super(owner.getWindow(), "Duplicar cliente");
        this.owner = owner;
        // The code width follows the configured client code length.
        this.newCode = new NumberField(owner.settings.codeLength());
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());
        panel.addField("C\u00f3digo del cliente duplicado:", this.newCode);
        this.getContentPane().add(panel);
        this.setFieldLabel(this.newCode, "C\u00f3digo");
    }

    @Override
    public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // The grid is moved only after super.accept returns; if it throws, the grid stays where it
        // was.
        super.accept();
        FieldMap searchKey = new FieldMap("CODIGO");
        // The search key holds only CODIGO, the code the user just entered.
        searchKey.put("CODIGO", this.newCode.getObject());
        this.owner.grid.locate(searchKey);
    }

    @Override
    public void execute() {
        PreparedStatement stmt;
        Throwable failure;
        try {
            stmt = this.getConnection().prepareStatement("CALL CLIENTE_DUPLICAR (?,?)");
            failure = null;

            try {
                // The first parameter is the code of the client currently selected in the grid,
                // and the second is the code for the copy.
                stmt.setObject(1, this.owner.grid.getRecord().getValue("CODIGO"));
                stmt.setObject(2, this.newCode.getObject());
                stmt.executeUpdate();
            } catch (Throwable error) {
                failure = error;
                throw error;
            } finally {
                if (stmt != null) {
                    if (failure != null) {
                        try {
                            stmt.close();
                        } catch (Throwable closeError) {
                            failure.addSuppressed(closeError);
                        }
                    } else {
                        stmt.close();
                    }
                }

            }
        } catch (Throwable thrown) {
            // Rethrows the failure as it is, including a checked SQLException, although execute
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
