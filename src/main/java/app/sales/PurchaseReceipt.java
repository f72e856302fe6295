/*
 * Receives the pending lines of a supplier order. The header fields pick the order, and the first
 * accept loads its unserved lines into lineTable, a PurchaseLineTable that calls back computeLine
 * and handleLine. computeLine fills each row's '#' fields with the units to receive and their
 * defaults, and adds the row's value to the running total. Moving onto a row copies those fields
 * into the detail controls, and accepting the edit writes them back. Marked rows go to
 * owner.receiveLines inside a transaction, then the table reloads. State is shared with the owning
 * OrderReceptionWindow through articleCode, pendingUnits, servedUnits, deliveryNote and
 * receptionDate; in line-by-line mode one delivery note is reused across receptions.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ChainedValueHolder;
import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XDate;
import lombok.SneakyThrows;

class PurchaseReceipt extends BaseWindow2
{
    TextField supplier, supplierName, warehouse;

    private TextField orderWarehouse;

    /**
     * Plain holders read by the serial field and the line binder: the current row's article, its
     * units per box and its serial numbering type.
     */
    private MutableValueHolder article, unitsPerBox, serialNumbering;
    private SerialField serie;
    private DateField expiryDate;
    private TextField location;

    DecimalField total;
    private NumberField boxes;
    private DecimalField units, price, discount1, discount2, discount3;
    /**
     * DiscountGroup over the three discount fields; accept reads its object as the discount
     * percentage of the edited line.
     */
    private ObjectHolder netDiscount;
    private CheckBox receiveLineByLine, netCheckBox, cancelRemainderCheckBox;
    private TextAreaPanel observations, internalObservations;

    /**
     * Built in setupHeader over units, boxes and unitsPerBox; loadLine and clearFields pass it the
     * box count.
     */
    private LineBinder linkedFields;

    private ColumnSet lineTable;
    private TabbedPane tabs;

    /**
     * Window whose fields and line state (article, pending units, delivery note, reception date)
     * this form reads and writes throughout.
     */
    final OrderReceptionWindow owner;

    PurchaseReceipt(OrderReceptionWindow rv)
    {
        super(rv);

        owner = rv;

        supplier = new NumberField(owner.application.getSupplierCodeLength());
        supplierName = new TextField(40);
        warehouse = new NumberField(4);
        orderWarehouse = new NumberField(3);

        article = new MutableValueHolder();
        unitsPerBox = new MutableValueHolder();
        serialNumbering = new MutableValueHolder();
        serie = new SerialField();
        expiryDate = new DateField();
        location = new TextField(10, true);
        total = new DecimalField(9, 2);
        boxes = new NumberField(6);
        units = new ScaledNumberField(6, owner.model);
        price = new DecimalField(6, false);
        discount1 = new DecimalField(4, 2, false);
        discount2 = new DecimalField(4, 2, false);
        discount3 = new DecimalField(4, 2, false);
        netDiscount = new DiscountGroup(discount1, discount2, discount3);
        receiveLineByLine = new CheckBox("Recibir línea a línea en mismo albarán");
        netCheckBox = new CheckBox("Neto");
        cancelRemainderCheckBox = new CheckBox("Anular resto");
        observations = new TextAreaPanel();
        internalObservations = new TextAreaPanel();
        tabs = new TabbedPane();

        // Registers this form as the owner's header panel before any field is wired.
        owner.headerPanel = this;

        setResizable(true);
        setAcceptEnabled(true);
        setCancelEnabled(true);

        initState();
    }

    /**
     * The order matters: setupHeader creates linkedFields, which clearFields (reached through
     * setFieldsEnabled) uses. setupLines creates lineTable, which buildLayout places.
     */
    private void initState()
    {
        disableButtons();
        setupHeader();
        setupLines();
        setFieldsEnabled(false, false);
        buildLayout();

        FormUtils.focusLater(3, supplier);
    }

    private void disableButtons()
    {
        observations.setEnabled(false);
        internalObservations.setEnabled(false);
        total.setEnabled(false);
        total.setValue((Object) Numbers.ZERO);
        tabs.setEnabled(false);
    }

    private void setupHeader()
    {
        FieldMap map = new FieldMap();
        // The search lists orders matching supplier, year, series and number with SERVIDO fixed to
        // false.
        map.set("SERVIDO", new ConstantValueHolder(false));
        map.set("PROVEEDOR", supplier);
        map.set("ANYO", owner.orderField);
        map.set("SERIE", owner.supplierField);
        map.set("NUMERO", owner.deliveryField);
        addSearch("PROVEEDOR,ANYO,SERIE,NUMERO", map, "ComPedidosPdtes");

        map = new FieldMap();
        map.set("ANYO", owner.orderField);
        map.set("SERIE", owner.supplierField);
        map.set("NUMERO", owner.deliveryField);
        map.set("PROVEEDOR", new ChainedValueHolder(supplier));
        // The order lookup is keyed by year, series and number, with the supplier chained from the
        // header field.
        addLookup("ANYO,SERIE,NUMERO", map, "COMPEDIDOS", "Pedido");

        BindingHelper.bindName(this, supplier, supplierName, "PROVEEDORES", "Proveedor");
        addCodeLookup(warehouse, "ALMACENES", "Almacén");
        addCodeLookup(orderWarehouse, "ALMACENES", "Almacén");
        initField(owner.orderField, owner.application.getYear(new XDate()));
        initField(owner.supplierField, "Serie");
        initField(owner.deliveryField, "Número");
        initField(warehouse, owner.model.getSettings().getDefaultWarehouse());
        setRequired(supplier);
        setRequired(owner.orderField);
        setRequired(owner.supplierField);

        // The serial field is tied to the current article, its numbering type and the header
        // warehouse; expiry and location are extra fields it fills.
        serie.attach(this, article, serialNumbering, warehouse, true);
        serie.addField("CADUCIDAD", expiryDate);
        serie.addField("UBICACION", location);

        linkedFields = new LineBinder(this, owner.model, units, boxes, unitsPerBox);
    }

    /**
     * Columns and joins of the line grid. Fields prefixed with '#' hold what is being received for
     * each row, set by computeLine and accept and read back by loadLine.
     */
    private void setupLines()
    {
        lineTable = new PurchaseLineTable(this, 9, getConnection(), "COMPEDLIN", "LINEA", 4, true);
        lineTable.setInsertable(false);
        lineTable.addNumberColumn("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,SERVIDO,LINEA");
        lineTable.addTextColumn("ARTICULO", "Artículo", 15, "ANYO,SERIE,NUMERO,SERVIDO,ARTICULO,LINEA");
        lineTable.addJoin("ANYO,SERIE,NUMERO", "ANYO,SERIE,NUMERO", "COMPEDIDOS");
        // Supplier prices are joined through the order's supplier, so TARIFASPRO.REFERENCIA is the
        // reference for that supplier.
        lineTable.addJoin("ARTICULO,COMPEDIDOS.PROVEEDOR", "ARTICULO,PROVEEDOR", "TARIFASPRO");
        lineTable.addField("TARIFASPRO.REFERENCIA");
        lineTable.addJoin("ARTICULO", "CODIGO", "ARTICULOS");
        lineTable.addField("NOMBRE");
        lineTable.addField("ARTICULOS.NOMBRE");
        lineTable.addField("ARTICULOS.SERTIP");
        lineTable.addField("ARTICULOS.UNICAJA");
        lineTable.addJoin("ARTICULOS.SERTIP", "CODIGO", "ARTSERTIP");
        lineTable.addField("ARTSERTIP.NUMERACION");

        // Builds "reference: name", for example "R1: Bolt", and falls back to the line's own
        // NOMBRE when the article has no name.
        lineTable.addComputedTextColumn("Ref. proveedor y descripción", 25, row ->
        {
            String prov = row.getString("TARIFASPRO.REFERENCIA");
            String nombre = row.getString("ARTICULOS.NOMBRE");

            StringBuilder builder = new StringBuilder();
            if (prov != null)
                builder.append(prov + ": ");
            builder.append(nombre == null ? row.getValue("NOMBRE") : nombre);
            return builder.toString();
        });

        lineTable.addColumn("ARTSERIE", "Serie", 15);
        lineTable.addField("UNIDADES");
        lineTable.addField("UNISERVIDO");
        lineTable.addField("UNIANULADO");
        // Pending units are ordered minus served minus cancelled; for example 20 - 5 - 3 = 12.
        ScaledNumberField.addTableColumnFn(lineTable, "U. pdtes.", 6, owner.model, row -> row.getDecimal("UNIDADES").subtract(row.getDecimal("UNISERVIDO")).subtract(row.getDecimal("UNIANULADO")));
        // Normally shows the row's #UNISERVIDO. For the current row in line-by-line mode, when its
        // article matches owner.articleCode, it shows owner.pendingUnits minus this line's pending
        // units instead; for example 12 - 5 = 7.
        ScaledNumberField.addTableColumnFn(lineTable, "U. serv.", 6, owner.model, row ->
        {
            if (lineTable.isCurrentRow(row) && owner.pendingUnits != null && owner.articleCode != null &&
                    receiveLineByLine.isSelected() && owner.articleCode.equals(row.getValue("ARTICULO")))
            {
                BigDecimal units = row.getDecimal("UNIDADES").subtract(row.getDecimal("UNISERVIDO")).subtract(row.getDecimal("UNIANULADO"));
                return owner.pendingUnits.subtract(units);
            }

            return row.getDecimal("#UNISERVIDO");
        });
        // Shows the warehouse chosen for reception and falls back to the line's ALMACEN.
        lineTable.addComputedColumn(" Alm. ", 3, row ->
        {
            Object obj = row.getValue("#ALMPEDIDO");
            return obj == null ? row.getValue("ALMACEN") : obj;
        });
        lineTable.addField("PRECIO");
        lineTable.addField("DTO1");
        lineTable.addField("DTO2");
        lineTable.addField("DTO3");
        lineTable.addField("NETO");
        lineTable.addField("OBSERV");
        lineTable.addField("OBSINT");
        lineTable.addField("ALMACEN");
        lineTable.addField("#PRECIO");
        lineTable.addField("#DTO1");
        lineTable.addField("#DTO2");
        lineTable.addField("#DTO3");
        lineTable.addField("#NETO");
        lineTable.addField("#ARTSERIE");
        lineTable.addField("#UNISERVIDO");
        lineTable.addField("#CAJSERVIDO");
        lineTable.addField("#ALMPEDIDO");
        lineTable.addField("#ANULARRESTO");
        lineTable.addField("#CADUCIDAD");
        lineTable.addField("#UBICACION");
        // A row with #UNISERVIDO already set has been prepared, so its values load and the detail
        // fields open; otherwise the fields are cleared and closed. Boxes are enabled only when
        // the article has units per box.
        lineTable.setSelectionListener(() ->
        {
            FieldMap row = lineTable.getCurrentRow();
            boolean f = !row.isNull("#UNISERVIDO");
            BigDecimal unicaja = row.getDecimal("ARTICULOS.UNICAJA");

            if (f)
                loadLine(row);
            else
                clearFields();
            setFieldsEnabled(f, unicaja != null);
        });
        lineTable.setFilter("CANON=NULL");

        lineTable.build();
    }

    /**
     * Header row on top, the line grid in the centre, and the detail tabs in a split below; a
     * resize weight of 1.0 gives extra height to the upper side.
     */
    private void buildLayout()
    {
        FormPanel2 headerPanel = new FormPanel2();
        headerPanel.setBorder(new FormBorder());
        headerPanel.addRow("", receiveLineByLine);
        headerPanel.addColumn("Año: ");
        headerPanel.addColumn("S: ");
        headerPanel.addColumn("Nº: ");
        headerPanel.addColumn("Almacén:  ");
        headerPanel.addLastColumn("Total servido:");
        headerPanel.addRow("Proveedor:", supplier);
        headerPanel.append(supplierName);
        headerPanel.append(" ");
        headerPanel.addColumn(owner.orderField);
        headerPanel.append("");
        headerPanel.addColumn(owner.supplierField);
        headerPanel.append("");
        headerPanel.addColumn(owner.deliveryField);
        headerPanel.append(" ");
        headerPanel.addColumn(warehouse);
        headerPanel.append(AppIcons.SEPARATOR);
        headerPanel.append(" ");
        headerPanel.addColumn(total);

        // warehouse is the header's accept field and units is the detail panel's, so each ends its
        // own stage of input.
        setAcceptFields(new JComponent[] { warehouse });
        // Enter in the header's last field is its Aceptar: the order's lines load.
        warehouse.addActionListener(e -> EventQueue.invokeLater(this::acceptPressed));

        FormPanel2 linePanel = new FormPanel2();
        linePanel.setBorder(new FormBorder());
        linePanel.addLine("Precio:", price);
        linePanel.append(" Descuentos:");
        linePanel.append(discount1);
        linePanel.append(discount2);
        linePanel.append(discount3);
        linePanel.append("%");
        linePanel.append(netCheckBox);
        linePanel.append(" Serie:");
        linePanel.append(serie);
        linePanel.append(" Almacén:");
        linePanel.append(orderWarehouse);
        linePanel.setSpan(2);
        linePanel.addLine("Caducidad:", expiryDate);
        linePanel.append(" Ubicación:");
        linePanel.append(location);
        linePanel.append(" Cajas:");
        linePanel.append(boxes);
        linePanel.append(" Unidades:");
        linePanel.append(units);
        linePanel.append(AppIcons.SEPARATOR);
        linePanel.append(" ");
        linePanel.append(cancelRemainderCheckBox);

        // Expiry date is enabled only together with the serial field.
        FormUtils.bindEnabled(serie, new JComponent[] { expiryDate });
        setAcceptFields(new JComponent[] { units });

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(headerPanel, BorderLayout.NORTH);
        mainPanel.add(lineTable, BorderLayout.CENTER);

        tabs.addTab("Datos", linePanel);
        tabs.addTab("Observaciones", observations);
        tabs.addTab("Obs. internas", internalObservations);
        SplitPane splitPane = new SplitPane(true, mainPanel, tabs);
        splitPane.setResizeWeight(1.0d);
        getContentPane().add(splitPane);
    }

    @Override @SneakyThrows
    public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
    {
        // Pressing accept while the header is being typed (no lines loaded, or a header field has
        // focus) loads the pending lines of the chosen order instead of receiving anything.
        if (isInputFocused())
        {
            FieldMap param = new FieldMap();
            param.set("SERVIDO", new ConstantValueHolder(false));
            param.set("ANYO", owner.orderField);
            param.set("SERIE", owner.supplierField);
            param.set("NUMERO", owner.deliveryField);
            // Loads only unserved lines of the chosen order, ordered by LINEA. The total and the
            // owner's line state are reset so computeLine starts counting from zero.
            lineTable.load("LINEA", param);
            total.setValue((Object) Numbers.ZERO);
            owner.clearLineState();
            owner.pendingUnits = null;

            // An order with no pending lines aborts here, and the header stays editable.
            if (!lineTable.hasRows())
                throw new SQLException("No hay líneas pendientes en el pedido");

            // With lines loaded, the header is locked until resetForm, and line-by-line mode can
            // no longer be switched.
            showLines();
            supplier.setEnabled(false);
            owner.orderField.setEnabled(false);
            owner.supplierField.setEnabled(false);
            owner.deliveryField.setEnabled(false);
            warehouse.setEnabled(false);
            receiveLineByLine.setEnabled(false);
            tabs.setEnabled(true);
        }
        else if (lineTable.isSelecting())
        {
            // Selection mode: the marked rows are received together.
            ArrayList list = lineTable.getSelectedRows();

            if (list.isEmpty())
                throw new SQLException("No se ha seleccionado ninguna línea.");

            // Each marked row whose article has a serial type needs a serial; the first one
            // missing stops the whole reception.
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                FieldMap fieldMap = (FieldMap) iterator.next();
                if (fieldMap.getValue("#ARTSERIE") == null && fieldMap.getValue("ARTICULOS.SERTIP") != null)
                    throw new SQLException("Es necesario introducir la serie del artículo '"+fieldMap.getValue("ARTICULO")+
                                                                                "' en la línea "+fieldMap.getValue("LINEA"));
            }

            // A note already open in line-by-line mode is reused: the detail panel is preset to it
            // with newNote off, and no dialog is shown.
            if (receiveLineByLine.isSelected() && owner.deliveryNote != null)
            {
                owner.detailPanel.newNote.setSelected(false);
                owner.detailPanel.date.setValue(owner.receptionDate);
                owner.detailPanel.number.setValue(owner.deliveryNote);
                receiveLines(list);
            }
            else
            {
                owner.detailPanel.showDialog();
                if (owner.detailPanel.isAccepted())
                    receiveLines(list);
            }
        }
        else if (lineTable.hasRows())
        {
            // Edit mode for the current row; a missing box count counts as 0.
            BigDecimal units = amount(this.units);
            Integer boxes = (Integer) this.boxes.getObject();
            if (boxes == null)
                boxes = 0;

            // Zero units leaves editing without changing the row.
            if (units.signum() == 0)
            {
                lineTable.setEditing(false);
            }
            else
            {
                // The old contribution of the row is taken out of the total before the new values
                // are stored, and the new one is added afterwards, so the total reflects only the
                // edited figures.
                serie.validateSerial();

                FieldMap map = lineTable.getCurrentRow();
                addToTotal(map.getDecimal("#UNISERVIDO").negate(), owner.getDecimalValue(map, "PRECIO"),
                                                                            owner.combinedDiscount(map), true);
                BigDecimal precio = amount(price);
                BigDecimal discount = (BigDecimal) netDiscount.getObject();

                map.set("#ARTSERIE", serie.getObject());
                map.set("#CADUCIDAD", expiryDate.getObject());
                map.set("#UBICACION", location.getObject());
                map.set("#UNISERVIDO", units);
                map.set("#CAJSERVIDO", boxes);
                map.set("#ALMPEDIDO", orderWarehouse.getObject());
                map.set("#PRECIO", precio);
                map.set("#DTO1", amount(discount1));
                map.set("#DTO2", amount(discount2));
                map.set("#DTO3", amount(discount3));
                map.set("#NETO", netCheckBox.getObject());
                map.set("#ANULARRESTO", cancelRemainderCheckBox.getObject());
                // Adds units times price less the discount, for example 10 x 2.50 at 10% = 22.50.
                addToTotal(units, precio, discount, true);
                lineTable.updateRow();
            }

            // In line-by-line mode any marked row is received at once, asking for a note only when
            // none is open yet; otherwise the cursor moves to the next row.
            ArrayList list = lineTable.getSelectedRows();
            if (!list.isEmpty() && receiveLineByLine.isSelected())
            {
                if (owner.deliveryNote == null)
                {
                    owner.detailPanel.showDialog();
                    if (owner.detailPanel.isAccepted())
                        receiveLines(list);
                }
                else
                {
                    owner.detailPanel.newNote.setSelected(false);
                    owner.detailPanel.date.setValue(owner.receptionDate);
                    owner.detailPanel.number.setValue(owner.deliveryNote);
                    receiveLines(list);
                }
            }
            else
                lineTable.moveNext();
        }
        else
            resetForm(true);
    }

    /**
     * Returns true only while header input is focused. Otherwise it steps back one level and
     * returns false: selection mode or an empty table resets the form, and row editing goes back
     * to the list.
     */
    @Override
    public boolean cancel()
    {
        if (isInputFocused())
            return true;

        if (lineTable.isSelecting())
            resetForm(false);
        else if (lineTable.hasRows())
            lineTable.showList();
        else
            resetForm(false);

        return false;
    }

    /**
     * The header is unlocked and the delivery note forgotten in every case; the order number is
     * cleared only when cerrarAlbaran is true, so a cancel keeps it for another load.
     */
    private void resetForm(boolean cerrarAlbaran)
    {
        setTitle("Compras - Recepción de pedidos");
        supplier.setEnabled(true);
        owner.orderField.setEnabled(true);
        owner.supplierField.setEnabled(true);
        owner.deliveryField.setEnabled(true);
        warehouse.setEnabled(true);
        receiveLineByLine.setEnabled(true);
        receiveLineByLine.setText("Recibir línea a línea en mismo albarán");
        owner.deliveryNote = null;
        FormUtils.focus(owner.deliveryField);
        if (cerrarAlbaran)
            owner.deliveryField.setValue((Object) null);
        lineTable.clear();
        observations.setObject((Object) null);
        internalObservations.setObject((Object) null);
        total.setValue((Object) Numbers.ZERO);
        tabs.setEnabled(false);

        setFieldsEnabled(false, false);
    }

    /**
     * Units, warehouse and cancel-remainder follow enable. Boxes also need cajas, price and
     * discounts need the CAMBIAR_CONDICIONES_COMPRAS permission, and serial, expiry and location
     * need a numbering type in serialNumbering. Callers must therefore load the line before
     * calling this.
     */
    private void setFieldsEnabled(boolean enable, boolean cajas)
    {
        units.setEnabled(enable);
        boxes.setEnabled(enable && cajas);
        orderWarehouse.setEnabled(enable);
        boolean conds = enable && getSession().getUser().hasPermission("CAMBIAR_CONDICIONES_COMPRAS");
        price.setEnabled(conds);
        discount1.setEnabled(conds);
        discount2.setEnabled(conds);
        discount3.setEnabled(conds);
        netCheckBox.setEnabled(conds);
        boolean serie = enable && this.serialNumbering.getObject() != null;
        this.serie.setEnabled(serie);
        expiryDate.setEnabled(serie);
        location.setEnabled(serie);
        cancelRemainderCheckBox.setEnabled(enable);

        // Disabling always wipes the detail fields as well.
        if (!enable)
            clearFields();
    }

    /**
     * Copies a prepared row into the detail controls, taking received values from its '#' fields.
     */
    private void loadLine(FieldMap map)
    {
        String articulo = map.getString("ARTICULO");
        String serie = map.getString("#ARTSERIE");
        XDate caducidad = map.getDate("#CADUCIDAD");
        String ubicacion = map.getString("#UBICACION");
        BigDecimal units = map.getDecimal("#UNISERVIDO");
        BigDecimal unicaja = map.getDecimal("ARTICULOS.UNICAJA");
        // Boxes come from StockLookup.boxCountOrZero, given the units, the units per box and the
        // stored #CAJSERVIDO.
        int boxes = StockLookup.boxCountOrZero(units, unicaja, map.getInt("#CAJSERVIDO"));
        Integer warehouse = map.getInteger("#ALMPEDIDO");

        // Without a chosen reception warehouse, the line's ALMACEN is used.
        if (warehouse == null)
            warehouse = map.getInteger("ALMACEN");

        this.article.setObject(articulo);
        serialNumbering.setObject(map.getValue("ARTSERTIP.NUMERACION"));
        this.serie.setValue((Object) serie);
        expiryDate.setValue((Object) caducidad);
        location.setValue(ubicacion);
        price.setValue(owner.getFieldValue(map, "PRECIO"));
        discount1.setValue(owner.getFieldValue(map, "DTO1"));
        discount2.setValue(owner.getFieldValue(map, "DTO2"));
        discount3.setValue(owner.getFieldValue(map, "DTO3"));
        netCheckBox.setValue(owner.getFieldValue(map, "NETO"));
        this.units.setValue((Object) units);
        unitsPerBox.setObject(unicaja);
        // unitsPerBox already holds this line's value when the box count goes through
        // linkedFields.
        linkedFields.setValue(boxes);
        orderWarehouse.setValue(warehouse);
        cancelRemainderCheckBox.setValue(map.getValue("#ANULARRESTO"));
        observations.setObject(map.getValue("OBSERV"));
        internalObservations.setObject(map.getValue("OBSINT"));

        // Only when neither expiry nor location was stored does the serial field look them up; a
        // failed lookup is shown to the user and does not stop loading.
        if (caducidad == null && ubicacion == null)
        {
            try
            {
                this.serie.fillFromQuery(articulo, serie);
            }
            catch (Exception e)
            {
                showError(e);
            }
        }
    }

    /**
     * Empties every detail control; the net check box defaults to checked and cancel-remainder to
     * unchecked.
     */
    private void clearFields()
    {
        article.setObject(null);
        serialNumbering.setObject(null);
        serie.setValue((Object) null);
        expiryDate.setValue((Object) null);
        location.setValue((Object) null);
        price.setValue((Object) null);
        discount1.setValue((Object) null);
        discount2.setValue((Object) null);
        discount3.setValue((Object) null);
        netCheckBox.setValue(true);
        units.setValue((Object) null);
        unitsPerBox.setObject(null);
        linkedFields.setValue(null);
        orderWarehouse.setValue((Object) null);
        cancelRemainderCheckBox.setValue(false);
        observations.setObject((Object) null);
        internalObservations.setObject((Object) null);
    }

    /**
     * In selection mode it offers to mark every line; otherwise it opens the delivery note named
     * in the detail panel.
     */
    @Override
    public void alternateAction() throws SQLException
    {
        if (lineTable.isSelecting())
            confirmAllLines();
        else
            saveDeliveryNote();
    }

    public void saveDeliveryNote()
    {
        Integer supplier = (Integer) owner.detailPanel.supplier.getObject();
        XDate fecha = (XDate) owner.detailPanel.date.getObject();
        String numero = owner.detailPanel.number.getString();

        // Nothing is opened unless supplier, date and number are all filled.
        if (supplier != null && fecha != null && numero != null)
        {
            FieldMap map = new FieldMap("PROVEEDOR", "FECHA", "NUMERO");
            map.set("PROVEEDOR", supplier);
            map.set("FECHA", fecha);
            map.set("NUMERO", numero);
            getSession().openRecord("COMALBARANES", map);
        }
    }

    /**
     * Does nothing in line-by-line mode, with no rows, or when the user answers no.
     */
    public void confirmAllLines() throws SQLException
    {
        if (!receiveLineByLine.isSelected() && lineTable.hasRows())
        {
            if (Dialogs.confirm(this, "Compras - Recepción de pedidos", "¿ Desea seleccionar todas las líneas ?", "Sí", "No", Dialogs.QUESTION))
            {
                total.setValue((Object) Numbers.ZERO);
                setFieldsEnabled(false, false);
                // The total is zeroed before every line is marked; an empty table after marking
                // raises the no-pending-lines error.
                lineTable.selectAll();
                if (lineTable.hasRows())
                    showLines();
                else
                    throw new SQLException("No hay líneas pendientes en el pedido");
            }
        }
    }


    /**
     * Treats an empty decimal field as zero, so the totals and the '#' fields never get null
     * amounts.
     */
    private BigDecimal amount(DecimalField field)
    {
        BigDecimal amount = field.getBigDecimal();
        return amount == null ? Numbers.ZERO : amount;
    }

    /**
     * Focus goes to the first input still needed: an empty enabled serial, else units when there
     * is no units per box, else boxes.
     */
    private void focusNext()
    {
        if (serie.isEnabled() && serie.getObject() == null)
            FormUtils.focusLater(2, serie);
        else if (unitsPerBox.getObject() == null)
            FormUtils.focusLater(2, units);
        else
            FormUtils.focusLater(2, boxes);
    }

    /**
     * Answers row focus changes from the table. When extendido is set it prepares and loads the
     * row; when only enEdicion is set it removes the row's contribution from the total; otherwise
     * it opens the fields and returns false.
     */
    boolean handleLine(FieldMap fieldMap, boolean extendido, boolean enEdicion)
    {
        // In line-by-line mode a modified table refuses the extended change and leaves the row
        // untouched.
        if (extendido && receiveLineByLine.isSelected() && lineTable.isModified())
            return false;

        BigDecimal unicaja = fieldMap.getDecimal("ARTICULOS.UNICAJA");

        if (extendido)
        {
            computeLine(fieldMap);
            loadLine(fieldMap);
            setFieldsEnabled(true, unicaja != null);
            if (!enEdicion)
            {
                // Lines without article and without units are skipped
                if (fieldMap.isNull("ARTICULO") && fieldMap.getDecimal("UNIDADES").signum() == 0)
                    EventQueue.invokeLater(lineTable::moveNext);
                else
                    focusNext();
            }

            return true;
        }

        if (enEdicion)
        {
            // Subtracts the row's served units at its price and combined discount, then closes the
            // fields.
            addToTotal(fieldMap.getDecimal("#UNISERVIDO").negate(), owner.getDecimalValue(fieldMap, "PRECIO"),
                                                        owner.combinedDiscount(fieldMap), true);
            setFieldsEnabled(false, unicaja != null);
            return true;
        }
        else
        {
            setFieldsEnabled(true, unicaja != null);
            focusNext();
        }
        return false;
    }

    /**
     * Fills a row's '#' fields with the units to receive and their defaults, and adds that amount
     * to the total.
     */
    void computeLine(FieldMap fieldMap)
    {
        String numeracion = fieldMap.getString("ARTSERTIP.NUMERACION");
        String articulo = fieldMap.getString("ARTICULO");
        String serie = fieldMap.getString("#ARTSERIE");

        if (serie == null)
            serie = fieldMap.getString("ARTSERIE");

        BigDecimal unidades = fieldMap.getDecimal("UNIDADES");
        BigDecimal unicaja = fieldMap.getDecimal("ARTICULOS.UNICAJA");
        // Pending units are ordered minus served minus cancelled; for example 20 - 5 - 3 = 12.
        BigDecimal pendientes = unidades.subtract(fieldMap.getDecimal("UNISERVIDO")).subtract(fieldMap.getDecimal("UNIANULADO"));

        // A row for the article the owner is tracking is capped at owner.servedUnits when that is
        // smaller (pending 12, served 8 gives 8), and takes the owner's serial, price, discounts,
        // warehouse and net flag.
        if (owner.articleCode != null && owner.articleCode.equals(articulo))
        {
            if (owner.servedUnits != null && owner.servedUnits.compareTo(pendientes) < 0)
                pendientes = owner.servedUnits;
            if (serie == null)
                serie = owner.serialNumber;

            fieldMap.set("#PRECIO", owner.unitPrice);
            fieldMap.set("#DTO1", owner.discount1);
            fieldMap.set("#DTO2", owner.discount2);
            fieldMap.set("#DTO3", owner.discount3);
            fieldMap.set("#ALMPEDIDO", owner.warehouseCode);
            fieldMap.set("#NETO", owner.netFlag);
        }
        else
        {
            // Any other article resets the owner's line state and becomes the tracked article,
            // together with its pending units.
            owner.clearLineState();
            owner.articleCode = articulo;
            owner.pendingUnits = pendientes;
        }

        // Numbering types A and T get a placeholder serial
        if (serie == null && ("A".equals(numeracion) || "T".equals(numeracion)))
            serie = "*";
        fieldMap.set("#ARTSERIE", serie);
        fieldMap.set("#UNISERVIDO", pendientes);
        fieldMap.set("#CAJSERVIDO", StockLookup.boxCountOrZero(pendientes, unicaja, 0));
        // Cancel-remainder starts on only for lines that have no article and zero ordered units.
        fieldMap.set("#ANULARRESTO", articulo == null && unidades.signum() == 0);
        addToTotal(pendientes, owner.getDecimalValue(fieldMap, "PRECIO"),
                                                        owner.combinedDiscount(fieldMap), true);
    }

    /**
     * Adds units x price x (100 - discount) / 100, rounded half-up to 2 decimals. In line-by-line
     * mode header-based calls add nothing, and only calls with baseHeader false still count.
     */
    private void addToTotal(BigDecimal pendientes, BigDecimal precio, BigDecimal discount, boolean baseHeader)
    {
        if (!baseHeader || !receiveLineByLine.isSelected())
        {
            BigDecimal m = pendientes.multiply(precio).multiply(Numbers.HUNDRED.subtract(discount)).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
            total.setValue((Object) total.getBigDecimal().add(m));
        }
    }

    /**
     * The owner writes the marked rows inside one transaction on this window's connection; the
     * display is updated only after it returns.
     */
    void receiveLines(ArrayList list) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
    {
        runTransaction(() -> owner.receiveLines(getConnection(), list));

        String s = "";
        boolean receiveHeader = receiveLineByLine.isSelected();
        if (receiveHeader)
        {
            if (owner.deliveryNote != null)
                s = ":  "+owner.deliveryNote;

            // In line-by-line mode a single received row is added with baseHeader false, so it
            // counts even though header-based additions are skipped.
            if (list.size() == 1)
            {
                FieldMap map = (FieldMap) list.get(0);
                addToTotal(map.getDecimal("#UNISERVIDO"), owner.getDecimalValue(map, "PRECIO"),
                                                            owner.combinedDiscount(map), false);
            }
        }

        receiveLineByLine.setText("Recibir línea a línea en mismo albarán"+s);
        lineTable.reload();
        // The reload added every row left to the total: it counts again only the rows still marked.
        if (!receiveHeader)
        {
            total.setValue((Object) Numbers.ZERO);
            for (Iterator iterator = lineTable.getSelectedRows().iterator(); iterator.hasNext();)
            {
                FieldMap map = (FieldMap) iterator.next();
                addToTotal(map.getDecimal("#UNISERVIDO"), owner.getDecimalValue(map, "PRECIO"),
                                                            owner.combinedDiscount(map), true);
            }
        }
        // If the row now current is still the tracked article in line-by-line mode, editing
        // continues on it; otherwise pendingUnits is dropped and the list is shown. An empty table
        // closes the note and resets the form.
        if (lineTable.hasRows())
        {
            if (receiveHeader && owner.articleCode != null && owner.articleCode.equals(lineTable.getCurrentRow().getValue("ARTICULO")))
            {
                lineTable.setEditing(true);
                focusNext();
            }
            else
            {
                owner.pendingUnits = null;
                showLines();
            }
        }
        else
            resetForm(true);
    }

    private void showLines()
    {
        lineTable.showList();
        setTitle("Compras - Recepción de pedidos - Líneas");
    }

    /**
     * The lines reload before the base refresh; the previous selection is then restored with the
     * fields closed, or the form resets when nothing is pending.
     */
    @Override
    public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
    {
        lineTable.reload();
        super.refresh();
        if (lineTable.hasRows())
        {
            lineTable.restoreSelection();
            setFieldsEnabled(false, false);
        }
        else
            resetForm(true);
    }

    // Reloads the total of the current delivery note
    @Override
    @SneakyThrows
    public void updateSummary()
    {
        // Runs only while a delivery note is open in line-by-line mode (the total counts the marked
        // rows otherwise); a note no longer found resets the total and forgets the note so the next
        // line opens a new one.
        if (receiveLineByLine.isSelected() && owner.receptionDate != null && owner.deliveryNote != null)
        {
            // The total is looked up by the header supplier, the reception date and the note
            // number.
            try (PreparedStatement stmt = getConnection().prepareStatement("SELECT TOTALBARAN FROM COMALBARANES "+
                                                                    "WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?"))
            {
                stmt.setObject(1, supplier.getObject());
                stmt.setObject(2, owner.receptionDate);
                stmt.setObject(3, owner.deliveryNote);
                ResultSet rset = stmt.executeQuery();

                if (rset.next())
                {
                    total.setValue(rset.getObject(1));
                }
                else
                {
                    total.setValue((Object) Numbers.ZERO);
                    owner.receptionDate = null;
                    owner.deliveryNote = null;
                }
            }
        }
    }

    /**
     * Also true with no rows loaded, so accept treats an empty table as header input.
     */
    private boolean isInputFocused()
    {
        return !lineTable.hasRows() || receiveLineByLine.isFocusOwner() || supplier.isFocusOwner() || owner.orderField.isFocusOwner() ||
                owner.supplierField.isFocusOwner() || owner.deliveryField.isFocusOwner() || warehouse.isFocusOwner();
    }

    /**
     * Acts only while the header is editable: it clears the order number and puts focus on the
     * supplier.
     */
    @Override
    public void startNew()
    {
        if (supplier.isEnabled())
        {
            owner.deliveryField.setValue((Object) null);
            FormUtils.focus(supplier);
        }
    }
}
