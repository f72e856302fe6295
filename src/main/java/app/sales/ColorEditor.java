/*
 * A dialog grid for entering a series that varies only by colour, with units and price on each
 * row. Each row gets code completion from the controller's colour list and a lookup on ARTCOLORES
 * for the series type. A colour validator refreshes the price, and units and price default to zero
 * when left empty. A final check on the price field rejects rows with non-positive units or no
 * colour, then confirms the colour exists for the series type in the database.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.ObjectHolder;

/**
 * Editor para la entrada de series con varios colores.
 */
class ColorEditor extends VariantEditor {

    final VariantController controller;

    /**
     * Crea el editor.
     */
    ColorEditor(VariantController owner) {
        super(owner, "Colores");
        this.controller = owner;
        grid.addTextColumn("COLOR", "Color", 15);
        ScaledNumberField.addGridAdapterColumn(grid, "UNIDADES", " Unidades ",
            6, owner.params);
        grid.addDecimalColumn("PRECIO", "Precio", 6);
        // Runs for each row's field map. The zero-defaulting of units and price is bound before
        // the price check that reads the units as a BigDecimal.
        grid.setRowInitializer((Function<FieldMap, Object>) row -> {
            bindCompletion(row, "COLOR", controller.colors);
            insertColor(row);
            bindValidatedField(row, "UNIDADES");
            bindValidatedField(row, "PRECIO");
            bindColorPriceCheck(row);
            return null;
        });
    }

    /**
     * Función auxiliar de inserción de códigos de color.
     */
    private void insertColor(FieldMap row) {
        final TextField color = (TextField) row.getField("COLOR");
        final DecimalField price = (DecimalField) row.getField("PRECIO");
        FieldMap fields = new FieldMap();
        fields.put("SERTIP", controller.seriesType);
        fields.put("CODIGO", color);
        // The lookup is keyed on both the current series type and the typed code, so only colours
        // of that series type qualify.
        grid.addLookup("CODIGO", fields, "ARTCOLORES", true);
        color.setCodeMode(true);
        // Colour is passed as the second field with no size, so TALLACOL_PRECIO receives a null
        // size and this colour.
        color.setValidator(priceChangeHandler(null, color, price));
    }

    /**
     * Función para validar las unidades y el color.
     */
    private void bindColorPriceCheck(FieldMap row) {
        final ObjectHolder color = row.getField("COLOR");
        final ObjectHolder units = row.getField("UNIDADES");
        final DecimalField price = (DecimalField) row.getField("PRECIO");
        // An incoming false skips every check here and returns TRUE. Only a true flag triggers the
        // units, colour and database checks.
        price.setValidator((Function<Boolean, Boolean>) valid -> {
            if (valid.booleanValue() == false)
                return Boolean.TRUE;
            // Zero units is rejected along with negatives, because signum of zero is 0.
            if (((BigDecimal) units.getObject()).signum() <= 0) {
                showMessage("Las unidades deben ser mayores o " +
                    "iguales que cero.");
                return Boolean.FALSE;
            }
            if (color.getObject() == null) {
                showMessage("Es necesario introducir el " +
                    "color.");
                return Boolean.FALSE;
            }
            try {
                ((AppContext) controller.contextRef.get()).execute(() -> {
                    try (PreparedStatement st = getConnection().prepareStatement
                            ("SELECT CODIGO FROM ARTCOLORES " +
                            "WHERE SERTIP=? AND CODIGO=? "))
                    {
                        st.setObject(1, controller.seriesType.getObject());
                        st.setObject(2, color.getObject());
                        ResultSet rset = st.executeQuery();
                        // No row means the colour code is not defined for this series type.
                        if (rset.next() == false)
                            throw new SQLException("No existe el color: "
                                + color.getObject());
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
