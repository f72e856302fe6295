package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lib.util.ObjectHolder;

import lombok.SneakyThrows;

/**
 * Controles para introducción de series por tallas y colores.
 */
public class VariantController {

    WeakReference contextRef;
    ManagementParams params;
    ObjectHolder article;
    ObjectHolder seriesType;
    ObjectHolder defaultPrice;
    ObjectHolder season;
    boolean includeAll;

    /**
     * Códigos de las tallas, para cada tipo de serie.
     */
    Map sizes = new HashMap();

    /**
     * Códigos de los colores, para cada tipo de serie.
     */
    Map colors = new HashMap();

    /**
     * Editor de tallas utilizado.
     */
    private SizeEditor sizeEditor;

    /**
     * Editor de colores utilizado.
     */
    private ColorEditor colorEditor;

    /**
     * Editor de colores y tallas utilizado.
     */
    private SizeColorEditor sizeColorEditor;

    /**
     * Determina si todos los datos están cargados.
     */
    private boolean loaded;

    /**
     * Crea el controlador.
     */
    public VariantController(AppContext context, ManagementParams params,
        boolean includeAll, ObjectHolder article, ObjectHolder seriesType,
        ObjectHolder defaultPrice, ObjectHolder season)
    {
        this.contextRef = new WeakReference(context);
        this.params = params;
        this.includeAll = includeAll;
        this.article = article;
        this.seriesType = seriesType;
        this.defaultPrice = defaultPrice;
        this.season = season;
    }

    /**
     * Carga los datos relativos a las series de un artículo.
     */
    @SneakyThrows
    public void load() throws EOFException, FileNotFoundException,
        InterruptedIOException, UnsupportedEncodingException,
        SocketException, SQLException
    {
        loaded = false;
        // The holder is read once here so that loadCodes and pickEditor see the same series type
        // even if the holder changes meanwhile.
        Integer seriesType = (Integer) this.seriesType.getObject();
        // Codes must be cached before pickEditor, which casts the cached lists and would fail on a
        // series type not yet loaded.
        loadCodes(seriesType);
        VariantEditor editor = pickEditor(seriesType);
        // A series type with neither sizes nor colors has no editor, so it is reported as an error
        // instead of opening an empty dialog.
        if (editor == null)
            throw new SQLException("No se han definido tallas y colores en el tipo de serie "
                + seriesType + ".");
        editor.showDialog();
        // Only an accepted dialog marks the data as loaded; cancelling leaves loaded false.
        loaded = editor.isAccepted();
    }

    /**
     * Determina si todos los datos están cargados.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Obtiene el número de combinaciones posibles de tallas y colores.
     */
    public int getVariantCount() {
        // Relies on load having cached the codes for the current series type; otherwise pickEditor
        // fails on the missing lists.
        return pickEditor((Integer) seriesType.getObject()).getRowCount();
    }

    /**
     * Obtiene los datos de una combinación de la serie.
     */
    public FieldMap rowAt(int i) {
        return pickEditor((Integer) seriesType.getObject()).getRow(i);
    }

    /**
     * Obtiene el objeto encargado de crear los objetos adecuados.
     */
    private VariantEditor pickEditor(Integer seriesType) {
        // The editor is chosen by which code lists are empty: colors only, sizes only, or both.
        // Each editor is built once and reused.
        if (((ArrayList) sizes.get(seriesType)).isEmpty()) {
            if (((ArrayList) colors.get(seriesType)).isEmpty())
                return null;
            else {
                if (colorEditor == null)
                    colorEditor = new ColorEditor(this);
                return colorEditor;
            }
        }
        else {
            if (((ArrayList) colors.get(seriesType)).isEmpty()) {
                if (sizeEditor == null)
                    sizeEditor = new SizeEditor(this);
                return sizeEditor;
            }
            else {
                if (sizeColorEditor == null)
                    sizeColorEditor = new SizeColorEditor(this);
                return sizeColorEditor;
            }
        }
    }

    /**
     * Carga el código de las tallas y los colores para un tipo de serie dado.
     */
    private void loadCodes(final Integer seriesType)
        throws ValidationException, EOFException, FileNotFoundException,
        InterruptedIOException, UnsupportedEncodingException,
        SocketException
    {
        // Both maps are filled together, so a key in one must be in the other.
        boolean isMember = sizes.containsKey(seriesType);
        assert(isMember == colors.containsKey(seriesType));
        if (isMember)
            return;
        // These locals shadow the fields; they are filled inside the context call and only then
        // published, so a failed query caches nothing.
        final ArrayList sizes = new ArrayList();
        final ArrayList colors = new ArrayList();
        ((AppContext) contextRef.get()).execute(() -> {
            queryCodes("ARTTALLAS", seriesType, sizes);
            queryCodes("ARTCOLORES", seriesType, colors);
        });
        this.sizes.put(seriesType, sizes);
        this.colors.put(seriesType, colors);
    }

    /**
     * Lee de la base de datos una lista de códigos.
     */
    private void queryCodes(String tableName, Integer seriesType,
        ArrayList list)
    {
        // The table name is concatenated into the SQL, so only fixed table names may be passed.
        // Rows come sorted by code, which the auto-completion binary search requires.
        try (PreparedStatement ps = ((AppContext) contextRef.get()).getConnection().prepareStatement
                ("SELECT CODIGO FROM " + tableName + " ORDER BY SERTIP,CODIGO " +
                "INDEX SERTIP=?"))
        {
            ps.setObject(1, seriesType);
            ResultSet rset = ps.executeQuery();
            while (rset.next())
                list.add(rset.getString(1));
        }
        catch (Throwable exc)
            {  throw sneakyThrow(exc);  }
    }

    /**
     * Relanza una excepción sin necesidad de declararla.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave a method that does not declare it.
        throw (T) thrown;
    }
}
