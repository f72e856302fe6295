/*
 * Edits the lines of an order shown in an order window, each line being a record keyed by ANYO,
 * SERIE, NUMERO and LINEA and stored through the FRM_PEDIDOS_LIN procedure. initForm must run
 * after construction: it binds record columns, then sets up the lookups and joins that fill
 * article data when the article code changes, then the listeners that keep the net price current,
 * then the table columns. When an article code is committed, the name, boxes, VAT type and net are
 * refreshed from holders the article loader and joins have filled. Saving sends the two-slot
 * ajustes list as extra parameters, and every row loaded back from the procedure also refreshes
 * the order totals on the owner's toolbar. Further actions clone a line, create one line per size
 * and colour, and recompute canons, all through the same procedure.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;
import lib.util.XArray;
import lib.util.XMap;

import lombok.SneakyThrows;

public abstract class PedidoLineaForm extends BaseAccessPanel {
	protected TextField lineaKey = new NumberField(4);
	protected TextField articulo = new TextField(15);
	protected TextField nombre = new DeferredEnableField(45, articulo);
	protected TextField almacen;
	protected VatRateField tipoIva;
	protected SerialField artSerie= new SerialField();

	protected DecimalField unidades;
	protected NumberField cajas = new NumberField(6);
	protected DecimalField uniServidas;
	protected DecimalField uniAnuladas;
	protected DecimalField precio = new DecimalField(6, false);
	protected DecimalField netoTotal = new DecimalField(8, 2);

	protected DecimalField dto1 = new DecimalField(4, 2, false);
	protected DecimalField dto2 = new DecimalField(4, 2, false);
	protected DecimalField dto3 = new DecimalField(4, 2, false);
	/**
	 * Combined discount built from dto1..dto3 in the constructor; it is bound to DESCUENTO and,
	 * with precio, gives the net in recalcNeto and the Neto column.
	 */
	protected ObjectHolder descuento;

	protected CheckBox neto; // Sólo en pedidos de proveedor.
	protected TextField refProveedor; // Idem
	/**
	 * Left null here; only when a subclass sets referencia before initForm does configureFields
	 * add REFERENCIA and NETO to the loader map and join TARIFASPRO.
	 */
	protected MutableValueHolder referencia, netoTarifa, minimoProveedor;
	/**
	 * Article code whose prices were last applied; onArticuloChanged compares the committed code
	 * with it, so committing the same code again keeps any price the user typed.
	 */
	protected MutableValueHolder tarifaPrecio = new MutableValueHolder();
	/**
	 * Hidden holders filled by the article loader, the ARTICULOS lookup and the ARTSERTIP join.
	 */
	protected MutableValueHolder
		nombreArticulo= new MutableValueHolder(),
		tipoIvaArticulo= new MutableValueHolder(),
		unicaja= new MutableValueHolder(),
		compraMinima= new MutableValueHolder(),
		sertip= new MutableValueHolder(),
		precioSerie= new MutableValueHolder();

	protected DateField fechaServicio = new DateField();
	protected TimeField horaServicio = new TimeField();
	protected TextAreaPanel observaciones= new TextAreaPanel();
	protected TextAreaPanel observacionesInternas= new TextAreaPanel();
	/**
	 * Taken from the CANONES column of each row returned by loadRow.
	 */
	private boolean canones;
	/**
	 * Extra parameters for save: slot 0 holds a changed supplier reference, slot 1 the answer
	 * about updating unbilled delivery notes.
	 */
	protected XArray ajustes = new XArray(2);
	private VariantController tallasColores; // Creado on-demand

	final OrderWindow2 owner;

	protected PedidoLineaForm(OrderWindow2 owner) {
		super(owner, owner.lineTable, "Líneas");
		this.owner= owner;
		tipoIva= new VatRateField(this::getPrecioTarifa);
		unidades = new ScaledNumberField(6, owner.owner);
		uniServidas = new ScaledNumberField(6, owner.owner);
		uniAnuladas = new ScaledNumberField(6, owner.owner);
		descuento= new DiscountGroup(dto1, dto2, dto3);
		setProcedureName("FRM_PEDIDOS_LIN");
		setInsertEnabled(true);
		setDeleteEnabled(true);
		// Gives the list its two slots, which save and confirmPriceUpdate later replace with
		// set(0) and set(1).
		ajustes.add(null);
		ajustes.add(null);
	}

	/**
	 * Order matters: configureFields reads getRecord().holder("ANYO") and similar holders, which
	 * exist only after bindFields has registered those columns.
	 */
	protected void initForm() {
		bindFields(getRecord());
		configureFields();
		installListeners();
		configureColumns();
	}

	/**
	 * Columns added with m.add have no editor; ALMACEN and NETO are bound only when a subclass has
	 * created those fields.
	 */
	protected void bindFields(FieldMap m) {
		m.add("ANYO");
		m.add("SERIE");
		m.add("NUMERO");
		m.set("ARTICULO", articulo);
		m.set("LINEA", lineaKey);
		m.set("NOMBRE", nombre);
		if (almacen != null) m.set("ALMACEN", almacen);
		m.set("ARTSERIE", artSerie);
		m.set("UNIDADES", unidades);
		m.set("PRECIO", precio);
		m.set("DESCUENTO", descuento);
		m.set("DTO1", dto1);
		m.set("DTO2", dto2);
		m.set("DTO3", dto3);
		if (neto != null) m.set("NETO", neto);
		m.set("TIPOIVA", tipoIva);
		m.set("UNISERVIDO", uniServidas);
		m.set("UNIANULADO", uniAnuladas);
		m.set("FSERVICIO", fechaServicio);
		m.set("HSERVICIO", horaServicio);
		m.set("OBSERV", observaciones);
		m.set("OBSINT", observacionesInternas);
		m.add("SERVIDO");
	}

	protected void configureFields() {
		setKeyFields("ANYO,SERIE,NUMERO,LINEA");
		setAutoCode(true);
		setMaster(owner.toolbar);
		// Shared by the loader map, the ARTSERTIP join and artSerie.attach, so the serial field
		// sees the numbering of the article's serial type.
		final MutableValueHolder numeracion = new MutableValueHolder();
		FieldMap lins = new FieldMap();
		lins.set("CODIGO", articulo);
		lins.set("NOMBRE", nombreArticulo);
		lins.set("TIPOIVA", tipoIvaArticulo);
		lins.set("UNICAJA", unicaja);
		lins.set("COMPEDMINIMO", compraMinima);
		lins.set("PRECIO", precio);
		lins.set("DESCUENTO", descuento);
		lins.set("DTO1", dto1);
		lins.set("DTO2", dto2);
		lins.set("DTO3", dto3);
		lins.set("SERTIP", sertip);
		lins.set("NUMERACION", numeracion);
		lins.set("PRECIOSER", precioSerie);
		if (referencia != null) {
			lins.set("REFERENCIA", referencia);
			lins.set("NETO", netoTarifa);
		}
		FieldMap cab = owner.toolbar.getRecord();
		// Header TARIFA, DESCUENTO and TARIFACLI are passed only when the header record has that
		// column (position not 0); otherwise the loader gets null for them.
		addChangeListener(articulo, new ArticleLoader(this, lins, owner.prefix, owner.toolbar.customerField, cab.holder("CAMBIO"), null, cab.position("TARIFA") == 0?null:cab.holder("TARIFA"), cab.position("DESCUENTO") == 0?null:cab.holder("DESCUENTO"), cab.position("TARIFACLI") == 0?null:cab.holder("TARIFACLI")));
		FieldMap maes = new FieldMap();
		maes.set("CODIGO", articulo);
		maes.set("NOMBRE", nombreArticulo);
		maes.set("TIPOIVA", tipoIvaArticulo);
		maes.set("UNICAJA", unicaja);
		maes.set("COMPEDMINIMO", compraMinima);
		maes.set("SERTIP", sertip);
		// Unlike the loader map, this lookup fills no price or discount fields.
		addLookup("CODIGO", maes, "ARTICULOS", "Artículo");
		FieldMap ast = new FieldMap();
		ast.set("CODIGO", sertip);
		ast.set("NUMERACION", numeracion);
		ast.set("PRECIOSER", precioSerie);
		addJoin("CODIGO", ast, "ARTSERTIP");
		artSerie.attach(this, articulo, numeracion, null, true, "COMPEDLIN".equals(getFormName()), precio);
		artSerie.setRequired(false);
		if (referencia != null) {
			// Read through a method reference, so each join sees the supplier currently chosen in
			// the header rather than the value at setup time.
			final ObjectHolder proveedor = owner.toolbar.customerField::getObject;
			FieldMap ped= new FieldMap();
			ped.set("ANYO", getRecord().holder("ANYO"));
			ped.set("SERIE", getRecord().holder("SERIE"));
			ped.set("NUMERO", getRecord().holder("NUMERO"));
			ped.set("PROVEEDOR", proveedor);
			addJoin("ANYO,SERIE,NUMERO", ped, "COMPEDIDOS");
			maes= new FieldMap();
			maes.set("ARTICULO", articulo);
			maes.set("PROVEEDOR", proveedor);
			maes.set("REFERENCIA", referencia);
			maes.set("NETO", netoTarifa);
			maes.set("COMPEDMINIMO", minimoProveedor);
			// Tariff row for this article and supplier gives the supplier reference, the net flag
			// and the supplier's minimum.
			addJoin("ARTICULO,PROVEEDOR", maes, "TARIFASPRO");
		}
		if (almacen != null) {
			setForeignKey(almacen, "ALMACENES", "Almacén");
			addRequired(almacen);
		}
		setRequiredDefault(cajas, 0, "Cajas");
		setRequiredDefault(unidades, Numbers.ZERO, "Unidades");
		setRequiredDefault(precio, Numbers.ZERO, "Precio");
		setDefault(dto1, Numbers.ZERO);
		setDefault(dto2, Numbers.ZERO);
		setDefault(dto3, Numbers.ZERO);
		// netoTotal is output only: it starts at zero and is written by recalcNeto.
		setInitialValue(netoTotal, Numbers.ZERO);
		netoTotal.setEnabled(false);
		setInitialValue(uniServidas, Numbers.ZERO);
		setFieldEditable(uniServidas, false);
		setDefault(uniAnuladas, Numbers.ZERO);
		// Units per box given to the binder are the absolute value of unicaja, or null when it is
		// missing or zero; for example -12 gives 12.
		new LineBinder(this, owner.owner, unidades, cajas, ()->{BigDecimal b= (BigDecimal) unicaja.getObject(); return b != null && b.signum() != 0? b.abs() : null;});
		setInitialValue((ObjectHolder) tarifaPrecio, (Object) null);
		// When the owner forbids changing conditions, price, discounts and the net flag are
		// locked.
		if (!owner.canChangeConditions()) {
			setFieldEditable(precio, false);
			setFieldEditable(dto1, false);
			setFieldEditable(dto2, false);
			setFieldEditable(dto3, false);
			if (neto != null) setFieldEditable(neto, false);
		}
	}

	protected void installListeners() {
		// Edits only toggle which fields are editable; prices are reloaded on commit, in
		// onArticuloChanged.
		addEditListener(articulo, this::onCodigoChanged);
		addCommitListener(articulo, this::onArticuloChanged);
		articulo.setStrict(false);
		// On exit with evt true, a line without an article code goes to the description for free
		// text, while an article line skips it because the name comes from the article.
		articulo.setExitHandler((Function<Boolean, Boolean>) (evt)-> {
			if (evt)
				if (articulo.getObject() == null)
					FormUtils.focus(nombre);
				else
					FormUtils.skip(nombre);
			return true;
		});
		// A line needs either an article code or a description.
		addExitCheck(nombre, ()-> {if (articulo.getObject() == null && nombre.getObject() == null) throw new ValidationException("Descripción");});
		// Zero units are rejected only on article lines; the SQLException is passed through
		// rethrow so it can leave the lambda without being declared.
		addExitCheck(unidades, ()-> {
			try {
				if (unidades.getDecimal().signum() == 0 && articulo.getObject() != null)
					throw new SQLException("El número de unidades no debe ser cero.");
			} catch (SQLException ex) {
				throw rethrow(ex);
			}
		});
		// One recalculation shared by record loads and commits of price and each discount.
		final ThrowingRunnable recalc= this::recalcNeto;
		addRecordListener(recalc);
		addCommitListener(precio, recalc);
		addCommitListener(dto1, recalc);
		addCommitListener(dto2, recalc);
		addCommitListener(dto3, recalc);
		// Clearing the service date also clears its time.
		addExitCheck(fechaServicio, ()-> {
			if (fechaServicio.getObject() == null) horaServicio.setObject(null);
		});
	}

	protected void configureColumns() {
		ColumnSet cols= createColumns(7);
		cols.addNumber("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,LINEA");
		cols.addText("ARTICULO", "Artículo", 15, "ANYO,SERIE,NUMERO,ARTICULO,LINEA");
		addDescriptionColumn(cols);
		cols.addText("CANON", "C", 1);
		ScaledNumberField.addTableColumn(cols, "UNIDADES", " Unidades ", 6, owner.owner);
		cols.addHidden("UNISERVIDO");
		cols.addHidden("UNIANULADO");
		// Pending units are computed per row from the hidden UNISERVIDO and UNIANULADO columns
		// added just above, together with UNIDADES.
		ScaledNumberField.addTableColumnFn(cols, " U. pdtes. ", 6, owner.owner, (Function<FieldMap, Object>) (row)-> {
			return PurchaseOrderLine.calcPending(row.getDecimal("UNIDADES"), row.getDecimal("UNISERVIDO"), row.getDecimal("UNIANULADO"));
		});
		addNetoColumn(cols);
		cols.addCheck("SERVIDO", "S");
	}

	protected void addDescriptionColumn(ColumnSet cols) {
		final String n= columnOf(nombreArticulo);
		// Shows the article name when the row has one, falling back to the line's own NOMBRE for
		// free-text lines.
		cols.addComputedText("Descripción", 28, (Function<FieldMap, Object>) (row)-> {Object o= row.get(n); return o == null? row.get("NOMBRE") : o;});
	}

	protected void addNetoColumn(ColumnSet cols) {
		cols.addComputedNumber("Neto", 8, 2, (Function<FieldMap, Object>) (row)-> ArticlePricing.applyDiscount(row.getDecimal("PRECIO"), row.getDecimal("DESCUENTO")));
	}

	protected JComponent createContent() {
		TabbedPane tabs = new TabbedPane();
		tabs.addTab(" Datos ", buildDatosPanel(true, true));
		tabs.addTab(" Otros ", buildOtrosPanel());
		addExtraTabs(tabs);
		tabs.addTab("Observaciones", observaciones);
		tabs.addTab("Obs. internas", observacionesInternas);
		addStandardTabs(tabs, true);
		SplitPane split = new SplitPane(true, getTable(), tabs);
		split.setResizeWeight(1);
		return split;
	}

	/**
	 * Hook for subclasses; its tabs land between Otros and Observaciones.
	 */
	protected void addExtraTabs(TabbedPane tabs) {
	}

	/**
	 * serie adds the serial header and field; ban controls whether the supplier reference is
	 * registered with the owner as a last field.
	 */
	protected FormPanel2 buildDatosPanel(boolean serie, boolean ban) {
		final FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.setColumns(2);
		p.addHeader("Artículo:");
		p.addHeader("Descripción:");
		if (serie) p.addHeader("Serie:");
		p.endHeaders();
		p.addLabeledField("Línea:", lineaKey);
		p.addLabel("");
		p.addField(articulo);
		p.addLabel("");
		p.addField(nombre);
		if (serie) {
			p.addLabel("");
			p.addField(artSerie);
		}
		p.newRow(2);
		p.addLabeledSpan("Cajas:", cajas, 4);
		p.addLabel(" Unidades:");
		p.addComponent(unidades);
		FormUtils.linkEnter(unidades, precio, uniAnuladas);
		p.addLabel(" Precio:");
		p.addComponent(precio);
		// Without a net flag the discounts row ends with "%"; with one, the flag and netoTotal
		// follow the discounts.
		if (neto == null) {
			p.addLabel(" Descuentos:");
			p.addComponent(dto1);
			p.addComponent(dto2);
			p.addComponent(dto3);
			p.addLabel("%");
			FormUtils.linkEnter(dto3, new JComponent[]{uniAnuladas});
		} else {
			p.addLabel(" Dtos:");
			p.addComponent(dto1);
			p.addComponent(dto2);
			p.addComponent(dto3);
			p.addLabel("");
			p.addComponent(neto);
			p.addComponent(netoTotal);
			FormUtils.linkEnter(neto, new JComponent[]{uniAnuladas});
		}
		p.newRow(2);
		p.addLabeledSpan("IVA:", tipoIva, 4);
		if (almacen != null) {
			p.addLabel(" Alm:");
			p.addComponent(almacen);
		}
		addUnidadesFields(p);
		if (refProveedor == null) {
			p.addLabel("  Neto:");
			p.addComponent(netoTotal);
		} else {
			p.addLabel(" Ref.proveedor:");
			p.addComponent(refProveedor);
			if (ban) {
				p.addIcon(AppIcons.SPACER);
				owner.setLastFields(refProveedor, uniAnuladas);
			}
		}
		return p;
	}

	protected void addUnidadesFields(FormPanel2 p) {
		// Long labels when there is no supplier reference; short ones otherwise so the row also
		// fits Ref.proveedor.
		if (refProveedor == null) {
			p.addLabel("  Unidades servidas:");
			p.addComponent(uniServidas);
			p.addLabel("  Unidades anuladas:");
			p.addComponent(uniAnuladas);
			p.addIcon(AppIcons.SPACER);
			owner.setLastFields(new JComponent[]{uniAnuladas});
		} else {
			p.addLabel(" U.servidas:");
			p.addComponent(uniServidas);
			p.addLabel(" U.anuladas:");
			p.addComponent(uniAnuladas);
		}
	}

	protected FormPanel2 buildOtrosPanel() {
		final FormPanel2 p= new FormPanel2();
		p.setBorder(new FormBorder());
		p.addLabeledRow("Fecha servicio:", fechaServicio);
		p.addLabel("  Hora:");
		p.addComponent(horaServicio);
		p.addIcon(AppIcons.SPACER);
		owner.setLastFields(new JComponent[]{horaServicio});
		return p;
	}

	protected void onArticuloChanged() {
		// Example: committing "A1" stores "A1" in tarifaPrecio through updatePrecios, so a second
		// commit of "A1" does nothing; this branch needs neto to exist whenever netoTarifa does.
		if (!ObjectEquality.isEqual(articulo.getObject(), tarifaPrecio.getObject())) {
			updatePrecios();
			updateTipoIva();
			recalcNeto();
			if (netoTarifa != null) {
				Boolean mostrarNeto= (Boolean)netoTarifa.getObject();
				// With no tariff row (null flag) the line defaults to net.
				neto.setObject(mostrarNeto == null? Boolean.TRUE : mostrarNeto);
			}
		}
	}

	/**
	 * Copies the article name into the description; if the code has no name, the article is
	 * treated as unknown and tarifaPrecio is set to null. Boxes are editable only when units per
	 * box is non-zero; for example unicaja 0 locks cajas at 0.
	 */
	protected void updatePrecios() {
		Object n= articulo.getObject();
		BigDecimal uc= (BigDecimal) unicaja.getObject();
		if (n != null) {
			Object desc= nombreArticulo.getObject();
			if (desc != null) // El artículo existe.
				nombre.setObject(desc);
			else
				n= null; // Resetear, el registro tenía código de artículo pero no el de descripción.
		}
		if (refProveedor != null) refProveedor.setObject(referencia.getObject());
		tarifaPrecio.setObject(n);
		final boolean ena= uc != null && uc.signum() != 0;
		setFieldEditable(cajas, ena);
		if (!ena) cajas.setObject(0);
	}

	/**
	 * The description is editable only without a code and the supplier reference only with one;
	 * clearing the code also resets the reference, tarifaPrecio and boxes.
	 */
	protected void onCodigoChanged() {
		final Object n= articulo.getObject();
		setFieldEditable(nombre, n == null);
		if (refProveedor != null)
			setFieldEditable(refProveedor, n != null);
		if (n == null) { // Se ha vaciado el código.
			if (refProveedor != null) refProveedor.setObject(null);
			tarifaPrecio.setObject(null);
			setFieldEditable(cajas, false);
			cajas.setObject(0);
		}
	}

	@Override
	public void initNew() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// Applies the same name and box rules to a new record before the description's editability
		// is set.
		runGuarded(this::updatePrecios);
		setFieldEditable(nombre, articulo.getObject() == null);
	}

	@Override
	public boolean confirmPriceUpdate() throws IOException, SQLException {
		// Si cambia el precio de unidades servidas, ofrecer actualizar los albaranes no facturados.
		ajustes.set(1, null);
		FieldMap reg= getOriginalRecord();
		final BigDecimal u= uniServidas.getDecimal();
		BigDecimal precio= this.precio.getDecimal();
		BigDecimal dto= (BigDecimal)descuento.getObject();
		// Asks only when the line has served units and its price or combined discount differs from
		// the loaded record; for example 5 served units with price going from 10 to 12.
		if (u != null && u.signum() != 0
		&& (!ObjectEquality.isEqual(precio, reg.getDecimal("PRECIO"))
			|| !ObjectEquality.isEqual(dto, reg.getDecimal("DESCUENTO"))))
		{
			String si= "Sí";
			String no= "No";
			String cancel= "Cancelar";
			String r= Dialogs.choose(getWindow(), owner.getTitle(), "Ha modificado el precio de una línea servida.\n¿Desea actualizar el precio en los albaranes no facturados?", new String[] {si, no, cancel}, Dialogs.QUESTION);
			// Returning false cancels the save; "Sí" stores true and "No" stores false in slot 1.
			// Any other result, such as closing the dialog, also cancels the save.
			if (cancel.equals(r) || !(si.equals(r) || no.equals(r))) return false;
			if (si.equals(r))
				ajustes.set(1, true);
			else if (no.equals(r))
				ajustes.set(1, false);
			else
				throw new AssertionError();
			return true;
		}
		// Otherwise the base class decides.
		return super.confirmPriceUpdate();
	}

	@Override
	@SneakyThrows
	public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// Slot 0 gets the supplier reference only when it differs from the tariff's reference; an
		// unchanged one is sent as null.
		Object ref= refProveedor == null? null : refProveedor.getObject();
		if (ref != null && ref.equals(referencia.getObject())) ref= null;
		ajustes.set(0, ref);
		setExtraParams(ajustes);
		super.save();
		// After saving, the new reference becomes the tariff value, so a later save does not send
		// it again.
		if (ref != null) referencia.setObject(ref);
		// Clears both slots so values do not carry into the next save.
		Collections.fill(ajustes, null);
	}

	@Override
	protected boolean isCanones() {
		return canones;
	}

	@Override
	protected void loadRow(ResultSet rs, String update) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// Rows returned by the procedure also carry order-level values: served flag, totals,
		// available credit risk and canons.
		super.loadRow(rs, update);
		boolean bval= rs.getBoolean("PEDSERVIDO");
		owner.toolbar.getRecord().set("SERVIDO", bval);
		// Written to both current and original header records so they agree after the refresh.
		owner.toolbar.getOriginalRecord().set("SERVIDO", bval);
		owner.toolbar.totalOrder.setObject(rs.getBigDecimal("TOTPEDIDO"));
		owner.toolbar.totalPending.setObject(rs.getBigDecimal("TOTPENDIENTE"));
		owner.toolbar.totalServed.setObject(rs.getBigDecimal("TOTSERVIDO"));
		owner.toolbar.totalCanceled.setObject(rs.getBigDecimal("TOTANULADO"));
		owner.toolbar.creditRisk.setObject(rs.getBigDecimal("RIESGODISP"));
		for (String total : new String[] {"TOTPEDIDO", "TOTPENDIENTE", "TOTSERVIDO", "TOTANULADO"})
			owner.toolbar.getOriginalRecord().set(total, rs.getBigDecimal(total));
		canones= rs.getBoolean("CANONES");
	}

	protected void cloneLinea() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// CLONAR action: key of the current line plus the copy count from the clone dialog; the
		// returned row is loaded as an update.
		try (PreparedStatement st= getConnection().prepareStatement("CALL FRM_PEDIDOS_LIN (?,?,?,?,?,?,?)")) {
			int i= 1;
			FieldMap r= getRecord();
			st.setObject(i++, "CLONAR");
			st.setObject(i++, getFormName());
			st.setObject(i++, r.get("ANYO"));
			st.setObject(i++, r.get("SERIE"));
			st.setObject(i++, r.get("NUMERO"));
			st.setObject(i++, r.get("LINEA"));
			st.setObject(i++, owner.cloneDialog.countModel.getObject());
			ResultSet rs= st.executeQuery();
			rs.next();
			loadRow(rs, "UPDATE");
		} catch (SQLException ex) {
			throw rethrow(ex);
		}
	}

	@Override
	@SneakyThrows
	public void afterLoad() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.afterLoad();
		// VAT type is recomputed for the loaded line.
		updateTipoIva();
	}

	/**
	 * With the header VAT enabled, the rate comes from the article, or from the owner's default
	 * when the code is empty or has no name; with VAT disabled it is cleared.
	 */
	private void updateTipoIva() {
		Boolean vatEnabled= (Boolean)owner.toolbar.vatType.getObject();
		if (vatEnabled != null && vatEnabled) {
			boolean articuloInexistente= articulo.getObject() == null || nombreArticulo.getObject() == null;
			Integer iva= articuloInexistente? Integer.valueOf(owner.owner.getIvaTypeId()) : (Integer)tipoIvaArticulo.getObject();
			tipoIva.setObject(iva);
		} else
			tipoIva.setObject(null);
	}

	/**
	 * n is a 1-based rate number; a header value at index n-1 wins, otherwise the tax table's rate
	 * is used, so n = 2 reads ivaRateFields[1].
	 */
	private BigDecimal getPrecioTarifa(int n) {
		BigDecimal bd= (BigDecimal)owner.toolbar.ivaRateFields[n-1].getObject();
		if (bd == null) bd= owner.context.getTaxTable().get(n).getRate();
		return bd;
	}

	protected void openServicio() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// Created once and kept on the owner, so cloneLinea reads the count from the same dialog.
		if (owner.cloneDialog == null)
			owner.cloneDialog = new CloneLineDialog(owner);
		owner.cloneDialog.showDialog();
		if (owner.cloneDialog.isAccepted()) {
			runGuarded(this::cloneLinea);
			getTable().select(getRecord());
		}
	}

	protected void recalcNeto() {
		BigDecimal bd= precio.getDecimal();
		BigDecimal dto= (BigDecimal)descuento.getObject();
		// The net is updated only when both price and discount are present; otherwise the previous
		// value stays.
		if (bd != null && dto != null) netoTotal.setObject(ArticlePricing.applyDiscount(bd, dto));
	}

	protected void createTallasColores() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// The controller is built once and reused; it is loaded again on each call.
		if (tallasColores == null) {
			boolean regulariza= "COMPEDLIN".equals(getFormName());
			tallasColores= new VariantController(getWindow(), owner.owner, regulariza, articulo, sertip, precio, precioSerie);
		}
		tallasColores.load();
		if (!tallasColores.isLoaded()) return;
		// Header is the current record as a map plus the article's serial type.
		XMap header= new XMap(getRecord().toMap());
		header.put("ARTSERTIP", sertip.getObject());
		int len= tallasColores.getVariantCount();
		XArray data = new XArray(len);
		// An empty selection is rejected before calling the procedure.
		if (len == 0)
			throw new SQLException("No se han indicado tallas y colores.");
		for (int i= 0; i < len; i++) {
			FieldMap r= tallasColores.rowAt(i);
			XArray db= new XArray(4);
			// Each variant becomes [size, colour, units, price], with null for size or colour when
			// that column is absent (position 0).
			db.add(r.position("TALLA") == 0?null:r.get("TALLA"));
			db.add(r.position("COLOR") == 0?null:r.get("COLOR"));
			db.add(r.get("UNIDADES"));
			db.add(r.get("PRECIO"));
			data.add(db);
		}
		runGuarded(() -> {
			// TALLACOL creates the lines from header and data; the returned row is loaded as an
			// insert, then the last record is selected and VAT refreshed.
			try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_PEDIDOS_LIN (?,?,?,?)")) {
				int j= 1;
				st.setObject(j++, "TALLACOL");
				st.setObject(j++, getFormName());
				st.setObject(j++, header);
				st.setObject(j++, data);
				ResultSet rs = st.executeQuery();
				rs.next();
				loadRow(rs, "INSERT");
			} catch (SQLException ex) {
				throw rethrow(ex);
			}
		});
		getTable().select(getLastRecord());
		afterLoad();
		FormUtils.focus(articulo);
	}

	protected void saveCanones() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		runGuarded(() -> {
			// Recomputes canons for the whole order identified by the toolbar key, then reloads so
			// the lines show the result.
			try (PreparedStatement st= getConnection().prepareStatement("CALL FRM_PEDIDOS_LIN ('CANONES',?,?,?,?)")) {
				int i= 1;
				st.setObject(i++, getFormName());
				st.setObject(i++, owner.toolbar.year.getObject());
				st.setObject(i++, owner.toolbar.series.getObject());
				st.setObject(i++, owner.toolbar.number.getObject());
				st.executeUpdate();
			} catch (SQLException ex) {
				throw rethrow(ex);
			}
		});
		reload();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
