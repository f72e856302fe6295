package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyVetoException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

import data.jdbc.ConnectionHolder;
import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

/**
 * Several methods reach this window's state through mainFrame.panel instead of this, namely
 * registrarAsync, ajustarTamano and cargarPedidoServido, so a change to a field's meaning has to
 * hold for that path too.
 */
class PosSalePanel extends BaseWindow2 {

    /**
     * The field-building steps run in a fixed order: buttons and fields first, then the grid
     * (which creates ticketLineas), then the layout that places them, and cargarModoCaja last,
     * since it calls limpiarLinea, which reads ticketLineas and moves focus between the built
     * fields.
     */
    PosSalePanel(final PosWindow paramPosWindow) {
        super(paramPosWindow);
        this.mainFrame = paramPosWindow;
        // Seller and customer code fields take their width from the application's configured code
        // length, the same length used later for the cash-closing dialog.
        this.vendedorField = new NumberField(this.mainFrame.context.getCodeLength());
        this.vendedorCodigoField = new TextField(40);
        this.clienteField = new NumberField(this.mainFrame.context.getCodeLength());
        this.clienteNombreField = new TextField(40);
        this.clienteObservaciones = new MutableValueHolder();
        this.clienteAlbValor = new MutableValueHolder();
        this.clienteCopiasAlb = new MutableValueHolder();
        this.clienteCopiasFac = new MutableValueHolder();
        this.bloqueadoField = new MutableValueHolder();
        this.lineaField = new NumberField(5);
        this.cajasField = new NumberField(5, false);
        this.unidadesField = new BarcodeField(this.mainFrame);
        this.articuloField = new TextField(15, true);
        this.articuloNombreField = new MutableValueHolder();
        this.numeracionField = new MutableValueHolder();
        this.ventaDispField = new MutableValueHolder();
        this.unicajaField = new MutableValueHolder();
        this.descripcionField = new DescriptionField(45, this.articuloField);
        this.serieField = new SerialField();
        this.precioField = new DecimalField(7, 2, false);
        this.descuentoField = new DecimalField(4, 2, false);
        this.invisibleCheck = new CheckBox("Invisible");
        this.parametros = new XArray();
        // Every sale starts in the register stage; cargarModoCaja at the end of the constructor
        // either keeps it there or moves straight to the seller stage for a preset register.
        this.modo = RowKind.CAJA;
        this.familiaPanels = new ArrayList<>();
        // setModoLineas writes "Nuevo registro" into this label while a new line is being entered
        // and empties it while an existing grid row is edited.
        getToolBar().add(this.modoLabel);
        setFrameIcon(AppIcons.SALES);
        setResizable(true);
        enableSave(true);
        enableDelete(true);
        // A window opened for a preset register (clientId set) loses its close button, and
        // canClose never goes back to the register stage for such a window either.
        if (paramPosWindow.clientId != null){
            setClosable(false);
        }
        // crearTicketLineas must come before crearPanel, which adds ticketPanel to the layout, and
        // before cargarModoCaja, whose call to limpiarLinea reads the TICKET key of ticketLineas.
        crearBotones();
        crearCampos();
        crearTicketLineas();
        crearPanel();
        cargarModoCaja();
    }

    /**
     * All four header buttons start disabled and unfocusable; activarBotones and desactivarBotones
     * switch them per stage, so keyboard focus never leaves the entry fields for them.
     */
    private void crearBotones() {
        this.aparcadosBtn = new SearchField("Aparcados", AppIcons.LIST, false);
        this.aparcadosBtn.setFocusable(false);
        this.aparcadosBtn.setEnabled(false);
        this.aparcadosBtn.addActionListener(paramAnonymousActionEvent -> {
            // The type code given to verTickets is the same one the query menu sends for parked
            // tickets, so the button and the menu entry open the same search.
            verTickets("A");
        });
        this.pedidosBtn = new SearchField(" Pedidos", AppIcons.ORDERS, false);
        this.pedidosBtn.setFocusable(false);
        this.pedidosBtn.setEnabled(false);
        this.pedidosBtn.addActionListener(paramAnonymousActionEvent -> {
            // servirPedido declares checked exceptions that an ActionListener cannot throw, so
            // they are caught here and reported through showError instead.
            try {
                servirPedido();
            }catch (Exception f) {
                showError(f);
            }
        });
        this.ticketsBtn = new SearchField("Tickets", AppIcons.LIST, false);
        this.ticketsBtn.setFocusable(false);
        this.ticketsBtn.setEnabled(false);
        this.ticketsBtn.addActionListener(paramAnonymousActionEvent -> {
            verTickets("T");
        });
        this.finalizarBtn = new SearchField("Finalizar", AppIcons.FINISH, false);
        this.finalizarBtn.setFocusable(false);
        this.finalizarBtn.setEnabled(false);
        this.finalizarBtn.addActionListener(paramAnonymousActionEvent -> {
            finalizarVenta();
        });
    }

    /**
     * Registers the lookups and validators that check the header and footer fields when a stage is
     * accepted, and sets the defaults the line fields fall back to.
     */
    private void crearCampos() {
        // The total is never typed: it is written only from the TOTAL column that each
        // stored-procedure call returns, or zeroed when a stage or ticket starts.
        this.totalField.setEnabled(false);
        this.totalField.setObject((Object) Numbers.ZERO);
        FieldMap localFieldMap = new FieldMap();
        localFieldMap.put("ALMACEN", this.cajaCombo);
        localFieldMap.put("NUMERO", this.numeroCombo);
        // Both register fields are resolved together against CAJASPV, keyed by ALMACEN and NUMERO,
        // so a register is valid only as a pair.
        addTableFields("ALMACEN,NUMERO", localFieldMap, "CAJASPV");
        // Both halves of the register pair carry the same field name, so a failed lookup on either
        // one is reported as "Caja".
        setFieldName(this.cajaCombo, "Caja");
        setFieldName(this.numeroCombo, "Caja");
        crearVendedor();
        crearCliente();
        // The date is checked only in the seller stage; in the other stages the field is disabled
        // and its value comes from cargarCaja.
        addValidator(this.fechaField, () -> {
            try {
                if (modo == RowKind.VENDEDOR) {
                    XDate localXDate = fechaField.getDate();
                    if (localXDate == null) {
                        throw new ValidationException("Fecha");
                    }
                    // fechaMinima is non-null only when cargarCaja found a previous closed
                    // session; a date before it fails with the formatted minimum in the message.
                    if (fechaMinima != null && localXDate.compareTo(fechaMinima) < 0) {
                        throw new SQLException("La fecha debe ser mayor o igual a " + fechaMinima.getDMY());
                    }
                }
            }catch (Throwable f) {
                // rethrow lets the checked SQLException and ValidationException leave this lambda
                // without being wrapped.
                throw rethrow(f);
            }
        });
        localFieldMap = new FieldMap();
        localFieldMap.put("CODIGO", this.articuloField);
        localFieldMap.put("NOMBRE", this.articuloNombreField);
        // The article code is looked up in ARTICULOS so that articuloNombreField receives NOMBRE;
        // the same name later becomes the line description in validarArticulo.
        addTableFields("CODIGO", localFieldMap, "ARTICULOS");
        this.articuloField.setStrict(false);
        // When the validator is called with false the field passes with no check; with true the
        // result of validarArticulo decides, which loads the article and moves focus on success.
        this.articuloField.setValidator((Function<Boolean, Boolean>) flag -> !flag || validarArticulo());
        // A line must name either an article or a free description; outside the line stage the
        // check never fails.
        addValidator(this.descripcionField, () -> {
            if ((modo == RowKind.LINEAS) && (articuloField.getObject() == null) && (descripcionField.getObject() == null)) {
                throw new ValidationException("Descripción");
            }
        });
        // Editing units recomputes boxes from units and the article's units per box.
        addValidator(this.unidadesField, this::actualizarCajas);
        // Editing boxes first rewrites units from the typed box count, then recomputes boxes from
        // those units, so both fields end consistent; with 6 units per box and 4 boxes typed,
        // units become 24 and boxes stay 4.
        addValidator(this.cajasField, () -> {
            actualizarUnidades();
            actualizarCajas();
        });
        // The serial field asks whether a new line is being entered
        ObjectHolder localObjectHolder = () -> modoLineas;
        // The serial field is tied to the article, its numbering and sale-availability values, the
        // register warehouse and the quantity and price fields, and reads modoLineas through the
        // holder above each time it asks.
        this.serieField.attach(this, this.articuloField, this.numeracionField, this.ventaDispField, localObjectHolder, this.cajaCombo, false, this.unidadesField, this.cajasField, this.precioField);
        // These defaults match the zeros that limpiarLinea writes when a line is cleared.
        setDefault(this.unidadesField, Numbers.ZERO);
        setDefault(this.cajasField, Integer.valueOf(0));
        setDefault(this.precioField, Numbers.ZERO);
        setDefault(this.descuentoField, Numbers.ZERO);
    }


    /**
     * Binds the seller code to its description field from REPRESENTANTES and makes a seller
     * mandatory when the seller stage is accepted.
     */
    private void crearVendedor() {
        BindingHelper.bind(this, this.vendedorField, this.vendedorCodigoField, "REPRESENTANTES", "Vendedor");
        addValidator(this.vendedorField, () -> {
            // Only the seller stage requires a seller; in the other stages the field is disabled
            // and an empty value passes.
            if ((this.modo == RowKind.VENDEDOR) && (this.vendedorField.getObject() == null)) {
                throw new ValidationException("Vendedor");
            }
        });
    }


    /**
     * Customer data comes from two lookups: CLIENTES supplies the delivery-note and copy settings
     * and the blocked flag, CONTACTOS, keyed by the constant type "C" and the code, supplies the
     * name and observations.
     */
    private void crearCliente() {
        ConstantValueHolder tipoContacto = new ConstantValueHolder("C");
        FieldMap localFieldMap = new FieldMap();
        localFieldMap.put("CODIGO", this.clienteField);
        localFieldMap.put("ALBVALOR", this.clienteAlbValor);
        localFieldMap.put("NCOPIASA", this.clienteCopiasAlb);
        localFieldMap.put("NCOPIASF", this.clienteCopiasFac);
        localFieldMap.put("BLOQUEADO", this.bloqueadoField);
        addCheckedTableFields("CODIGO", localFieldMap, "CLIENTES", "Cliente");
        localFieldMap = new FieldMap();
        localFieldMap.put("TIPO", tipoContacto);
        localFieldMap.put("CODIGO", this.clienteField);
        localFieldMap.put("NOMBREF", this.clienteNombreField);
        localFieldMap.put("OBSERV", this.clienteObservaciones);
        addCheckedTableFields("TIPO,CODIGO", localFieldMap, "CONTACTOS", "Cliente");
        // The second map, with TIPO, name and observations, is also registered against CLIENTES
        // keyed by CODIGO alone.
        addTableFields("CODIGO", localFieldMap, "CLIENTES");
        // In the seller stage a customer must have been resolved: a null blocked flag means no
        // lookup filled it and fails as a missing customer, a true flag fails with "Cliente
        // bloqueado.".
        addValidator(this.clienteField, () -> {
            try {
                if (this.modo != RowKind.VENDEDOR) {
                    return;
                }
                // cargarCaja sets this flag to false for the register's default customer, so that
                // customer passes this check without a lookup.
                Boolean localBoolean = (Boolean) this.bloqueadoField.getObject();
                if (localBoolean == null) {
                    throw new ValidationException("Cliente");
                }
                if (localBoolean.booleanValue()) {
                    throw new SQLException("Cliente bloqueado.");
                }
            } catch (Throwable localThrowable) {
                throw rethrow(localThrowable);
            }
        });
    }

    /**
     * Builds the ticket grid over TICKETSLIN keyed by TICKET and LINEA, joining ARTICULOS as A and
     * ARTSERTIP as S, and creates the two row buffers that the line fields and the asynchronous
     * registration write into.
     */
    private void crearTicketLineas() {
        this.ticketPanel = new ColumnSet(9, getConnectionProvider(), "TICKETSLIN", "TICKET,LINEA", 1, false);
        // The first four columns stay fixed while the rest scroll sideways.
        this.ticketPanel.setFrozenColumns(4);
        this.ticketPanel.addColumn("LINEA", " Línea ", 4, "TICKET,LINEA");
        this.ticketPanel.addTextColumn("ARTICULO", "Artículo", 15);
        this.ticketPanel.addLookupField("ARTICULO", "CODIGO", "ARTICULOS A");
        // Values added with addField travel with each row without a column of their own; the
        // function columns below and the bound footer fields read them from the row.
        this.ticketPanel.addField("TICKET");
        this.ticketPanel.addField("NOMBRE");
        this.ticketPanel.addField("ARTSERIE");
        this.ticketPanel.addField("A.NOMBRE");
        this.ticketPanel.addField("A.UNICAJA");
        this.ticketPanel.addLookupField("A.SERTIP", "CODIGO", "ARTSERTIP S");
        this.ticketPanel.addField("S.NUMERACION");
        this.ticketPanel.addField("S.VENTADISP");
        // A line with an article shows the article name; a free line with no article has a null
        // A.NOMBRE and falls back to its own NOMBRE.
        this.ticketPanel.addFunctionColumn("Descripción", 27, (Function<FieldMap, Object>) paramAnonymousFieldMap -> {
            Object localObject = paramAnonymousFieldMap.get("A.NOMBRE");
            return localObject == null ? paramAnonymousFieldMap.get("NOMBRE") : localObject;
        });

        this.ticketPanel.addField("CANON");
        this.ticketPanel.addField("INVISIBLE");
        // The one-character T column shows "i" for an invisible line and otherwise the CANON value
        // as text, so INVISIBLE takes precedence.
        this.ticketPanel.addFunctionField("T", 1, (Function<FieldMap, Object>) paramAnonymousFieldMap ->{
                return paramAnonymousFieldMap.getBoolean("INVISIBLE") ? "i" : paramAnonymousFieldMap.getString(("CANON"));
        });
        // The units column is built by ScaledNumberField using the sale object of the owning
        // window rather than a fixed number column.
        ScaledNumberField.addTableColumn(this.ticketPanel, "UNIDADES", " Unidades ", 5, this.mainFrame.sale);
        this.ticketPanel.addField("CAJAS");
        this.ticketPanel.addField("PRECIOINI");
        this.ticketPanel.addField("DESCUENTO");
        this.ticketPanel.addNumericColumn("PRECIOFIN", "Neto", 7, 2);
        // The line total is units times the net price PRECIOFIN, not PRECIOINI; 3 units at a net
        // 2.50 show 7.50.
        this.ticketPanel.addComputedNumeric("Total", 8, 2, (Function<FieldMap, Object>) paramAnonymousFieldMap -> {
            BigDecimal localBigDecimal1 = paramAnonymousFieldMap.getBigDecimal("UNIDADES");
            BigDecimal localBigDecimal2 = paramAnonymousFieldMap.getBigDecimal("PRECIOFIN");
            return localBigDecimal1.multiply(localBigDecimal2);
        });
        // Selecting a row copies it into ticketLineas, which fills the bound footer fields, and
        // switches to editing that existing line, so the next save() updates it instead of
        // inserting.
        this.ticketPanel.setOnSelect(() -> {
            FieldMap localFieldMap = this.ticketPanel.getCurrentRow();
            this.ticketLineas.putAll(localFieldMap);
            String str1 = localFieldMap.getString("ARTICULO");
            String str2 = localFieldMap.getString("A.NOMBRE");
            // Remembering the article here makes validarArticulo treat the unchanged code as
            // already loaded and skip the database lookup.
            this.ultimoArticulo = str1;
            this.articuloNombreField.setObject(str2);
            // The description is editable only on free lines; for an article line it shows the
            // article name, which is read-only here.
            this.descripcionField.setEnabled(str1 == null);
            this.descripcionField.setObject(str1 == null ? localFieldMap.get("NOMBRE") : str2);
            // numeracionField was just refreshed by the putAll above, so the serial field is
            // enabled only for articles whose series type has numbering.
            this.serieField.setEnabled(this.numeracionField.getObject() != null);
            this.serieField.setLastArticle(localFieldMap.getString("ARTICULO"));
            actualizarCajas();
            setModoLineas(false);
        });
        // Pressing Enter on a grid row sends the user to the units field to change that line's
        // quantity.
        this.ticketPanel.setOnEnter(() -> {
            FormUtils.focus(this.unidadesField);
        });
        this.ticketPanel.load();
        // ticketLineas is the buffer for the line in the footer; lineasPendientes is a second
        // buffer that guardarLinea fills on the registrarAsync path, so an asynchronous insert
        // does not overwrite the line being typed.
        this.ticketLineas = this.ticketPanel.newRow();
        this.lineasPendientes = this.ticketPanel.newRow();
        // From here the footer fields are tied to these keys of ticketLineas: putAll on selection
        // fills the fields, and applyRow and the equality check in actualizarLinea see what the
        // fields hold.
        this.ticketLineas.bind("LINEA", this.lineaField);
        this.ticketLineas.bind("ARTICULO", this.articuloField);
        this.ticketLineas.bind("UNIDADES", this.unidadesField);
        this.ticketLineas.bind("CAJAS", this.cajasField);
        this.ticketLineas.bind("NOMBRE", this.descripcionField);
        this.ticketLineas.bind("A.NOMBRE", this.articuloNombreField);
        this.ticketLineas.bind("S.NUMERACION", this.numeracionField);
        this.ticketLineas.bind("S.VENTADISP", this.ventaDispField);
        this.ticketLineas.bind("ARTSERIE", this.serieField);
        this.ticketLineas.bind("PRECIOINI", this.precioField);
        this.ticketLineas.bind("DESCUENTO", this.descuentoField);
        this.ticketLineas.bind("A.UNICAJA", this.unicajaField);
        this.ticketLineas.bind("INVISIBLE", this.invisibleCheck);
    }

    /**
     * mainPanel is kept in a field because mostrarFamilias later moves it into the split layout
     * and back.
     */
    private void crearPanel(){
        this.mainPanel = new JPanel(new BorderLayout());
        this.mainPanel.add(crearCabecera(), "North");
        this.mainPanel.add(this.ticketPanel, "Center");
        this.mainPanel.add(crearPie(), "South");
        getContentPane().add(this.mainPanel);
    }

    /**
     * The header holds the register pair, the date, the large total and the seller and customer
     * rows, with the four action buttons to the east.
     */
    private JComponent crearCabecera() {
        JLabel localJLabel1 = new JLabel("  Total:");
        localJLabel1.setFont(FormUtils.TOTAL_FONT);
        FormPanel2 localFormPanel = new FormPanel2();
        localFormPanel.addRow("Caja:", this.cajaCombo, this.numeroCombo);
        localFormPanel.append(AppIcons.BLANK);
        localFormPanel.addRow("  Fecha:", this.fechaField);
        localFormPanel.append(localJLabel1);
        localFormPanel.append(this.totalField);
        localFormPanel.setColumns(2);
        localFormPanel.addRow("Vendedor:", this.vendedorField, this.vendedorCodigoField);
        localFormPanel.addRow("Cliente:", this.clienteField, this.clienteNombreField);
        localFormPanel.append(AppIcons.BLANK);
        localFormPanel.append(" ");
        // Each setFocusOrder call registers the last field of a header group: the register number
        // and the customer.
        setFocusOrder(new JComponent[]{this.numeroCombo});
        setFocusOrder(new JComponent[]{this.clienteField});
        JPanel localJPanel = new JPanel(new BorderLayout());
        localJPanel.setBorder(new FormBorder());
        localJPanel.add(localFormPanel, "Center");
        localJPanel.add(crearBotonesPanel(), "East");
        return localJPanel;
    }
    private JPanel crearBotonesPanel() {
        // With large gaps the 2x2 button grid gets 4 pixels horizontally and vertically, otherwise
        // 2 horizontally and none vertically.
        int i = FormUtils.useLargeGaps() ? 4 : 2;
        int j = FormUtils.useLargeGaps() ? 4 : 0;
        JPanel localJPanel = new JPanel(new GridLayout(2, 2, i, j));
        localJPanel.add(this.aparcadosBtn);
        localJPanel.add(this.ticketsBtn);
        localJPanel.add(this.pedidosBtn);
        localJPanel.add(this.finalizarBtn);
        return localJPanel;
    }


    /**
     * true means a sale is in progress: only Finalizar is enabled. false enables the three query
     * buttons, and Pedidos only when the register has an order series (seriePedido from TPV_CAJA).
     */
    final void activarBotones(boolean paramBoolean) {
        this.aparcadosBtn.setEnabled(!paramBoolean);
        this.pedidosBtn.setEnabled((!paramBoolean) && (this.seriePedido != null));
        this.ticketsBtn.setEnabled(!paramBoolean);
        this.finalizarBtn.setEnabled(paramBoolean);
    }

    /**
     * Used by the register and seller stages, where no ticket can be queried or finished.
     */
    private void desactivarBotones() {
        this.aparcadosBtn.setEnabled(false);
        this.pedidosBtn.setEnabled(false);
        this.ticketsBtn.setEnabled(false);
        this.finalizarBtn.setEnabled(false);
    }

    /**
     * Lays out the line-entry footer; the focus chains and the registered focus order depend on
     * whether this window may change prices and discounts.
     */
    private JComponent crearPie() {
        FormPanel2 localFormPanel = new FormPanel2();
        localFormPanel.setBorder(new FormBorder());
        localFormPanel.addLabel("Línea:");
        localFormPanel.addLabel("   ");
        localFormPanel.addLabel("Unidades: ");
        localFormPanel.addLabel("   ");
        localFormPanel.addLabel("Artículo:");
        localFormPanel.addLabel("   ");
        localFormPanel.addLabel("Descripción:");
        localFormPanel.addLabel();
        localFormPanel.addItem(this.lineaField);
        localFormPanel.nextLine();
        localFormPanel.addItem(this.unidadesField);
        localFormPanel.nextLine();
        localFormPanel.addItem(this.articuloField);
        localFormPanel.nextLine();
        localFormPanel.addItem(this.descripcionField);
        localFormPanel.setColumns(2);
        // Two chains: one from the article through description, serial and boxes to price for
        // article lines, and a shorter one starting at the description for free lines.
        FormUtils.chainFocus(new JComponent[]{this.articuloField, this.descripcionField, this.serieField, this.cajasField, this.precioField});
        FormUtils.chainFocus(new JComponent[]{this.descripcionField, this.serieField, this.cajasField, this.precioField});
        localFormPanel.addItem(this.invisibleCheck);
        localFormPanel.addSpan("Serie:", 3, FormPanel2.RIGHT);
        localFormPanel.addItem(this.serieField);
        localFormPanel.nextLine();
        localFormPanel.addLabel("Cajas:");
        localFormPanel.append(this.cajasField);
        // Without permission to change conditions, modoLineasInicio never enables price or
        // discount, so the focus order registered here ends at the fields up to boxes.
        if (!this.mainFrame.canChangeConditions()) {
            localFormPanel.append(AppIcons.BLANK);
            setFocusOrder(new JComponent[]{this.cajasField, this.serieField, this.descripcionField, this.articuloField});
        }
        localFormPanel.append("  Precio:");
        localFormPanel.append(this.precioField);
        localFormPanel.append("  Dto:");
        localFormPanel.append(this.descuentoField);
        localFormPanel.append("%");
        // With permission to change conditions, the discount field is registered as the last stop
        // of the line's focus order.
        if (this.mainFrame.canChangeConditions()) {
            localFormPanel.append(AppIcons.BLANK);
            setFocusOrder(new JComponent[]{this.descuentoField});
        }
        return localFormPanel;
    }

    /**
     * Resets the window to the register stage, except for a preset register (clientId), which is
     * loaded and taken straight to the seller stage.
     */
    final void cargarModoCaja(){
        if (this.mainFrame.clientId != null) {
            try {
                // The preset register pair comes from the owning window's clientId and seriesId.
                this.cajaCombo.setObject(this.mainFrame.clientId);
                this.numeroCombo.setObject(this.mainFrame.seriesId);
                // setModoPuntoVenta(true) loads the register with the display and family panels,
                // as save() does in the register stage, before moving on.
                setModoPuntoVenta(true);
                modoVendedor();
            } catch (AssertionError | Exception localObject){
                showError(localObject);
            }
        }else{
            this.modo = RowKind.CAJA;
            this.cajaCombo.setEnabled(true);
            this.numeroCombo.setEnabled(true);
            this.totalField.setObject((Object) Numbers.ZERO);
            // Clearing the remembered seller values stops limpiarLinea from putting the previous
            // register's seller back.
            this.vendedorTicket = null;
            this.clienteTicket = null;
            this.vendedorField.setObject((Object) null);
            this.vendedorCodigoField.setObject((Object) null);
            this.clienteField.setObject((Object) null);
            this.clienteNombreField.setObject((Object) null);
            // modo is already CAJA here, so limpiarLinea leaves new-line mode and puts focus on
            // the register field.
            limpiarLinea();
            for (JComponent localObject2 : new JComponent[] { this.fechaField, this.vendedorField, this.clienteField, this.ticketPanel, this.lineaField, this.articuloField, this.descripcionField, this.cajasField, this.unidadesField, this.serieField, this.precioField, this.descuentoField, this.invisibleCheck }){
                localObject2.setEnabled(false);
            }
            desactivarBotones();
            // The customer display belongs to a register, so it is hidden when the register is
            // given up.
            if (this.mainFrame.viewer != null) {
                this.mainFrame.viewer.setVisible(false);
            }
            actualizarFamilias(false);
        }
    }

    /**
     * Enters the seller stage: seller and customer become editable and the date is editable only
     * while the register has no open session yet.
     */
    void modoVendedor() {
        this.modo = RowKind.VENDEDOR;
        this.vendedorField.setEnabled(true);
        this.clienteField.setEnabled(true);
        this.totalField.setObject((Object) Numbers.ZERO);
        this.fechaField.setEnabled(!this.cajaAbierta);
        // With an open session the disabled date is drawn in the error colour when it is not
        // today.
        actualizarFechaColor((this.cajaAbierta));
        limpiarLinea();
        for (JComponent localObject2 : new JComponent[] { this.cajaCombo, this.numeroCombo, this.ticketPanel, this.lineaField, this.articuloField, this.descripcionField, this.cajasField, this.unidadesField, this.serieField, this.precioField, this.descuentoField, this.invisibleCheck }){
            localObject2.setEnabled(false);
        }
        desactivarBotones();
        actualizarFamilias(false);
    }

    /**
     * Enters the line stage with no ticket: TICKET is cleared so the first guardarLinea sends a
     * null ticket number and leerLinea stores the number the procedure returns.
     */
    final void modoLineasInicio() {
        this.modo = RowKind.LINEAS;
        // The date is disabled in this stage, so the error colour signals a sale dated on a day
        // other than today.
        actualizarFechaColor(true);
        this.totalField.setObject((Object) Numbers.ZERO);
        this.ticketLineas.put("TICKET", (Object) null);
        for (JComponent localObject2 : new JComponent[] { this.ticketPanel, this.lineaField, this.articuloField, this.serieField, this.descripcionField, this.unidadesField, this.cajasField, this.invisibleCheck }){
            localObject2.setEnabled(true);
        }
        // Price and discount are editable only when the owning window allows changing conditions;
        // otherwise they stay disabled from the earlier stages.
        if (this.mainFrame.canChangeConditions()) {
            this.precioField.setEnabled(true);
            this.descuentoField.setEnabled(true);
        }
        limpiarLinea();
        for (JComponent localObject2 : new JComponent[] { this.cajaCombo, this.numeroCombo, this.fechaField, this.vendedorField, this.clienteField }){
            localObject2.setEnabled(false);
        }
        // At the start of the line stage the query buttons are enabled and Finalizar stays
        // disabled.
        activarBotones(false);
        actualizarFamilias(true);
    }

    /**
     * Family and product buttons exist only after mostrarFamilias built them, so before that
     * (scrollFamilias null) nothing is done.
     */
    private void actualizarFamilias(boolean paramBoolean){
        if (this.scrollFamilias != null) {
            setPanelEnabled(this.scrollFamilias, paramBoolean);
            setPanelEnabled(this.scrollArticulos, paramBoolean);
        }
    }

    /**
     * The viewport view is expected to be a JPanel; only its direct children are switched, not
     * deeper components.
     */
    private void setPanelEnabled(SmoothScrollPane paramSmoothScrollPane, boolean paramBoolean) {
        JPanel localJPanel = (JPanel)paramSmoothScrollPane.getViewport().getView();
        Component[] arrayOfComponent = localJPanel.getComponents();
        for (Component localComponent : arrayOfComponent) {
            localComponent.setEnabled(paramBoolean);
        }
    }

    /**
     * After the base accept, the stage advances: register to seller, seller to lines. In the line
     * stage the stage stays and the saved line is shown in the grid, then totals are refreshed.
     */
    @Override
    public void accept()
            throws IOException, SQLException {
        super.accept();
        if (this.modo == RowKind.CAJA) {
            modoVendedor();
        } else if (this.modo == RowKind.VENDEDOR) {
            modoLineasInicio();
        } else {
            assert this.modo == RowKind.LINEAS;
            // Both modoLineas branches test the same thing, so the row is applied whenever canon
            // charges are present (canones from the last registration) or the grid lacks a row
            // identical to ticketLineas.
            if ((this.canones) || ((this.modoLineas) && (!lineaEnTabla(this.ticketLineas))) || ((!this.modoLineas) && (!lineaEnTabla(this.ticketLineas)))) {
                this.ticketPanel.applyRow(this.ticketLineas);
            }
            // After a new line the footer is cleared for the next one; after editing an existing
            // line the grid is refreshed and that line stays in the footer.
            if (this.modoLineas) {
                limpiarLinea();
            } else {
                this.ticketPanel.refresh();
            }
            this.mainFrame.refreshTotals();
        }
    }

    /**
     * Handles the three outcomes of a delete: the whole ticket, the line being entered, or an
     * existing grid line, and in each case decides whether the ticket still exists.
     */
    @Override
    public void afterDelete() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        super.afterDelete();
        // After deleting the whole ticket the grid is emptied, the ticket number dropped and the
        // register data reloaded without rebuilding the display or family panels.
        if (this.borrarTicket) {
            this.ticketPanel.clear();
            this.ticketLineas.put("TICKET", (Object) null);
            setModoPuntoVenta(false);
            limpiarLinea();
        } else if (this.modoLineas) {
            // delete() wrote the returned LINEA into lineaField, so ticketLineas is applied to the
            // grid before checking whether any lines remain.
            this.ticketPanel.applyRow(this.ticketLineas);
            if (!this.ticketPanel.hasLines()) {
                this.ticketLineas.put("TICKET", (Object) null);
            }
            setModoPuntoVenta(false);
            limpiarLinea();
        } else {
            this.ticketPanel.applyRow(this.ticketLineas);
            // If lines remain the user stays on the edited position; if the last line went away
            // the ticket is forgotten and the register reloaded, as with a whole-ticket delete.
            if (this.ticketPanel.hasLines()) {
                setModoLineas(false);
                this.ticketPanel.refresh();
            } else {
                this.ticketPanel.reset();
                this.ticketLineas.put("TICKET", (Object) null);
                setModoPuntoVenta(false);
                limpiarLinea();
            }
        }
        this.mainFrame.refreshTotals();
    }

    /**
     * Does the database work of the current stage: load the register, open the session, or
     * register the line in the footer.
     */
    @Override
    public void save() {
        if (this.modo == RowKind.CAJA) {
            cargarCaja(true);
        } else if (this.modo == RowKind.VENDEDOR) {
            // The seller code and the other seller field are remembered so limpiarLinea can
            // restore them at the start of every following ticket.
            this.vendedorTicket = this.vendedorField.getObject();
            this.clienteTicket = this.vendedorCodigoField.getObject();
            cargarCajaVendedor();
        } else {
            assert this.modo == RowKind.LINEAS;
            // In new-line mode the line is inserted using the footer fields (the three nulls
            // select that path in guardarLinea); otherwise the selected grid line is updated.
            if (this.modoLineas) {
                guardarLinea((Integer) null, (BigDecimal) null, (String) null);
            } else {
                actualizarLinea();
            }
        }
    }

    /**
     * Calls TPV_CAJA for the register pair and reads one row of register settings, default
     * customer, printing formats and date data into fields; the flag is passed to the procedure
     * and also decides whether the display and family panels are rebuilt.
     */
    private void cargarCaja(boolean paramBoolean) {
        try {
            // This nested try/finally closes the statement and then the connection holder,
            // attaching any close failure to the primary exception with addSuppressed, as
            // try-with-resources does.
            ConnectionHolder localConnectionScope = new ConnectionHolder(getConnectionProvider());
            Throwable localThrowable3 = null;
            try {
                PreparedStatement localPreparedStatement = getConnectionProvider().prepareStatement("CALL TPV_CAJA (?,?,?)");
                Throwable localThrowable4 = null;
                try {
                    int i = 1;
                    localPreparedStatement.setObject(i++, this.cajaCombo.getObject());
                    localPreparedStatement.setObject(i++, this.numeroCombo.getObject());
                    localPreparedStatement.setObject(i++, Boolean.valueOf(paramBoolean));
                    ResultSet localResultSet = localPreparedStatement.executeQuery();
                    // Only the first row is read; every setting below comes from it.
                    localResultSet.next();
                    XDate localXDate = (XDate)localResultSet.getObject("FECHA");
                    // EXISTE becomes cajaAbierta, which decides the date handling below and
                    // whether cargarCajaVendedor opens a session.
                    this.cajaAbierta = localResultSet.getBoolean("EXISTE");
                    this.ivasFactura = localResultSet.getString("IVASFAC");
                    this.serieVenta = localResultSet.getString("VENSERIE");
                    this.nombreVendedorSerie = localResultSet.getString("VS.NOMBRE");
                    this.xVenSerie = localResultSet.getBoolean("XVENSERIE");
                    this.seriePedido = localResultSet.getString("PEDSERIE");
                    // The button colours signal pending work: blue when parked tickets, pending
                    // orders or pending TicketBAI tickets exist; for TicketBAI an error colour
                    // takes priority.
                    this.aparcadosBtn.setForeground(colorAparcados(localResultSet));
                    this.pedidosBtn.setForeground(colorPedidos(localResultSet));
                    this.ticketsBtn.setForeground(colorTicketBai(localResultSet));
                    // clienteAnterior is the register's default customer; cargarArticulo and
                    // guardarLinea compare the chosen customer with it to decide whether customer
                    // pricing applies.
                    this.clienteAnterior = localResultSet.getObject("CLIENTE");
                    this.clienteField.setObject(this.clienteAnterior);
                    this.clienteNombreField.setObject(localResultSet.getObject("C.NOMBRE"));
                    this.clienteAlbValor.setObject(localResultSet.getObject("C.ALBVALOR"));
                    this.clienteCopiasAlb.setObject(localResultSet.getObject("C.NCOPIASA"));
                    this.clienteCopiasFac.setObject(localResultSet.getObject("C.NCOPIASF"));
                    this.clienteObservaciones.setObject(localResultSet.getObject("C.OBSERV"));
                    // The default customer comes from the register row rather than a lookup, so
                    // its blocked flag is set to false directly for the customer validator.
                    this.bloqueadoField.setObject(Boolean.valueOf(false));
                    this.tarifaCliente = localResultSet.getBoolean("TARIFACLI");
                    // ivaFijo may be null; when set, cargarArticulo uses it in place of the
                    // article's VAT type.
                    this.ivaFijo = (Integer)localResultSet.getObject("IVAFIJO");
                    this.guardarCaja = localResultSet.getBoolean("CBGUARDAR");
                    this.cajasCobro = localResultSet.getBoolean("CAJASCOB");
                    this.recalcular = localResultSet.getBoolean("RECALCULAR");
                    this.imprimirDirecto = localResultSet.getBoolean("PRNDIRECTO");
                    this.abrirCajon = localResultSet.getBoolean("ABRIRCAJON");
                    this.numCopias = localResultSet.getInt("NUMCOPIAS");
                    this.tipoIvaTicket = (Integer)localResultSet.getObject("FORTICKET");
                    this.impresoraTicket = localResultSet.getString("FT.IMPRESORA");
                    this.forVentaFactura = ((Integer)localResultSet.getObject("FORVENFAC"));
                    this.impresoraFactura = localResultSet.getString("FF.IMPRESORA");
                    this.forVentaAlbaran = ((Integer)localResultSet.getObject("FORVENALB"));
                    this.impresoraAlbaran = localResultSet.getString("FA.IMPRESORA");
                    // Date choice: an open session keeps its own date with no minimum; no earlier
                    // session gives today; otherwise the minimum is the last date plus one day and
                    // the field shows the later of today and that minimum. With a last date on the
                    // 10th and today the 9th, the field shows the 11th; if today is the 15th, it
                    // shows the 15th.
                    if (this.cajaAbierta) {
                        this.fechaMinima = null;
                        this.fechaField.setObject((Object) localXDate);
                    } else if (localXDate == null) {
                        this.fechaMinima = null;
                        this.fechaField.setObject((Object) new XDate());
                    } else {
                        // A new cash session starts at least one day after the last one
                        GregorianCalendar localGregorianCalendar = new GregorianCalendar();
                        // Field 5 is Calendar.DAY_OF_MONTH, and GregorianCalendar.add rolls into
                        // the next month or year when needed.
                        localGregorianCalendar.setTime(localXDate);
                        localGregorianCalendar.add(5, 1);
                        this.fechaMinima = new XDate(localGregorianCalendar.getTime());
                        XDate localXDate2 = new XDate();
                        if (localXDate2.compareTo(this.fechaMinima) < 0) {
                            localXDate2 = this.fechaMinima;
                        }
                        this.fechaField.setObject((Object) localXDate2);
                    }
                    // Only a full load (save() in the register stage or a preset register)
                    // rebuilds the display and families; the reloads after a ticket pass false and
                    // leave them as they are.
                    if (paramBoolean) {
                        if (localResultSet.getBoolean("VISOR")) {
                            mostrarVisor(localResultSet);
                        }
                        cargarFamilias(localResultSet);
                    }
                } catch (Throwable localThrowable5) {
                    // Recording the primary exception lets the finally block choose between a
                    // plain close and a close whose failure is suppressed into it.
                    localThrowable4 = localThrowable5;
                    throw localThrowable5;
                } finally {
                    if (localPreparedStatement != null) {
                        if (localThrowable4 != null) {
                            try {
                                localPreparedStatement.close();
                            } catch (Throwable localThrowable7) {
                                localThrowable4.addSuppressed(localThrowable7);
                            }
                        } else {
                            localPreparedStatement.close();
                        }
                    }
                }
            } catch (Throwable localThrowable6) {
                localThrowable3 = localThrowable6;
                throw localThrowable6;
            } finally {
                if (localConnectionScope != null) {
                    if (localThrowable3 != null) {
                        try {
                            localConnectionScope.close();
                        } catch (Throwable localThrowable8) {
                            localThrowable3.addSuppressed(localThrowable8);
                        }
                    } else {
                        localConnectionScope.close();
                    }
                }
            }
        } catch (Throwable localThrowable9) {
            // rethrow re-raises the original Throwable, checked or not, so callers and runTask see
            // the SQLException itself.
            throw rethrow(localThrowable9);
        }
    }

    /**
     * Blue when the register has parked tickets, black otherwise.
     */
    private Color colorAparcados(ResultSet paramResultSet) throws SQLException {
        return paramResultSet.getBoolean("APARCADOS") ? Color.blue : Color.black;
    }

    private Color colorPedidos(ResultSet paramResultSet) throws SQLException {
        return paramResultSet.getBoolean("PEDIDOS") ? Color.blue : Color.black;
    }

    /**
     * A TicketBAI error outranks pending submissions: error colour first, then blue for pending,
     * black when neither is set.
     */
    private Color colorTicketBai(ResultSet paramResultSet) throws SQLException {
        if (paramResultSet.getBoolean("TBAIERROR")) {
            return FormUtils.ERROR_COLOR;
        }
        return paramResultSet.getBoolean("TBAIPDTES") ? Color.blue : Color.black;
    }

    /**
     * The four geometry values are read from the result set now, while it is still open, and only
     * the window work is deferred to the event thread.
     */
    private void mostrarVisor(final ResultSet paramResultSet) throws SQLException {
        final int i = paramResultSet.getInt("VISORX");
        final int j = paramResultSet.getInt("VISORY");
        final int k = paramResultSet.getInt("VISORW");
        final int m = paramResultSet.getInt("VISORH");
        EventQueue.invokeLater(() -> {
            ajustarVisor(i, j, k, m);
        });
    }

    /**
     * Creates the customer display if needed, shows it and applies the stored bounds, then checks
     * whether its decoration matches a full-screen or windowed placement.
     */
    private void ajustarVisor(final int x, final int y, final int width, final int height) {
        if (this.mainFrame.viewer == null) {
            this.mainFrame.viewer = new CustomerDisplay(this.mainFrame, false);
        }
        this.mainFrame.viewer.setVisible(true);
        this.mainFrame.viewer.setBounds(x, y, width, height);
        // A display covering a whole screen is recreated undecorated, otherwise decorated
        EventQueue.invokeLater(() -> {
            // The check runs in a later event, after setBounds has moved the window, and compares
            // against the bounds of the screen the display now reports.
            Rectangle localRectangle = this.mainFrame.viewer.getGraphicsConfiguration().getBounds();
            if (this.mainFrame.viewer.isUndecorated()) {
                if ((x != localRectangle.x) || (y != localRectangle.y) || (width != localRectangle.width) || (height != localRectangle.height)) {

                    this.mainFrame.viewer.setVisible(false);
                    this.mainFrame.viewer.dispose();
                    this.mainFrame.viewer = new CustomerDisplay(this.mainFrame, false);
                    this.mainFrame.viewer.setVisible(true);
                    this.mainFrame.viewer.setBounds(x, y, width, height);
                }
            } else if ((x == localRectangle.x) && (y == localRectangle.y) && (width == localRectangle.width) && (height == localRectangle.height)) {
                this.mainFrame.viewer.setVisible(false);
                this.mainFrame.viewer.dispose();
                this.mainFrame.viewer = new CustomerDisplay(this.mainFrame, true);
                this.mainFrame.viewer.setVisible(true);
                this.mainFrame.viewer.setBounds(x, y, width, height);
            }
        });
    }

    /**
     * The product button size and the FAMILIAS array are read from the open result set; the panels
     * are built later on the event thread.
     */
    private void cargarFamilias(ResultSet paramResultSet) throws SQLException {
        this.artDimension = new Dimension(paramResultSet.getInt("ARTANCHURA"), paramResultSet.getInt("ARTALTURA"));
        final XArray localXArray = (XArray)paramResultSet.getObject("FAMILIAS");
        EventQueue.invokeLater(() -> {
            mostrarFamilias(localXArray);
        });
    }

    /**
     * Places the main panel either alone or in the split layout with families; a null array means
     * the register has no families.
     */
    private void mostrarFamilias(final XArray paramXArray) {
        if (paramXArray == null) {
            // When the register is open, the content pane and the split panel are emptied first so
            // mainPanel is not left inside the old split layout.
            if (this.mainFrame.isCashOpen()) {
                getContentPane().removeAll();
                if (this.splitPanel != null) {
                    this.splitPanel.removeAll();
                }
            }
            getContentPane().add(this.mainPanel);
            ajustarTamano();
            return;
        }
        // The split panel, east panel, product scroll pane and split pane are built once and
        // reused on each later load.
        if (this.splitPanel == null) {
            this.splitPanel = new JPanel(new BorderLayout());
            this.eastPanel = new JPanel(new BorderLayout());
            this.scrollArticulos = new SmoothScrollPane(null);
            this.scrollArticulos.setBorder(new FormBorder());
            this.scrollArticulos.setPreferredSize(new Dimension(50, 50));
            // 31 is ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, so product buttons scroll only
            // vertically.
            this.scrollArticulos.setHorizontalScrollBarPolicy(31);
            this.splitPane = new SplitPane(true, this.splitPanel, this.scrollArticulos);
        }
        // Everything is removed and re-added so mainPanel moves from the content pane into the
        // split panel, with the family list to its east and the products in the other half of the
        // split pane.
        getContentPane().removeAll();
        this.splitPanel.removeAll();
        this.splitPanel.add(this.mainPanel);
        this.splitPanel.add(this.eastPanel, "East");
        getContentPane().add(this.splitPane);
        mostrarSubFamilias(paramXArray);
    }

    /**
     * The keypad under the family list is created once; the family chooser and its scroll pane are
     * rebuilt on each load.
     */
    private void mostrarSubFamilias(final XArray paramXArray) {
        if (this.familiasBar == null) {
            this.familiasBar = new NumericKeypad();
            this.familiasBar.setBorder(new FormBorder());
        }
        ChoiceField choiceField = crearFamilias(paramXArray);
        this.scrollFamilias = new TicketScrollPane(this, choiceField, choiceField);
        this.scrollFamilias.setBorder(new FormBorder());
        this.scrollFamilias.setHorizontalScrollBarPolicy(31);
        this.eastPanel.removeAll();
        this.eastPanel.add(this.scrollFamilias);
        this.eastPanel.add(this.familiasBar, "South");
        // Selecting index 0 fires the change listener, which puts the first family's products in
        // the viewport before the buttons are disabled until the line stage.
        choiceField.setSelectedIndex(0);
        actualizarFamilias(false);
    }

    /**
     * Each element of the array is itself an XArray whose item 0 is the family name; the whole
     * element is passed to the family's ProductButtonPanel.
     */
    private ChoiceField crearFamilias(XArray paramXArray) {
        ChoiceField localChoiceField = new ChoiceField(true);
        localChoiceField.clear();
        localChoiceField.setBorder(new EmptyBorder(5, 5, 5, 5));
        localChoiceField.setVertical(true);
        // familiaPanels is rebuilt in step with the chooser, so panel i always belongs to choice
        // i.
        this.familiaPanels = new ArrayList<>();
        for (int i = 0; i < paramXArray.size(); i++) {
            XArray localXArray = (XArray)paramXArray.get(i);
            localChoiceField.addItem((String)localXArray.get(0));
            this.familiaPanels.add(new ProductButtonPanel(this.mainFrame, localXArray));
        }
        // Changing the family swaps the product panel in the viewport and resizes the window to
        // fit it.
        localChoiceField.addChangeListener((ChangeListener) paramAnonymousChangeEvent ->{
            JPanel localJPanel = (JPanel) this.familiaPanels.get(localChoiceField.getSelectedIndex());
            this.scrollArticulos.setViewportView(localJPanel);
            ajustarTamano();
        });

        return localChoiceField;
    }


    /**
     * Resizes a non-maximised window around the current layout and restores the split divider.
     */
    private void ajustarTamano(){
        // The divider position is read before pack() can move it; with no split pane it is 0 and
        // no divider work follows.
        int i = this.splitPane == null ? 0 : this.splitPane.getDividerLocation();
        if (!this.mainFrame.panel.isMaximum()) {
            Dimension localDimension1 = getSize();
            // pack() gives the preferred size, which is clamped to the desktop and used as the
            // minimum, while the window keeps the larger of its old and new sizes.
            pack();
            Dimension localDimension2 = getSize();
            // No larger than the desktop that holds the window, so the families stay inside the main window.
            if (getParent() != null && getParent().getWidth() > 0) {
                // Math.max guards windows placed partly left of or above the desktop; with an
                // 850-wide parent at x = 0, a packed width of 900 becomes 850, and an old size of
                // 800x600 with a packed 900x500 ends at 850x600.
                localDimension2.width = Math.min(localDimension2.width, getParent().getWidth() - Math.max(0, getX()));
                localDimension2.height = Math.min(localDimension2.height, getParent().getHeight() - Math.max(0, getY()));
            }
            setMinimumSize(localDimension2);
            setSize(Math.max(localDimension1.width, localDimension2.width), Math.max(localDimension1.height, localDimension2.height));
        }
        if (this.splitPane != null) {
            // The divider is set after two event rounds; a saved location below the product button
            // height, such as 0 with buttons 80 high, falls back to 70% of the split.
            FormUtils.invokeLater(2, () -> {
                if (i < this.mainFrame.panel.artDimension.height) {
                    this.splitPane.setDividerLocation(0.7);
                } else {
                    this.splitPane.setDividerLocation(i);
                }
            });
        }
    }

    /**
     * Opens the register session for the chosen date through TPV_CAJASPVH unless one is already
     * open; cajaAbierta is set only after executeUpdate succeeds, so a failed attempt is retried
     * on the next accept.
     */
    private void cargarCajaVendedor() {
        try {
            if (this.cajaAbierta) {
                return;
            }
            ConnectionHolder localConnectionScope = new ConnectionHolder(getConnectionProvider());
            Throwable localThrowable3 = null;
            try{
                PreparedStatement localPreparedStatement = getConnectionProvider().prepareStatement("CALL TPV_CAJASPVH (?,?,?)");
                Throwable localThrowable4 = null;

                try {
                    int i = 1;
                    localPreparedStatement.setObject(i++, this.cajaCombo.getObject());
                    localPreparedStatement.setObject(i++, this.numeroCombo.getObject());
                    localPreparedStatement.setObject(i++, this.fechaField.getObject());
                    localPreparedStatement.executeUpdate();
                    this.cajaAbierta = true;
                } catch (Throwable localThrowable5) {
                    localThrowable4 = localThrowable5;
                    throw localThrowable5;
                } finally {
                    if (localPreparedStatement != null) {
                        if (localThrowable4 != null) {
                            try {
                                localPreparedStatement.close();
                            } catch (Throwable localThrowable7) {
                                localThrowable4.addSuppressed(localThrowable7);
                            }
                        } else {
                            localPreparedStatement.close();
                        }
                    }
                }
            } catch (Throwable localThrowable6) {
                localThrowable3 = localThrowable6;
                throw localThrowable6;
            } finally {
                if (localConnectionScope != null) {
                    if (localThrowable3 != null) {
                        try {
                            localConnectionScope.close();
                        } catch (Throwable localThrowable8) {
                            localThrowable3.addSuppressed(localThrowable8);
                        }
                    } else {
                        localConnectionScope.close();
                    }
                }
            }
        } catch(Throwable localThrowable9){
            throw rethrow(localThrowable9);
        }
    }

    /**
     * Registers a line given by units and article text, independently of the footer: the footer is
     * cleared first, guardarLinea fills lineasPendientes, and that buffer is applied to the grid.
     */
    void registrarAsync(final BigDecimal paramBigDecimal, final String paramString) {
        // The line number is captured before limpiarLinea sets lineaField to null, so guardarLinea
        // and the error path still have it.
        final Integer localInteger = (Integer) this.mainFrame.panel.lineaField.getObject();
        try {
            limpiarLinea();
            runTask(() -> {
                guardarLinea(localInteger, paramBigDecimal, paramString);
            });
            // The same condition as in accept, applied to the pending buffer: show it when canons
            // are present or the grid lacks an identical row.
            if ((this.canones) || (!lineaEnTabla(this.mainFrame.panel.lineasPendientes))){
                this.ticketPanel.applyRow(this.mainFrame.panel.lineasPendientes);
            }
            this.mainFrame.refreshTotals();
        } catch (AssertionError | Exception localObject) {
            this.lineaField.setObject((Object) localInteger);
            this.unidadesField.setObject((Object) paramBigDecimal);
            this.articuloField.setTextValue(paramString);
            Toolkit.getDefaultToolkit().beep();
            showError(localObject);
        }
    }

    /**
     * Builds the positional parameter list for an INSERT through TPV_REGISTRAR and reads the
     * returned line into ticketLineas, or into lineasPendientes when an article text was passed
     * in.
     */
    private void guardarLinea(Integer paramInteger, BigDecimal paramBigDecimal, String paramString) {
        try {
            // parametros is shared with the other registration calls, so it is cleared first and
            // holds only this call's values.
            this.parametros.clear();
            this.parametros.add(this.ticketLineas.get("TICKET"));
            this.parametros.add(this.cajaCombo.getObject());
            this.parametros.add(this.numeroCombo.getObject());
            // The first eight values form the ticket header used by every TPV_REGISTRAR action
            // here: ticket number (null for a new ticket), register pair, the constant "A", date,
            // seller, customer and current total.
            this.parametros.add("A");
            this.parametros.add(this.fechaField.getObject());
            this.parametros.add(this.vendedorField.getObject());
            this.parametros.add(this.clienteField.getObject());
            this.parametros.add(this.totalField.getObject());
            // The customer-pricing flag is true when the register prices by customer tariff or the
            // chosen customer differs from the register default; with default 1 and customer 25 it
            // is true.
            this.parametros.add(Boolean.valueOf((this.tarifaCliente) || (!this.clienteAnterior.equals(this.clienteField.getObject()))));
            // An explicit article text marks the registrarAsync path: its line number, units and
            // text are sent and no detail values follow.
            if (paramString != null) {
                this.parametros.add(paramInteger);
                this.parametros.add(paramBigDecimal);
                this.parametros.add(paramString);
            } else {
                String str = this.articuloField.getTextValue();
                this.parametros.add(this.lineaField.getObject());
                this.parametros.add(this.unidadesField.getObject());
                this.parametros.add(str);
                // The detail values are sent only for a free line or for the article last loaded
                // by validarArticulo; for any other article text the list stops after the twelfth
                // value.
                if ((str == null) || (ObjectEquality.isEqual(str, this.ultimoArticulo))) {
                    this.parametros.add(this.descripcionField.getObject());
                    this.parametros.add(this.serieField.getObject());
                    this.parametros.add(this.cajasField.getObject());
                    this.parametros.add(this.precioField.getObject());
                    this.parametros.add(this.descuentoField.getObject());
                    this.parametros.add(this.invisibleCheck.getObject());
                }
            }
            Connection localConnection = getConnectionProvider();
            ConnectionHolder localConnectionScope = new ConnectionHolder(localConnection);
            Throwable localThrowable3 = null;
            try {
                PreparedStatement localPreparedStatement = localConnection.prepareStatement("CALL TPV_REGISTRAR (?,?)");
                Throwable localThrowable4 = null;
                try {
                    localPreparedStatement.setObject(1, "INSERT");
                    localPreparedStatement.setObject(2, this.parametros);
                    // Both the result and the target buffer depend on the path: footer lines go
                    // back into ticketLineas, asynchronous ones into lineasPendientes.
                    leerLinea(paramString == null ? this.ticketLineas : this.lineasPendientes, localPreparedStatement.executeQuery());
                } catch (Throwable localThrowable5) {
                    localThrowable4 = localThrowable5;
                    throw localThrowable5;
                } finally {
                    if (localPreparedStatement != null) {
                        if (localThrowable4 != null) {
                            try {
                                localPreparedStatement.close();
                            } catch (Throwable localThrowable7) {
                                localThrowable4.addSuppressed(localThrowable7);
                            }
                        } else {
                            localPreparedStatement.close();
                        }
                    }
                }
            } catch (Throwable localThrowable6) {
                localThrowable3 = localThrowable6;
                throw localThrowable6;
            } finally {
                if (localConnectionScope != null) {
                    if (localThrowable3 != null) {
                        try {
                            localConnectionScope.close();
                        } catch (Throwable localThrowable8) {
                            localThrowable3.addSuppressed(localThrowable8);
                        }
                    } else {
                        localConnectionScope.close();
                    }
                }
            }
        } catch(Throwable localThrowable9){
            throw rethrow(localThrowable9);
        }
    }

    /**
     * Updates the selected grid line through TPV_REGISTRAR with action UPDATE, sending the header,
     * both line numbers and every detail value, then reads the result back into ticketLineas.
     */
    private void actualizarLinea() {
        try {
            FieldMap localFieldMap = this.ticketPanel.getCurrentRow();
            // When the buffer still equals the grid row nothing was edited and no call is made.
            if (this.ticketLineas.equals(localFieldMap)) {
                return;
            }
            this.parametros.clear();
            this.parametros.add(this.ticketLineas.get("TICKET"));
            this.parametros.add(this.cajaCombo.getObject());
            this.parametros.add(this.numeroCombo.getObject());
            this.parametros.add("A");
            this.parametros.add(this.fechaField.getObject());
            this.parametros.add(this.vendedorField.getObject());
            this.parametros.add(this.clienteField.getObject());
            this.parametros.add(this.totalField.getObject());
            // Both the grid row's LINEA and the value in the line field are sent, in that order.
            this.parametros.add(localFieldMap.get("LINEA"));
            this.parametros.add(this.lineaField.getObject());
            this.parametros.add(this.articuloField.getObject());
            this.parametros.add(this.descripcionField.getObject());
            this.parametros.add(this.serieField.getObject());
            this.parametros.add(this.unidadesField.getObject());
            this.parametros.add(this.cajasField.getObject());
            this.parametros.add(this.precioField.getObject());
            this.parametros.add(this.descuentoField.getObject());
            this.parametros.add(this.invisibleCheck.getObject());
            Connection localConnection = getConnectionProvider();
            ConnectionHolder localConnectionScope = new ConnectionHolder(localConnection);
            Throwable localThrowable3 = null;
            try{
                PreparedStatement localPreparedStatement = localConnection.prepareStatement("CALL TPV_REGISTRAR (?,?)");
                Throwable localThrowable4 = null;
                try {
                    localPreparedStatement.setObject(1, "UPDATE");
                    localPreparedStatement.setObject(2, this.parametros);
                    leerLinea(this.ticketLineas, localPreparedStatement.executeQuery());
                } catch (Throwable localThrowable5) {
                    localThrowable4 = localThrowable5;
                    throw localThrowable5;
                } finally {
                    if (localPreparedStatement != null) {
                        if (localThrowable4 != null) {
                            try {
                                localPreparedStatement.close();
                            } catch (Throwable localThrowable7) {
                                localThrowable4.addSuppressed(localThrowable7);
                            }
                        } else {
                            localPreparedStatement.close();
                        }
                    }
                }
            } catch (Throwable localThrowable6) {
                localThrowable3 = localThrowable6;
                throw localThrowable6;
            } finally {
                if (localConnectionScope != null) {
                    if (localThrowable3 != null) {
                        try {
                            localConnectionScope.close();
                        } catch (Throwable localThrowable8) {
                            localThrowable3.addSuppressed(localThrowable8);
                        }
                    } else {
                        localConnectionScope.close();
                    }
                }
            }
        } catch (Throwable localThrowable9) {
            throw rethrow(localThrowable9);
        }
    }

    /**
     * Reads the first row of a TPV_REGISTRAR result: the ticket total, the canon flag, and the
     * listed columns of the registered line into the given buffer.
     */
    private void leerLinea(FieldMap paramFieldMap, ResultSet paramResultSet)
            throws SQLException {
        paramResultSet.next();
        this.totalField.setObject((Object) paramResultSet.getBigDecimal("TOTAL"));
        this.canones = paramResultSet.getBoolean("CANONES");
        // When the target is lineasPendientes, the ticket number is also copied into ticketLineas
        // so the next footer line joins the same ticket.
        if (this.ticketLineas != paramFieldMap) {
            this.ticketLineas.put("TICKET", paramResultSet.getObject("TICKET"));
        }
        // Only these twelve columns are copied; keys such as CAJAS, CANON, INVISIBLE and
        // S.VENTADISP keep their previous values in the buffer.
        for (String str : new String[] { "TICKET", "LINEA", "ARTICULO", "ARTSERIE", "A.NOMBRE", "A.UNICAJA", "S.NUMERACION", "NOMBRE", "UNIDADES", "PRECIOINI", "PRECIOFIN", "DESCUENTO" }) {
            paramFieldMap.put(str, paramResultSet.getObject(str));
        }
    }

    /**
     * Decides whether a delete goes ahead and, outside new-line mode, whether it covers the
     * current line or the whole ticket.
     */
    @Override
    public boolean confirmDelete() {
        // With no lines in the grid there is no ticket to delete from, so the delete is refused
        // without asking.
        if (!this.ticketPanel.hasLines()) {
            return false;
        }
        // Reset on every request so a previous whole-ticket answer cannot carry over to this one.
        this.borrarTicket = false;
        if (this.modoLineas) {
            return Dialogs.confirm(this, "Punto de venta", "¿Desea borrar la última línea?", "Sí", "No", Dialogs.QUESTION);
        }
        String str1 = "Línea actual";
        String str2 = "Ticket completo";
        String str3 = "Cancelar";
        String[] arrayOfString = { str1, str2, str3 };
        String str4 = Dialogs.choose(this, getTitle(), "¿Qué desea borrar?", arrayOfString, Dialogs.QUESTION);
        this.borrarTicket = str2.equals(str4);
        // Closing the chooser returns null, which cancels just as the "Cancelar" option does.
        return (str4 != null) && (!str3.equals(str4));
    }

    /**
     * Deletes through TPV_REGISTRAR with action DELETE: the whole ticket when borrarTicket is set,
     * otherwise the line in ticketLineas, and reads back the line number and total.
     */
    @Override
    public void delete() {
        try {
            this.parametros.clear();
            this.parametros.add(this.ticketLineas.get("TICKET"));
            // A whole-ticket delete sends only the ticket number; a line delete adds the
            // eight-value header layout and the line number.
            if (!this.borrarTicket) {
                this.parametros.add(this.cajaCombo.getObject());
                this.parametros.add(this.numeroCombo.getObject());
                this.parametros.add("A");
                this.parametros.add(this.fechaField.getObject());
                this.parametros.add(this.vendedorField.getObject());
                this.parametros.add(this.clienteField.getObject());
                this.parametros.add(this.totalField.getObject());
                this.parametros.add(this.ticketLineas.get("LINEA"));
            }
            Connection localConnection = getConnectionProvider();
            ConnectionHolder localConnectionScope = new ConnectionHolder(localConnection);
            Throwable localThrowable3 = null;
            try{
                PreparedStatement localPreparedStatement = localConnection.prepareStatement("CALL TPV_REGISTRAR (?,?)");
                Throwable localThrowable4 = null;
                try{
                    localPreparedStatement.setObject(1, "DELETE");
                    localPreparedStatement.setObject(2, this.parametros);
                    ResultSet localResultSet = localPreparedStatement.executeQuery();
                    localResultSet.next();
                    // The returned LINEA goes into lineaField, which is bound to ticketLineas, and
                    // afterDelete applies that buffer to the grid.
                    this.lineaField.setObject(localResultSet.getObject("LINEA"));
                    this.totalField.setObject((Object) localResultSet.getBigDecimal("TOTAL"));
                } catch(Throwable localThrowable5){
                    localThrowable4 = localThrowable5;
                    throw localThrowable5;
                }finally {
                    if (localPreparedStatement != null) {
                        if (localThrowable4 != null) {
                            try {
                                localPreparedStatement.close();
                            } catch (Throwable localThrowable7) {
                                localThrowable4.addSuppressed(localThrowable7);
                            }
                        } else {
                            localPreparedStatement.close();
                        }
                    }
                }
            } catch (Throwable localThrowable6) {
                localThrowable3 = localThrowable6;
                throw localThrowable6;
            } finally {
                if (localConnectionScope != null) {
                    if (localThrowable3 != null) {
                        try {
                            localConnectionScope.close();
                        } catch (Throwable localThrowable8) {
                            localThrowable3.addSuppressed(localThrowable8);
                        }
                    } else {
                        localConnectionScope.close();
                    }
                }
            }
        } catch (Throwable localThrowable9) {
            throw rethrow(localThrowable9);
        }
    }

    /**
     * Resolves the article in the footer before focus moves on; returns false only when loading
     * fails, which keeps focus on the article field.
     */
    final boolean validarArticulo() {
        String str = this.articuloField.getTextValue();
        // The code last loaded (also set by selecting a grid row) is not looked up again.
        if (ObjectEquality.isEqual(str, this.ultimoArticulo)) {
            this.articuloField.transferFocus();
            return true;
        }
        if (str != null) {
            try {
                // Loading runs as a task; a missing article or any database error is shown and
                // rejected here.
                runTask(() -> {
                    cargarArticulo(this.articuloField.getTextValue());
                });
            } catch (AssertionError | Exception localObject){
                showError(localObject);
                return false;
            }
        }
        // The text is read again because cargarArticulo writes the CODIGO from the result back
        // into the field.
        str = this.articuloField.getTextValue();
        this.descripcionField.setEnabled(str == null);
        // Any serial number belonged to the previous article, so it is cleared whichever way the
        // article changed.
        this.serieField.setObject((Object) null);
        // An empty article makes this a free line: boxes and serial are disabled and the numbering
        // is cleared so the serial field stays off.
        if (str == null) {
            this.cajasField.setEnabled(false);
            this.serieField.setEnabled(false);
            this.numeracionField.setObject(null);
        } else {
            this.descripcionField.setObject(this.articuloNombreField.getObject());
            this.serieField.setEnabled(this.numeracionField.getObject() != null);
            BigDecimal localBigDecimal = this.unidadesField.getDecimal();
            // A missing or zero quantity becomes 1 once an article is chosen; a quantity of 3
            // already typed is kept.
            if ((localBigDecimal == null) || (localBigDecimal.signum() == 0)) {
                this.unidadesField.setObject((Object) Numbers.ONE);
            }
        }
        actualizarCajas();
        this.ultimoArticulo = str;
        this.articuloField.transferFocus();
        return true;
    }

    /**
     * Fetches one article through CBARTICULO in 'TPV' context and fills name, numbering, sale
     * availability, units per box, price and, with customer pricing, the discount.
     */
    private void cargarArticulo(String paramString) {
        try{
            PreparedStatement localPreparedStatement = getConnectionProvider().prepareStatement("CALL CBARTICULO (?,'TPV',?,?)");
            Throwable localThrowable2 = null;
            try{
                int i = 1;
                localPreparedStatement.setObject(i++, paramString);
                // With register pricing (no customer tariff and the default customer) the customer
                // type and code are sent as nulls; otherwise "C" and the chosen customer.
                if ((!this.tarifaCliente) && (this.clienteAnterior.equals(this.clienteField.getObject()))) {
                    localPreparedStatement.setObject(i++, null);
                    localPreparedStatement.setObject(i++, null);
                } else {
                    localPreparedStatement.setObject(i++, "C");
                    localPreparedStatement.setObject(i++, this.clienteField.getObject());
                }
                ResultSet localResultSet = localPreparedStatement.executeQuery();
                // No row means the code was not found; the message includes the text that was
                // searched.
                if (!localResultSet.next()) {
                    throw new SQLException("No se ha encontrado el artículo '" + paramString + "'.");
                }
                String str = localResultSet.getString("CODIGO");
                this.articuloField.setTextValue(str);
                this.articuloNombreField.setObject(localResultSet.getObject("NOMBRE"));
                this.numeracionField.setObject(localResultSet.getObject("NUMERACION"));
                this.ventaDispField.setObject(localResultSet.getObject("VENTADISP"));
                this.unicajaField.setObject(localResultSet.getBigDecimal("UNICAJA"));
                // Register pricing, or an article flagged PREFIJOSPV, takes PVENTAIVA as the price
                // and leaves the discount field untouched.
                if (((!this.tarifaCliente) && (this.clienteAnterior.equals(this.clienteField.getObject()))) || (localResultSet.getBoolean("PREFIJOSPV"))) {
                    this.precioField.setObject(localResultSet.getObject("PVENTAIVA"));
                } else {
                    BigDecimal localBigDecimal = localResultSet.getBigDecimal("PRECIO");
                    Integer localInteger = (Integer)localResultSet.getObject("TIPOIVA");
                    // VAT is added only when the article has a VAT type; then ivaFijo replaces
                    // that type if set, and the rate comes from the application's tax table with
                    // two decimals. Without a type the PRECIO value is used as it is.
                    if (localInteger != null) {
                        if (this.ivaFijo != null) {
                            localInteger = this.ivaFijo;
                        }
                        localBigDecimal = ArticlePricing.addVat(localBigDecimal, this.mainFrame.context.getTaxTable().getTaxType(localInteger.intValue()).getRate(), 2);
                    }
                    this.precioField.setObject((Object) localBigDecimal);
                    this.descuentoField.setObject(localResultSet.getObject("DESCUENTO"));
                }
            }catch (Throwable localThrowable3) {
                localThrowable2 = localThrowable3;
                throw localThrowable3;
            } finally {
                if (localPreparedStatement != null) {
                    if (localThrowable2 != null) {
                        try {
                            localPreparedStatement.close();
                        } catch (Throwable localThrowable5) {
                            localThrowable2.addSuppressed(localThrowable5);
                        }
                    } else {
                        localPreparedStatement.close();
                    }
                }
            }
        } catch (Throwable localThrowable6) {
            throw rethrow(localThrowable6);
        }
    }

    /**
     * Boxes can be computed once an article and its units per box are known, even when that value
     * is zero.
     */
    private boolean puedeCalcularCajas() {
        String str = this.articuloField.getTextValue();
        BigDecimal localBigDecimal = (BigDecimal)this.unicajaField.getObject();
        return (str != null) && (localBigDecimal != null);
    }

    /**
     * Deriving units from boxes also needs a positive units per box.
     */
    private boolean puedeCalcularUnidades() {
        String str = this.articuloField.getTextValue();
        BigDecimal localBigDecimal = (BigDecimal)this.unicajaField.getObject();
        return (str != null) && (localBigDecimal != null) && (localBigDecimal.signum() > 0);
    }

    /**
     * The current box count, possibly null, is passed along with units and units per box to
     * StockLookup.boxCount.
     */
    private int calcularCajas() {
        BigDecimal localBigDecimal1 = this.unidadesField.getDecimal();
        BigDecimal localBigDecimal2 = (BigDecimal)this.unicajaField.getObject();
        Integer localInteger = (Integer)this.cajasField.getObject();
        return StockLookup.boxCount(localBigDecimal1, localBigDecimal2, localInteger);
    }

    /**
     * Without an article or units per box the boxes field is disabled and shows 0, so free lines
     * never carry boxes.
     */
    private void actualizarCajas() {
        if (puedeCalcularCajas()) {
            this.cajasField.setEnabled(true);
            this.cajasField.setObject((Object) Integer.valueOf(calcularCajas()));
        } else {
            this.cajasField.setEnabled(false);
            this.cajasField.setObject((Object) Integer.valueOf(0));
        }
    }

    /**
     * Units are rewritten only when the typed box count differs from the one computed from the
     * current units and is not zero: with 6 per box and 4 boxes typed, units become 24; typing 0
     * boxes leaves the units as they are.
     */
    private void actualizarUnidades() {
        if (puedeCalcularUnidades()) {
            int i = calcularCajas();
            Integer localInteger = (Integer)this.cajasField.getObject();
            // A cleared boxes field is treated as 0 and written back as 0.
            if (localInteger == null) {
                localInteger = Integer.valueOf(0);
                this.cajasField.setObject((Object) localInteger);
            }
            if ((i != localInteger.intValue()) && (localInteger.intValue() != 0)) {
                BigDecimal localBigDecimal1 = (BigDecimal)this.unicajaField.getObject();
                BigDecimal localBigDecimal2 = BigDecimal.valueOf(localInteger.intValue());
                this.unidadesField.setObject((Object) localBigDecimal2.multiply(localBigDecimal1));
            }
        }
    }

    /**
     * Clears the footer for a new entry and, depending on the stage, switches new-line mode and
     * moves focus to where entry continues.
     */
    @Override
    public void limpiarLinea() {
        // Forgetting the last article makes the next code entry load from the database even if it
        // is the same code.
        this.ultimoArticulo = null;
        // Between tickets (no ticket number) the seller values remembered by save() in the seller
        // stage are put back, so every ticket starts with the same seller.
        if (this.ticketLineas.isNullValue("TICKET")) {
            this.vendedorField.setObject(this.vendedorTicket);
            this.vendedorCodigoField.setObject(this.clienteTicket);
        }
        ObjectHolder[] arrayOfObjectHolder = { this.lineaField, this.articuloField, this.articuloNombreField, this.numeracionField, this.descripcionField, this.serieField };
        for (ObjectHolder localObjectHolder : arrayOfObjectHolder) {
            localObjectHolder.setObject(null);
        }
        this.cajasField.setObject((Object) Integer.valueOf(0));
        this.unidadesField.setObject((Object) Numbers.ZERO);
        this.precioField.setObject((Object) Numbers.ZERO);
        this.descuentoField.setObject((Object) Numbers.ZERO);

        this.invisibleCheck.setSelected(false);
        // In the line stage the footer becomes a new line: grid selection is reset, the
        // description is open for a free line until an article is chosen, and units get focus
        // after two event rounds.
        if (this.modo == RowKind.LINEAS) {
            setModoLineas(true);
            this.ticketPanel.reset();
            this.descripcionField.setEnabled(true);
            this.serieField.setEnabled(false);
            this.cajasField.setEnabled(false);
            FormUtils.focusLater(2, this.unidadesField);
        } else {
            setModoLineas(false);
            if (this.modo == RowKind.CAJA) {
                FormUtils.moveFocus(this.cajaCombo);
            } else {
                assert this.modo == RowKind.VENDEDOR;
                // Focus goes to the seller while it is empty, otherwise to the customer.
                FormUtils.moveFocus(this.vendedorField.getObject() == null ? this.vendedorField : this.clienteField);
            }
        }
    }

    /**
     * Whether the grid already shows the line as it is stored: a row with the line's TICKET and
     * LINEA whose values equal the line's in every column that both hold.
     */
    boolean lineaEnTabla(FieldMap linea) {
        for (FieldMap fila : this.ticketPanel.getRows()) {
            // The first row with the same TICKET and LINEA decides the answer; a difference in
            // that row returns false without searching further.
            if (ObjectEquality.isEqual(fila.get("TICKET"), linea.get("TICKET")) && ObjectEquality.isEqual(fila.get("LINEA"), linea.get("LINEA"))) {
                for (String columna : linea.getColumnNames()) {
                    // Columns the grid row does not hold are skipped, so keys kept only in the
                    // buffer never cause a mismatch.
                    if (fila.containsKey(columna) && !ObjectEquality.isEqual(fila.get(columna), linea.get(columna))) {
                        return false;
                    }
                }
                return true;
            }
        }
        // Reached when no row has the line's key, as for a line not yet shown in the grid.
        return false;
    }

    /**
     * The "++" title suffix and the tool bar label both show new-line mode; false means an
     * existing grid line is in the footer.
     */
    final void setModoLineas(boolean paramBoolean) {
        this.modoLineas = paramBoolean;
        setTitle(paramBoolean ? "Punto de venta   ++" : "Punto de venta");
        this.modoLabel.setText(paramBoolean ? "Nuevo registro" : "");
    }

    @Override
    public boolean isPosForm() {
        return true;
    }

    /**
     * The error colour is used only when asked for and the date differs from today; otherwise the
     * look-and-feel's inactive text colour. It shows only while the field is disabled.
     */
    private void actualizarFechaColor(boolean paramBoolean) {
        if (paramBoolean) {
            paramBoolean = new XDate().compareTo(this.fechaField.getDate()) != 0;
        }
        this.fechaField.setDisabledTextColor(paramBoolean ? FormUtils.ERROR_COLOR : (Color)UIManager.get("TextField.inactiveForeground"));
        this.fechaField.repaint();
    }

    /**
     * Opens the query and action menu, only in the line stage; the menu is built once and its
     * items enabled each time from the current ticket and register state.
     */
    @Override
    public void execute()
            throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        if (this.modo != RowKind.LINEAS) {
            return;
        }
        if (this.menuConsultas == null) {
            this.menuConsultas = new PopupMenu(getAppContext(), "Punto de venta");
            // Items added with a code return that code when chosen; the others return their label,
            // and ejecutarMenu compares against both.
            this.menuConsultas.addItem("Consultar tickets", "T");
            this.menuConsultas.addItem("Consultar facturas", "F");
            this.menuConsultas.addItem("Consultar tickets aparcados", "A");
            this.menuConsultas.addItem("Consultar notas pendientes", "N");
            this.menuConsultas.addItem("Cobro de notas pendientes");
            this.menuConsultas.addItem("Cobros y pagos varios");
            this.menuConsultas.addItem("Cobros de facturas");
            this.menuConsultas.addItem("Servicio de pedidos");
            this.menuConsultas.addItem("Mantenimiento de clientes");
            this.menuConsultas.addItem("Recalcular cánones");
            this.menuConsultas.addItem("Abrir cajón portamonedas");
            this.menuConsultas.addItem("Cerrar caja");
        }
        // Queries, order service and closing the register need no active ticket, while
        // recalculating canons needs one; invoice payments follow the register's cajasCobro
        // setting.
        boolean bool = !this.mainFrame.isTicketActive();
        this.menuConsultas.setItemEnabled("T", bool);
        this.menuConsultas.setItemEnabled("F", bool);
        this.menuConsultas.setItemEnabled("A", bool);
        this.menuConsultas.setItemEnabled("N", bool);
        this.menuConsultas.setItemEnabled("Cobros de facturas", this.cajasCobro);
        this.menuConsultas.setItemEnabled("Servicio de pedidos", bool);
        this.menuConsultas.setItemEnabled("Recalcular cánones", !bool);
        this.menuConsultas.setItemEnabled("Cerrar caja", bool);
        this.menuConsultas.setActive(this.mainFrame.isCashOpen());
        ejecutarMenu(this.menuConsultas.showMenu());
    }

    @SneakyThrows
    private void ejecutarMenu(Object paramObject) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        AppContext localAppContext = getAppContext();
        if (("T".equals(paramObject)) || ("F".equals(paramObject)) || ("A".equals(paramObject))) {
            verTickets((String)paramObject);
        } else if ("N".equals(paramObject)) {
            // Pending notes are searched for this register and date with type "N"; the chosen
            // note's row is merged over these filter values and opened in UnTicket.
            FieldMap localFieldMap1 = new FieldMap(new String[] { "PENDIENTE", "TIPO", "ALMACEN", "FECHA", "CAJA", "NUMERO", "CODIGO" });
            localFieldMap1.put("PENDIENTE", Boolean.valueOf(true));
            localFieldMap1.put("TIPO", "N");
            localFieldMap1.put("ALMACEN", this.cajaCombo.getObject());
            localFieldMap1.put("FECHA", this.fechaField.getObject());
            localFieldMap1.put("CAJA", this.numeroCombo.getObject());
            FormDescriptor localFormDescriptor = localAppContext.getForm("NotasPdtes");
            localFormDescriptor.search("FECHA", localFieldMap1, true);
            FieldMap localFieldMap = localFormDescriptor.getSelected();
            if ((localFormDescriptor.wasAccepted()) && (localFieldMap != null)) {
                localFieldMap1.putAll(localFieldMap);
                localAppContext.openForm("UnTicket", localFieldMap1);
            }
        } else if ("Cobro de notas pendientes".equals(paramObject)) {
            localAppContext.runForm("NotasCobrar");
        } else if ("Cobros y pagos varios".equals(paramObject)) {
            FieldMap localFieldMap1 = new FieldMap(new String[] { "ALMACEN", "NUMERO", "FECHA", "TIPO", "CODIGO" });
            localFieldMap1.put("ALMACEN", this.cajaCombo.getObject());
            localFieldMap1.put("NUMERO", this.numeroCombo.getObject());
            localFieldMap1.put("FECHA", this.fechaField.getObject());
            localFieldMap1.put("TIPO", "C");
            localAppContext.openForm("CAJASCPV", localFieldMap1);
        } else if ("Cobros de facturas".equals(paramObject)) {
            localAppContext.runForm("CAJASCOB");
        } else if ("Servicio de pedidos".equals(paramObject)) {
            servirPedido();
        } else if ("Mantenimiento de clientes".equals(paramObject)) {
            FieldMap localFieldMap1 = new FieldMap(new String[] { "CODIGO" });
            localFieldMap1.put("CODIGO", this.clienteField.getObject());
            localAppContext.openForm("CLIENTES", localFieldMap1);
        } else if ("Recalcular cánones".equals(paramObject)) {
            recalcularCanones();
        } else if ("Abrir cajón portamonedas".equals(paramObject)) {
            abrirCajonPortamonedas();
        } else if ("Cerrar caja".equals(paramObject)) {
            // The closing dialog is created on first use with the configured code length and
            // reused afterwards.
            if (this.cierreCaja == null) {
                int i = this.mainFrame.context.getCodeLength();
                this.cierreCaja = new CashClosingDialog(this.mainFrame, i, "Punto de venta");
            }
            this.cierreCaja.showDialog();
        } else {
            // The only other outcome is a dismissed menu, which returns null.
            assert paramObject == null;
        }
    }

    /**
     * Searches the day's tickets of one type for this register and date, and opens the chosen one
     * in UnTicket if the search was accepted.
     */
    private void verTickets(String paramString){
        FieldMap localFieldMap = new FieldMap(new String[] { "FECHA", "ALMACEN", "CAJA", "TIPO", "NUMERO", "CODIGO" });
        localFieldMap.put("FECHA", this.fechaField.getObject());
        localFieldMap.put("ALMACEN", this.cajaCombo.getObject());
        localFieldMap.put("CAJA", this.numeroCombo.getObject());
        localFieldMap.put("TIPO", paramString);
        localFieldMap.put("NUMERO", Integer.valueOf(Integer.MAX_VALUE));
        AppContext localAppContext = getAppContext();
        FormDescriptor localFormDescriptor = localAppContext.getForm("TicketsDiaTipo");
        localFormDescriptor.search("NUMERO", localFieldMap, true);
        FieldMap localFieldMap2 = localFormDescriptor.getSelected();
        if ((localFormDescriptor.wasAccepted()) && (localFieldMap2 != null)) {
            localAppContext.openForm("UnTicket", localFieldMap2);
        }
    }

    /**
     * Lets the user pick a pending, unserved order of the register's order series and serves it as
     * a task.
     */
    private void servirPedido() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        FieldMap localFieldMap = new FieldMap(new String[] { "SERIE", "SERVIDO", "FPEDIDO", "NUMERO" });
        localFieldMap.put("SERIE", this.seriePedido);
        localFieldMap.put("SERVIDO", Boolean.valueOf(false));
        AppContext localAppContext = getAppContext();
        FormDescriptor localFormDescriptor = localAppContext.getForm("VenPedidosPdtesSerie");
        localFormDescriptor.search("FPEDIDO", localFieldMap, true);
        final FieldMap localFieldMap2 = localFormDescriptor.getSelected();
        if ((localFormDescriptor.wasAccepted()) && (localFieldMap2 != null)) {
            runTask(() -> {
                servirPedidoDb(localFieldMap2);
            });
        }
    }

    /**
     * Serves the order through TPV_SERVIR_PEDIDO with register, date, seller and the order's year,
     * series and number; all result values are copied before the result set closes and handed to
     * the event thread.
     */
    private void servirPedidoDb(final FieldMap paramFieldMap) {
        try{
            ConnectionHolder localConnectionScope = new ConnectionHolder(getConnectionProvider());
            Throwable localThrowable3 = null;
            try {
                PreparedStatement localPreparedStatement = getConnectionProvider().prepareStatement("CALL TPV_SERVIR_PEDIDO (?,?,?,?,?,?,?)");
                Throwable localThrowable4 = null;
                try {
                    System.out.println("Sirviendo pedido...");
                    int i = 1;
                    localPreparedStatement.setObject(i++, this.cajaCombo.getObject());
                    localPreparedStatement.setObject(i++, this.numeroCombo.getObject());
                    localPreparedStatement.setObject(i++, this.fechaField.getObject());
                    localPreparedStatement.setObject(i++, this.vendedorField.getObject());
                    localPreparedStatement.setObject(i++, paramFieldMap.get("ANYO"));
                    localPreparedStatement.setObject(i++, paramFieldMap.get("SERIE"));
                    localPreparedStatement.setObject(i++, paramFieldMap.get("NUMERO"));
                    ResultSet localResultSet = localPreparedStatement.executeQuery();
                    localResultSet.next();
                    // A non-null ERROR means the order was not served: the message and order are
                    // shown instead of loading a ticket.
                    String str1 = localResultSet.getString("ERROR");
                    if (str1 != null) {
                        EventQueue.invokeLater(() -> {
                            mostrarErrorPedido(paramFieldMap, str1);
                        });
                    } else {
                        final Integer localInteger = (Integer)localResultSet.getObject("CLIENTE");
                        final String localString2 = localResultSet.getString("NOMBRE");
                        final Boolean localBoolean1 = (Boolean)localResultSet.getObject("BLOQUEADO");
                        final Boolean localBoolean2 = (Boolean)localResultSet.getObject("ALBVALOR");
                        final Integer localInteger2 = (Integer)localResultSet.getObject("NCOPIASA");
                        final Integer localInteger3 = (Integer)localResultSet.getObject("NCOPIASF");
                        final String localString3 = localResultSet.getString("OBSERV");
                        final Integer localInteger4 = (Integer)localResultSet.getObject("TICKET");
                        final BigDecimal localBigDecimal = localResultSet.getBigDecimal("TOTAL");
                        final String localString4 = localResultSet.getString("TOBSERV");
                        EventQueue.invokeLater(() -> {
                            cargarPedidoServido(localInteger, localString2, localBoolean1, localBoolean2, localInteger2, localInteger3, localString3, localInteger4, localBigDecimal, localString4);
                        });
                    }
                } catch (Throwable localThrowable5) {
                    localThrowable4 = localThrowable5;
                    throw localThrowable5;
                } finally {
                    if (localPreparedStatement != null) {
                        if (localThrowable4 != null) {
                            try {
                                localPreparedStatement.close();
                            } catch (Throwable localThrowable7) {
                                localThrowable4.addSuppressed(localThrowable7);
                            }
                        } else {
                            localPreparedStatement.close();
                        }
                    }
                }
            } catch (Throwable localThrowable6) {
                localThrowable3 = localThrowable6;
                throw localThrowable6;
            } finally {
                if (localConnectionScope != null) {
                    if (localThrowable3 != null) {
                        try {
                            localConnectionScope.close();
                        } catch (Throwable localThrowable8) {
                            localThrowable3.addSuppressed(localThrowable8);
                        }
                    } else {
                        localConnectionScope.close();
                    }
                }
            }
        } catch(Throwable localThrowable9){
            throw rethrow(localThrowable9);
        }
    }

    /**
     * Loads a served order as the current ticket; modoLineasInicio runs first because it clears
     * TICKET and the total, which are then set from the order.
     */
    private void cargarPedidoServido(Integer paramInteger1, String paramString1, Boolean paramBoolean1, Boolean paramBoolean2, Integer paramInteger2, Integer paramInteger3, String paramString2, Integer paramInteger4, BigDecimal paramBigDecimal, String paramString3)
    {
        this.mainFrame.panel.modoLineasInicio();
        this.mainFrame.panel.clienteField.setObject(paramInteger1);
        this.mainFrame.panel.clienteNombreField.setTextValue(paramString1);
        this.mainFrame.panel.bloqueadoField.setObject(paramBoolean1);
        this.mainFrame.panel.clienteAlbValor.setObject(paramBoolean2);
        this.mainFrame.panel.clienteCopiasAlb.setObject(paramInteger2);
        this.mainFrame.panel.clienteCopiasFac.setObject(paramInteger3);
        this.mainFrame.panel.clienteObservaciones.setObject(paramString2);
        this.mainFrame.panel.totalField.setObject((Object) paramBigDecimal);
        this.mainFrame.panel.ticketLineas.put("TICKET", paramInteger4);
        this.mainFrame.panel.observacionesTicket = paramString3;
        this.mainFrame.resetView();
    }

    /**
     * Shows why the order could not be served, identified as year.series.number, then opens that
     * order in VENPEDIDOS.
     */
    private void mostrarErrorPedido(FieldMap paramFieldMap, String paramString)
    {
        Integer localInteger = paramFieldMap.getInteger("ANYO");
        String str = paramFieldMap.getString("SERIE");
        Integer localInteger2 = paramFieldMap.getInteger("NUMERO");
        Dialogs.message(getAppContext(), "Error sirviendo pedido", "No se ha podido servir el pedido " + localInteger + "." + str + "." + localInteger2 + " debido al siguiente motivo:\n" + paramString + "\n\nEl motivo se ha registrado en las observaciones internas del pedido.", "Aceptar", Dialogs.ERROR);


        FieldMap localFieldMap = new FieldMap(new String[] { "ANYO", "SERIE", "NUMERO" });
        localFieldMap.put("ANYO", localInteger);
        localFieldMap.put("SERIE", str);
        localFieldMap.put("NUMERO", localInteger2);
        getAppContext().openForm("VENPEDIDOS", localFieldMap);
    }


    /**
     * After confirmation, asks TPV_REGISTRAR with action CANONES to recalculate the ticket's canon
     * charges using the eight-value header, then updates the total, recalculates the grid and
     * refreshes totals.
     */
    private void recalcularCanones() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
    {
        if (!Dialogs.confirm(this, getTitle(), "¿Desea recalcular los cánones del ticket?", "Sí", "No", Dialogs.QUESTION)) {
            return;
        }
        runTask(() -> {
            try {
                PreparedStatement localPreparedStatement = getConnectionProvider().prepareStatement("CALL TPV_REGISTRAR (?,?)");
                Throwable localThrowable2 = null;
                try {
                    this.parametros.clear();
                    this.parametros.add(this.ticketLineas.get("TICKET"));
                    this.parametros.add(this.cajaCombo.getObject());
                    this.parametros.add(this.numeroCombo.getObject());
                    this.parametros.add("A");
                    this.parametros.add(this.fechaField.getObject());
                    this.parametros.add(this.vendedorField.getObject());
                    this.parametros.add(this.clienteField.getObject());
                    this.parametros.add(this.totalField.getObject());
                    localPreparedStatement.setObject(1, "CANONES");
                    localPreparedStatement.setObject(2, this.parametros);
                    ResultSet localResultSet = localPreparedStatement.executeQuery();
                    localResultSet.next();
                    this.totalField.setObject((Object) localResultSet.getBigDecimal("TOTAL"));
                } catch(Throwable localThrowable3){
                    localThrowable2 = localThrowable3;
                    throw localThrowable3;
                } finally {
                    if (localPreparedStatement != null) {
                        if (localThrowable2 != null) {
                            try {
                                localPreparedStatement.close();
                            } catch (Throwable localThrowable5) {
                                localThrowable2.addSuppressed(localThrowable5);
                            }
                        } else {
                            localPreparedStatement.close();
                        }
                    }
                }
            } catch (Throwable localThrowable6) {
                throw rethrow(localThrowable6);
            }
        });
        this.ticketPanel.recalc();
        this.mainFrame.refreshTotals();
    }

    final void abrirCajonPortamonedas() {
        // Printing an empty page on the ticket printer opens the cash drawer; without a configured
        // ticket printer, on the default printer, where the tickets print then.
        EventQueue.invokeLater(() -> {
            try {
                // A configured ticket printer uses the owning window's printer job, which may be
                // null; without one, the default job is used.
                PrinterJob localPrinterJob = this.impresoraTicket == null ? PrinterJob.getPrinterJob() : this.mainFrame.getPrinterJob();
                if (localPrinterJob != null) {
                    // Returning 0 (Printable.PAGE_EXISTS) for page 0 and 1 (NO_SUCH_PAGE) for any
                    // later page prints exactly one blank page.
                    localPrinterJob.setPrintable((paramAnonymousGraphics, paramAnonymousPageFormat, paramAnonymousInt) -> paramAnonymousInt == 0 ? 0 : 1);
                    localPrinterJob.print();
                }
            } catch (PrinterException localPrinterException) {
                showError(localPrinterException);
            }
        });
    }

    /**
     * Shows the payment menu and returns true when the chosen option completed the sale or parked
     * it, and false when the menu was dismissed or the dialog not accepted.
     */
    @SneakyThrows
    private boolean mostrarMenuCobro() {
        String str1 = "Ticket directo";
        String str2 = "Ticket en efectivo/tarjeta";
        String str3 = "Factura en efectivo/tarjeta";
        String str4 = "Nota";
        String str5 = "Albarán";
        String str6 = "Aparcar venta";
        if (this.menuCobros == null) {
            this.menuCobros = new TotalDialog(this.mainFrame);
            this.menuCobros.addItem(str1);
            this.menuCobros.addItem(str2);
            this.menuCobros.addItem(str3);
            this.menuCobros.addItem(str4);
            this.menuCobros.addItem(str5);
            this.menuCobros.addItem(str6);
        }
        this.menuCobros.setActive(this.mainFrame.isCashOpen());
        // The invoice option needs the register's invoice VAT setting and the delivery-note option
        // needs a sales series, both from TPV_CAJA.
        this.menuCobros.setItemEnabled(str3, this.ivasFactura != null);
        this.menuCobros.setItemEnabled(str5, this.serieVenta != null);
        Object localObject = this.menuCobros.showMenu();
        if ((str1.equals(localObject)) || (str2.equals(localObject)) || (str3.equals(localObject))) {
            if (this.ventanaTicket == null) {
                this.ventanaTicket = new SaleFinishDialog(this.mainFrame);
            }
            // Both ticket options use the dialog in ticket mode; the invoice option switches it to
            // invoice mode.
            if ((str1.equals(localObject)) || (str2.equals(localObject))) {
                this.ventanaTicket.setTicketMode(true);
            } else if (str3.equals(localObject)) {
                this.ventanaTicket.setTicketMode(false);
            } else {
                throw new AssertionError();
            }
            this.ventanaTicket.loadFromSale();
            // "Ticket directo" prints without showing the dialog; the other two open it for
            // payment entry.
            if (str1.equals(localObject)) {
                this.ventanaTicket.printTicket();
            } else {
                this.ventanaTicket.open();
            }
            return this.ventanaTicket.isAccepted();
        }
        if (str4.equals(localObject)) {
            if (this.ventanaNota == null) {
                this.ventanaNota = new InvoiceNoteDialog(this.mainFrame);
            }
            this.ventanaNota.loadFromParent();
            this.ventanaNota.open();
            return this.ventanaNota.isAccepted();
        }
        if (str5.equals(localObject)) {
            if (this.ventanaAlbaran == null) {
                this.ventanaAlbaran = new DeliveryNoteDialog2(this.mainFrame);
            }
            this.ventanaAlbaran.loadFromParent();
            this.ventanaAlbaran.open();
            return this.ventanaAlbaran.isAccepted();
        }
        // Parking returns true with nothing done here, so finalizarVenta clears the ticket from
        // the window just as after a payment.
        assert localObject == null || str6.equals(localObject);
        return localObject != null;
    }

    /**
     * Reloads the register row as a task; true also rebuilds the display and families. Failures
     * are shown here, not thrown.
     */
    void setModoPuntoVenta(final boolean paramBoolean) {
        try {
            runTask(() -> {
                cargarCaja(paramBoolean);
            });
        } catch (AssertionError | Exception localObject) {
            showError(localObject);
        }
    }

    /**
     * Drops the sale: the register is reloaded, the stage goes back to seller and the grid is
     * emptied.
     */
    private void cancelarVenta() {
        setModoPuntoVenta(false);
        modoVendedor();
        this.ticketPanel.clear();
    }

    private void finalizarVenta() {
        // A ticket with no lines, or a payment menu left without choosing, either cancels the sale
        // or discards the grid edits and goes back to a new line, depending on whether the grid
        // allows cancelling.
        if ((!this.ticketPanel.hasLines()) || (!mostrarMenuCobro())) {
            if ((this.ticketPanel.canCancel()) || (!this.ticketPanel.hasLines())) {
                cancelarVenta();
            } else {
                limpiarLinea();
                this.ticketPanel.discard();
            }
        } else {
            // A completed or parked sale leaves the window ready for the next ticket.
            finalizarTicket();
        }
    }

    /**
     * Resets the window after a completed sale; TICKET must be null before limpiarLinea so it
     * restores the remembered seller values.
     */
    private void finalizarTicket() {
        this.ticketPanel.clear();
        this.totalField.setObject((Object) Numbers.ZERO);
        this.ticketLineas.put("TICKET", (Object) null);
        this.observacionesTicket = null;
        setModoPuntoVenta(false);
        // The register reload resets the customer field to the register's default customer, which
        // this assertion expects.
        assert this.clienteAnterior.equals(this.clienteField.getObject());
        limpiarLinea();
        this.mainFrame.refreshTotals();
    }

    /**
     * Closing steps back through the stages instead of closing: the line stage tries to finish the
     * sale, the seller stage returns to register selection, and only the register stage may close.
     */
    @Override
    public boolean canClose() {
        if (this.modo == RowKind.LINEAS) {
            finalizarVenta();
            return false;
        }
        if (this.modo == RowKind.VENDEDOR) {
            if (this.mainFrame.clientId == null) {
                cargarModoCaja();
            }
            return false;
        }
        assert this.modo == RowKind.CAJA;
        // Without TicketBAI the register stage closes at once.
        if (!this.mainFrame.sale.getConfig().usesTicketBai()) {
            return true;
        }
        try {
            int i = contarPendientesTicketBai();
            // Zero pending tickets closes; otherwise the user confirms, as in "Hay 3 tickets
            // pendientes...".
            return (i == 0) || (Dialogs.confirm(this, "Punto de venta", "Hay " + i + " tickets pendientes de enviar a TicketBAI.\n¿Desea cerrar el TPV de todas formas?", "Sí", "No", Dialogs.WARNING));
        } catch (Exception localException) {
            // If the count fails, the error is shown and the window still closes.
            showError(localException);
        }
        return true;
    }

    /**
     * The one-element array carries the count out of the lambda, which can only capture
     * effectively final variables.
     */
    private int contarPendientesTicketBai() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        final int[] arrayOfInt = new int[1];
        runTask(() -> {
            try {
                PreparedStatement localPreparedStatement = getConnectionProvider().prepareStatement("CALL TBAI_TPVRUN ('CHECK')");
                Throwable localThrowable2 = null;
                try {
                    ResultSet localResultSet = localPreparedStatement.executeQuery();
                    localResultSet.next();
                    arrayOfInt[0] = localResultSet.getInt("PENDIENTE");
                } catch (Throwable localThrowable3) {
                    localThrowable2 = localThrowable3;
                    throw localThrowable3;
                } finally {
                    if (localPreparedStatement != null) {
                        if (localThrowable2 != null) {
                            try {
                                localPreparedStatement.close();
                            } catch (Throwable localThrowable5) {
                                localThrowable2.addSuppressed(localThrowable5);
                            }
                        } else {
                            localPreparedStatement.close();
                        }
                    }
                }
            } catch (Throwable localThrowable6) {
                throw rethrow(localThrowable6);
            }
        });
        return arrayOfInt[0];
    }

    /**
     * Each stage's first entry field: units for lines, seller for the seller stage, register for
     * the register stage.
     */
    @Override
    public JComponent getFocusComponent() {
        if (this.modo == RowKind.LINEAS) {
            return this.unidadesField;
        }
        if (this.modo == RowKind.VENDEDOR) {
            return this.vendedorField;
        }
        if (this.modo == RowKind.CAJA) {
            return this.cajaCombo;
        }
        throw new AssertionError();
    }

    /**
     * A window for a preset register is maximised in a later event, after it has been shown.
     */
    @Override
    public void afterShow() {
        super.afterShow();
        if (this.mainFrame.clientId != null) {//Para que la venta ocupe todo el tamano.
            EventQueue.invokeLater(() -> {
            try {
                setMaximum(true);
            } catch (PropertyVetoException localPropertyVetoException) {
                showError(localPropertyVetoException);
            }
        });
        }
    }

    /**
     * The unchecked cast is erased at run time, so the original throwable propagates unwrapped;
     * the RuntimeException return type lets callers write throw rethrow(t), although the method
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The register pair: cajaCombo supplies ALMACEN and numeroCombo NUMERO in every
     * register-scoped call and form.
     */
    TextField cajaCombo = new NumberField(3);
    TextField numeroCombo = new NumberField(2);
    DateField fechaField = new DateField();
    DecimalField totalField = new DecimalField(8, 2);
    TextField vendedorField;
    TextField vendedorCodigoField;
    TextField clienteField;
    TextField clienteNombreField;
    /**
     * Customer values filled by the lookups, by cargarCaja for the default customer and by
     * cargarPedidoServido for a served order.
     */
    MutableValueHolder clienteObservaciones;
    MutableValueHolder clienteAlbValor;
    MutableValueHolder clienteCopiasAlb;
    MutableValueHolder clienteCopiasFac;
    MutableValueHolder bloqueadoField;
    /**
     * Non-null enables the invoice payment option.
     */
    private String ivasFactura;
    String serieVenta;
    String nombreVendedorSerie;
    /**
     * Non-null enables the Pedidos button and is the series searched by servirPedido.
     */
    private String seriePedido;
    boolean xVenSerie;
    /**
     * VAT type that replaces the article's own type when pricing with customer tariffs.
     */
    private Integer ivaFijo;
    /**
     * When true, customer pricing applies even for the register's default customer.
     */
    private boolean tarifaCliente;
    boolean guardarCaja;
    private boolean cajasCobro;
    boolean recalcular;
    boolean imprimirDirecto;
    boolean abrirCajon;
    int numCopias;
    /**
     * Seller values saved when the seller stage is accepted and put back by limpiarLinea at the
     * start of each ticket.
     */
    private Object vendedorTicket;
    private Object clienteTicket;
    /**
     * The register's default customer from TPV_CAJA, the reference for choosing register or
     * customer pricing.
     */
    private Object clienteAnterior;
    /**
     * Observations from a served order, cleared when the ticket is finished.
     */
    String observacionesTicket;
    NumberField lineaField;
    private NumberField cajasField;
    DecimalField unidadesField;
    TextField articuloField;
    private MutableValueHolder articuloNombreField;
    private MutableValueHolder numeracionField;
    private MutableValueHolder ventaDispField;
    private MutableValueHolder unicajaField;
    private TextField descripcionField;
    private SerialField serieField;
    private DecimalField precioField;
    private DecimalField descuentoField;
    private CheckBox invisibleCheck;
    Integer tipoIvaTicket;
    Integer forVentaFactura;
    Integer forVentaAlbaran;
    String impresoraTicket;
    String impresoraFactura;
    String impresoraAlbaran;
    ColumnSet ticketPanel;
    /** Shows in the tool bar that a new line is being entered. */
    private final JLabel modoLabel = new JLabel();
    /**
     * The footer line buffer, also carrying the current ticket number under TICKET; null there
     * means no ticket exists yet.
     */
    FieldMap ticketLineas;
    /**
     * Buffer for lines registered through registrarAsync.
     */
    FieldMap lineasPendientes;
    /**
     * Positional parameters reused by each TPV_REGISTRAR call; every user clears it first, so it
     * only holds the latest call's values.
     */
    private XArray parametros;
    /**
     * Whether the register has an open session; set from TPV_CAJA and after TPV_CAJASPVH succeeds.
     */
    private boolean cajaAbierta;
    /**
     * true while a new line is being entered, false while an existing grid line is in the footer.
     */
    boolean modoLineas;
    /**
     * Set by confirmDelete when the whole ticket was chosen; read by delete and afterDelete.
     */
    private boolean borrarTicket;
    /**
     * Canon flag from the last registration; when set, the line is applied to the grid even if an
     * identical row exists.
     */
    private boolean canones;
    /**
     * Earliest date allowed in the seller stage, null when no limit applies.
     */
    private XDate fechaMinima;
    /**
     * Article code already loaded into the footer, used to skip repeated lookups.
     */
    private String ultimoArticulo;
    RowKind modo;
    /**
     * Menus and dialogs below are created on first use and reused afterwards.
     */
    private PopupMenu menuConsultas;
    private PopupMenu menuCobros;
    private SaleFinishDialog ventanaTicket;
    private InvoiceNoteDialog ventanaNota;
    private DeliveryNoteDialog2 ventanaAlbaran;
    private CashClosingDialog cierreCaja;
    private SearchField aparcadosBtn;
    private SearchField pedidosBtn;
    private SearchField finalizarBtn;
    private SearchField ticketsBtn;
    JPanel mainPanel;
    private JPanel splitPanel;
    private JPanel eastPanel;
    /**
     * null until families are shown; actualizarFamilias does nothing while it is null.
     */
    private SmoothScrollPane scrollFamilias;
    private SmoothScrollPane scrollArticulos;
    private SplitPane splitPane;
    private NumericKeypad familiasBar;
    /**
     * Product button size from the register row; ajustarTamano compares the divider position with
     * its height.
     */
    Dimension artDimension;
    /**
     * One product panel per family, in the same order as the family chooser.
     */
    private ArrayList familiaPanels;
    final PosWindow mainFrame;
}
