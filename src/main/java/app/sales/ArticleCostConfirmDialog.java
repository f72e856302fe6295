/*
 * Shows an article's stored costs and its five rate margins and prices beside editable
 * recalculated values, and writes the confirmed values back. loadArticle fills both columns. Then,
 * on the event thread, it resets valueMap and runs computeSalePrices. After that, update hooks on
 * the gross cost, VAT-included price and rate fields rerun the same method on every edit.
 * computeSalePrices refreshes the cost price and, when ratesEnabled is set, walks every rate
 * through recalculateRate, which compares each field with the snapshot in valueMap to decide what
 * to recompute. saveChanges locks and rereads the article row, rejects the save if it no longer
 * matches the previous values, then calls FRM_ARTICULOS; form.cancelled stays true from loading
 * until that save succeeds.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.ObjectEquality;
import lib.util.ThrowingRunnable;
import lib.util.XMap;
import lombok.SneakyThrows;

class ArticleCostConfirmDialog extends BaseDialog {

	private TextField codeField = new TextField(15);
	private TextField nameField = new TextField(45);
	private CheckBox marginCheck = new CheckBox("Márgenes sobre venta");
	private DecimalField ivaField = new DecimalField(3, 1);
	/**
	 * The previous* fields are read-only copies of the loaded values, and saveChanges uses them as
	 * the expected database contents.
	 */
	private DecimalField previousGrossCost = new DecimalField(6);
	private DecimalField previousFixedCost = new DecimalField(6);
	private DecimalField previousCostPrice = new DecimalField(6);
	private DecimalField[] previousMargins = new DecimalField[5];
	private DecimalField[] previousSalePrices = new DecimalField[5];
	private DecimalField previousSalePriceIva = new DecimalField(9, 2);
	/**
	 * grossCost and the calculated* fields hold the working values that recalculation fills and
	 * saveChanges sends.
	 */
	private DecimalField grossCost = new DecimalField(6);
	private DecimalField calculatedFixedCost = new DecimalField(6);
	private DecimalField calculatedCostPrice = new DecimalField(6, false);
	private DecimalField[] calculatedMargins = new DecimalField[5];
	private DecimalField[] calculatedSalePrices = new DecimalField[5];
	private DecimalField calculatedSalePriceIva = new DecimalField(9, 2, false);
	/**
	 * The original* values come from loadArticle; reload restores them, and recalculateRate
	 * compares against them to leave rate 1 as loaded.
	 */
	private BigDecimal originalGrossCost;
	private BigDecimal originalSalePrice;
	private boolean ratesDisabled;
	/**
	 * Passed unchanged, with the margin checkbox, to ArticlePricing.computePrice.
	 */
	private int pricingMode;
	private BigDecimal originalRateSalePrice;
	/**
	 * Copied from the ivaIncluded argument; when false, computeSalePrices stops after the cost
	 * price and saveChanges sends only code and gross cost.
	 */
	private boolean ratesEnabled;
	/**
	 * Last values seen by recalculateRate under COSTEBRUTO, PVENTAIVA, PVENTA0-4 and MARGEN0-4; it
	 * is reset before each fresh computation in loadArticle and reload.
	 */
	private FieldMap valueMap = new FieldMap();
	/**
	 * Supplies the connection for both SQL steps and the cancelled flag the caller reads after the
	 * dialog.
	 */
	final ArticleFormRunner form;

	ArticleCostConfirmDialog(ArticleFormRunner fm, AppContext app, String title) {
		super(app, title + " - Confirmación");
		form = fm;
		valueMap.register("COSTEBRUTO");
		valueMap.register("PVENTAIVA");
		setFieldTitle(grossCost, "Coste bruto");
		setFieldTitle(calculatedSalePriceIva, "Precio venta IVA incluido");
		// One method reference serves every hook, so any edited field reruns the full
		// recomputation of all rates.
		ThrowingRunnable onWorkingDataChanged = this::computeSalePrices;
		addUpdateHook(grossCost, onWorkingDataChanged);
		addUpdateHook(calculatedSalePriceIva, onWorkingDataChanged);
		// Keys here use the 0-based index, while saveChanges maps rate i to the 1-based columns
		// MARGEN(i+1) and PVENTA(i+1).
		for (int i = 0; i < 5; i++) {
			previousMargins[i] = new DecimalField(5, 2);
			previousSalePrices[i] = new DecimalField(6);
			calculatedMargins[i] = new DecimalField(5, 2, false);
			calculatedSalePrices[i] = new DecimalField(6, false);
			valueMap.register("PVENTA" + i);
			valueMap.register("MARGEN" + i);
			setFieldTitle(calculatedSalePrices[i], "Precio venta tarifa " + (i + 1));
			addUpdateHook(calculatedMargins[i], onWorkingDataChanged);
			addUpdateHook(calculatedSalePrices[i], onWorkingDataChanged);
		}
		buildLayout();
	}

	/**
	 * Disables every display-only field; the calculated rate fields and VAT price are enabled or
	 * disabled later by loadArticle.
	 */
	private void buildLayout() {
		codeField.setEnabled(false);
		nameField.setEnabled(false);
		ivaField.setEnabled(false);
		marginCheck.setEnabled(false);
		previousGrossCost.setEnabled(false);
		previousFixedCost.setEnabled(false);
		calculatedFixedCost.setEnabled(false);
		previousCostPrice.setEnabled(false);
		calculatedCostPrice.setEnabled(false);
		previousSalePriceIva.setEnabled(false);
		for (int i = 0; i < previousMargins.length; i++) {
			previousMargins[i].setEnabled(false);
			previousSalePrices[i].setEnabled(false);
		}
		FormPanel2 f = new FormPanel2();
		f.setBorder(new FormBorder());
		f.addWideRow("Artículo:", codeField);
		f.addLabel("  IVA:");
		f.addField(ivaField);
		f.addLabel("%  ");
		f.addField(marginCheck);
		f.addWideRow("Nombre:", nameField);
		FormPanel2 p = new FormPanel2();
		p.beginGrid();
		// The grid has a previous block on the left and a calculated block on the right; each row
		// below pairs the same quantity across both.
		p.addCell("Precios anteriores", 3, 2, 2);
		p.addCell("Precios calculados", 3, 2, 2);
		p.nextRow();
		p.addCell("Coste bruto:", 2, 2, 2);
		p.addFieldCell(previousGrossCost, 2, 2);
		p.addCell("Coste bruto:", 2, 2, 2);
		p.addFieldCell(grossCost, 2, 2);
		p.nextRow();
		p.addCell("Coste fijo:", 2, 2, 2);
		p.addFieldCell(previousFixedCost, 2, 2);
		p.addCell("Coste fijo:", 2, 2, 2);
		p.addFieldCell(calculatedFixedCost, 2, 2);
		p.nextRow();
		p.addCell("Precio coste:", 2, 2, 2);
		p.addFieldCell(previousCostPrice, 2, 2);
		p.addCell("Precio coste:", 2, 2, 2);
		p.addFieldCell(calculatedCostPrice, 2, 2);
		p.nextRow();
		p.addLabelCell(" Tarifa ", 2, 2);
		p.addLabelCell("  % Margen  ", 2, 2);
		p.addLabelCell("Precio venta", 2, 2);
		p.addLabelCell("  Tarifa  ", 2, 2);
		p.addLabelCell("  % Margen  ", 2, 2);
		p.addLabelCell("Precio venta", 2, 2);
		p.nextRow();
		p.addLabelCell("1", 2, 2);
		p.addFieldCell(previousMargins[0], 1, 2);
		p.addFieldCell(previousSalePrices[0], 2, 1);
		p.addLabelCell("1", 2, 2);
		p.addFieldCell(calculatedMargins[0], 1, 2);
		p.addFieldCell(calculatedSalePrices[0], 2, 1);
		p.nextRow();
		// The VAT-included price sits under rate 1 and is again labelled 1, because
		// recalculateRate derives it from rate 1's price.
		p.addLabelCell("1", 2, 2);
		p.addLabelCell("  IVA incluido:  ", 2, 2);
		p.addFieldCell(previousSalePriceIva, 2, 1);
		p.addLabelCell("1", 2, 2);
		p.addLabelCell("  IVA incluido:  ", 2, 2);
		p.addFieldCell(calculatedSalePriceIva, 2, 1);
		p.nextRow();
		p.addLabelCell("2", 2, 2);
		p.addFieldCell(previousMargins[1], 1, 1);
		p.addFieldCell(previousSalePrices[1], 2, 1);
		p.addLabelCell("2", 2, 2);
		p.addFieldCell(calculatedMargins[1], 1, 1);
		p.addFieldCell(calculatedSalePrices[1], 2, 1);
		p.nextRow();
		p.addLabelCell("3", 2, 2);
		p.addFieldCell(previousMargins[2], 1, 1);
		p.addFieldCell(previousSalePrices[2], 2, 1);
		p.addLabelCell("3", 2, 2);
		p.addFieldCell(calculatedMargins[2], 1, 1);
		p.addFieldCell(calculatedSalePrices[2], 2, 1);
		p.nextRow();
		p.addLabelCell("4", 2, 2);
		p.addFieldCell(previousMargins[3], 1, 1);
		p.addFieldCell(previousSalePrices[3], 2, 1);
		p.addLabelCell("4", 2, 2);
		p.addFieldCell(calculatedMargins[3], 1, 1);
		p.addFieldCell(calculatedSalePrices[3], 2, 1);
		p.nextRow();
		p.addLabelCell("5", 2, 2);
		p.addFieldCell(previousMargins[4], 1, 2);
		p.addFieldCell(previousSalePrices[4], 2, 2);
		p.addLabelCell("5", 2, 2);
		p.addFieldCell(calculatedMargins[4], 1, 2);
		p.addFieldCell(calculatedSalePrices[4], 2, 2);
		JPanel q = new JPanel(new BorderLayout());
		q.add(f, BorderLayout.NORTH);
		q.add(p, BorderLayout.CENTER);
		getContentPane().add(q);
	}

	/**
	 * Must run off the event dispatch thread, because EventQueue.invokeAndWait cannot be called
	 * from it.
	 */
	final void loadArticle(String code, String desc, BigDecimal previousGross, BigDecimal fixedCost, BigDecimal iva,
		int pricingMode, boolean salesMargin, boolean ivaIncluded, BigDecimal[] margins,
		BigDecimal[] salePrices, BigDecimal ivaPrice, BigDecimal originalGrossCost,
		BigDecimal originalRateSalePrice, BigDecimal originalSalePrice, boolean ratesDisabled)
		throws InterruptedException, InvocationTargetException {
		this.pricingMode = pricingMode;
		this.originalGrossCost = originalGrossCost;
		this.originalSalePrice = originalSalePrice;
		this.ratesDisabled = ratesDisabled;
		ivaField.setValue((Object) iva);
		marginCheck.setSelected(salesMargin);
		ratesEnabled = ivaIncluded;
		// Marked cancelled up front, so closing without a successful saveChanges reports a
		// cancellation.
		form.cancelled = true;
		this.originalRateSalePrice = originalRateSalePrice;
		codeField.setText(code);
		nameField.setText(desc);
		previousGrossCost.setValue((Object) previousGross);
		grossCost.setValue((Object) originalGrossCost);
		previousFixedCost.setValue((Object) fixedCost);
		calculatedFixedCost.setValue((Object) fixedCost);
		// Previous cost price is previous gross plus fixed cost, for example 10.00 + 1.50 = 11.50;
		// the calculated one starts from originalGrossCost instead.
		previousCostPrice.setValue((Object) previousGross.add(fixedCost));
		calculatedCostPrice.setValue((Object) originalGrossCost.add(fixedCost));
		previousSalePriceIva.setValue((Object) ivaPrice);
		calculatedSalePriceIva.setValue((Object) ivaPrice);
		// The calculated VAT price, margins and sale prices are editable only when ivaIncluded is
		// true.
		calculatedSalePriceIva.setEnabled(ivaIncluded);
		for (int i = 0; i < previousMargins.length; i++) {
			previousMargins[i].setValue((Object) margins[i]);
			previousSalePrices[i].setValue((Object) salePrices[i]);
			calculatedMargins[i].setValue((Object) margins[i]);
			calculatedMargins[i].setEnabled(ivaIncluded);
			calculatedSalePrices[i].setValue((Object) salePrices[i]);
			calculatedSalePrices[i].setEnabled(ivaIncluded);
		}
		// Unless rates are disabled, rate 1 shows the separately passed original values instead of
		// the copies just set, which is the state keepsOriginal in recalculateRate tests for.
		if (!this.ratesDisabled) {
			calculatedMargins[0].setValue((Object) originalRateSalePrice);
			calculatedSalePrices[0].setValue((Object) originalSalePrice);
		}
		// Recalculation and the field-state calls run on the event thread; markUnchanged keeps the
		// loaded gross cost from counting as a user edit.
		EventQueue.invokeAndWait(() -> {		
			valueMap.reset();
			computeSalePrices();
			FormUtils.markUnchanged(grossCost);
			updateView();
		});
	}
	
	@Override
	public void reload() {
		grossCost.setValue((Object) originalGrossCost);
		calculatedCostPrice.setValue((Object) originalGrossCost.add(previousGrossCost.getValue()));
		for (int i = 0; i < previousMargins.length; i++) {
			calculatedMargins[i].setValue(previousMargins[i].getObject());
		}
		if (!ratesDisabled) {
			calculatedMargins[0].setValue((Object) originalRateSalePrice);
			calculatedSalePrices[0].setValue((Object) originalSalePrice);
		}
		valueMap.reset();
		computeSalePrices();
		FormUtils.markUnchanged(grossCost);
	}

	/**
	 * An empty gross cost stops everything. Otherwise the cost price becomes gross plus fixed
	 * cost, for example 12.00 + 1.50 = 13.50, before any rate is touched.
	 */
	private void computeSalePrices() {
		BigDecimal gross = grossCost.getValue();
		if (gross == null) {
			return;
		}
		calculatedCostPrice.setValue((Object) gross.add(calculatedFixedCost.getValue()));
		if (!ratesEnabled) {
			return;
		}
		try {
			if (false) {
				throw (SQLException) null;
			}
			// COSTEBRUTO is stored only after all five rates, so each rate sees the same
			// costChanged result; storing it earlier would make rates 2-5 skip a cost change.
			for (int i = 0; i < 5; i++) {
				recalculateRate(i);
			}
			valueMap.put("COSTEBRUTO", gross);
		} catch (SQLException ex) {
			showError(ex);
		}
	}

	private void recalculateRate(int rateIndex) {
		// First rate still holds the values it was opened with: keep its price
		boolean keepsOriginal = !ratesDisabled && rateIndex == 0
			&& ObjectEquality.isEqual(grossCost.getObject(), originalGrossCost)
			&& ObjectEquality.isEqual(calculatedMargins[0].getObject(), originalRateSalePrice)
			&& ObjectEquality.isEqual(calculatedSalePrices[0].getObject(), originalSalePrice);
		// Both change tests compare against the snapshot from the previous pass, not against the
		// loaded values.
		boolean costChanged = !ObjectEquality.isEqual(grossCost.getObject(), valueMap.get("COSTEBRUTO"));
		boolean marginChanged = !ObjectEquality.isEqual(calculatedMargins[rateIndex].getObject(), valueMap.get("MARGEN" + rateIndex));
		// A rate's price is recomputed from cost price and its margin only when cost or that
		// rate's margin moved, so a price typed directly stays; if only rate 3's margin changed,
		// only rate 3 is repriced.
		if (!keepsOriginal && (costChanged || marginChanged)) {
			BigDecimal costPrice = grossCost.getValue().add(calculatedFixedCost.getValue());
			calculatedSalePrices[rateIndex].setValue((Object) ArticlePricing.computePrice(marginCheck.isSelected(), pricingMode,
				costPrice, calculatedMargins[rateIndex].getValue(), calculatedSalePrices[rateIndex].getValue()));
		}
		// Rate 1 also drives the VAT-included price, which is refreshed when its price changed by
		// any route, including direct typing.
		if (rateIndex == 0) {
			BigDecimal price = calculatedSalePrices[0].getValue();
			if (costChanged || marginChanged || !ObjectEquality.isEqual(price, valueMap.getDecimal("PVENTA0"))) {
				BigDecimal iva = ivaField.getValue();
				// A cleared rate 1 price clears the VAT-included price instead of calling addVat.
				if (price == null) {
					calculatedSalePriceIva.setValue((Object) null);
				} else {
					calculatedSalePriceIva.setValue((Object) ArticlePricing.addVat(price, iva, 2));
				}
			}
			// The VAT price is recorded even when not recomputed, so an edited VAT price is not
			// treated as new on the next pass.
			valueMap.put("PVENTAIVA", calculatedSalePriceIva.getObject());
		}
		valueMap.put("MARGEN" + rateIndex, calculatedMargins[rateIndex].getObject());
		valueMap.put("PVENTA" + rateIndex, calculatedSalePrices[rateIndex].getObject());
	}

	@Override
	@SneakyThrows
	public void saveChanges() {
		// Builds SELECT EXCLUSIVE COSTEBRUTO,PVENTAIVA,MARGEN1,PVENTA1 … MARGEN5,PVENTA5 for the
		// article row.
		StringBuilder q = new StringBuilder();
		q.append("SELECT EXCLUSIVE COSTEBRUTO,PVENTAIVA");
		for (int i = 1; i <= 5; i++) {
			q.append(",MARGEN" + i + ",PVENTA" + i);
		}
		q.append(" FROM ARTICULOS WHERE CODIGO=?");
		try (PreparedStatement ps = form.connection.prepareStatement(q.toString())) {
			ps.setObject(1, codeField.getObject());
			ResultSet rs = ps.executeQuery();
			// A missing row is reported with the same concurrent-modification message as a changed
			// one.
			if (!rs.next()) {
				throw new SQLException("El artículo ha sido modificado por otro usuario.");
			}
			BigDecimal oldGrossCost = previousGrossCost.getValue();
			BigDecimal oldSalePrice = previousSalePriceIva.getValue();
			// compareTo ignores scale, so 10.0 and 10.00 count as equal; the rate columns are
			// checked with ObjectEquality.isEqual instead.
			if (rs.getBigDecimal("COSTEBRUTO").compareTo(oldGrossCost) != 0
				|| rs.getBigDecimal("PVENTAIVA").compareTo(oldSalePrice) != 0) {
				throw new SQLException("El artículo ha sido modificado por otro usuario.");
			}
			for (int i = 1; i <= 5; i++) {
				BigDecimal oldMargin = previousMargins[i - 1].getValue();
				BigDecimal oldPrice = previousSalePrices[i - 1].getValue();
				if (!ObjectEquality.isEqual(rs.getBigDecimal("MARGEN" + i), oldMargin)
					|| !ObjectEquality.isEqual(rs.getBigDecimal("PVENTA" + i), oldPrice)) {
					throw new SQLException("El artículo ha sido modificado por otro usuario.");
				}
			}
		}
		// The record always carries code and gross cost; margins, prices and the VAT price go in
		// only when ratesEnabled is true.
		try (PreparedStatement ps = form.connection.prepareStatement("CALL FRM_ARTICULOS ('UPDATE',?)")) {
			XMap record = new XMap();
			record.put("CODIGO", codeField.getObject());
			record.put("COSTEBRUTO", grossCost.getObject());
			if (ratesEnabled) {
				record.put("PVENTAIVA", calculatedSalePriceIva.getObject());
				for (int i = 0; i < 5; i++) {
					record.put("MARGEN" + (i + 1), calculatedMargins[i].getObject());
					record.put("PVENTA" + (i + 1), calculatedSalePrices[i].getObject());
				}
			}
			ps.setObject(1, record);
			ps.executeUpdate();
		}
		// Reached only when both statements succeed; any SQLException leaves cancelled true.
		form.cancelled = false;
	}
}
