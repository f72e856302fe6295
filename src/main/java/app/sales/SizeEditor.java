/*
 * A dialog grid for entering a series that varies only by size, with units and price on each row.
 * Each row gets completion from the controller's size list and a lookup on ARTTALLAS for the
 * series type. A validator on the size field refreshes the price, and units and price default to
 * zero when empty. A final check on the price field rejects rows with non-positive units or no
 * size, then confirms the size exists for the series type.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.ObjectHolder;

/**
 * Editor para la entrada de series con varias tallas.
 */
class SizeEditor extends VariantEditor {

    final VariantController controller;

    /**
     * Crea el editor.
     */
    SizeEditor(VariantController owner) {
        super(owner, "Tallas");
        this.controller = owner;
        grid.addTextColumn("TALLA", "Talla", 15);
        ScaledNumberField.addGridAdapterColumn(grid, "UNIDADES", " Unidades ",
            6, owner.params);
        grid.addDecimalColumn("PRECIO", "Precio", 6);
        // Completion and the size lookup come first, and zero-defaulting comes before the price
        // check, so the units are non-null when the check reads them.
        grid.setRowInitializer((Function<FieldMap, Object>) row -> {
            bindCompletion(row, "TALLA", controller.sizes);
            bindSizeRow(row);
            bindValidatedField(row, "UNIDADES");
            bindValidatedField(row, "PRECIO");
            bindSizePriceCheck(row);
            return null;
        });
    }

    /**
     * Función auxiliar de inserción de códigos de talla.
     */
    private void bindSizeRow(FieldMap row) {
        final TextField size = (TextField) row.getField("TALLA");
        final DecimalField price = (DecimalField) row.getField("PRECIO");
        FieldMap fields = new FieldMap();
        fields.put("SERTIP", controller.seriesType);
        fields.put("CODIGO", size);
        grid.addLookup("CODIGO", fields, "ARTTALLAS", true);
        size.setCodeMode(true);
        // Size goes in the first slot and no colour is passed, so the price procedure receives
        // this size and a null colour.
        size.setValidator(priceChangeHandler(size, null, price));
    }

    /**
     * Función para validar las unidades y la talla.
     */
    private void bindSizePriceCheck(FieldMap row) {
        final ObjectHolder size = row.getField("TALLA");
        final ObjectHolder units = row.getField("UNIDADES");
        final DecimalField price = (DecimalField) row.getField("PRECIO");
        // An incoming false returns TRUE without running any of the checks below.
        price.setValidator((Function<Boolean, Boolean>) valid -> {
            if (valid.booleanValue() == false)
                return Boolean.TRUE;
            // signum is 0 for zero, so a row with zero units is refused along with negative ones.
            if (((BigDecimal) units.getObject()).signum() <= 0) {
                showMessage("Las unidades deben ser mayores o " +
                    "iguales que cero.");
                return Boolean.FALSE;
            }
            if (size.getObject() == null) {
                showMessage("Es necesario introducir la " +
                    "talla.");
                return Boolean.FALSE;
            }
            try {
                ((AppContext) controller.contextRef.get()).execute(() -> {
                    try (PreparedStatement st = getConnection().prepareStatement
                            ("SELECT CODIGO FROM ARTTALLAS " +
                            "WHERE SERTIP=? AND CODIGO=?"))
                    {
                        st.setObject(1, controller.seriesType.getObject());
                        st.setObject(2, size.getObject());
                        ResultSet rset = st.executeQuery();
                        // An empty result means the size code does not exist for this series type.
                        if (rset.next() == false)
                            throw new SQLException("No existe la talla: "
                                + size.getObject());
                    }
                    catch (Throwable exc)
                        {  throw sneakyThrow(exc);  }
                });
                return Boolean.TRUE;
            }
            catch (AssertionError | Exception exc) {
                showError(exc);
                return Boolean.FALSE;
            }
        });
    }

    /**
     * Relanza una excepción sin necesidad de declararla.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
