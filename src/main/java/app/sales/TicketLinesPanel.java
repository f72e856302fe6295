/*
 * Shows the lines of the current ticket as a read-only grid with a detail form beneath it. The
 * lines are TICKETSLIN rows keyed by TICKET and LINEA, with the frame's ticket form as master. A
 * join to ARTICULOS supplies the article name and units per box, and a LineBinder links units and
 * boxes through that box size. The grid computes a description, a type flag and a line total,
 * while recalculate fills the description from the article and derives the effective discount.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ChainedValueHolder;
import lib.util.MutableValueHolder;

class
TicketLinesPanel
extends
	BaseAccessPanel
{
	
	private TextField articleField;
	/**
	 * This has no component; it is filled from ARTICULOS and preferred over the line's stored
	 * NOMBRE.
	 */
	private MutableValueHolder articleName;
	private MutableValueHolder unitsPerBox;
	private TextField descriptionField;
	private TextField serialField;
	private MutableValueHolder units;
	private TextField boxesField;
	private TextField initialPriceField;
	private TextField discountField;
	/**
	 * This holds PRECIOFIN without a component, for recalculate to read.
	 */
	private MutableValueHolder finalPrice;
	/**
	 * This is not bound to any column, and only recalculate sets it.
	 */
	private TextField realDiscountField;
	private CheckBox invisibleCheck;
	final SalesDocumentFrame frame;
	
	TicketLinesPanel(
			final SalesDocumentFrame frame)
	{
		super(frame, "TICKETSLIN", "Líneas");
		this.frame = frame;
		this.articleField = new TextField(15);
		this.articleName = new MutableValueHolder();
		this.unitsPerBox = new MutableValueHolder();
		this.descriptionField = new DeferredEnableField(45, this.articleField);
		this.serialField = new TextField(15);
		this.units = new MutableValueHolder();
		this.boxesField = new NumberField(5);
		this.initialPriceField = new DecimalField(7, 2);
		this.discountField = new DecimalField(4, 2);
		this.finalPrice = new MutableValueHolder();
		this.realDiscountField = new DecimalField(4, 2);
		this.invisibleCheck = new CheckBox("Invisible");
		this.setCanInsert(false);
		this.setCanModify(false);
		this.setCanDelete(false);
		this.defineFields();
		this.defineColumns();
	}
	
	private
	void
	defineFields()
	{
		final FieldMap r = this.getRecord();
		r.addField("TICKET");
		r.addField("LINEA");
		r.bindField("ARTICULO", this.articleField);
		r.bindField("NOMBRE", this.descriptionField);
		r.bindField("ARTSERIE", this.serialField);
		r.bindField("UNIDADES", this.units);
		r.bindField("CAJAS", this.boxesField);
		r.bindField("PRECIOINI", this.initialPriceField);
		r.bindField("DESCUENTO", this.discountField);
		r.bindField("PRECIOFIN", this.finalPrice);
		r.bindField("INVISIBLE", this.invisibleCheck);
		this.setKeyFields("TICKET,LINEA");
		this.setMaster(this.frame.form);
		FieldMap ra = new FieldMap();
		ra.bindField("CODIGO", this.articleField);
		ra.bindField("NOMBRE", this.articleName);
		ra.bindField("UNICAJA", this.unitsPerBox);
		this.joinTable("CODIGO", ra, "ARTICULOS");
		this.setFieldEditable(this.articleField, false);
		this.setFieldEditable(this.descriptionField, false);
		this.setFieldEditable(this.serialField, false);
		this.setFieldEditable(this.boxesField, false);
		this.setFieldEditable(this.initialPriceField, false);
		this.setFieldEditable(this.discountField, false);
		this.setFieldEditable(this.realDiscountField, false);
		this.setFieldEditable(this.invisibleCheck, false);
		// The binder is created only for its effect of linking units, boxes and units per box to
		// this panel; the instance is not kept.
		new LineBinder(this, this.frame.params, this.units, new ChainedValueHolder(this.boxesField), this.unitsPerBox);
	}
	
	private
	void
	defineColumns()
	{
		ColumnSet cs = this.createColumns(9);
		cs.setVisibleRows(5);
		cs.addColumn("LINEA", " Línea ", 4, "TICKET,LINEA");
		cs.addCodeColumn("ARTICULO", "Artículo", 15);
		// This is the column name under which the joined ARTICULOS.NOMBRE appears in grid rows.
		final String nameColumn = this.columnFor(this.articleName);
		// The column falls back to the line's own NOMBRE when the article join gives no name.
		cs.addComputedTextColumn("Descripción", 28, (Function<FieldMap, Object>) (r) -> {
			Object description = r.getValue(nameColumn);
			if (description == null) {
				description = r.getValue("NOMBRE");
			}
			return description;
		});
		cs.addHiddenColumn("CANON");
		// The column shows i for invisible lines and otherwise the CANON value, which is why CANON
		// is loaded as a hidden column.
		cs.addComputedCharColumn("T", 1, (Function<FieldMap, Object>) (r) -> {
			return r.getBoolean("INVISIBLE") ? "i": r.getString("CANON");
		});
        ScaledNumberField.addTableColumn(cs,
                "UNIDADES",
                " Unidades ",
                6,
                this.frame.params);
		cs.addDecimalColumn("PRECIOFIN", "Neto", 8, 2);
		// The line total is UNIDADES times PRECIOFIN, unrounded; for example, 3 × 2.50 = 7.50.
		cs.addComputedDecimalColumn("Total", 8, 2, (Function<FieldMap, Object>) (r) -> {
			return r.getDecimal("UNIDADES").multiply(r.getDecimal("PRECIOFIN"));
		});
	}
	
	final
	JComponent
	getComponent()
	{
		final FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.addSpanningLabel("Artículo:", 2);
		p.addFillLabel("   ");
		p.addFillLabel("Descripción");
		p.addFillLabel("   ");
		p.addFillLabel("Serie:");
		p.endRow();
		p.addSpanning(this.articleField, 2);
		p.addGap();
		p.addFill(this.descriptionField);
		p.addGap();
		p.addFill(this.serialField);
		p.newRow(2);
		p.addFill(this.invisibleCheck);
		p.addAligned(new JLabel("Cajas: "), 2, FormPanel2.RIGHT);
		p.addSpanning(this.boxesField, 3);
		p.addLabel("  Precio inicial:");
		p.addComponent(this.initialPriceField);
		p.addLabel("  Descuento:");
		p.addComponent(this.discountField);
		p.addLabel("%   Dto.real:");
		p.addComponent(this.realDiscountField);
		p.addLabel("%");
		final JPanel mp = new JPanel(new BorderLayout());
		mp.add(this.getGrid(), BorderLayout.CENTER);
		mp.add(p, BorderLayout.SOUTH);
		return mp;
	}
	
	/**
	 * When an article is set, this copies its joined name into the description. It then shows the
	 * line's stored discount unless applying it to the initial price fails to give the final
	 * price. In that case the real percentage is derived: for example, initial 20.00 and final
	 * 15.00 give 100 × 5.00 / 20.00 = 25.00.
	 */
	@Override
	public
	void
	recalculate()
	{
		if (this.articleField.getObject() != null) {
			this.descriptionField.setFieldValue(this.articleName.getObject());
		}
		final BigDecimal pi = (BigDecimal) this.initialPriceField.getObject();
		final BigDecimal pf = (BigDecimal) this.finalPrice.getObject();
		BigDecimal discount = (BigDecimal) this.discountField.getObject();
		if (pi != null && pf != null) {
			// compareTo is used instead of equals, so 15.0 and 15.00 count as the same price.
			if (ArticlePricing.applyDiscount(pi, discount).compareTo(pf) != 0) {
				// effective discount percentage from the initial and final prices
				discount = Numbers.HUNDRED
						.multiply(pi.subtract(pf))
						.divide(pi, 2, RoundingMode.HALF_UP)
				;
			}
		}
		// If either price is missing, the stored discount is shown as it is, even when it is null.
		this.realDiscountField.setFieldValue(discount);
	}
}
