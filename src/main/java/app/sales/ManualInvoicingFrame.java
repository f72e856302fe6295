/*
 * Swing internal window for invoicing a client's pending VENALBARANES and TRABAJOS rows by hand,
 * in two stages chosen by focus. While the client code or IVA series field has focus, save() loads
 * both grids and locks those fields; while a grid has focus, save() gathers the selected rows of
 * both grids and passes them to context.formPane.saveInvoice. DeliveryNoteGrid2 and JobGrid2 call
 * back into addToTotal as rows are selected, so total is a running sum kept by those callbacks.
 * consultRequested is shared with ActivationListener, which reloads the grids when the window is
 * activated again after a record was opened.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;

class ManualInvoicingFrame extends BaseWindow2 {

    final ManualInvoicingDialog context;

    TextField clientCode;
    TextField clientName;
    /**
     * Receives OBSERV through the client lookup built in the constructor.
     */
    MutableValueHolder clientNotes;

    private TextField ivaSeries;
    private TextField ivaSeriesName;
    /**
     * Receives TIPOFAC from the IVA series lookup; the ivaSeries validator reads it to refuse
     * series of type X.
     */
    MutableValueHolder invoiceType;

    /**
     * Running sum of the amounts of the selected rows in both grids; it is disabled, so it changes
     * only through addToTotal and the resets to zero.
     */
    DecimalField total;

    private TextField paymentForm;
    private TextField paymentFormName;
    private TextField discountCommercial;
    private TextField discountSpecial;
    private TextField discountPrompt;
    private TextField project;

    private TextField jobPaymentForm;
    private TextField jobPaymentFormName;
    private TextField jobDiscountCommercial;
    private TextField jobDiscountSpecial;
    private TextField jobDiscountPrompt;
    private TextField jobProject;

    private TabbedPane tabs;

    /**
     * Created as DeliveryNoteGrid2 and JobGrid2, whose selection callbacks keep total in step;
     * both stay disabled until save() loads them.
     */
    ColumnSet albaranesGrid;
    ColumnSet jobsGrid;

    /**
     * Set just before a record is opened from consultAlbaran or consultJob; ActivationListener
     * clears it and reloads both grids when this window is activated again, which drops the
     * current selection.
     */
    boolean consultRequested = false;

    // Menús de opciones
    private PopupMenu albaranesMenu;
    /**
     * Both menus are built on first use and reused afterwards.
     */
    private PopupMenu jobsMenu;


    /**
     * Order matters: the lookups and the validator need the controls to exist, and the grids must
     * be built before buildLayout places them in the tab panels.
     */
    ManualInvoicingFrame(ManualInvoicingDialog parentDialog) {
        super(parentDialog);
        context = parentDialog;

        // Controls
        clientCode = new NumberField(context.dataSource.getCodeLength());
        clientName = new TextField(40);
        clientNotes = new MutableValueHolder();
        ivaSeries = new TextField(2);
        ivaSeriesName = new TextField(30);
        invoiceType = new MutableValueHolder();
        total = new DecimalField(9, 2);

        paymentForm = new NumberField(2);
        paymentFormName = new TextField(30);
        discountCommercial = new DecimalField(4, 2);
        discountSpecial = new DecimalField(4, 2);
        discountPrompt = new DecimalField(4, 2);
        project = new TextField(40);

        jobPaymentForm = new NumberField(2);
        jobPaymentFormName = new TextField(30);
        jobDiscountCommercial = new DecimalField(4, 2);
        jobDiscountSpecial = new DecimalField(4, 2);
        jobDiscountPrompt = new DecimalField(4, 2);
        jobProject = new TextField(40);

        tabs = new TabbedPane();

        // Ventana
        setResizable(true);
        setStretchable(true);

        // Cliente
        FieldMap mapCli = new FieldMap();
        mapCli.bind("TIPO", new ConstantValueHolder("C"));
        mapCli.bind("CODIGO", clientCode);
        mapCli.bind("NOMBREF", clientName);
        mapCli.bind("OBSERV", clientNotes);
        addLookup("TIPO,CODIGO", mapCli, "CONTACTOS", "Cliente");
        addLinkedTable("CODIGO", mapCli, "CLIENTES");

        // Serie de IVA
        FieldMap mapSIVA = new FieldMap();
        mapSIVA.bind("CODIGO", ivaSeries);
        mapSIVA.bind("NOMBRE", ivaSeriesName);
        mapSIVA.bind("TIPOFAC", invoiceType);
        addCodeLookup("CODIGO", mapSIVA, "IVASREP", "Serie de IVA");

        // Foco
        setFirstField(clientCode);
        setRequired(clientCode, "Cliente");
        setRequired(ivaSeries, "Serie de IVA");
        // The default IVA series comes from the application settings.
        setDefaultValue(ivaSeries, parentDialog.context.getSettings().getDefaultIvaSeries());

        // Otros
        total.setEnabled(false);
        total.setValue((Object) Numbers.ZERO);
        paymentForm.setEnabled(false);
        paymentFormName.setEnabled(false);
        discountCommercial.setEnabled(false);
        discountSpecial.setEnabled(false);
        discountPrompt.setEnabled(false);
        project.setEnabled(false);
        jobPaymentForm.setEnabled(false);
        jobPaymentFormName.setEnabled(false);
        jobDiscountCommercial.setEnabled(false);
        jobDiscountSpecial.setEnabled(false);
        jobDiscountPrompt.setEnabled(false);
        jobProject.setEnabled(false);

        // A series whose TIPOFAC is X is refused with an SQLException carrying the message; a null
        // type passes.
        addValidator(ivaSeries, () -> {
            Object type = invoiceType.getObject();
            if (type != null && type.equals("X"))
                throw new SQLException("La serie de IVA no debe ser de tipo 'rectificada'.");
        });

        buildAlbaranesGrid();
        buildJobsGrid();

        // Layout principal
        buildLayout();

        addInternalFrameListener(new ActivationListener(this, parentDialog));
    }

    private void buildAlbaranesGrid() {
        // Rows are keyed by ANYO,SERIE,NUMERO, the key ColumnSet uses for VENALBARANES.
        albaranesGrid = new DeliveryNoteGrid2(this, 9, getConnection(), "VENALBARANES", "ANYO,SERIE,NUMERO", 2, true);

        // The same group list is given to the three sortable columns; its leading FACANYO and
        // CLIENTE are the fields loadAlbaranes binds, FACANYO to null.
        String grupo = "FACANYO,CLIENTE,ANYO,SERIE,NUMERO";
        albaranesGrid.addSortedNumberColumn("ANYO", "Año", 4, grupo);
        albaranesGrid.addSortedCodeColumn("SERIE", "S", 2, grupo);
        albaranesGrid.addSortedNumberColumn("NUMERO", " Número ", 6, grupo);
        albaranesGrid.addField("CLIENTE");
        albaranesGrid.addDateColumn("FECHA", "Fecha");
        albaranesGrid.addNumberColumn("PROYECTO", " Proyecto ", 6);
        albaranesGrid.addJoin("PROYECTO", "CODIGO", "PROYECTOS");
        albaranesGrid.addField("PROYECTOS.NOMBRE");
        albaranesGrid.addTextColumn("REFERENCIA", "Referencia", 25);
        albaranesGrid.addDecimalColumn("TOTALBARAN", "Total", 9, 2);

        // Campos virtuales
        albaranesGrid.addField("FIRMA");
        // X is true when the row has no FIRMA.
        albaranesGrid.addComputedField("X", (Function<FieldMap, Object>)map -> map.get("FIRMA") == null);
        albaranesGrid.addField("FORMAPAGO");
        albaranesGrid.addJoin("FORMAPAGO", "CODIGO", "FORMASPAGO");
        albaranesGrid.addField("FORMASPAGO.NOMBRE");
        albaranesGrid.addJoin("SERIE", "CODIGO", "VENSERIES");
        albaranesGrid.addField("VENSERIES.IVASERIE");
        albaranesGrid.addField("DTOCOM");
        albaranesGrid.addField("DTOESP");
        albaranesGrid.addField("DTOPPAG");
        albaranesGrid.addField("PORTES");
        albaranesGrid.addField("EMBALAJES");

        // build() comes after every column, field and join has been added.
        albaranesGrid.build();

        // Whenever the current row changes, its payment form, discounts and project name are
        // copied into the footer under this grid.
        albaranesGrid.setRowListener(() -> {
            FieldMap map = albaranesGrid.getCurrentRow();
            paymentForm.setValue(map.get("FORMAPAGO"));
            paymentFormName.setValue(map.get("FORMASPAGO.NOMBRE"));
            discountCommercial.setValue(map.get("DTOCOM"));
            discountSpecial.setValue(map.get("DTOESP"));
            discountPrompt.setValue(map.get("DTOPPAG"));
            project.setValue(map.get("PROYECTOS.NOMBRE"));
        });

        // Stays disabled until save() loads rows for a client.
        albaranesGrid.setEnabled(false);
    }

    private void buildJobsGrid() {
        // Rows are keyed by ANYO,DEPARTAMENTO,NUMERO.
        jobsGrid = new JobGrid2(this, 9, getConnection(), "TRABAJOS", "ANYO,DEPARTAMENTO,NUMERO", 3, true);

        // Besides FACANYO and CLIENTE this group list includes SITUACION, matching the three
        // fields bound in loadJobs.
        String grupo = "FACANYO,SITUACION,CLIENTE,ANYO,DEPARTAMENTO,NUMERO";
        jobsGrid.addSortedNumberColumn("ANYO", "Año", 4, grupo);
        jobsGrid.addSortedCodeColumn("DEPARTAMENTO", "D", 2, grupo);
        jobsGrid.addSortedNumberColumn("NUMERO", " Número ", 6, grupo);
        jobsGrid.addField("CLIENTE");
        jobsGrid.addDateColumn("FECHA", "Fecha");
        jobsGrid.addNumberColumn("PROYECTO", " Proyecto ", 6);
        jobsGrid.addJoin("PROYECTO", "CODIGO", "PROYECTOS");
        jobsGrid.addField("PROYECTOS.NOMBRE");
        jobsGrid.addTextColumn("REFERENCIA", "Referencia", 25);
        // These amounts are the inputs of computeTotal.
        jobsGrid.addField("TOTALMOB");
        jobsGrid.addField("TOTALMAT");
        jobsGrid.addField("PREFACMOB");
        jobsGrid.addField("PREFACMAT");
        jobsGrid.addField("IMPORTEFAC");

        // Campos virtuales
        jobsGrid.addComputedDecimalColumn("Total", 9, 2, (Function<FieldMap, Object>)map -> computeTotal(map));
        jobsGrid.addField("FIRMA");
        jobsGrid.addComputedField("X", (Function<FieldMap, Object>)map -> map.get("FIRMA") == null);
        jobsGrid.addField("FORMAPAGO");
        jobsGrid.addJoin("FORMAPAGO", "CODIGO", "FORMASPAGO");
        jobsGrid.addField("FORMASPAGO.NOMBRE");
        // The aliases D and A are referenced by the filter text in loadJobs, so a rename here must
        // be repeated there.
        jobsGrid.addJoin("DEPARTAMENTO", "CODIGO", "DEPARTAMENTOS D");
        jobsGrid.addField("D.IVASERIE");
        jobsGrid.addField("IVAFIJO");
        jobsGrid.addField("DTOCOM");
        jobsGrid.addField("DTOESP");
        jobsGrid.addField("DTOPPAG");
        // AVISOS is joined on the pair AVIANYO,AVINUMERO to its ANYO,NUMERO.
        jobsGrid.addJoin("AVIANYO,AVINUMERO", "ANYO,NUMERO", "AVISOS A");

        jobsGrid.build();

        // Mirrors the albaranes row listener, filling the footer of the jobs tab.
        jobsGrid.setRowListener(() -> {
            FieldMap map = jobsGrid.getCurrentRow();
            jobPaymentForm.setValue(map.get("FORMAPAGO"));
            jobPaymentFormName.setValue(map.get("FORMASPAGO.NOMBRE"));
            jobDiscountCommercial.setValue(map.get("DTOCOM"));
            jobDiscountSpecial.setValue(map.get("DTOESP"));
            jobDiscountPrompt.setValue(map.get("DTOPPAG"));
            jobProject.setValue(map.get("PROYECTOS.NOMBRE"));
        });

        jobsGrid.setEnabled(false);
    }

    /**
     * IMPORTEFAC wins when present; otherwise the result is computeMobileTotal plus
     * computeMaterialTotal, each preferring its PREFAC value over its TOTAL value. Example:
     * IMPORTEFAC null, PREFACMOB null, TOTALMOB 100, PREFACMAT 40, TOTALMAT 55 gives 100 + 40 =
     * 140.
     */
    BigDecimal computeTotal(FieldMap map) {
        BigDecimal value = map.getDecimal("IMPORTEFAC");
        if (value == null)
            value = computeMobileTotal(map).add(computeMaterialTotal(map));

        return value;
    }

    private BigDecimal computeMobileTotal(FieldMap map) {
        BigDecimal value = map.getDecimal("PREFACMOB");
        if (value == null)
            value = map.getDecimal("TOTALMOB");

        return value;
    }

    private BigDecimal computeMaterialTotal(FieldMap map) {
        BigDecimal value = map.getDecimal("PREFACMAT");
        if (value == null)
            value = map.getDecimal("TOTALMAT");

        return value;
    }

    /**
     * The header form with the search fields and the total sits above a tab pane; tab 0 holds the
     * albaranes grid and tab 1 the jobs grid, the indexes setTabMarked uses.
     */
    private void buildLayout() {
        // Buscadores
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());

        panel.addRow("Cliente:", clientCode, clientName);
        panel.addRow("Serie de IVA:", ivaSeries, ivaSeriesName);
        panel.append(new JLabel(AppIcons.SEPARATOR));
        panel.appendLabel("  Total:");
        panel.append(total);

        registerComponents(new JComponent[]{ivaSeries});

        // Parte inferior (albaranes)
        FormPanel2 gridFooter1 = new FormPanel2();
        gridFooter1.setBorder(new FormBorder());

        // Each footer has a row of labels over the three discount cells, then a row with the
        // payment form, its name and the three discounts.
        gridFooter1.startRow("Proyecto:", project);
        gridFooter1.appendHeader("com:");
        gridFooter1.appendHeader("esp:");
        gridFooter1.appendHeader("p.p:");
        gridFooter1.endRow();
        gridFooter1.startRow("Forma de pago:", paymentForm);
        gridFooter1.append(paymentFormName);
        gridFooter1.appendLabel("  % Descuentos:");
        gridFooter1.appendLabel("");
        gridFooter1.appendCell(discountCommercial);
        gridFooter1.appendCell(discountSpecial);
        gridFooter1.appendCell(discountPrompt);

        // Parte inferior (trabajos)
        FormPanel2 gridFooter2 = new FormPanel2();
        gridFooter2.setBorder(new FormBorder());

        gridFooter2.startRow("Proyecto:", jobProject);
        gridFooter2.appendHeader("com:");
        gridFooter2.appendHeader("esp:");
        gridFooter2.appendHeader("p.p:");
        gridFooter2.endRow();
        gridFooter2.startRow("Forma de pago:", jobPaymentForm);
        gridFooter2.append(jobPaymentFormName);
        gridFooter2.appendLabel("  % Descuentos:");
        gridFooter2.appendLabel("");
        gridFooter2.appendCell(jobDiscountCommercial);
        gridFooter2.appendCell(jobDiscountSpecial);
        gridFooter2.appendCell(jobDiscountPrompt);

        // Tablas
        JPanel albaranesPanel = new JPanel(new BorderLayout());
        albaranesPanel.add(albaranesGrid, BorderLayout.CENTER);
        albaranesPanel.add(gridFooter1, BorderLayout.SOUTH);
        JPanel jobsPanel = new JPanel(new BorderLayout());
        jobsPanel.add(jobsGrid, BorderLayout.CENTER);
        jobsPanel.add(gridFooter2, BorderLayout.SOUTH);

        tabs.addTab("Albaranes", albaranesPanel);
        tabs.addTab("Trabajos", jobsPanel);
        tabs.setTabsFocusable(false);

        // Escuchadores
        tabs.addKeyListener(new EnterKeyListener(this));
        tabs.addMouseListener(new MouseClickListener(this));

        // Contenido
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(panel, BorderLayout.NORTH);
        contentPanel.add(tabs, BorderLayout.CENTER);

        getContentPane().add(contentPanel);
    }

    /**
     * Activates the albaranes grid if it is showing and has rows, otherwise the jobs grid under
     * the same test; with neither, nothing happens.
     */
    final void consultSelected() {
        if (albaranesGrid.isShowing() && albaranesGrid.hasRows())
            albaranesGrid.activate();
        else if (jobsGrid.isShowing() && jobsGrid.hasRows())
            jobsGrid.activate();
    }

    @Override
    public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
            SocketException, SQLException {
        // Stage one: the focus is on client code or IVA series.
        if (isEntryFocused()) { // Selección de cliente
            // Cargar pendientes (albaranes y/o trabajos)
            loadAlbaranes();
            loadJobs();

            // Acumulador
            total.setValue((Object) Numbers.ZERO);
            // Throwing here leaves the search fields enabled, since the lock further down is not
            // reached.
            if (!albaranesGrid.hasRows() && !jobsGrid.hasRows())
                throw new SQLException("El cliente no tiene albaranes ni trabajos pendientes");

            // Mostrar selección
            albaranesGrid.setEnabled(true);
            jobsGrid.setEnabled(true);
            // The albaranes grid is preferred; the AssertionError branch cannot be reached because
            // the check above already threw when both grids were empty.
            if (albaranesGrid.hasRows())
                showSelection(albaranesGrid);
            else if (jobsGrid.hasRows())
                showSelection(jobsGrid);
            else
                throw new AssertionError();

            // Bloquear buscadores
            clientCode.setEnabled(false);
            ivaSeries.setEnabled(false);
        } else if (albaranesGrid.isGridFocused() || jobsGrid.isGridFocused()) { // Acceso a formulario
            // Remembers which grid had focus so the same grid can be reactivated after the
            // invoice.
            boolean isAlbaranesFirst = albaranesGrid.isGridFocused();

            ArrayList albaranesRows = albaranesGrid.getSelectedRows();
            ArrayList jobsRows = jobsGrid.getSelectedRows();
            // If the terms differ and the user answers No, nothing is saved and the selection
            // stays as it was.
            if (!samePaymentTerms(albaranesRows, jobsRows))
                return;

            context.formPane.saveInvoice(albaranesRows, jobsRows);
            // Only an accepted invoice clears the total and reloads both grids; otherwise the
            // selection and total are left untouched.
            if (context.formPane.isAccepted()) {
                total.setDecimal(Numbers.ZERO);

                // Limpiar selección
                albaranesGrid.reload();
                jobsGrid.reload();

                // Recuperar selección no procesada
                ColumnSet f, s;
                if (isAlbaranesFirst) {
                    f = albaranesGrid; // previa al acceso
                    s = jobsGrid;
                } else {
                    f = jobsGrid; // previa al acceso
                    s = albaranesGrid;
                }

                // Focus returns to the grid used before, else to the other one if it still has
                // rows, else the form goes back to client entry.
                if (f.hasRows())
                    f.activate();
                else if (s.hasRows())
                    s.activate();
                else
                    resetForm();
            }
        }
    }

    /**
     * Returns true when the selected rows, albaranes first and then jobs, all share FORMAPAGO and
     * the three discounts, or when there are no rows; otherwise it asks the user and returns the
     * answer.
     */
    private boolean samePaymentTerms(ArrayList albaranesRows, ArrayList jobsRows) {
        // Comprobar si todos son iguales
        boolean found = false;
        Integer formaPago = null;
        BigDecimal dtoCom = null;
        BigDecimal dtoEsp = null;
        BigDecimal dtoPpag = null;

        ArrayList<FieldMap> rows = new ArrayList<>(albaranesRows);
        rows.addAll(jobsRows);
        for (FieldMap map : rows) {
            // A row whose FORMAPAGO is null leaves formaPago null, so the following row becomes
            // the reference instead.
            if (formaPago == null) { // Primera linea
                formaPago = (Integer)map.get("FORMAPAGO");
                dtoCom = map.getDecimal("DTOCOM");
                dtoEsp = map.getDecimal("DTOESP");
                dtoPpag = map.getDecimal("DTOPPAG");
            } else { // Resto de lineas
                // Discounts are compared with compareTo, so 5.0 and 5.00 count as equal where
                // equals would not.
                if (!formaPago.equals(map.get("FORMAPAGO")) ||
                        dtoCom.compareTo(map.getDecimal("DTOCOM")) != 0 ||
                        dtoEsp.compareTo(map.getDecimal("DTOESP")) != 0 ||
                        dtoPpag.compareTo(map.getDecimal("DTOPPAG")) != 0) {
                    found = true;
                    break;
                }
            }
        }

        if (!found)
            return true;

        // Answering Sí lets save() go on to saveInvoice; No makes it return without saving.
        return Dialogs.confirm(this, "Ventas - Facturación manual", "Las condiciones de pago no son iguales en todos los " +
                "albaranes/trabajos seleccionados.\n\n" +
                "Se aplicarán las condiciones de la ficha del cliente.\n\n" +
                "¿Desea continuar?", "Sí", "No", Dialogs.QUESTION);
    }

    private void loadAlbaranes() {
        FieldMap map = new FieldMap();
        // The bound fields restrict the load to this client's rows whose FACANYO is null.
        map.bindNull("FACANYO");
        map.bind("CLIENTE", clientCode);

        // The filter drops rows with NOFACTURAR set and keeps those whose series belongs to the
        // chosen IVA series, quoted through quoteLiteral.
        albaranesGrid.setFilter("NOFACTURAR=FALSE AND VENSERIES.IVASERIE=" + quoteLiteral(ivaSeries.getObject()));
        albaranesGrid.load("ANYO", map);

        // Pestaña
        tabs.setTabMarked(0, albaranesGrid.hasRows());
    }

    private void loadJobs() {
        FieldMap map = new FieldMap();
        map.bindNull("FACANYO");
        // Only jobs with SITUACION 2 are loaded.
        map.bind("SITUACION", new ConstantValueHolder("2"));
        map.bind("CLIENTE", clientCode);

        // A job passes when its department's IVA series matches and the linked AVISOS row either
        // passes the NOFACTFIN test or has SITUACION 3.
        jobsGrid.setFilter("D.IVASERIE=" + quoteLiteral(ivaSeries.getObject()) + " AND " +
                "(A.NOFACTFIN=NULL OR A.NOFACTFIN=FALSE OR A.SITUACION='3')");
        jobsGrid.load("ANYO", map);

        // Pestaña
        tabs.setTabMarked(1, jobsGrid.hasRows());
    }

    private static String quoteLiteral(Object value) {
        // Wraps the value in single quotes and doubles any quote inside, so O'B becomes 'O''B'; a
        // null value becomes the word null in quotes.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    void addToTotal(BigDecimal v) {
        // Callers pass a negative amount to subtract; for example a total of 250.00 with v of
        // -80.00 leaves 170.00.
        total.setValue((Object) total.getDecimal().add(v));
    }

    @Override
    public boolean cancel() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        // The base class handles cancel only during client entry; in the selection stage this does
        // nothing and returns false.
        if (isEntryFocused())
            return super.cancel();
        return false;
    }

    @Override
    public boolean confirmExit() {
        // Exit is allowed only from client entry; anywhere else the window steps back one stage
        // and stays open by returning false.
        if (isEntryFocused())
            return true;

        // From a focused grid the whole form resets; with focus elsewhere and rows loaded, a grid
        // is reactivated first.
        if (albaranesGrid.isGridFocused() || jobsGrid.isGridFocused())
            resetForm();
        else if (albaranesGrid.hasRows())
            showSelection(albaranesGrid);
        else if (jobsGrid.hasRows())
            showSelection(jobsGrid);
        else
            resetForm();

        return false;
    }

    /**
     * Undoes stage one: re-enables and focuses the search fields, empties and disables both grids,
     * zeroes the total and clears both footers and tab marks.
     */
    private void resetForm() {
        setTitle("Ventas - Facturación manual");
        clientCode.setEnabled(true);
        ivaSeries.setEnabled(true);
        FormUtils.focus(clientCode);
        albaranesGrid.clear();
        albaranesGrid.setEnabled(false);
        jobsGrid.clear();
        jobsGrid.setEnabled(false);
        total.setValue((Object) Numbers.ZERO);
        paymentForm.setValue((Object) null);
        paymentFormName.setValue((Object) null);
        discountCommercial.setValue((Object) null);
        discountSpecial.setValue((Object) null);
        discountPrompt.setValue((Object) null);
        project.setValue((Object) null);
        jobPaymentForm.setValue((Object) null);
        jobPaymentFormName.setValue((Object) null);
        jobDiscountCommercial.setValue((Object) null);
        jobDiscountSpecial.setValue((Object) null);
        jobDiscountPrompt.setValue((Object) null);
        jobProject.setValue((Object) null);
        tabs.setTabMarked(0, false);
        tabs.setTabMarked(1, false);
    }

    private boolean isEntryFocused() {
        return clientCode.isFocusOwner() || ivaSeries.isFocusOwner();
    }

    private void showSelection(ColumnSet grid) {
        grid.activate();
        // The changed title marks the selection stage; resetForm restores the plain title.
        setTitle("Ventas - Facturación manual - Selección");
    }

    @Override
    public void onConsult() {
        // The menus open only from a focused grid that has rows.
        if (albaranesGrid.isGridFocused() && albaranesGrid.hasRows())
            consultAlbaran();
        else if (jobsGrid.isGridFocused() && jobsGrid.hasRows())
            consultJob();
    }

    private void consultAlbaran() {
        String opcConsultar = "Consultar albarán";
        String opcSeleccionarTodo = "Seleccionar todos los albaranes";

        if (albaranesMenu == null) {
            albaranesMenu = new PopupMenu(getApplication(), "Ventas - Facturación manual - Menú");
            albaranesMenu.addOption(opcConsultar);
            albaranesMenu.addOption(opcSeleccionarTodo);
        }

        Object action = albaranesMenu.select();
        // The amounts of the rows already marked are taken away before selectAll, since that tells
        // each row again and each adds its amount again; the jobs' amounts stay in the total.
        if (opcSeleccionarTodo.equals(action)) { // Seleccionar todo
            for (FieldMap map : albaranesGrid.getSelectedRows())
                addToTotal(map.getDecimal("TOTALBARAN").negate());
            albaranesGrid.selectAll();
        } else if (opcConsultar.equals(action)) { // Mostrar albarán
            // Opening the record sets consultRequested, after which ActivationListener reloads the
            // grids and the selection made so far is lost, so the user is asked first.
            if (albaranesGrid.hasSelection())
                if (!Dialogs.confirm(this, "Ventas - Facturación manual - Menú",
                        "Ha seleccionado albaranes para su facturación. " +
                                "Si decide consultar el albarán actual, tendrá que repetir la selección.\n\n" +
                                "¿ Desea continuar ?", "Sí", "No", Dialogs.QUESTION))
                    return;

            // Must be set before openRecord, so the flag is already true when this window is
            // activated again.
            consultRequested = true;
            getApplication().openRecord("VENALBARANES", albaranesGrid.getCurrentRow());
        }
    }

    private void consultJob() {
        String opcConsultar = "Consultar trabajo";
        String opcSeleccionarTodo = "Seleccionar todos los trabajos";

        if (jobsMenu == null) {
            jobsMenu = new PopupMenu(getApplication(), "Ventas - Facturación manual - Menú");
            jobsMenu.addOption(opcConsultar);
            jobsMenu.addOption(opcSeleccionarTodo);
        }

        Object action = jobsMenu.select();
        if (opcSeleccionarTodo.equals(action)) { // Seleccionar todo
            // As with albaranes, the amounts of already selected jobs are taken off first so that
            // selectAll does not count them twice.
            for (FieldMap map : jobsGrid.getSelectedRows())
                addToTotal(computeTotal(map).negate());
            jobsGrid.selectAll();
        } else if (opcConsultar.equals(action)) { // Mostrar trabajo
            if (jobsGrid.hasSelection())
                if (!Dialogs.confirm(this, "Ventas - Facturación manual - Menú",
                        "Ha seleccionado trabajos para su facturación. " +
                                "Si decide consultar el trabajo actual, tendrá que repetir la selección.\n\n" +
                                "¿ Desea continuar ?", "Sí", "No", Dialogs.QUESTION))
                    return;

            consultRequested = true;
            getApplication().openRecord("TRABAJOS", jobsGrid.getCurrentRow());
        }
    }

}
