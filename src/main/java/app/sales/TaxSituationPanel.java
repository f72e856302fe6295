/*
 * Builds note 9 of the annual report. It has an income tax table whose rows are chained by
 * bindings from accounting profit down to the amount to pay or refund, a fixed explanatory text,
 * and a comparative table of balances with public administrations for the current and previous
 * year. The constructor stores the texts on the report and registers each binding. The gross quota
 * is the only row computed by a formula, through computeQuota; every other derived row is a bound
 * total. The chain runs from taxable base to total base, gross quota, net quota and quota payable.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Supplier;

final class TaxSituationPanel extends NoteSection {

	final AnnualReport owner;

	TaxSituationPanel(AnnualReport owner) {
		super(owner, "9. Situación fiscal");

		this.owner = owner;

		/* Impuesto sobre beneficios */

		owner.incomeTaxText = addText("ImpuestoBeneficios", "9.1. Impuestos sobre beneficios",
				"La conciliación del importe neto de ingresos y gastos del " +
				"ejercicio, con la base imponible del impuesto sobre beneficios, " +
				"se resume en la siguiente tabla.");

		FormPanel2 pBase = newTable();
		addAmountRow(pBase, "Resultado contable antes de impuestos:", owner.profitBeforeTax);
		addAmountRow(pBase, "(+/-) Diferencias permanentes:", owner.permanentDifferences);
		addAmountRow(pBase, "(+/-) Diferencias temporarias:", owner.temporaryDifferences);
		addAmountRow(pBase, "(+/-) Otros ajustes:", owner.otherAdjustments);
		addAmountRow(pBase, "Base imponible (resultado fiscal):", owner.taxableBase);
		addAmountRow(pBase, "Compensación bases imponibles negativas periodos anteriores:", owner.lossCompensation);
		addAmountRow(pBase, "Base imponible (total):", owner.totalTaxableBase);
		addAmountRow(pBase, "%:", owner.taxRate);
		addAmountRow(pBase, "Cuota íntegra:", owner.grossQuota);
		addAmountRow(pBase, "Deducciones/bonificaciones:", owner.deductions);
		addAmountRow(pBase, "Cuota líquida:", owner.netQuota);
		addAmountRow(pBase, "Retenciones y pagos a cuenta:", owner.withholdings);
		addAmountRow(pBase, "Cuota a ingresar/devolver:", owner.quotaPayable);
		addBlock(pBase);

		// As in every bindTotal here, the first element is the total of the others. The fiscal
		// base combines accounting profit with the three adjustment rows.
		owner.bindTotal(new DecimalField[]{owner.taxableBase, owner.profitBeforeTax,
				owner.permanentDifferences, owner.temporaryDifferences, owner.otherAdjustments});
		// The total base combines the fiscal base with the loss compensation row.
		owner.bindTotal(new DecimalField[]{owner.totalTaxableBase, owner.taxableBase,
				owner.lossCompensation});
		// The gross quota is recomputed from total base and rate, which follow the target field in
		// the array. For example, a base of 10000.00 at rate 25 gives 10000.00 × 25 / 100 =
		// 2500.00.
		owner.bindFormula((Supplier<BigDecimal>) this::computeQuota, new DecimalField[]{
				owner.grossQuota, owner.totalTaxableBase, owner.taxRate});
		// The net quota combines the gross quota with deductions, and the next binding combines
		// the net quota with withholdings.
		owner.bindTotal(new DecimalField[]{owner.netQuota, owner.grossQuota, owner.deductions});
		owner.bindTotal(new DecimalField[]{owner.quotaPayable, owner.netQuota, owner.withholdings});

		addBlock(owner.incomeTaxInfoText = owner.createText("ImpuestoBeneficiosInfo", "Información adicional sobrel el " +
				"impuestos sobre beneficios",
				"No existen créditos fiscales.\n\n" +
				"No existen incentivos fiscales.\n\n" +
				"No se han realizado provisiones para el impuesto sobre " +
				"beneficios.\n\n" +
				"No se han dado contingencias legales que afectan al " +
				"impuesto sobre beneficios por cambio de gravamen.\n\n" +
				"La sociedad no ha acogido una renta a la deducción por " +
				"reinversión de beneficios.\n\n" +
				"La sociedad se acoge a los incentivos fiscales otorgados a " +
				"las empresas de reducida dimensión.\n\n" +
				"La sociedad no tiene activos o pasivos por diferencias " +
				"temporarias no registradas en el balance.\n\n" +
				"No se dan las circunstancias oportunas para activar en el " +
				"balance los activos o pasivos por diferencias temporarias."));

		/* Otros tributos */

		owner.otherTaxesText = addText("OtrosTributos", "9.2. Otros tributos",
				"La composición de los saldos corrientes con las " +
				"Administraciones Públicas es la siguiente.");

		FormPanel2 pOtros = newTable();
		// The year header sits over the two value columns, and each comparative row places the
		// current field and then its Prev field.
		addYearHeader(pOtros, "");
		addComparativeRow(pOtros, "Hacienda Pública deudora por IVA:", owner.vatReceivable, owner.vatReceivablePrev);
		addComparativeRow(pOtros, "Hacienda Pública deudora por subvenciones concedidas:", owner.grantsReceivable, owner.grantsReceivablePrev);
		addComparativeRow(pOtros, "Hacienda Pública deudora por devolución de impuestos:", owner.taxRefundsReceivable, owner.taxRefundsReceivablePrev);
		addComparativeRow(pOtros, "Hacienda Pública acreedora por IVA:", owner.vatPayable, owner.vatPayablePrev);
		addComparativeRow(pOtros, "Hacienda Pública acreedora por retenciones:", owner.withholdingsPayable, owner.withholdingsPayablePrev);
		addComparativeRow(pOtros, "Hacienda Pública acreedora por impuesto de sociedades:", owner.corporateTaxPayable, owner.corporateTaxPayablePrev);
		addComparativeRow(pOtros, "Hacienda Pública acreedora por subvenciones a reintegrar:", owner.grantsRefundable, owner.grantsRefundablePrev);
		addComparativeRow(pOtros, "TOTAL:", owner.taxTotal, owner.taxTotalPrev);

		addBlock(pOtros);

		// The current and previous totals are bound separately, each over its own column of seven
		// balances.
		owner.bindTotal(new DecimalField[]{owner.taxTotal, owner.vatReceivable, owner.grantsReceivable,
				owner.taxRefundsReceivable, owner.vatPayable, owner.withholdingsPayable,
				owner.corporateTaxPayable, owner.grantsRefundable});
		owner.bindTotal(new DecimalField[]{owner.taxTotalPrev, owner.vatReceivablePrev,
				owner.grantsReceivablePrev, owner.taxRefundsReceivablePrev, owner.vatPayablePrev,
				owner.withholdingsPayablePrev, owner.corporateTaxPayablePrev, owner.grantsRefundablePrev});
	}

	/**
	 * amountOf reads both fields. The product is divided by one hundred because the rate is a
	 * percentage, then rounded half-up to two decimals. For example, 1234.56 at 15 gives 18518.40
	 * / 100 = 185.184, which rounds to 185.18.
	 */
	private BigDecimal computeQuota() {
		return owner.amountOf(owner.totalTaxableBase).multiply(owner.amountOf(owner.taxRate))
				.divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
	}
}
