/*
 * Builds note 7 of the annual report: a text block, a debt maturity table, then two more text
 * blocks. Each debt category comes from the report as a seven-element DecimalField array. Index 0
 * holds the row total, and indices 1 to 6 hold years 1 to 5 and "more than 5". Totals are wired in
 * two directions: each category's index 0 totals its own year buckets, and each element of
 * totalDebts totals the seven categories at the same index.
 */
package app.sales;

import javax.swing.JLabel;

final class FinancialLiabilitiesPanel extends NoteSection {

	FinancialLiabilitiesPanel(AnnualReport owner) {
		super(owner, "7. Pasivos financieros");

		/* Vencimiento deudas */

		addBlock(owner.debtMaturityText = owner.createText("VencimientoDeudas", "Vencimiento deudas",
				"a) El vencimiento de las deudas al cierre del ejercicio actual " +
				"se detalla en la siguiente tabla."));

		FormPanel2 pDeudas = newTable();
		// A six-column header goes above the year columns, followed by an empty title cell. The
		// next row carries seven column titles: 1 to 5, "Más de 5" and TOTAL.
		addHeader(pDeudas, "Vencimiento en años", 6);
		addTitleCell(pDeudas, "");
		pDeudas.newRow();
		for (int i = 1; i < 6; i++)
			addColumnTitle(pDeudas, Integer.toString(i));
		addColumnTitle(pDeudas, "Más de 5");
		addColumnTitle(pDeudas, "TOTAL");

		pDeudas.newRow();
		// Each category label spans all seven columns on its own row. addDebtRow ends the amount
		// row itself, so no newRow call follows it.
		addSpanning(pDeudas, new JLabel("Deudas con entidades de crédito:"), 7);
		pDeudas.newRow();
		addDebtRow(pDeudas, owner.bankDebts);
		addSpanning(pDeudas, new JLabel("Acreedores por arrendamiento financiero:"), 7);
		pDeudas.newRow();
		addDebtRow(pDeudas, owner.financeLeaseDebts);
		addSpanning(pDeudas, new JLabel("Otras deudas:"), 7);
		pDeudas.newRow();
		addDebtRow(pDeudas, owner.otherDebts);
		addSpanning(pDeudas, new JLabel("Deudas con empresas del grupo y asociadas:"), 7);
		pDeudas.newRow();
		addDebtRow(pDeudas, owner.groupDebts);
		addSpanning(pDeudas, new JLabel("Deudas a corto plazo:"), 7);
		pDeudas.newRow();
		addDebtRow(pDeudas, owner.shortTermDebts);
		addSpanning(pDeudas, new JLabel("Proveedores:"), 7);
		pDeudas.newRow();
		addDebtRow(pDeudas, owner.suppliers);
		addSpanning(pDeudas, new JLabel("Otros acreedores:"), 7);
		pDeudas.newRow();
		addDebtRow(pDeudas, owner.otherCreditors);
		addSpanning(pDeudas, new JLabel("TOTAL:"), 7);
		pDeudas.newRow();
		addDebtRow(pDeudas, owner.totalDebts);

		// As the column arrays built below show, the first element passed to bindTotal is the
		// total of the rest. Here that makes index 0 of each category the total of its six year
		// buckets.
		owner.bindTotal(owner.bankDebts);
		owner.bindTotal(owner.financeLeaseDebts);
		owner.bindTotal(owner.otherDebts);
		owner.bindTotal(owner.groupDebts);
		owner.bindTotal(owner.shortTermDebts);
		owner.bindTotal(owner.suppliers);
		owner.bindTotal(owner.otherCreditors);
		// For each index i, totalDebts[i] totals the seven categories at i. At i = 0 it totals the
		// row totals, which gives the grand total.
		for (int i = 0; i < owner.totalDebts.length; i++)
			owner.bindTotal(new DecimalField[]{owner.totalDebts[i], owner.bankDebts[i],
					owner.financeLeaseDebts[i], owner.otherDebts[i], owner.groupDebts[i],
					owner.shortTermDebts[i], owner.suppliers[i], owner.otherCreditors[i]});

		addBlock(pDeudas);

		/* Deudas garantía real */

		addBlock(owner.securedDebtText = owner.createText("DeudasGarantiaReal", "Deudas congarantía real",
				"b) No existen deudas con garantía real"));

		/* Impagos préstamos */

		addBlock(owner.loanDefaultText = owner.createText("ImpagosPrestamos", "Impagos sobre préstamos",
				"c) No existen impagos sobre los préstamos pendientes de pago " +
				"ni en el ejercicio actual ni en el anterior."));
	}

	/* El total (posición 0) se muestra en la última columna */
	private void addDebtRow(FormPanel2 p, DecimalField[] f) {
		// Each debt array holds the total plus six year buckets.
		assert (f.length == 7);

		// Year buckets go first so they line up under the year titles, and index 0 then fills the
		// TOTAL column. For example, f = [100, 10, 20, 30, 0, 0, 40] shows 10 20 30 0 0 40 100.
		for (int i = 1; i < f.length; i++)
			addField(p, f[i]);
		addField(p, f[0]);
		p.newRow();
	}
}
