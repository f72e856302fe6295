/*
 * Base dialog that holds an editable grid of variant rows for one series. Subclasses add the
 * columns and a per-row initializer. It supplies helpers the subclasses bind to each row: code
 * completion from the controller's per-series-type lists, decimal fields that turn empty into
 * zero, and a validator that fetches a price from the TALLACOL_PRECIO procedure. The price is
 * fetched again only when the size or colour text changes or the price is empty. After showDialog,
 * VariantController reads the entered rows through getRowCount and getRow.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;

import lib.util.NumericHolder;
import lib.util.ObjectEquality;

/**
 * Editor para la entrada de series con tallas y/o colores.
 */
class VariantEditor extends BaseDialog {

    final VariantController owner;

    /**
     * Rejilla editable de valores posibles.
     */
    protected CodeTable grid;

    /**
     * Crea un editor.
     */
    protected VariantEditor(VariantController owner, String title) {
        super((AppContext) owner.contextRef.get(), title);
        this.owner = owner;
        grid = new CodeTable((AppContext) owner.contextRef.get());
        grid.setVisibleRowCount(9);
        getContentPane().add(grid);
    }

    // Overridden.
    @Override
    public void clearData() {
        grid.clearRows();
        grid.reset();
    }

    // Overridden.
    @Override
    public void showDialog() {
        // Clearing before showing means each opening starts with an empty grid. Rows read
        // afterwards come only from the latest dialog.
        clearData();
        super.showDialog();
    }

    /**
     * Obtiene el número de combinaciones posibles de tallas y colores.
     */
    final int getRowCount() {
        return grid.getRowCount();
    }

    /**
     * Lee los datos de una combinación seleccionada de la serie.
     */
    FieldMap getRow(int i) {
        return grid.getRow(i);
    }

    /**
     * Función auxiliar de gestión de campos.
     */
    protected void bindCompletion(final FieldMap row, final String column,
        final Map codeTable)
    {
        TextField tf = (TextField) row.getField(column);
        // The code list is taken for the series type current at binding time, so
        // VariantController.loadCodes must have stored it for that type.
        ArrayList codes = (ArrayList) codeTable.get((Integer) owner.seriesType.getObject());
        tf.addKeyListener(new AutoCompleteKeyListener(this, tf, codes));
    }

    /**
     * Otra función auxiliar de gestión de campos.
     */
    protected void bindValidatedField(FieldMap row, String column) {
        DecimalField df = (DecimalField) row.getField(column);
        // The field cannot be left null. On a valid exit an empty value becomes zero, which the
        // subclasses' price checks then read as a BigDecimal.
        df.setNullable(false);
        df.setValidator((Function<Boolean, Boolean>) valid -> {
            if (valid.booleanValue() && df.getObject() == null)
                df.setValue(Numbers.ZERO);
            return Boolean.TRUE;
        });
    }

    /**
     * Asigna a un campo numérico la función de obtención de precio.
     */
    protected Function priceChangeHandler(final TextField tf1,
        final TextField tf2, final DecimalField df)
    {
        // prev1 and prev2 belong to this one handler, so each row remembers the texts its current
        // price was fetched for.
        final NumericHolder prev1 = new NumericHolder();
        final NumericHolder prev2 = new NumericHolder();
        // A false flag returns true without refreshing. Otherwise the result of refreshPrice
        // decides.
        return (Function<Boolean, Boolean>) valid ->
            valid.booleanValue() == false ||
                refreshPrice(tf1, tf2, df, prev1, prev2);
    }

    /**
     * Función auxiliar que actualiza el precio del artículo, si es preciso.
     */
    protected boolean refreshPrice(final TextField tf1, final TextField tf2,
        final DecimalField df, final NumericHolder prev1,
        final NumericHolder prev2)
    {
        try {
            // With neither a size nor a colour field there is nothing to price by, so no query
            // runs.
            if (tf1 == null && tf2 == null)
                return true;
            ((AppContext) owner.contextRef.get()).execute(() -> {
                String s1 = tf1 == null ? null : tf1.getTextValue();
                String s2 = tf2 == null ? null : tf2.getTextValue();
                // Queries again when either text changed or the price is empty. Example: colour
                // ROJO is fetched once, and revalidating ROJO with a price set skips the call.
                // Switching to AZUL queries again and overwrites the price shown.
                if (ObjectEquality.isEqual(prev1.getValue(), s1) == false ||
                    ObjectEquality.isEqual(prev2.getValue(), s2) == false ||
                    df.getStoredValue() == null)
                {
                    queryPrice(tf1, tf2, df);
                    prev1.setValue(s1);
                    prev2.setValue(s2);
                }
            });
            return true;
        }
        catch (AssertionError | Exception exc) {
            // Clearing the remembered texts makes the next validation query again instead of
            // trusting a failed fetch.
            prev1.setValue((Object) null);
            prev2.setValue((Object) null);
            showError(exc);
            return false;
        }
    }

    /**
     * Obtiene un precio a partir del paquete almacenado en el servidor.
     */
    private void queryPrice(TextField tf1, TextField tf2, DecimalField df) {
        try (PreparedStatement st = getConnection().prepareStatement
                ("CALL TALLACOL_PRECIO (?,?,?,?,?,?)"))
        {
            int parameter = 1;
            // Arguments are set in the procedure's order: include-all flag, article, series type,
            // season, first code, second code. A missing field sends null.
            st.setObject(parameter++, Boolean.valueOf(owner.includeAll));
            st.setObject(parameter++, owner.article.getObject());
            st.setObject(parameter++, owner.seriesType.getObject());
            st.setObject(parameter++, owner.season.getObject());
            st.setObject(parameter++, tf1 == null ? null : tf1.getObject());
            st.setObject(parameter++, tf2 == null ? null : tf2.getObject());
            ResultSet rset = st.executeQuery();
            // Takes the first column of the first row. With no row, the controller's default price
            // is used instead.
            if (rset.next())
                df.setValue(rset.getObject(1));
            else
                df.setValue(owner.defaultPrice.getObject());
        }
        catch (Throwable exc)
            {  throw sneakyThrow(exc);  }
    }

    /**
     * Relanza una excepción sin necesidad de declararla.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast lets a checked SQLException escape a method that declares none, so
        // callers such as refreshPrice catch it as Exception.
        throw (T) thrown;
    }
}
