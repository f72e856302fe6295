package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * Editor de las líneas de
 * los albaranes de compra o venta.
 */
public abstract class DeliveryLineEditor extends BaseAccessPanel
{
    // Numero de linea.
    protected TextField lineNumber = new NumberField (4);

    // Codigo y descripcion del articulo.
    protected TextField articleCode = new TextField (15, true);
    /**
     * The description field depends on articleCode.
     */
    protected TextField description = new DeferredEnableField (45, articleCode);

    // Almacen.
    protected TextField warehouse = new NumberField (3);

    // Numeros de serie.
    protected SerialField stockHelper = new SerialField();

    // Tipo de IVA.
    protected VatRateField ivaCombo = new VatRateField (this::priceAt);
    /**
     * Stays null unless a subclass sets it. Every use below checks for null.
     */
    protected TextField serialField; // asignado en las subclases

    // Datos del pedido de donde proviene el articulo.
    protected TextField fromOrder = new NumberField (4);
    protected TextField unitCode = new TextField (2);
    protected TextField unitsCount = new NumberField (6);
    protected TextField orderNumber = new NumberField (4);
    protected TextField orderSeries = unitCode, orderLine = unitsCount;

    // Unidades y cajas.
    protected DecimalField unitQuantity;
    protected NumberField boxQuantity;

    // Condiciones de la linea del articulo (precios y descuentos).
    protected LineBinder lineBinder;
    protected DecimalField priceField;
    protected DecimalField netTotal;
    protected DecimalField discount1Field;
    protected DecimalField discount2Field;
    protected DecimalField discount3Field;
    protected ObjectHolder discountField;

    // Checkbox 'Precio neto'
    protected CheckBox netCheckBox;

    // Proveedor.
    protected ObjectHolder supplier;

    // Referencia del proveedor.
    protected MutableValueHolder reference;

    // Indicador NETO de la tarifa del proveedor.
    protected MutableValueHolder net;

    // Ultimo articulo cargado.
    protected MutableValueHolder priceHolder;

    // Nombre del articulo.
    protected MutableValueHolder articleName;

    // Codigo del tipo de IVA del articulo.
    protected MutableValueHolder vatType;

    // Numero de unidades en que viene la caja.
    protected MutableValueHolder unitsPerBox;

    // Costes del articulo.
    protected MutableValueHolder grossCost;
    protected MutableValueHolder fixedCost;

    // Tipo de numero de serie.
    protected MutableValueHolder serialType;

    // Stock actual, en unidades, y minimo.
    protected MutableValueHolder stockUnits;
    protected MutableValueHolder minStock;

    // Suma de los costes.
    protected MutableValueHolder sumField;

    protected ChoiceField netCombo;

    // Observaciones.
    protected TextAreaPanel observations;

    // Ventana de albaranes.
    final DeliveryNoteDialog parent;

    // Anade los campos de la linea.
    protected abstract void addLineFields ( FieldMap lineFields );

    protected abstract void setupLines();

    ///////////////////////////////////////////////////

    protected DeliveryLineEditor ( DeliveryNoteDialog parent )
    {
        // Edits the line table chosen by the dialog's type.
        super (parent, parent.lineTable, "Líneas");
        this.parent = parent;

        // Campos en el editor de lineas.
        unitQuantity = new ScaledNumberField (6, this.parent.params);
        boxQuantity = new NumberField (6);
        priceField = new DecimalField (6, false);
        netTotal = new DecimalField (8, 2);
        discount1Field = new DecimalField (4, 2, false);
        discount2Field = new DecimalField (4, 2, false);
        discount3Field = new DecimalField (4, 2, false);

        // Combines the three discounts into a single value, which updateNetTotal reads.
        discountField = new DiscountGroup (discount1Field, discount2Field, discount3Field);

        priceHolder = new MutableValueHolder();
        articleName = new MutableValueHolder();
        vatType = new MutableValueHolder();
        unitsPerBox = new MutableValueHolder();
        grossCost = new MutableValueHolder();
        fixedCost = new MutableValueHolder();
        serialType = new MutableValueHolder();
        stockUnits = new MutableValueHolder();
        minStock = new MutableValueHolder();
        // Holds the sum of the gross cost and the fixed cost.
        sumField = new SumField (grossCost, fixedCost);
        observations = new TextAreaPanel();

        setDetail (true);
    }

    /**
     * Configura el editor.
     */

    protected void initialize()
    {
        // Campos en el editor de lineas.
        FieldMap fields = fields();
        // Line fields must be added before defineColumns, because it asks fields() whether
        // COMISION exists.
        addLineFields (fields);

        defineColumns();
        bindListeners();
        setupLines();
    }


    /////////////////////////////////////////////////////////////////


    /**
     * Enlaza los datos del articulo con la linea y
     * define los valores por defecto de los campos.
     */

    protected void defineColumns()
    {
        // Datos de numeracion de serie del articulo.
        MutableValueHolder numbering = new MutableValueHolder();
        MutableValueHolder availableSales = new MutableValueHolder();

        // Enlazar campos de la linea con campos de la tabla.
        FieldMap data = new FieldMap();
        data.bind ("CODIGO", articleCode);
        data.bind ("NOMBRE", articleName);
        data.bind ("TIPOIVA", vatType);
        data.bind ("UNICAJA", unitsPerBox);

        data.bind ("COSTEBRUTO", grossCost);
        data.bind ("COSTEFIJO", fixedCost);
        data.bind ("PRECIO", priceField);
        data.bind ("DESCUENTO", discountField);
        data.bind ("DTO1", discount1Field);
        data.bind ("DTO2", discount2Field);
        data.bind ("DTO3", discount3Field);

        // Tipo de numero de serie y stock.
        data.bind ("SERTIP", serialType);
        data.bind ("NUMERACION", numbering);
        data.bind ("VENTADISP", availableSales);

        data.bind ("STOCKUNI", stockUnits);
        data.bind ("STOCKMIN", minStock);

        // Referencia del proveedor, si se usa.
        if (reference != null)
        {
            // Supplier reference and net flag are bound only when a subclass has set reference.
            data.bind ("REFERENCIA", reference);
            data.bind ("NETO", net);
        }

        // Comision, si la tabla de lineas la tiene.
        if (fields().countOf ("COMISION") > 0)
        {
            // Commission columns are copied only when the line table has them.
            data.bind ("COMISION", fields().holder ("COMISION"));
            data.bind ("COMISIONJ", fields().holder ("COMISIONJ"));
        }

        addExtraColumns (data);

        // Rellenar los datos de la linea al seleccionar un articulo, usando
        // las condiciones del proveedor (compras) o cliente (ventas).
        FieldMap generalData = parent.details.fields();

        // Each optional header value is null when the header has no such column.
        ObjectHolder tariffBinder =
                generalData.countOf ("TARIFA") == 0
                        ? null : generalData.holder ("TARIFA");

        ObjectHolder detectDiscountOnLoad =
                generalData.countOf ("DESCUENTO") == 0
                        ? null : generalData.holder ("DESCUENTO");

        ObjectHolder clientTariffBinder =
                generalData.countOf ("TARIFACLI") == 0
                        ? null : generalData.holder ("TARIFACLI");

        // Loading an article fills the line using the contact's conditions, the document date, the
        // exchange rate and the warehouse.
        addChangeListener (articleCode, new ArticleLoader (this, data, parent.partyCode,
                                                          parent.details.partyCodeField, generalData.holder ("CAMBIO"), warehouse, tariffBinder
                                                          , detectDiscountOnLoad, clientTariffBinder));

        // Datos del articulo.
        FieldMap dates = new FieldMap();
        dates.bind ("CODIGO", articleCode);
        dates.bind ("NOMBRE", articleName);
        dates.bind ("TIPOIVA", vatType);
        dates.bind ("UNICAJA", unitsPerBox);
        // Cost values are chained rather than bound directly to the holders.
        dates.bind ("COSTEBRUTO", new DefaultChainedValueHolder (grossCost));
        dates.bind ("COSTEFIJO", new DefaultChainedValueHolder (fixedCost));

        dates.bind ("SERTIP", serialType);
        addExtraColumns (dates);
        addLookup ("CODIGO", dates, "ARTICULOS", "Artículo");

        // Datos del tipo de numero de serie.
        FieldMap stock = new FieldMap();
        stock.bind ("CODIGO", serialType);
        stock.bind ("NUMERACION", numbering);
        stock.bind ("VENTADISP", availableSales);
        linkTable ("CODIGO", stock, "ARTSERTIP");

        setupSerialNumbers (numbering, availableSales);

        // Referencia del proveedor, si se usa.
        if (reference != null)
        {
            FieldMap ref = new FieldMap();
            ref.bind ("ARTICULO", articleCode);
            ref.bind ("PROVEEDOR", supplier);
            ref.bind ("REFERENCIA", reference);
            ref.bind ("NETO", net);

            // Looks up the supplier reference by article and supplier in TARIFASPRO.
            linkTable ("ARTICULO,PROVEEDOR", ref, "TARIFASPRO");
        }

        addTableLookup (warehouse, "ALMACENES",
                            "Almacén");

        // Valores por defecto.
        setDefaultValue (boxQuantity, 0, "Cajas");
        setDefaultValue (unitQuantity, Numbers.ZERO, "Unidades");
        setDefaultValue (priceField, Numbers.ZERO, "Precio");
        setDefault (discount1Field, Numbers.ZERO);
        setDefault (discount2Field, Numbers.ZERO);
        setDefault (discount3Field, Numbers.ZERO);

        // Clearing priceHolder makes the next article change look like a new article.
        setInitialValue (priceHolder, null);

        // The warehouse is kept from one line to the next, and it is required.
        keepValue (warehouse);
        setRequired (warehouse, "Almacén");

        // Campos del pedido de origen, no editables.
        setEditable (fromOrder, false);
        setEditable (unitCode, false);
        setEditable (unitsCount, false);
        setEditable (orderNumber, false);

        // Importe neto calculado.
        setInitialValue (netTotal, Numbers.ZERO);
        netTotal.setEnabled (false);

        // Sin permiso, precios y descuentos no son editables.
        if (!parent.canChangeConditions())
        {
            // Without permission to change conditions, price, discounts and the net check box are
            // read-only.
            setEditable (priceField, false);
            setEditable (discount1Field, false);
            setEditable (discount2Field, false);
            setEditable (discount3Field, false);
            if (netCheckBox != null)
                setEditable (netCheckBox, false);
        }
    }

    protected void setupSerialNumbers ( MutableValueHolder numbering, MutableValueHolder availableSales )
    {
        // Sales use available-to-sell data and quantities. Purchases only need the numbering.
        if (parent.type.equals ("VENTAS"))
        {
            stockHelper.attach (this, articleCode, numbering, availableSales, warehouse, false, unitQuantity, boxQuantity, priceField);
        }
        else
        {
            assert parent.type.equals ("COMPRAS");
            stockHelper.attach (this, articleCode, numbering, warehouse, true, true, priceField);
        }
    }


    /////////////////////////////////////////////////////////////////


    /** Manejadores de eventos para el panel. */

    protected void bindListeners()
    {
        // Al cambiar de articulo, actualizar los campos que dependen de el.
        onEdit (articleCode, this::refreshDependents);
        onChange (articleCode, this::onArticleChange);

        // Focus does not move on automatically after the article code is entered.
        articleCode.setAutoAdvance (false);

        // Marcar la descripcion segun haya articulo o no.
        articleCode.setFocusListener ( (Boolean insert) ->
        {
            // On insert, the description can be edited only when there is no article.
            if (insert)
            {
                if (articleCode.getObject() == null)
                    FormUtils.markEditable (description);
                else
                    FormUtils.markReadOnly (description);
            }
            return true;
        });

        // Sin articulo, la descripcion es obligatoria.
        addValidator (description, () ->
        {
            // A line with no article must have a description.
            if (articleCode.getObject() == null && description.getObject() == null)
                throw new ValidationException ("Descripción");
        });


        // Enlace entre unidades y cajas.
        lineBinder = new LineBinder (this, parent.params, unitQuantity,
                                     boxQuantity, unitsPerBox);

        // Validar el numero de unidades.
        addValidator (unitQuantity, () ->
        {
            // Checked exceptions are rethrown unchecked so they pass through the validator.
            try
            {
                BigDecimal units = unitQuantity.decimalValue();

                // An article line cannot have zero units.
                if (articleCode.getObject() != null && units.signum() == 0)
                    throw new SQLException ("El número de unidades no debe ser cero");

                // Lines that come from an order cannot have negative units.
                if (fromOrder.getObject() != null && units.signum() < 0)
                    throw new SQLException ("El número de unidades debe ser mayor o igual que cero cuando provienen de un pedido.");
            }
            catch (Throwable thrown)
            {
                throw rethrow (thrown);
            }
        });

        // Recalcular el importe neto.
        ThrowingRunnable netUpdate = this::updateNetTotal;
        // Refresh actions and changes to price or any discount recompute the net amount.
        addRefreshAction (netUpdate);
        onChange (priceField, netUpdate);
        onChange (discount1Field, netUpdate);
        onChange (discount2Field, netUpdate);
        onChange (discount3Field, netUpdate);
    }

    protected FormPanel2 buildLineForm()
    {
        FormPanel2 linea = new FormPanel2();
        linea.setBorder (new FormBorder());
        linea.skipCells (2);

        // Cabeceras de los campos del articulo.
        linea.addHeader (
            "Artículo:");
        linea.addHeader (
            "Descripción:");
        linea.addHeader (
            "Serie:");
        linea.endRow();


        // Numero de linea y referencia al articulo.
        linea.addField (
            "Línea:", lineNumber);
        linea.addLabel ("");
        linea.addComponent (articleCode);

        linea.addLabel ("");
        linea.addComponent (description);
        linea.addLabel ("");

        linea.addComponent (stockHelper);

        linea.addSpacer (2);

        // Cantidades, precio y descuentos.
        addQuantityFields (linea);

        linea.addSpacer (2);

        // Tipo de IVA.
        linea.addSizedField (
            "IVA:", ivaCombo, 4);

        // Campos adicionales.
        addExtraFields (linea);

        return linea;
    }

    protected abstract void addExtraFields ( FormPanel2 linea );

    protected void configureLineForm ( FormPanel2 linea, boolean edition )
    {

    }

    protected void addQuantityFields ( FormPanel2 linea )
    {
        // Cantidad del articulo.
        linea.addSizedField ("Cajas:", boxQuantity, 4);
        linea.addLabel (" Unidades:");
        linea.append (unitQuantity);
        linea.addLabel (" Precio:");
        linea.append (priceField);
        linea.addLabel (" Dtos:");
        linea.append (discount1Field);
        linea.append (discount2Field);
        linea.append (discount3Field);

        // Without a net check box, focus jumps to netCombo. With permission it jumps from the last
        // discount; without permission it jumps from units.
        if (netCheckBox == null)
        {
            if (parent.canChangeConditions())
                FormUtils.setNextFocus (discount3Field, new JComponent[] { netCombo });
            else
                FormUtils.setNextFocus (unitQuantity, new JComponent[] { netCombo });
            linea.addLabel (" Neto:");
        }
        else
        {
            linea.addLabel ("");
            linea.append (netCheckBox);

            // Sin permiso, pasar de las unidades al campo de referencia.
            if (!parent.canChangeConditions())
                FormUtils.setNextFocus (unitQuantity, new JComponent[] { serialField });
        }

        // Importe total de la linea.
        linea.append (netTotal);
    }

    /** Panel con la rejilla y los datos de la linea seleccionada. */
    protected JComponent buildLinePanel()
    {
        FormPanel2 linea = buildLineForm();
        // true selects edit mode.
        configureLineForm (linea, true);

        TabbedPane tabbedLinea = new TabbedPane();
        tabbedLinea.addTab ("Datos", linea);
        tabbedLinea.addTab ("Observaciones", observations);

        setEditable (tabbedLinea, true);

        SplitPane split = new SplitPane (true, grid(), tabbedLinea);
        // When the split is resized, all extra space goes to the grid.
        split.setResizeWeight (1);
        return split;
    }


    /////////////////////////////////////////////////////////////////


    /**
     * Manejador de eventos al cambiar el campo
     * articulo (rellenar lineas compra/venta).
     */

    protected void onArticleChange()
    {
        // priceHolder holds the last article copied to the line. Work is done only when the code
        // differs from it.
        if (!ObjectEquality.isEqual (
                    articleCode.getObject(), priceHolder.getObject ()))
        {
            // Se ha cambiado el articulo.
            copyToModel();
            updateIvaCombo();
            updateNetTotal();

            if (net != null)
            {
                // A missing net flag counts as net. This requires netCheckBox to be set whenever
                // net is set.
                Boolean netPrice = (Boolean)net.getObject();
                if (netPrice == null)
                    netPrice = Boolean.TRUE;
                netCheckBox.setObject (netPrice);
            }
        }
    }

    /**
     * Copia los datos del articulo seleccionado
     * a los campos de la linea.
     */

    protected void copyToModel()
    {
        Object article = articleCode.getObject();

        BigDecimal units = (BigDecimal)unitsPerBox.getObject();

        // An article with no name is treated as if no article were loaded.
        if (article != null)
        {
            Object descr = articleName.getObject();
            if (descr != null)
                description.setObject (descr);
            else
                article = null;
        }

        if (serialField != null)
            serialField.setObject (reference.getObject());

        // Records the loaded article, or null, so onArticleChange can detect the next change.
        priceHolder.setObject (article);

        // Activar el campo 'Cajas' solo cuando esten definidas las unidades por caja.
        setEditable (boxQuantity, units != null);
        // With no units per box, boxes cannot be edited and are reset to 0.
        if (units == null)
            boxQuantity.setObject ((Object)Integer.valueOf (0));
    }

    protected void refreshDependents()
    {
        Object article = articleCode.getObject();

        // La descripcion solo es editable sin articulo.
        setEditable (description, article == null);

        if (serialField != null)
            setEditable (serialField, article != null);

        // Clearing the article also clears the serial, the loaded article and the box count.
        if (article == null)
        {
            if (serialField != null)
                serialField.setObject (null);

            priceHolder.setObject (null);

            setEditable (boxQuantity, false);
            boxQuantity.setObject ((Object)Integer.valueOf (0));
        }
    }


    @Override
    public void validateBeforeSave()
            throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException
    {
        // The article data is copied again before saving so the description matches the article.
        runSafely (this::copyToModel);
        setEditable (description, articleCode.getObject() == null);
    }

    @Override
    public void saveLine() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
            SocketException, SQLException
    {
        super.saveLine();
        // After saving, the VAT rate is refreshed from the saved article.
        updateIvaCombo();
    }

    private void updateIvaCombo()
    {
        Boolean ivaRegimeEnabled = getIvaEnabled();
        // A null flag counts as no VAT regime.
        if (ivaRegimeEnabled != null && ivaRegimeEnabled)
        {
            boolean ivaCodeDefined = articleCode.getObject() != null
                                             && articleName.getObject() != null;

            // Sin articulo, se usa el tipo de IVA por defecto.
            Integer currentIvaCode = ivaCodeDefined
                                             ? (Integer)vatType.getObject()
                                             : Integer.valueOf (parent.params.getIvaTypeId());

            ivaCombo.setObject (currentIvaCode);
        }
        else
            // Sin IVA.
            ivaCombo.setObject (null);
    }

    /** Valor del tipo indicado: el de la cabecera o, si falta, el de la empresa. */
    private BigDecimal priceAt ( int index )
    {
        // The index starts at 1. A rate missing from the header falls back to the company's rate
        // table.
        BigDecimal price = (BigDecimal)parent.details.
                                               tabFields[index - 1].getObject();
        if (price == null)
            price = parent.session.rateTable().entry (index).value();

        return price;
    }

    protected Boolean getIvaEnabled()
    {
        return (Boolean)parent.details.supplierField.getObject ();
    }


    /**
     * Recalcular el importe neto de la linea.
     */

    private void updateNetTotal()
    {
        BigDecimal price = priceField.decimalValue();
        BigDecimal discount = (BigDecimal)discountField.getObject();

        // The net amount is left unchanged until both the price and the discount are known.
        if (price == null || discount == null)
            return; // datos incompletos

        BigDecimal net = ArticlePricing.applyDiscount (price, discount);

        netTotal.setObject (net);
    }

    /**
     * Anade campos adicionales a los datos del articulo.
     */

    protected void addExtraColumns ( FieldMap data )
    {

    }

    // Relanza la excepcion sin declararla.
    private static <T extends Throwable> RuntimeException rethrow ( Throwable thrown ) throws T
    {
        // Throws any Throwable without declaring it. The return type only lets callers write
        // "throw rethrow(...)".
        throw (T) thrown;
    }
}
