/*
 * Confirms a new sale price for one article series. loadArticle fills read-only fields with the
 * stored cost, margin and prices, then runs reload on the event thread. reload computes the price
 * through computeSalePrice, either from cost and margin or from the passed original price, and
 * derives the VAT-included price in updateIvaPrice. That method is also hooked to edits of the
 * sale price. saveChanges locks the ARTSERIES row, checks that its prices still equal the previous
 * ones, writes the new pair and clears PVENTAPDT; form.cancelled turns false only on success.
 */
package app.sales;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.ObjectEquality;
import lombok.SneakyThrows;

class ArticlePriceConfirmDialog extends BaseDialog {
	private TextField codeField = new TextField(15);
	private TextField nameField = new TextField(45);
	private TextField seriesField = new TextField(15);
	private CheckBox marginCheck = new CheckBox("Márgenes sobre venta");
	private DecimalField ivaField = new DecimalField(3, 1);
	private DecimalField previousGrossCost = new DecimalField(6);
	private DecimalField previousFixedCost = new DecimalField(6);
	private DecimalField previousCostPrice = new DecimalField(6);
	private DecimalField previousMarginPercent = new DecimalField(5, 2);
	private DecimalField previousSalePrice = new DecimalField(6);
	private DecimalField previousSalePriceIva = new DecimalField(9, 2);
	private DecimalField salePrice = new DecimalField(6, false);
	private DecimalField salePriceIva = new DecimalField(9, 2, false);
	/**
	 * Used as the sale price, unchanged, when ivaIncluded is false.
	 */
	private BigDecimal originalSalePrice;
	private boolean ivaIncluded;
	private int pricingMode;
	/**
	 * The sale price the VAT price was last derived from; while the sale price still equals it, an
	 * edited VAT price is left alone.
	 */
	private BigDecimal lastComputedSalePrice;
	final ArticleFormRunner form;

	ArticlePriceConfirmDialog(ArticleFormRunner fm, AppContext app, String title) {
		super(app, title + " - Confirmación");
		form = fm;
		buildLayout();
		setFieldTitle(salePrice, "Precio venta");
		setFieldTitle(salePriceIva, "Precio venta IVA incluido");
		addUpdateHook(salePrice, this::updateIvaPrice);
	}

	private void buildLayout() {
		codeField.setEnabled(false);
		nameField.setEnabled(false);
		seriesField.setEnabled(false);
		ivaField.setEnabled(false);
		marginCheck.setEnabled(false);
		previousMarginPercent.setEnabled(false);
		previousGrossCost.setEnabled(false);
		previousFixedCost.setEnabled(false);
		previousCostPrice.setEnabled(false);
		previousSalePrice.setEnabled(false);
		previousSalePriceIva.setEnabled(false);
		FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.addRow("Artículo:", codeField, 2);
		p.addLabel("  Serie:");
		p.addField(seriesField);
		p.addRow("Nombre:", nameField, 2);
		p.addRow("IVA:", ivaField, 2);
		p.addLabel("%  Margen:");
		p.addField(previousMarginPercent);
		p.addLabel("%  ");
		p.addField(marginCheck);
		p.addSpace(8);
		p.addRow("Coste bruto:", previousGrossCost, 2);
		p.addRow("Coste fijo:", previousFixedCost, 2);
		p.addLabel("  Precio coste:");
		p.addField(previousCostPrice);
		p.addSpace(8);
		p.addSeparator();
		p.addSectionLabel("Anterior:");
		p.addSectionLabel("Calculado:");
		p.nextRow();
		p.addLabeledRow("Precio venta:", previousSalePrice);
		p.addTrailingField(salePrice);
		p.addLabeledRow("'' IVA incluido:", previousSalePriceIva);
		p.addTrailingField(salePriceIva);
		getContentPane().add(p);
	}

	/**
	 * Must be called off the event dispatch thread because of invokeAndWait.
	 */
	final void loadArticle(String code, String desc, String series, BigDecimal fixedCost,
		BigDecimal iva, int pricingMode, boolean marginSales, BigDecimal previousMargin, BigDecimal previousSalePrice,
		BigDecimal previousSalePriceIva, BigDecimal costPrice, BigDecimal originalSalePrice, boolean ivaIncluded)
		throws InterruptedException, InvocationTargetException {
		this.pricingMode = pricingMode;
		this.originalSalePrice = originalSalePrice;
		this.ivaIncluded = ivaIncluded;
		ivaField.setValue((Object) iva);
		marginCheck.setSelected(marginSales);
		// Set before anything else can fail, so the dialog counts as cancelled until saveChanges
		// completes.
		form.cancelled = true;
		codeField.setText(code);
		nameField.setText(desc);
		seriesField.setText(series);
		// The costPrice argument fills the gross cost field; the cost price shown is that plus
		// fixed cost, for example 8.00 + 0.50 = 8.50.
		previousGrossCost.setValue((Object) costPrice);
		previousFixedCost.setValue((Object) fixedCost);
		previousCostPrice.setValue((Object) costPrice.add(fixedCost));
		this.previousSalePriceIva.setValue((Object) previousSalePriceIva);
		// The calculated VAT price starts as the previous one and stays so if updateIvaPrice finds
		// no new sale price.
		salePriceIva.setValue((Object) previousSalePriceIva);
		previousMarginPercent.setValue((Object) previousMargin);
		this.previousSalePrice.setValue((Object) previousSalePrice);
		EventQueue.invokeAndWait(() -> {		
			try {
				reload();
				updateView();
			} catch (AssertionError | Exception ex) {
				showError(ex);
			}
		});
	}
	
	@Override
	public void reload() {
		// Clearing the last price forces updateIvaPrice to recompute even when the new sale price
		// equals the old one.
		lastComputedSalePrice = null;
		computeSalePrice();
		FormUtils.markUnchanged(salePrice);
	}

	private void computeSalePrice() {
		if (ivaIncluded) {
			// With ivaIncluded the price comes from cost price, margin mode and margin; the
			// previous sale price is passed along as well.
			BigDecimal costPrice = previousGrossCost.getValue().add(previousFixedCost.getValue());
			salePrice.setValue((Object) ArticlePricing.computePrice(marginCheck.isSelected(), pricingMode,
				costPrice, previousMarginPercent.getValue(), previousSalePrice.getValue()));
		} else {
			salePrice.setValue((Object) originalSalePrice);
		}
		updateIvaPrice();
	}
 
	private void updateIvaPrice() {
		BigDecimal price = salePrice.getValue();
		if (!ObjectEquality.isEqual(price, lastComputedSalePrice)) {
			// The VAT-included price is derived through ArticlePricing.addVat with the IVA field
			// and a scale argument of 2.
			salePriceIva.setValue((Object) ArticlePricing.addVat(price, ivaField.getValue(), 2));
			lastComputedSalePrice = price;
		}
	}

	@Override
	@SneakyThrows
	public void saveChanges() {
		try (PreparedStatement ps = form.connection.prepareStatement(
			"SELECT EXCLUSIVE PVENTA,PVENTAIVA FROM ARTSERIES WHERE ARTICULO=? AND SERIE=?")) {
			ps.setObject(1, codeField.getObject());
			ps.setObject(2, seriesField.getObject());
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new SQLException("El artículo ha sido modificado por otro usuario.");
			}
			BigDecimal oldPrice = previousSalePrice.getValue();
			BigDecimal oldPriceIva = previousSalePriceIva.getValue();
			// compareTo treats prices differing only in scale, such as 5.0 and 5.00, as equal.
			if (oldPrice.compareTo(rs.getBigDecimal("PVENTA")) != 0
				|| oldPriceIva.compareTo(rs.getBigDecimal("PVENTAIVA")) != 0) {
				throw new SQLException("El artículo ha sido modificado por otro usuario.");
			}
		}
		try (PreparedStatement ps = form.connection.prepareStatement(
			"UPDATE ARTSERIES SET PVENTA=?,PVENTAIVA=?,PVENTAPDT=FALSE WHERE ARTICULO=? AND SERIE=?")) {
			int i = 0;
			ps.setObject(++i, salePrice.getValue());
			ps.setObject(++i, salePriceIva.getValue());
			ps.setObject(++i, codeField.getObject());
			ps.setObject(++i, seriesField.getObject());
			// Zero updated rows means the row vanished after the check and is reported like any
			// concurrent change.
			if (ps.executeUpdate() == 0) {
				throw new SQLException("El artículo ha sido modificado por otro usuario.");
			}
		}
		form.cancelled = false;
	}
}
