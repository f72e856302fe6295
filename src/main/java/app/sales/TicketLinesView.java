/*
 * Read-only lines of a customer's point-of-sale tickets from TICKETSLIN, with a detail form under
 * the table. defineFields binds the line fields, joins TICKETS by CODIGO to show warehouse,
 * register, type and number, adds the article lookup, then builds the columns, which leave out
 * tickets of type A. recalculate fills the description and derives the real discount from the
 * initial and final prices. registerSubset publishes the ticket code under TICKETS.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;

// Líneas de tickets TPV de un cliente.
class TicketLinesView extends BaseAccessPanel {

	/**
	 * Bound to the line's TICKET column and also, through the join placeholders, to
	 * TICKETS.CODIGO; registerSubset reads it directly.
	 */
	private MutableValueHolder ticketCode = new MutableValueHolder();
	private TextField warehouse = new NumberField(3);
	private TextField cashRegister = new NumberField(2);
	private ChoiceField ticketType = new ChoiceField(false);
	private TextField ticketNumber = new NumberField(6);
	private MutableValueHolder articleCode = new MutableValueHolder();
	private MutableValueHolder articleName = new MutableValueHolder();
	private TextField description = new TextField(45);
	private TextField series = new TextField(15);
	private TextField initialPrice = new DecimalField(7,2);
	private TextField discount = new DecimalField(4,2);
	/**
	 * PRECIOFIN has no form component; it is kept in a holder so that recalculate can compare it
	 * with the discounted initial price.
	 */
	private MutableValueHolder finalPrice = new MutableValueHolder();
	/**
	 * Bound to no column; setDerived marks it, and only recalculate writes its value.
	 */
	private TextField realDiscount = new DecimalField(4,2);

	final ContractFrame owner;

	TicketLinesView(ContractFrame owner) {
		super(owner, "TICKETSLIN", "Consumo - TPV");
		this.owner = owner;
		setInsertAllowed(false);
		setDeleteAllowed(false);
		setUpdateAllowed(false);
		setCopyAllowed(false);
		setReadOnly(true);
		// Stored codes T, F and N are shown as Ticket, Factura and Nota.
		ticketType.addOption("Ticket", "T");
		ticketType.addOption("Factura", "F");
		ticketType.addOption("Nota", "N");
		defineFields();
	} //TicketLinesView

	private void defineFields() {
		FieldMap tickets = getFields();
		tickets.addField("CLIENTE");
		tickets.addField("FECHA");
		tickets.bindField("TICKET", ticketCode);
		tickets.addField("LINEA");
		tickets.bindField("ARTICULO", articleCode);
		tickets.bindField("NOMBRE", description);
		tickets.bindField("ARTSERIE", series);
		tickets.bindField("PRECIOINI", initialPrice);
		tickets.bindField("PRECIOFIN", finalPrice);
		tickets.bindField("DESCUENTO", discount);

		setOrder("CLIENTE,FECHA,TICKET,LINEA");
		linkMaster(owner.headerPanel, "CODIGO");

		// Binds the TICKETS columns to the header-row components of the form; addJoin then links
		// them through CODIGO.
		FieldMap placeholders = new FieldMap();
		placeholders.bindField("CODIGO", ticketCode);
		placeholders.bindField("ALMACEN", warehouse);
		placeholders.bindField("CAJA", cashRegister);
		placeholders.bindField("TIPO", ticketType);
		placeholders.bindField("NUMERO", ticketNumber);
		addJoin("CODIGO", placeholders, "TICKETS");
		addLookup(articleCode, articleName, "ARTICULOS");
		setDerived(realDiscount);

		defineColumns();
	} //defineFields

	private void defineColumns() {
		ColumnSet tickets = getTable();
		tickets.addDateColumn("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,TICKET DESC,LINEA DESC");
		tickets.addTextColumn("ARTICULO", "Art\u00edculo", 15, "CLIENTE DESC,ARTICULO DESC,FECHA DESC,TICKET DESC,LINEA DESC");
		final String col = columnFor(articleName);
		tickets.addWideColumn("Descripci\u00f3n", 25, row -> {
			Object v = row.getValue(col);
			return v==null? row.getValue("NOMBRE"): v;
		});
		ScaledNumberField.addTableColumn(tickets, "UNIDADES", " Unidades ", 6, owner.contract);
		tickets.addDecimalColumn("PRECIOFIN", "Neto", 8, 2);
		// Excludes lines whose joined ticket type is A, a code not among the three options offered
		// by ticketType.
		tickets.addCondition(columnFor(ticketType) + "<>'A'");
	} //defineColumns

	// __________________________________________________ Operaciones
	@Override public void recalculate() {
		// Denormalizar descripción del artículo.
		if (articleCode.getObject()!=null)
			description.setObject(articleName.getObject());

		// Tener en cuenta matices en el descuento.
		BigDecimal pi = (BigDecimal) initialPrice.getObject(),
			pf = (BigDecimal) finalPrice.getObject(),
			d = (BigDecimal) discount.getObject();
		// With either price missing, the stored DESCUENTO is shown unchanged.
		if (pi!=null && pf!=null) {
			BigDecimal lp = ArticlePricing.applyDiscount(pi, d);
			// When the stored discount does not reproduce the final price, it is recomputed as 100
			// × (initial − final) / initial at two decimals, half up; for example 80.00 to 68.00
			// gives 15.00.
			if (lp.compareTo(pf)!=0)
				d = Numbers.HUNDRED.multiply(pi.subtract(pf)).divide(pi, 2, RoundingMode.HALF_UP);
		}
		// Shows either the stored discount or the recomputed one.
		realDiscount.setObject(d);
	} //recalculate

	final JComponent buildEditor() {
		FormPanel2 form2 = new FormPanel2();
		form2.setBorder(new FormBorder());
		form2.addRow("Caja:", warehouse, cashRegister);
		form2.addLabel("  Tipo:"); form2.addComponent(ticketType);
		form2.addLabel("  N\u00ba:"); form2.addComponent(ticketNumber);
		form2.nextLine(2);
		form2.addWideRow("Descripci\u00f3n:", description);
		form2.nextLine(2);
		form2.addWideRow("Serie:", series);
		form2.addLabel("  Precio inicial:"); form2.addComponent(initialPrice);
		form2.addLabel("  Dto:"); form2.addComponent(discount);
		form2.addLabel("%");
		form2.addLabel("  Dto. real:"); form2.addComponent(realDiscount);
		form2.addLabel("%");

		// BorderLayout gives the table all leftover space in the centre, while the form at the
		// bottom keeps its preferred height.
		JPanel com = new JPanel(new BorderLayout());
		com.add(getTable(), "Center");
		com.add(form2, "South");
		return com;
	} //buildEditor

	@Override public void registerSubset() {
		// Subset de TICKETS.
		FieldMap tickets = new FieldMap("CODIGO");
		// The view stores the ticket key as TICKET rather than CODIGO, so the value is set by hand
		// from ticketCode instead of being copied.
		tickets.setValue("CODIGO", ticketCode.getObject());
		getSubsets().register("TICKETS", tickets);
	} //registerSubset

} //class TicketLinesView
