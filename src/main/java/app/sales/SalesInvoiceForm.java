/*
 * Displays one sales invoice loaded from VENFACTURAS and the related tables IVAREP (VAT
 * breakdown), IVANUL (cancellation), IVASREP (series format) and CLIENTES, and keeps nearly all of
 * it read-only. The constructor binds table columns to fields. updateCalculatedFields then derives
 * the discount amounts, the per-column freight and packaging cells, and the totals from those
 * loaded values. buildLayout arranges everything into a header, a totals grid and tabs taken from
 * the owning InvoiceWindow. Deletion, XML export, archiving and cancel/restore each call a stored
 * procedure keyed by year, series and number.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;
import lombok.SneakyThrows;

public class SalesInvoiceForm extends BaseForm {
	final InvoiceWindow window;
	/**
	 * year, series and number together form the record key; client is created in the constructor
	 * because its width comes from the client code length setting.
	 */
	TextField year = new NumberField(4), series = new TextField(2), number = new NumberField(6), client, clientName = new TextField(40);
	/**
	 * Filled from related tables (format from IVASREP by series; copies and printInvoiceForm from
	 * CLIENTES by client); they are held here but not shown.
	 */
	MutableValueHolder format = new MutableValueHolder(), copies = new MutableValueHolder(), printInvoiceForm = new MutableValueHolder();
	private TextField date = new DateField(), registrationTime = new TimeField(), currency = new NumberField(2), currencyName = new TextField(20);
	/**
	 * Created in the constructor with the rate of VAT types 1 to 4 from the VAT settings, and
	 * loaded from IVAPOR1..4.
	 */
	private VatAmountField vatRate1, vatRate2, vatRate3, vatRate4;
	private DecimalField tradeDiscount = new DecimalField(4, 2), specialDiscount = new DecimalField(4, 2), prompt_paymentDiscount  = new DecimalField(4, 2), financeCharges = new DecimalField(4, 2), exchangeRate = new DecimalField(9, 6);
	private DecimalField grossTotal = new DecimalField(9, 2), grossAmount1 = new DecimalField(9, 2), grossAmount2 = new DecimalField(9, 2), grossAmount3 = new DecimalField(9, 2), grossAmount4 = new DecimalField(9, 2);
	private DecimalField tradeAmount1 = new DecimalField(9, 2), tradeAmount2 = new DecimalField(9, 2), tradeAmount3 = new DecimalField(9, 2), tradeAmount4 = new DecimalField(9, 2), tradeAmount5 = new DecimalField(9, 2);
	private DecimalField specialAmount1 = new DecimalField(9, 2), specialAmount2 = new DecimalField(9, 2), specialAmount3 = new DecimalField(9, 2), specialAmount4 = new DecimalField(9, 2), specialAmount5 = new DecimalField(9, 2);
	private DecimalField paymentAmount1 = new DecimalField(9, 2), paymentAmount2 = new DecimalField(9, 2), paymentAmount3 = new DecimalField(9, 2), paymentAmount4 = new DecimalField(9, 2), paymentAmount5 = new DecimalField(9, 2);
	private DecimalField financeChargesAmount = new DecimalField(9, 2);
	/**
	 * Five display cells each, one per column of the totals grid; updateCalculatedFields fills at
	 * most one cell per row.
	 */
	private DecimalField[] portes = new DecimalField[5], packaging = new DecimalField[5];
	private DecimalField taxableBaseSum = new DecimalField(9, 2), taxableBase1 = new DecimalField(9, 2), taxableBase2 = new DecimalField(9, 2), taxableBase3 = new DecimalField(9, 2), taxableBase4 = new DecimalField(9, 2);
	private DecimalField vatAmount1 = new DecimalField(9, 2), vatAmount2 = new DecimalField(9, 2), vatAmount3 = new DecimalField(9, 2), vatAmount4 = new DecimalField(9, 2);
	private DecimalField surchargeAmount1 = new DecimalField(9, 2), surchargeAmount2 = new DecimalField(9, 2), surchargeAmount3 = new DecimalField(9, 2), surchargeAmount4 = new DecimalField(9, 2);
	private DecimalField withholdingBase = new DecimalField(9, 2), withholdingRate = new DecimalField(4, 2), withholdingAmount = new DecimalField(9, 2), totalInvoice = new DecimalField(9, 2), totalPayable = new DecimalField(9, 2);
	/**
	 * Values loaded from the tables but never placed on screen; updateCalculatedFields reads
	 * portes/packaging amounts, their VAT indexes and exemptBase from here.
	 */
	private MutableValueHolder surchargeBase1 = new MutableValueHolder(), surchargeBase2 = new MutableValueHolder(), surchargeBase3 = new MutableValueHolder(), surchargeBase4 = new MutableValueHolder(), portesAmount = new MutableValueHolder(), packagingAmount = new MutableValueHolder(), portesVatIndex = new MutableValueHolder(), packagingVatIndex = new MutableValueHolder(), exemptBase = new MutableValueHolder();
	private TextAreaPanel notes = new TextAreaPanel();
	private TextField paymentMethod = new NumberField(2), paymentMethods = new TextField(34);
	private StatusLabel cancelledLabel = new StatusLabel();
	/**
	 * Loaded from IVANUL; a non-null cancelDate is what marks the invoice as cancelled, both for
	 * the status label and for cancelOrRestoreInvoice.
	 */
	private MutableValueHolder cancelDate = new MutableValueHolder(), cancelTime = new MutableValueHolder();
	private CheckBox printButton = new CheckBox("Pdt. imprimir/enviar");
	private PopupMenu actionMenu;
	private InvoiceRecoverDialog recoverDialog;

	/**
	 * Registers every field with its column before layout; the field map order matters, because
	 * the read-only loop below uses the DTOCOM position as its starting point.
	 */
	SalesInvoiceForm(InvoiceWindow iwin) {
		super(iwin, "VENFACTURAS", "Ventas - Facturas");
		window = iwin;
		client = new NumberField(window.settings.getClientCodeLength());

		// New records cannot be inserted from this form; cancellation is allowed.
		setInsertEnabled(false);
		setCancellationEnabled(true);

		// Expanded components.
		Settings config = window.settings.getVatSettings();
		vatRate1 = new VatAmountField(config.getVatType(1).getRate());
		vatRate2 = new VatAmountField(config.getVatType(2).getRate());
		vatRate3 = new VatAmountField(config.getVatType(3).getRate());
		vatRate4 = new VatAmountField(config.getVatType(4).getRate());
		// Fills all five slots of each array; the arrays are allocated with size 5, so indexes
		// 0..4 are all valid.
		for (int i = 0; i <= 4; ++i) {
			portes[i] = new DecimalField(9, 2);
			packaging[i] = new DecimalField(9, 2);
		}

		// Fields.
		FieldMap fields = getFieldMap();
		fields.add("ANYO", year);
		fields.add("SERIE", series);
		fields.add("NUMERO", number);
		fields.add("CLIENTE", client);
		fields.add("FECHA", date);
		fields.add("DTOCOM", tradeDiscount);
		fields.add("DTOESP", specialDiscount);
		fields.add("DTOPPAG", prompt_paymentDiscount);
		fields.add("PGASFIN", financeCharges);
		fields.add("PORTES", portesAmount);
		fields.add("EMBALAJES", packagingAmount);
		fields.add("IVAPORTES", portesVatIndex);
		fields.add("IVAEMBAL", packagingVatIndex);
		fields.add("BRUTOX", grossTotal);
		fields.add("BRUTO1", grossAmount1);
		fields.add("BRUTO2", grossAmount2);
		fields.add("BRUTO3", grossAmount3);
		fields.add("BRUTO4", grossAmount4);
		fields.add("IMPRIMIR", printButton);
		fields.add("OBSERV", notes);
		// The three key fields here are the same ones each stored procedure below receives, in
		// this order.
		setKeyFields("ANYO,SERIE,NUMERO");
		setSearchFields("ANYO,SERIE,NUMERO,FECHA");
		getFilterMap().put("CLIENTE", client);
		getFilterMap().put("FECHA", date);

		// Fields from DTOCOM onwards are read-only, except the print flag.
		for (int i = fields.indexOf("DTOCOM"); i <= fields.lastIndex(); ++i) {
			ObjectHolder oh = fields.holderAt(i);
			if (oh instanceof JComponent && oh != printButton)
				setEditable((JComponent)oh, false);
		}
		setEditable(notes, true);

		// Additional fields.
		FieldMap rf = new FieldMap();
		rf.add("ANYO", year);
		rf.add("SERIE", series);
		rf.add("NUMERO", number);
		rf.add("HORAREG", registrationTime);
		rf.add("GASTOSF", financeChargesAmount);
		rf.add("BASERET", withholdingBase);
		rf.add("PORRET", withholdingRate);
		rf.add("IMPRET", withholdingAmount);
		rf.add("BASEEX", exemptBase);
		rf.add("IVAPOR1", vatRate1);
		rf.add("IVAPOR2", vatRate2);
		rf.add("IVAPOR3", vatRate3);
		rf.add("IVAPOR4", vatRate4);
		rf.add("IVABIM1", taxableBase1);
		rf.add("IVABIM2", taxableBase2);
		rf.add("IVABIM3", taxableBase3);
		rf.add("IVABIM4", taxableBase4);
		rf.add("IVAIMP1", vatAmount1);
		rf.add("IVAIMP2", vatAmount2);
		rf.add("IVAIMP3", vatAmount3);
		rf.add("IVAIMP4", vatAmount4);
		rf.add("RECBIM1", surchargeBase1);
		rf.add("RECBIM2", surchargeBase2);
		rf.add("RECBIM3", surchargeBase3);
		rf.add("RECBIM4", surchargeBase4);
		rf.add("RECIMP1", surchargeAmount1);
		rf.add("RECIMP2", surchargeAmount2);
		rf.add("RECIMP3", surchargeAmount3);
		rf.add("RECIMP4", surchargeAmount4);
		rf.add("FORMAPAGO", paymentMethod);
		rf.add("CAMBIO", exchangeRate);
		addRelatedTable("ANYO,SERIE,NUMERO", rf, "IVAREP");

		// Description.
		addDescription(paymentMethod, paymentMethods, "FORMASPAGO");

		// Cancellation.
		FieldMap cf = new FieldMap();
		cf.add("ANYO", year);
		cf.add("SERIE", series);
		cf.add("NUMERO", number);
		cf.add("FECHA", cancelDate);
		cf.add("HORA", cancelTime);
		addRelatedTable("ANYO,SERIE,NUMERO", cf, "IVANUL");

		// Series format.
		FieldMap sf = new FieldMap();
		sf.add("CODIGO", series);
		sf.add("FORMATO", format);
		addRelatedTable("CODIGO", sf, "IVASREP");

		// Client.
		BindingHelper.bindLookup(this, "CLIENTE", clientName, "CLIENTES", "Cliente");
		FieldMap cli = new FieldMap();
		cli.add("CODIGO", client);
		cli.add("MONEDA", currency);
		cli.add("NCOPIASF", copies);
		cli.add("FORVENFAC", printInvoiceForm);
		addRelatedTable("CODIGO", cli, "CLIENTES");

		// Currency.
		addDescription(currency, currencyName, "MONEDAS");

		// Defaults.
		setDefaultValue(year, window.settings.getYear(new XDate()));
		setDefaultValue(series, window.session.getCompany().getDefaultSeries());

		setEditableOnNew(year);
		setEditableOnNew(series);

		// Set non-editable fields to null.
		{	TextField[] roFields = new TextField[] { tradeAmount1, tradeAmount2, tradeAmount3, tradeAmount4, tradeAmount5, specialAmount1, specialAmount2, specialAmount3, specialAmount4, specialAmount5, paymentAmount1, paymentAmount2, paymentAmount3, paymentAmount4, paymentAmount5, taxableBaseSum, totalInvoice, totalPayable, surchargeAmount1, surchargeAmount2, surchargeAmount3, surchargeAmount4 };
			TextField[][] panels = new TextField[][] { roFields, portes, packaging };
			for (TextField[] panel : panels)
				for (TextField f : panel) {
					setDefaultValue(f, null);
					setEditable(f, false);
				}
		}

		// Others.
		cancelledLabel.setForeground(FormUtils.ALERT_COLOR);
	}

	/**
	 * Runs on the loaded values and writes only display fields. Each gross column goes through
	 * three chained discounts; freight and packaging go into the column given by their VAT index;
	 * the invoice total adds up bases, VAT and surcharges.
	 */
	@Override
	public void updateCalculatedFields() {
		{
			// taxableBaseSum is exemptBase plus financeChargesAmount, and stays null unless both
			// are present.
			BigDecimal total = null, base = (BigDecimal)exemptBase.getObject(), baseCharges = financeChargesAmount.getDecimal();
			if (base != null && baseCharges != null)
				total = base.add(baseCharges);
			taxableBaseSum.setValue(total);
		}

		// Every cell is cleared first, so a value from a previously loaded record cannot survive
		// in a column that this record does not use.
		for (int i = 0; i <= 4; ++i) {
			portes[i].setValue(null);
			packaging[i].setValue(null);
		}
		{	BigDecimal po = (BigDecimal)portesAmount.getObject();
			Integer index = (Integer)portesVatIndex.getObject();
			// A null VAT index puts the amount in column 0; for example, an index of 2 shows the
			// freight only in portes[2].
			portes[index == null ? 0: index].setValue(po);
			BigDecimal pa = (BigDecimal)packagingAmount.getObject();
			index = (Integer)packagingVatIndex.getObject();
			packaging[index == null ? 0: index].setValue(pa);
		}

		// Cálculo de los descuentos de cada importe bruto:
		// - Al importe bruto se aplican los descuentos comercial, especial y por pronto pago, en ese orden, cada uno sobre el
		// importe neto resultante del anterior.
		// - Cada descuento se calcula aplicando su porcentaje, redondeado al céntimo.
		//
		MutableValueHolder bg = new MutableValueHolder(grossTotal.getDecimal());

		applyDiscount(bg, tradeDiscount, tradeAmount1);
		applyDiscount(bg, specialDiscount, specialAmount1);
		applyDiscount(bg, prompt_paymentDiscount, paymentAmount1);
		bg.setObject(grossAmount1.getDecimal());

		applyDiscount(bg, tradeDiscount, tradeAmount2);
		applyDiscount(bg, specialDiscount, specialAmount2);
		applyDiscount(bg, prompt_paymentDiscount, paymentAmount2);
		bg.setObject(grossAmount2.getDecimal());

		applyDiscount(bg, tradeDiscount, tradeAmount3);
		applyDiscount(bg, specialDiscount, specialAmount3);
		applyDiscount(bg, prompt_paymentDiscount, paymentAmount3);
		bg.setObject(grossAmount3.getDecimal());

		applyDiscount(bg, tradeDiscount, tradeAmount4);
		applyDiscount(bg, specialDiscount, specialAmount4);
		applyDiscount(bg, prompt_paymentDiscount, paymentAmount4);
		bg.setObject(grossAmount4.getDecimal());

		applyDiscount(bg, tradeDiscount, tradeAmount5);
		applyDiscount(bg, specialDiscount, specialAmount5);
		applyDiscount(bg, prompt_paymentDiscount, paymentAmount5);

		// Null parts are skipped, so the total is the sum of whatever is present and is zero when
		// nothing is present.
		BigDecimal total = Numbers.ZERO;
		for (ObjectHolder f: new ObjectHolder[] { taxableBaseSum, taxableBase1, taxableBase2, taxableBase3, taxableBase4, vatAmount1, vatAmount2, vatAmount3, vatAmount4, surchargeAmount1, surchargeAmount2, surchargeAmount3, surchargeAmount4 }) {
			BigDecimal value = (BigDecimal)f.getObject();
			if (value != null)
				total = total.add(value);
		}
		totalInvoice.setValue(total);
		BigDecimal retention = withholdingAmount.getDecimal();
		// Total payable is the invoice total minus withholdingAmount; it is blank when there is no
		// withholding amount.
		totalPayable.setValue(total == null || retention == null ? null: total.subtract(retention));

		// Cancellation.
		XDate cdate = (XDate)cancelDate.getObject();
		XTime ctime = (XTime)cancelTime.getObject();
		// The label shows text only for cancelled invoices; an empty date clears any earlier text.
		if (cdate == null)
			cancelledLabel.setText("");
		else
			cancelledLabel.setText("Factura anulada:  " + cdate.getDMY() + "  " + ctime.getHM() + " ");
	}

	/**
	 * Discounts bg in place by percentage. For example, gross 100.00 with 10 %, 5 % and 2 % gives
	 * 10.00, then 4.50 on 90.00, then 1.71 on 85.50, leaving 83.79. A null base or percentage
	 * writes null into amount and leaves bg unchanged, so the next discount works on the same
	 * base.
	 */
	private void applyDiscount(MutableValueHolder bg, DecimalField discount, DecimalField amount) {
		BigDecimal base = (BigDecimal)bg.getObject(), discount_ = discount.getDecimal(), discountAmount = null;
		if (base != null && discount_ != null) {
			// HALF_UP to two decimals: 33.33 at 3.5 % is 1.16655, which becomes 1.17.
			discountAmount = base.multiply(discount_).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
			bg.setObject(base.subtract(discountAmount));
		}
		amount.setValue(discountAmount);
	}

	/**
	 * Builds three areas: a header grid (key, date, time, client and the cancellation label), a
	 * payment/currency panel, and a tab set whose first tab is the totals grid. The other tabs
	 * reuse panels owned by the window.
	 */
	final void buildLayout() {
		FormPanel2 fp = new FormPanel2();
		{	int flag = FormPanel2.REMAINDER;
			fp.addTitle("A\u00f1o:");
			fp.addTitle("S:");
			fp.addTitle("N\u00ba:");
			fp.addTitle("Fecha:");
			fp.addTitle("Hora:");
			fp.addTitleSpan("Cliente:", 2);
			fp.addCell(cancelledLabel, 1, flag);
			fp.nextRow();
		}{
			fp.addField(year);
			fp.addText("");
			fp.addField(series);
			fp.addText("");
			fp.addField(number);
			fp.addText(" ");
			fp.addField(date);
			fp.addText("");
			fp.addField(registrationTime);
			fp.addText(" ");
			fp.addField(client);
			fp.addSpan(clientName, 2);
		}

		FormPanel efp = new FormPanel();
		efp.addRow("Forma de pago:", paymentMethod, paymentMethods);
		efp.addGap();
		efp.addRow("Moneda:", currency, currencyName);
		efp.addGap();
		efp.addField("Cambio:", exchangeRate);

		JPanel mp = new JPanel(new BorderLayout());
		mp.setBorder(new FormBorder());
		mp.add(fp, BorderLayout.NORTH);
		mp.add(efp, BorderLayout.CENTER);

		{	JPanel p = new JPanel(new BorderLayout());
			p.add(printButton);
			fp = new FormPanel2();
			// The grid rows follow the calculation: gross amounts, the three discounts, finance
			// charges, freight, packaging, bases, VAT, surcharge, and finally the totals with
			// withholding. The columns line up under the Exento heading and the four VAT rate
			// headings.
			fp.startGrid();
			fp.addAligned(p, 3, 2, 0);
			fp.addLabel("Exento", 2, 2);
			fp.addCell(vatRate1, 2, 2);
			fp.addCell(vatRate2, 2, 2);
			fp.addCell(vatRate3, 2, 2);
			fp.addCell(vatRate4, 2, 2);
			fp.nextRow();
			fp.addAligned(new JLabel("Importes brutos:", JLabel.RIGHT), 3, 2, 2);
			fp.addCell(grossTotal, 1, 1);
			fp.addCell(grossAmount1, 1, 1);
			fp.addCell(grossAmount2, 1, 1);
			fp.addCell(grossAmount3, 1, 1);
			fp.addCell(grossAmount4, 2, 1);
			fp.nextRow();
			fp.addAligned(new JLabel("Dto. comercial:", JLabel.RIGHT), 2, 2, 0);
			fp.addCell(tradeDiscount, 1, 1);
			fp.addCell(tradeAmount1, 1, 1);
			fp.addCell(tradeAmount2, 1, 1);
			fp.addCell(tradeAmount3, 1, 1);
			fp.addCell(tradeAmount4, 1, 1);
			fp.addCell(tradeAmount5, 2, 1);
			fp.nextRow();
			fp.addAligned(new JLabel("Dto. especial:", JLabel.RIGHT), 2, 2, 0);
			fp.addCell(specialDiscount, 1, 1);
			fp.addCell(specialAmount1, 1, 1);
			fp.addCell(specialAmount2, 1, 1);
			fp.addCell(specialAmount3, 1, 1);
			fp.addCell(specialAmount4, 1, 1);
			fp.addCell(specialAmount5, 2, 1);
			fp.nextRow();
			fp.addAligned(new JLabel(" D. pronto pago:", JLabel.RIGHT), 2, 2, 2);
			fp.addCell(prompt_paymentDiscount, 1, 1);
			fp.addCell(paymentAmount1, 1, 1);
			fp.addCell(paymentAmount2, 1, 2);
			fp.addCell(paymentAmount3, 1, 2);
			fp.addCell(paymentAmount4, 1, 2);
			fp.addCell(paymentAmount5, 2, 2);
			fp.nextRow();
			fp.addAligned(new JLabel("Gastos finan:", JLabel.RIGHT), 2, 2, 2);
			fp.addCell(financeCharges, 1, 2);
			fp.addCell(financeChargesAmount, 2, 1);
			fp.addAlignedLabel("", 4, 2, 2);
			fp.nextRow();
			fp.addAligned(new JLabel("Portes:", JLabel.RIGHT), 3, 2, 2);
			fp.addCell(portes[0], 1, 1);
			fp.addCell(portes[1], 1, 1);
			fp.addCell(portes[2], 1, 1);
			fp.addCell(portes[3], 1, 1);
			fp.addCell(portes[4], 2, 1);
			fp.nextRow();
			fp.addAligned(new JLabel("Embalajes:", JLabel.RIGHT), 3, 2, 2);
			fp.addCell(packaging[0], 1, 1);
			fp.addCell(packaging[1], 1, 1);
			fp.addCell(packaging[2], 1, 1);
			fp.addCell(packaging[3], 1, 1);
			fp.addCell(packaging[4], 2, 1);
			fp.nextRow();
			fp.addAligned(new JLabel("Bases imponibles:", JLabel.RIGHT), 3, 2, 2);
			fp.addCell(taxableBaseSum, 1, 2);
			fp.addCell(taxableBase1, 1, 1);
			fp.addCell(taxableBase2, 1, 1);
			fp.addCell(taxableBase3, 1, 1);
			fp.addCell(taxableBase4, 2, 1);
			fp.nextRow();
			fp.addAligned(new JLabel("Importes de IVA:", JLabel.RIGHT), 4, 2, 0);
			fp.addCell(vatAmount1, 1, 1);
			fp.addCell(vatAmount2, 1, 1);
			fp.addCell(vatAmount3, 1, 1);
			fp.addCell(vatAmount4, 2, 1);
			fp.nextRow();
			fp.addAligned(new JLabel("Importes de recargo de equivalencia:", JLabel.RIGHT), 4, 2, 2);
			fp.addCell(surchargeAmount1, 1, 2);
			fp.addCell(surchargeAmount2, 1, 2);
			fp.addCell(surchargeAmount3, 1, 2);
			fp.addCell(surchargeAmount4, 2, 1);
			fp.nextRow();
			fp.addAlignedLabel("", 3, 2, 0);
			fp.addLabel("Base", 2, 2);
			fp.addLabel("%", 2, 2);
			fp.addLabel("Importe", 2, 2);
			JLabel l = new JLabel("Total factura:", JLabel.RIGHT);
			l.setFont(FormUtils.BOLD_FONT);
			fp.addCell(l, 2, 0);
			fp.addCell(totalInvoice, 2, 1);
			fp.nextRow();
			fp.addAligned(new JLabel("Retenci\u00f3n:", JLabel.RIGHT), 3, 2, 2);
			fp.addCell(withholdingBase, 1, 2);
			fp.addCell(withholdingRate, 1, 2);
			fp.addCell(withholdingAmount, 2, 2);
			fp.addCell(new JLabel("Total a pagar:", JLabel.RIGHT), 2, 2);
			fp.addCell(totalPayable, 2, 2);
		}
		TabbedPane fp2 = new TabbedPane();
		fp2.addTab("Datos", fp);
		fp2.addTab("Albaranes", window.deliveryNotesPanel.getPanel());
		fp2.addTab("Trabajos", window.jobsPanel.getPanel());
		fp2.addTab("Observaciones", notes);
		fp2.addTab("Documentos", window.ivaRepTable.createPanel());
		// The TicketBAI tab and its two XML panels are added only when the company has TicketBAI
		// enabled.
		if (window.session.getCompany().isTicketBaiEnabled()) {
			TabbedPane p = new TabbedPane();
			fp2.addTab("TicketBAI", p);
			p.addTab("Env\u00edo factura", new TbaiXmlPanel(this, "TBAIFAC"));
			p.addTab("Anulaci\u00f3n", new TbaiXmlPanel(this, "TBAINUL", false));
		}

		JPanel p = new JPanel(new BorderLayout());
		p.add(mp, BorderLayout.NORTH);
		p.add(fp2, BorderLayout.CENTER);
		getContentPanel().add(p);
	}

	/**
	 * SneakyThrows lets the SQLException from the procedure escape without being declared. The
	 * statement gets the key in year, series, number order.
	 */
	@Override
	@SneakyThrows
	public void deleteRecord() {
		try (PreparedStatement s = getConnection().prepareStatement("CALL VENFACTURAS_DELETE (?,?,?)")) {
			{int index = 1;
			s.setObject(index++, year.getObject());
			s.setObject(index++, series.getObject());
			s.setObject(index++, number.getObject());}
			s.executeUpdate();
		}
	}

	/**
	 * cancelledLabel belongs to no field map, so it is blanked here.
	 */
	@Override
	public void clearFields() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.clearFields();
		cancelledLabel.setText("");
	}

	@Override @SneakyThrows
	public void showActionMenu() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// Does nothing while editing or when no record is loaded, because every option works on
		// the current record.
		if (isEditing() || isRecordEmpty())
			return;

		String exportString = "Guardar factura electr\u00f3nica (Facturae)";
		String ivaReportString = "Consultar el registro de IVA";
		String emailString = "Enviar la factura por e-mail";
		String archiveString = "Archivar la factura en la gesti\u00f3n de documentos";
		String cancellationString = "Anular/recuperar la factura";

		// The menu is built once and reused. Options are matched by comparing the selected text,
		// so each label must stay identical to its option; any result that matches no label,
		// including null, does nothing.
		if (actionMenu == null) {
			actionMenu = new PopupMenu(getMainFrame(), "Ventas - Facturas - Men\u00fa");
			actionMenu.addOption(exportString);
			actionMenu.addOption(ivaReportString);
			actionMenu.addOption(emailString);
			actionMenu.addOption(archiveString);
			actionMenu.addOption(cancellationString);
		}

		Object result = actionMenu.select();
		if (exportString.equals(result))
			saveElectronicInvoice();
		else if (ivaReportString.equals(result))
			getMainFrame().openForm("IVAREP", getFieldMap());
		else if (emailString.equals(result))
			getMainFrame().runAction("MailVenFacturas", getRecordKey());
		else if (archiveString.equals(result))
			archiveInvoice();
		else if (cancellationString.equals(result))
			cancelOrRestoreInvoice();
	}

	/**
	 * The file name suggestion joins year, series and number with hyphens, as in
	 * Factura_<year>-<series>-<number>.xml. The extension becomes xsig when invoice signing is
	 * enabled.
	 */
	private void saveElectronicInvoice() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		String id = year.getObject() + "-" + series.getObject() + "-" + number.getObject();
		String ext = window.settings.isInvoiceSigningEnabled() ? "xsig": "xml";
		ExportDialog d = new ExportDialog();
		d.setCaption("Guardar factura electr\u00f3nica");
		d.setDefaultFileName("Factura_" + id + "." + ext);
		d.setExtension(ext);
		if (d.showSave(getMainFrame()))
			runInBackground(() -> { exportInvoiceXml(d.getChosenFile()); });
	}

	/**
	 * Reads the invoice bytes from the FACTURA column of the procedure's first row; a null there
	 * becomes an SQLException carrying the ERRORES text.
	 */
	@SneakyThrows
	private void exportInvoiceXml(File filename) throws FileNotFoundException {
		try (PreparedStatement s = getConnection().prepareStatement("CALL VENFACTURAS_XML (?,?,?)")) {
			{int index = 1;
			s.setObject(index++, year.getObject());
			s.setObject(index++, series.getObject());
			s.setObject(index++, number.getObject());}
			ResultSet rs = s.executeQuery();
			rs.next();
			byte[] invoiceXML = rs.getBytes("FACTURA");
			if (invoiceXML == null)
				throw new SQLException(rs.getString("ERRORES"));
			assert rs.getString("ERRORES") == null;
			// ok turns true only after the write completes, so any failure while writing deletes
			// the partly written file.
			boolean ok = false;
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(filename))) {
				os.write(invoiceXML);
				ok = true;
			} finally{
				if (!ok)
					filename.delete();
			}
		}
	}

	/**
	 * Asks for confirmation first, then runs the archiving procedure through runInBackground.
	 */
	private void archiveInvoice() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		if (!Dialogs.confirm(getMainFrame(), "Archivar factura", "\u00bfDesea archivar la factura en la gesti\u00f3n de documentos?", "S\u00ed", "No", Dialogs.QUESTION))
			return;

		runInBackground(() -> {
			try (PreparedStatement s = getConnection().prepareStatement("CALL VENFACTURAS_ARCHIVAR (?,?,?)")) {
				{int index = 1;
				s.setObject(index++, year.getObject());
				s.setObject(index++, series.getObject());
				s.setObject(index++, number.getObject());}
				s.executeUpdate();
			}
		});

		// Reloads the documents table shown in the Documentos tab.
		window.ivaRepTable.refresh();
	}

	/**
	 * cancel is true when the invoice already has a cancellation date; the operation is then the
	 * restore ("recuperar"), and the recover dialog gathers the delivery notes, jobs and two flags
	 * to send.
	 */
	private void cancelOrRestoreInvoice() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		boolean cancel = cancelDate.getObject() != null;
		String operation = cancel? "recuperar": "anular";

		if (!Dialogs.confirm(getOwnerWindow(), "Atenci\u00f3n", "\u00bfDesea " + operation + " esta factura?", "S\u00ed", "No", Dialogs.WARNING))
			return;

		if (cancel) {
			if (recoverDialog == null)
				recoverDialog = new InvoiceRecoverDialog(window);
			recoverDialog.open();
			// Closing the recover dialog without accepting it stops the restore.
			if (!recoverDialog.isAccepted())
				return;
		}
		// For an annulment these stay null/false. They are computed into locals beforehand because
		// the lambda below can only capture effectively final values.
		XArray deliveryNotes = cancel? recoverDialog.getDeliveryNoteRows(): null;
		XArray jobs = cancel? recoverDialog.getJobRows(): null;
		boolean rCollectionEntries = cancel && recoverDialog.isAccountingChecked();
		boolean rCollectionXEntries = cancel && recoverDialog.isCollectionsChecked();

		runInBackground(() -> { callAnnul(cancel, deliveryNotes, jobs, rCollectionEntries, rCollectionXEntries); });
		// Reloads the record so the cancellation date and status label reflect the operation.
		refresh();
	}

	/**
	 * The first parameter is true when annulling and false when restoring. The second is one array
	 * holding the key and, only for a restore, the recover dialog's delivery notes, jobs and two
	 * flags.
	 */
	@SneakyThrows
	private void callAnnul(boolean cancel, XArray deliveryNotes, XArray jobs, boolean rCollectionEntries, boolean rCollectionXEntries) {
		try (PreparedStatement s = getConnection().prepareStatement("CALL VENFACTURAS_ANULAR (?,?)")) {
			XArray args = new XArray(5);
			args.add(year.getObject());
			args.add(series.getObject());
			args.add(number.getObject());
			if (!cancel) {
				assert deliveryNotes == null && jobs == null && !rCollectionEntries && !rCollectionXEntries;
			} else {
				args.add(deliveryNotes);
				args.add(jobs);
				args.add(rCollectionEntries);
				args.add(rCollectionXEntries);
			}
			s.setObject(1, !cancel);
			s.setObject(2, args);
			s.executeUpdate();
		}
	}
}
