/*
 * Dialog for the header of a delivery note made while serving an order. It shows the customer and
 * total taken from the owner's lines panel, and lets the user either pick an existing note by
 * year, series and number or create a new one. The new-note switch drives the rest: it enables
 * either the number or the date. The DefaultingBinding wrappers supply the stored note's date,
 * agency, packages, weight and volume, or their defaults while a new note is selected.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.XDate;

public class DeliveryNoteForm3 extends BaseDialog {

	protected TextField customer, customerName, totalServed;
	protected TextField year, series, seriesName;
	protected MutableValueHolder ivaSeries;
	protected MutableValueHolder invoiceType;
	protected TextField number, date;
	protected TextField transportAgency, transportAgencyName;
	protected TextField packages;
	protected TextField weight;
	protected TextField volume;
	protected CheckBox newNoteSwitch;
	/**
	 * Each binding wraps one field for the VENALBARANES link. Their defaults are 0 packages, zero
	 * weight and null for the rest, and loadTransportAgency replaces the agency default.
	 */
	private DefaultingBinding dateBinding, agencyBinding, packagesBinding, weightBinding, volumeBinding;
	final OrderServiceFrame owner;

	DeliveryNoteForm3(OrderServiceFrame owner, AppContext config) {
		super(config, "Ventas - Servicio de pedidos - Albarán");
		this.owner = owner;

		customer = new NumberField(owner.config.codeLength());
		customerName = new TextField(40);
		totalServed = new DecimalField(9, 2);
		year = new NumberField(4, false);
		series = new TextField(2);
		seriesName = new TextField(30);
		ivaSeries = new MutableValueHolder();
		invoiceType = new MutableValueHolder();
		number = new NumberField(6, false);
		date = new DateField();
		transportAgency = new NumberField(owner.config.codeLength());
		transportAgencyName = new TextField(40);
		packages = new NumberField(4, false);
		weight = new DecimalField(9, 3, false);
		volume = new TextField(15);
		newNoteSwitch = new CheckBox("Nuevo albarán");
		dateBinding = new DefaultingBinding(this, date, null);
		agencyBinding = new DefaultingBinding(this, transportAgency, null);
		packagesBinding = new DefaultingBinding(this, packages, 0);
		weightBinding = new DefaultingBinding(this, weight, Numbers.ZERO);
		volumeBinding = new DefaultingBinding(this, volume, null);
		owner.headerPanel = this;
		// reset runs last, after setupBindings has registered the defaults it applies.
		setupToggle();
		setupBindings();
		buildLayout();
		reset();
	}

	private void setupToggle() {
		customer.setEnabled(false);
		customerName.setEnabled(false);
		totalServed.setEnabled(false);
		newNoteSwitch.addItemListener(event -> {
			try {
				boolean isNewNote=newNoteSwitch.isSelected();
				// A new note is entered by date and an existing one by number, so exactly one of
				// the two is editable.
				number.setEnabled(!isNewNote);
				date.setEnabled(isNewNote);
				// The fields are read again, the form not shown: refresh() would show it from within
				// open() (which ticks the switch) and again as open() ends, the first Aceptar lost.
				reload();
				// The agency that the defaults put back shows its own name, not the note's.
				formSupport.refreshKeyedBy(transportAgency);
			} catch (Exception e) { showError(e); }
		});
	}

	private void setupBindings() {
		final FieldMap h = keyFields();
		h.put("ANYO", year);
		h.put("SERIE", series);
		h.put("NUMERO", number);
		h.put("FECHA", date);
		final FieldMap m = new FieldMap();
		// The search receives a constant null for FACANYO together with the current customer,
		// year, series and number.
		m.put("FACANYO", new ConstantValueHolder(null));
		m.put("CLIENTE", customer);
		m.put("ANYO", year);
		m.put("SERIE", series);
		m.put("NUMERO", number);
		addSearch("ANYO,NUMERO", m, "VenAlbaranesPdtesCliente");
		FieldMap k = new FieldMap();
		k.put("CODIGO", series);
		k.put("NOMBRE", seriesName);
		k.put("IVASERIE", ivaSeries);
		// Choosing a series fills its name and IVA series. The IVASREP link then turns the IVA
		// series into invoiceType, which the series validator below checks.
		addLookup("CODIGO", k, "VENSERIES", "Serie");
		FieldMap l = new FieldMap();
		l.put("CODIGO", ivaSeries);
		l.put("TIPOFAC", invoiceType);
		addLink("CODIGO", l, "IVASREP");
		TransportAgencyWindow.linkAgency(this, transportAgency, transportAgencyName, "Agencia de transporte");
		FieldMap f = new FieldMap();
		f.put("ANYO", year);
		f.put("SERIE", series);
		f.put("NUMERO", number);
		// The note's own columns go through the bindings. Loading an existing note copies each
		// value into its field, and a null stored value shows the binding's default instead.
		f.put("FECHA", dateBinding);
		f.put("ATRANSPORTE", agencyBinding);
		f.put("BULTOS", packagesBinding);
		f.put("PESO", weightBinding);
		f.put("VOLUMEN", volumeBinding);
		addLink("ANYO,SERIE,NUMERO", f, "VENALBARANES");
		setDefault(year, owner.config.yearOf(new XDate()));
		setRequired(series, "Serie de albarán");
		setOptionalDefault(series, owner.session.currentUser().defaultSeries());
		// The number is required only for an existing note; a new note passes without one.
		addValidator(number, () -> {
			if (!newNoteSwitch.isSelected() && number.getObject() == null)
				throw new ValidationException("Número de albarán");
		});
		setOptionalDefault(date, dateBinding);
		setOptionalDefault(transportAgency, agencyBinding);
		setDefault(packages, packagesBinding);
		setDefault(weight, weightBinding);
		setOptionalDefault(volume, volumeBinding);
		// Only types N and D pass; a series with no linked type leaves null, which fails as well.
		addValidator(series, () -> {
			String type=(String) invoiceType.getObject();
			if (!"N".equals(type) && !"D".equals(type))
				throw new SQLException("La serie de IVA de la serie de ventas del albarán destino debe ser de tipo "
						+ "'normal' o 'diferida'.");
		});
		owner.config.checkDateYear(this, year, date, newNoteSwitch, "Fecha de albarán");
	}

	@Override
	public void reset() {
		super.reset();
		if (newNoteSwitch.isSelected()) date.setObject(new XDate());
	}

	private void buildLayout() {
		FormPanel2 pc = new FormPanel2();
		pc.setBorder(new FormBorder());
		pc.addField("Cliente:", customer, customerName);
		pc.addInlineField("Total servido:", totalServed);
		pc.addLabel("    ");
		pc.addComponent(newNoteSwitch);
		FormPanel ph = new FormPanel();
		ph.setBorder(new FormBorder());
		ph.addField("Año:", year);
		ph.newLine();
		ph.addField("Serie:", series, seriesName);
		ph.newLine();
		ph.addField("Número:", number);
		ph.newLine();
		ph.addField("Fecha:", date);
		FormPanel2 f = new FormPanel2();
		f.setBorder(new FormBorder());
		f.addField("A. transporte:", transportAgency, transportAgencyName);
		f.addInlineField("Bultos:", packages);
		f.addLabel(" Kilos:");
		f.addComponent(weight);
		f.addLabel(" Volumen:");
		f.addComponent(volume);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(pc, BorderLayout.NORTH);
		panel.add(ph, BorderLayout.CENTER);
		panel.add(f, BorderLayout.SOUTH);
		getContentPane().add(panel);
	}

	@Override
	public void open() {
		// The customer code, name and total are copied before the agency query, which uses the
		// same customer code.
		customer.setObject(owner.linesPanel.customerCode.getObject());
		customerName.setObject(owner.linesPanel.customerName.getObject());
		totalServed.setObject(owner.linesPanel.totalField.getObject());
		try {
			loadTransportAgency(owner.linesPanel.customerCode.getObject());
			// If the switch was not already ticked, this fires the listener, which enables the
			// date and reloads the fields so the defaults apply. The number is cleared after that.
			newNoteSwitch.setSelected(true);
			number.setObject((Object) null);
			super.open();
		} catch (Exception e) { showError(e); }
	}

	private void loadTransportAgency(final Object customer)
			throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		execute(() -> {
			try (PreparedStatement st=getConnection().prepareStatement("SELECT "
					+"ATRANSPORTE,C.NOMBREF FROM CLIENTES,ATRANSPORTES T,ACREEDORES A,CONTACTOS C WHERE "
					+"CODIGO=? AND ATRANSPORTE=T.CODIGO AND T.CODIGO=A.CODIGO AND A.TIPO=C.TIPO AND "
					+"A.CODIGO=C.CODIGO")) {
				st.setObject(1, customer);
				ResultSet r=st.executeQuery();
				if (r.next()) {
					// The customer's agency becomes the binding's default even for an existing
					// note, so a note stored without an agency shows this one. When no row
					// matches, the previous default and the fields stay as they were.
					agencyBinding.defaultValue =r.getObject("ATRANSPORTE");
					// The fields are filled only while a new note is selected. The name comes from
					// the agency's contact row, reached through ACREEDORES and CONTACTOS.
					if (newNoteSwitch.isSelected()) {
						transportAgency.setObject(r.getObject("ATRANSPORTE"));
						transportAgencyName.setObject(r.getObject("C.NOMBREF"));
					}
				}
			}
		});
	}

}
