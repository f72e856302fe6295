/*
 * Dialog that asks for a warehouse and, on accept, calls the ETIQUETAS_PVP procedure with it. The
 * first column of each returned row is written to standard output. The statement is closed on both
 * the success and failure paths, and any failure is rethrown without being declared.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

class PriceChangeLabelDialog extends BaseDialog {
    private TextField warehouseField = new NumberField(3);
    private TextField warehouseNameField = new TextField(40);
    final LabelModule module;

    PriceChangeLabelDialog(LabelModule parentModule) {
        super(parentModule.getMainFrame(), "Etiquetas de artículos - Generación por cambio de PVP");

        module = parentModule;
        addNameLookup(warehouseField, warehouseNameField, "ALMACENES", "Almacén");
        // The warehouse is required; the name lookup fills the name beside it.
        setRequired(warehouseField, "Almacén");

        FormPanel2 formPanel = new FormPanel2();
        formPanel.setBorder(new FormBorder());
        formPanel.addLabeledPair("Almacén:", warehouseField, warehouseNameField);
        formPanel.addVerticalGap(4);
        formPanel.addSpanLabel("Pulse", 2);
        formPanel.addIcon(AppIcons.ACCEPT);
        formPanel.addLabel("para generar las etiquetas de los artículos cuyo PVP haya cambiado.");
        getContentPane().add(formPanel);
    }

    @Override
    public void accept() {
        try {
            PreparedStatement ps = getConnection().prepareStatement("CALL ETIQUETAS_PVP" + " (?)");
            try {
                ps.setObject(1, warehouseField.getObject());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String label = rs.getString(1);
                    // Results go only to standard output; nothing is shown in the dialog.
                    System.out.println("Generando etiquetas... " + label);
                }
            } catch (Throwable throwable) {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (Throwable throwable1) {
                        throwable.addSuppressed(throwable1);
                    }
                }

                throw throwable;
            }

            if (ps != null) {
                ps.close();
            }

        } catch (Throwable throwable) {
            // accept() declares no checked exceptions, so SQL failures leave through sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
