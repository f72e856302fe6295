/*
 * Edits the header of a purchase delivery note. It maps its fields to stored columns, wires
 * lookups against the supplier, contact and support tables, lays out the panels and tabs, and
 * guards saves. init fills the field map through addHeaderFields, then setupPanels registers
 * lookups, key fields and search fields before handing over to the superclass. A set invoice date
 * locks the note: save then refuses changes to any field but OBSERV and PROYECTO, and the menu's
 * cost update is disabled. The popup menu is built once and reused, and duplication goes through a
 * dialog cached on the parent window.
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
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.DefaultChainedValueHolder;
import lib.util.XDate;

/**
 * Purchase delivery notes form (Compras - Albaranes).
 */
public class DeliveryNoteHeaderForm extends PurchaseForm {

	protected TextField numero = new TextField(15);
	protected TextField ivaSerie = new TextField(2);
	protected TextField invoiceDate = new DateField();
	protected TextField invoiceNumber = new TextField(20);
	private PopupMenu menu;

	/**
	 * Owning window, which supplies the party code, table and label, the lines form, the document
	 * index and the cached duplicate dialog.
	 */
	final PurchaseDeliveryNotesWindow parent;

	/**
	 * With lazy true, init runs at once; otherwise it is not called here, though setAutoInit(true)
	 * is set in both cases.
	 */
	protected DeliveryNoteHeaderForm(PurchaseDeliveryNotesWindow bg, boolean lazy) {
		super(bg, "Compras - Albaranes", 20, false);
		parent = bg;
		setFormCode("FRM_COMALBARANES");
		setAutoInit(true);
		if (lazy)
			init();
	}

	protected void init() {
		// addHeaderFields must fill the map before setupPanels runs, because the key and search
		// names set there (PROVEEDOR, FECHA, NUMERO) refer to columns mapped in it.
		addHeaderFields(createFieldMap());
		setupPanels();
	}

	/** Definicion de campos de cabecera. */
	protected void addHeaderFields(FieldMap fmap) {
		fmap.addField("PROVEEDOR", partyCodeField);
		fmap.addField("FECHA", issueDateField);
		fmap.addField("NUMERO", numero);
		fmap.addField("PRESANYO", yearField);
		fmap.addField("PRESSERIE", seriesField);
		fmap.addField("PRESNUMERO", numberField);
		fmap.addField("PROYECTO", projectCodeField);
		fmap.addField("FORMAPAGO", paymentFormField);
		fmap.addField("DTOCOM", discountField1);
		fmap.addField("DTOESP", discountField2);
		fmap.addField("DTOPPAG", discountField3);
		fmap.addField("CAMBIO", exchangeField);
		fmap.addField("TOTALBARAN", totalField);
		fmap.addField("TPORTES", taxField);
		fmap.addField("PORTES", chargeField1);
		fmap.addField("EMBALAJES", chargeField2);
		// The last three invoice columns are made read-only in setupPanels, so they only show what
		// the stored record holds.
		fmap.addField("IVASERIE", ivaSerie);
		fmap.addField("FACFECHA", invoiceDate);
		fmap.addField("FACNUMERO", invoiceNumber);
		fmap.addField("OBSERV", observationField);
	}

	// ----------------------------------------------------------------------

	@Override
	protected void setupPanels() {
		addProviderFields();
		setKeyFields("PROVEEDOR,FECHA,NUMERO");
		setSearchFields("FECHA,NUMERO");

		addIvaSeries();

		setRequired(numero, "Número");

		// The invoice fields are display-only; save and showMenu read invoiceDate to tell whether
		// the note is invoiced.
		setEditable(invoiceDate, false);
		setEditable(invoiceNumber, false);
		// Called after the lookups, keys, required field and read-only flags above are registered,
		// so those are in place when the superclass setup runs.
		super.setupPanels();

		// When the supplier changes, the panel is recomputed from the four fields that the
		// supplier lookup fills from RLIMITE, PAGOSPDT, PDTSERV and PDTFACT.
		addRefresh(partyCodeField, () -> documentsPanel.recalculateFrom(currencyField, branchField, paymentTermField, deliveryField));
	}

	/**
	 * Adds series of IVA support form.
	 */
	private void addIvaSeries() {
		final FieldMap fmap = new FieldMap();
		fmap.addField("CODIGO", ivaSerie);
		// Maps the support columns to tabFields by one-based suffix; with three tab fields,
		// IVAPOR1 goes to tabFields[0] and IVAPOR3 to tabFields[2].
		for (int i = 1; i <=  tabFields.length; i++) {
			fmap.addField("IVAPOR" + i, tabFields[i-1]);
		}
		addSupportForm("CODIGO", fmap, "IVASSOP", "Serie de IVA");
	}

	/**
	 * Adds supplier master data fields and lookups.
	 */
	private void addProviderFields() {
		// One constant holder for the party type, shared by the supplier map and the contact map
		// below, so both lookups use the same TIPO.
		final ConstantValueHolder type = new ConstantValueHolder(parent.partyCode);

		final FieldMap fmap = new FieldMap();
		fmap.addField("CODIGO", partyCodeField);
		fmap.addField("TIPO", type);
		fmap.addField("IVA", supplierField);
		fmap.addField("RLIMITE", currencyField);
		fmap.addField("PAGOSPDT", branchField);
		fmap.addField("PDTSERV", paymentTermField);
		fmap.addField("PDTFACT", deliveryField);
		fmap.addField("PGASFIN", noteField);
		fmap.addField("MONEDA", currencyCombo);
		fmap.addField("TPORTES", new DefaultChainedValueHolder(taxField, null));
		fmap.addField("FORMAPAGO", new DefaultChainedValueHolder(paymentFormField));
		fmap.addField("DTOCOM", new DefaultChainedValueHolder(discountField1));
		fmap.addField("DTOESP", new DefaultChainedValueHolder(discountField2));
		fmap.addField("DTOPPAG", new DefaultChainedValueHolder(discountField3));
		// The supplier lookup is keyed on CODIGO alone and fills the risk, pending amounts,
		// currency and commercial conditions fields from parent.partyTable.
		addLookup("CODIGO", fmap, parent.partyTable, parent.partyLabel);

		final FieldMap smap = new FieldMap();
		smap.addField("TIPO", type);
		smap.addField("CODIGO", partyCodeField);
		smap.addField("NOMBREF", referenceField);
		// The contact lookup is keyed on both TIPO and CODIGO and fills referenceField from
		// NOMBREF.
		addLookup("TIPO,CODIGO", smap, "CONTACTOS", parent.partyLabel);

		addDetailLookup("CODIGO", smap, "PROVEEDORES", parent.partyLabel);
		// Each code field gets its description from the named table: installmentField for the
		// carriage type, docLabelField for the payment form.
		addDetailLookup(taxField, installmentField, "TPORTES", "Tipo de portes");
		addDetailLookup(paymentFormField, docLabelField, "FORMASPAGO", "Forma de pago");
		addDetailLookup(ivaSerie, "IVASSOP", "Serie de IVA");
	}

	/**
	 * Builds the form panels.
	 */
	protected void buildPanels() {
		// The top strip shows supplier, date, number, risk and total; it goes NORTH, above the
		// tabs.
		final FormPanel f = new FormPanel();
		f.setBorder(new FormBorder());
		f.addRow("Proveedor:", partyCodeField, referenceField);
		f.addRow("Fecha:", issueDateField);
		f.addRow("Número:", numero);
		f.addRow("Riesgo disp:", documentsPanel);
		f.addRow("Total albarán:", totalField);
		FormUtils.bindLabels(numero, new JComponent[] { projectCodeField });

		final FormPanel2 l = new FormPanel2();
		l.setBorder(new FormBorder());
		l.addGap(4);
		l.addField("  Importe pendiente de servir:", paymentTermField);
		l.addGap(4);

		final FormPanel2 l1 = new FormPanel2();
		l1.setBorder(new FormBorder());
		l1.addGap(4);
		l1.addRow("  Moneda:", currencyCombo, currencyLabel);
		l1.addRow("  Cambio:", exchangeField, exchangeLabel);
		l1.addGap(4);

		final SplitPanel e = new SplitPanel(true);
		e.add(l);
		e.add(l1);
		e.add(createInvoicePanel(), 1);

		final JPanel panel = new JPanel(new BorderLayout());
		panel.add(createHeaderPanel(), BorderLayout.WEST);
		panel.add(e, BorderLayout.CENTER);

		// Tab order: Datos, Líneas, any subclass tabs from addExtraTabs, then Observaciones and
		// Documentos.
		final TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", panel);
		tabs.addTab("Líneas", parent.deliveryNoteLines.buildLinePanel());
		addExtraTabs(tabs);

		tabs.addTab("Observaciones", observationField);
		tabs.addTab("Documentos", parent.index.getPanel());

		getContentPanel().add(f, BorderLayout.NORTH);
		getContentPanel().add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Adds tabs to the tabbed pane, for subclasses.
	 */
	protected void addExtraTabs(TabbedPane tabs) {
	}

	/**
	 * Creates a panel with header-level commercial conditions fields.
	 */
	protected FormPanel2 createHeaderPanel() {
		final FormPanel2 l = new FormPanel2();
		l.setBorder(new FormBorder());
		l.addGap(4);
		l.addRow("Proyecto:", projectCodeField, projectNameField);
		l.addRow("Forma de pago:", paymentFormField, docLabelField);
		l.addGap(6);
		l.addRow("Descuento comercial:", discountField1, "%");
		l.addRow("Descuento especial:", discountField2, "%");
		l.addRow("Dto. por pronto pago:", discountField3, "%");
		l.addGap(6);
		l.addRow("Tipo de portes:", taxField, installmentField);
		l.addField("Portes:", chargeField1);
		l.addField("Embalajes:", chargeField2);
		l.addGap(6);
		l.addRow("Presupuesto:", yearField, seriesField);
		l.addRow(numberField);
		l.addRow(budgetDateField);
		// The label binding targets paymentFormField when the parent enables invoicing, and
		// taxField otherwise.
		FormUtils.bindLabels(projectCodeField, new JComponent[] { parent.isInvoiceEnabled() ?
			paymentFormField : taxField });
		return l;
	}

	/** Creates the panel with invoice fields. */
	protected JComponent createInvoicePanel() {
		final FormPanel2 l = new FormPanel2();
		l.setBorder(new FormBorder());
		l.addGap(4);
		l.addField("  Serie de IVA:", ivaSerie);
		l.addField("  Fecha de factura:", invoiceDate);
		l.addField("  Número de factura:", invoiceNumber);
		return l;
	}

	/** Saves a delivery note. */
	@Override
	public void save() throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		try {
			if (invoiceDate.getObject() != null) {
				// On an invoiced note (invoice date set), the save is refused if any field besides
				// OBSERV and PROYECTO changed. changedFields(getSavedFieldMap()) yields the changed
				// field names, and an empty result lets the save through.
				final ArrayList<String> fieldNames = createFieldMap().changedFields(getSavedFieldMap());
				// Copied into a set so that the two exempt names can be removed; for example,
				// changes to FECHA and OBSERV leave {FECHA} and refuse the save, while a change to
				// OBSERV alone leaves the set empty.
				final HashSet<String> names = new HashSet<String>(fieldNames);
				names.remove("OBSERV"); // always editable
				names.remove("PROYECTO"); // always editable
				if (!names.isEmpty())
					throw new SQLException("En los albaranes facturados sólo se permite modificar" +
							" datos que no afecten a la factura.");
			}
			// Reached when the note has no invoice date, or when only exempt fields changed.
			super.save();
		} catch (Throwable e) {
			// Every throwable, including the SQLException raised above, is rethrown unchanged, so
			// callers can get exceptions that the signature does not declare.
			throw sneakyThrow(e);
		}
	}

	/** Shows the delivery note menu. */
	@Override
	public void showMenu() {
		// No menu is shown for read-only or unsaved notes.
		if (isReadOnly() || isNewRecord())
			return;
		// The labels also serve as item identifiers: menu.show's result is compared against these
		// exact strings, trailing spaces included.
		final String updatePrecios = "Actualizar los precios de coste         ";
		final String duplicar = "Duplicar el albarán";
		if (menu == null) {
			menu = new PopupMenu(getAppContext(), "Compras - Albaranes - Menú");
			menu.addItem(updatePrecios);
			menu.addItem(duplicar);
		}
		// Re-evaluated on each showing, because the invoice state can change between showings; the
		// same condition is checked again in updatePurchasePrices.
		menu.setItemEnabled(updatePrecios, invoiceDate.getObject() == null);
		final String item = (String) menu.show();
		// Any result that matches neither label does nothing.
		if (updatePrecios.equals(item)) {
			updatePurchasePrices();
		} else if (duplicar.equals(item)) {
			duplicateDelivery();
		}
	}

	/**
	 * Updates the cost prices from this delivery note.
	 */
	private void updatePurchasePrices() {
		final Integer proveedor = partyCodeField.getValue();
		final XDate fecha = issueDateField.getDate();
		final String numero = (String) this.numero.getObject();
		// Returns silently if any part of the note key is missing or the note is invoiced.
		if (proveedor == null || fecha == null || numero == null || invoiceDate.getObject() != null)
			return;
		// A supplier without financial costs (PGASFIN empty) gives the note none: zero.
		final BigDecimal gastos = (BigDecimal) noteField.getObject();
		// The dialog is fetched by component name and cast; it gets the document kind "ALBARAN",
		// the note key, the financial cost and a zero final amount.
		final CostPriceUpdateDialog dlg = (CostPriceUpdateDialog)
				getAppContext().getComponent("ComPreciosActualizar");
		dlg.startUpdate("ALBARAN", proveedor, fecha, numero,
				gastos == null ? Numbers.ZERO : gastos, Numbers.ZERO);
	}

	private void duplicateDelivery() {
		// Created on first use and kept on the parent, so later duplications reopen the same
		// dialog.
		if (parent.duplicateDialog == null) {
			parent.duplicateDialog = new DuplicateDeliveryNoteDialog(parent);
		}
		parent.duplicateDialog.open();
	}

	/**
	 * Reads currencyCombo, which addProviderFields maps to the supplier's MONEDA column.
	 */
	final Integer getDeliveryId() {
		return currencyCombo.getValue();
	}

	/** Rethrows any exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown as is. The
		// method never returns; its RuntimeException return type only lets callers write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}
}
