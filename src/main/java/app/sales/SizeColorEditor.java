/*
 * A dialog grid for entering a series that varies by both size and colour, with units and price on
 * each row. Size and colour each get completion from the controller's code lists and are marked as
 * code fields. A validator on the colour field refreshes the price from both codes. Units and
 * price default to zero when empty. A final check on the price requires positive units and a size,
 * then queries both code tables in one statement to report which code is missing.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.ObjectHolder;

/**
 * Editor para la entrada de series con varios colores y tallas.
 */
class SizeColorEditor extends VariantEditor {

    final VariantController controller;

    /**
     * Crea el editor.
     */
    SizeColorEditor(VariantController owner) {
        super(owner, "Tallas y Colores");
        this.controller = owner;
        grid.addTextColumn("TALLA", "Talla", 15);
        grid.addTextColumn("COLOR", "Color", 15);
        ScaledNumberField.addGridAdapterColumn(grid, "UNIDADES", " Unidades ",
            6, owner.params);
        grid.addDecimalColumn("PRECIO", "Precio", 6);
        // Size and colour completion are bound first, then their lookups and the price handler,
        // then zero-defaulting, then the check that reads those values.
        grid.setRowInitializer((Function<FieldMap, Object>) row -> {
            bindCompletion(row, "TALLA", controller.sizes);
            bindCompletion(row, "COLOR", controller.colors);
            bindSizeRow(row);
            bindSizeColorRow(row);
            bindValidatedField(row, "UNIDADES");
            bindValidatedField(row, "PRECIO");
            bindSizeColorPriceCheck(row);
            return null;
        });
    }

    /**
     * Asigna la modificación de la talla.
     */
    private void bindSizeRow(FieldMap row) {
        // Only code mode and the ARTTALLAS lookup are set on size. The price refresh hangs on the
        // colour validator, which reads size as well.
        TextField size = (TextField) row.getField("TALLA");
        size.setCodeMode(true);
        FieldMap fields = new FieldMap();
        fields.put("SERTIP", controller.seriesType);
        fields.put("CODIGO", size);
        grid.addLookup("CODIGO", fields, "ARTTALLAS", true);
    }

    /**
     * Función auxiliar de inserción de códigos de talla y color.
     */
    private void bindSizeColorRow(FieldMap row) {
        final TextField size = (TextField) row.getField("TALLA");
        final TextField color = (TextField) row.getField("COLOR");
        final DecimalField price = (DecimalField) row.getField("PRECIO");
        FieldMap fields = new FieldMap();
        fields.put("SERTIP", controller.seriesType);
        fields.put("CODIGO", color);
        grid.addLookup("CODIGO", fields, "ARTCOLORES", true);
        color.setCodeMode(true);
        // Passing both fields sends size and colour to TALLACOL_PRECIO. Changing either text makes
        // the next colour validation query again.
        color.setValidator(priceChangeHandler(size, color, price));
    }

    /**
     * Función para validar la talla y el color.
     */
    private void bindSizeColorPriceCheck(FieldMap row) {
        final ObjectHolder size = row.getField("TALLA");
        final ObjectHolder color = row.getField("COLOR");
        final ObjectHolder units = row.getField("UNIDADES");
        final DecimalField price = (DecimalField) row.getField("PRECIO");
        // An incoming false returns TRUE without checking. Colour may be empty here, and only a
        // size is required.
        price.setValidator((Function<Boolean, Boolean>) valid -> {
            if (valid.booleanValue() == false)
                return Boolean.TRUE;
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
                    // The *= operator is the older left outer join notation. A valid size with an
                    // unknown or null colour still returns a row, with C.CODIGO null. Example:
                    // size M exists and colour ROJO does not, so one row comes back with null
                    // C.CODIGO and the colour error is raised.
                    try (PreparedStatement st = getConnection().prepareStatement
                            ("SELECT CODIGO,C.CODIGO FROM ARTTALLAS,ARTCOLORES C WHERE " +
                            "SERTIP=? AND CODIGO=? AND SERTIP*=C.SERTIP AND ?*=C.CODIGO"))
                    {
                        int parameter = 1;
                        st.setObject(parameter++, controller.seriesType.getObject());
                        st.setObject(parameter++, size.getObject());
                        st.setObject(parameter++, color.getObject());
                        ResultSet rset = st.executeQuery();
                        // No row at all means the size is not defined for the series type,
                        // whatever the colour.
                        if (rset.next() == false)
                            throw new SQLException("No existe la talla: "
                                + size.getObject());
                        // The colour error is raised only when a colour was entered and found no
                        // match. An empty colour passes.
                        if (color.getObject() != null && rset.
                            getObject("C.CODIGO") == null)
                        {
                            throw new SQLException("No existe el color: "
                                + color.getObject());
                        }
                    }
                    catch (Throwable exc)
                        {  throw sneakyThrow(exc);  }
                });
                // Reached only when the executed block threw nothing, meaning both codes were
                // found.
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
