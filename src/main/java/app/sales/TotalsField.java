package app.sales;

import java.awt.Color;
import java.math.BigDecimal;

import javax.swing.UIManager;

import lib.util.ObjectHolder;

/**
 * Campo decimal de sólo lectura que muestra la diferencia entre un importe y la suma de otros tres.
 */
public class TotalsField extends DecimalField {

	private DecimalField linkedField;

	// Crea un nuevo campo de totales no enlazado con otro campo
	public TotalsField() {

		super(9, 2);
		setEnabled(false);
	}

	// Crea un nuevo campo y lo enlaza con otro campo al que escribir la suma calculada
	public TotalsField(DecimalField linkedField) {

		this();
		this.linkedField = linkedField;
		this.linkedField.setEnabled(false);
	}

	/**
	 * Negative values are drawn in the negative colour; a null value leaves the current colour
	 * unchanged.
	 */
	@Override
	public void setDecimal(BigDecimal value) {

		if (value != null) {
			setDisabledTextColor(value.signum() < 0 ? FormUtils.NEGATIVE_COLOR : (Color) UIManager.get("TextField.inactiveForeground"));
		}
		super.setDecimal(value);
	}

	// Muestra el primer importe menos la suma de los otros tres y escribe esa suma en el campo enlazado
	private void recalculate(BigDecimal totals, BigDecimal iva1, BigDecimal iva2, BigDecimal iva3) {
		BigDecimal taxes = null;
		BigDecimal diff = null;

		if (iva1 != null && iva2 != null && iva3 != null)
			taxes = iva1.add(iva2).add(iva3);
		if (totals != null && taxes != null)
			diff = totals.subtract(taxes);
		if (linkedField != null)
			linkedField.setObject(taxes);
		setDecimal(diff);
	}

	// Recalcula con los valores de los cuatro campos
	public void recalculateFrom(ObjectHolder totals, ObjectHolder base, ObjectHolder iva, ObjectHolder surcharge) {

		recalculate((BigDecimal) totals.getObject(), (BigDecimal) base.getObject(), (BigDecimal) iva.getObject(),
				(BigDecimal) surcharge.getObject());
	}

	// Sin valor en portsIva recalcula con los cuatro primeros campos;
	// si no, con los de portes y embalaje, sumando iva a portsIva
	public void recalculateWithTax(ObjectHolder base, ObjectHolder iva, ObjectHolder surcharge, ObjectHolder totals,
			ObjectHolder portsBase, ObjectHolder portsIva, ObjectHolder packBase, ObjectHolder packIva) {

		// With no ports VAT, the base is used as the amount to subtract from; otherwise the ports
		// base is, with the VAT added to the ports VAT.
		if (portsIva.getObject() == null) {
			recalculate((BigDecimal) base.getObject(), (BigDecimal) iva.getObject(),
					(BigDecimal) surcharge.getObject(), (BigDecimal) totals.getObject());
		} else {
			// A null iva in this branch leaves the sum, and so the result, empty.
			BigDecimal ivaValue = (BigDecimal) iva.getObject();
			recalculate((BigDecimal) portsBase.getObject(), ivaValue == null ? null : ((BigDecimal) portsIva.getObject()).add(ivaValue),
					(BigDecimal) packBase.getObject(), (BigDecimal) packIva.getObject());
		}
	}
}
