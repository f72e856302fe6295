/*
 * Computes the totals of an invoice from the owner's workRow when the object is constructed. It
 * uses five positions: 0 holds the BRUTOX base, which carries no VAT, and 1 to 4 hold the bases
 * taxed at IVAPOR1 to IVAPOR4. The steps run in order: cascade the three discounts over each gross
 * base and over the equivalence bases; add the financial charge and then shipping and packing to
 * their positions; compute VAT and equivalence surcharge per position; sum everything into total.
 */
package app.sales;

import java.math.BigDecimal;

class InvoiceTotals {
  BigDecimal total;
  BigDecimal globalCharge;
  BigDecimal[] lineNetAmounts;
  BigDecimal[] vatAmounts;
  BigDecimal[] surchargeAmounts;
  BigDecimal[] equivalenceSurcharges;
  BigDecimal baseSum, discountSum, secondDiscountSum, thirdDiscountSum;

  final InvoiceGenerator owner;

  InvoiceTotals(InvoiceGenerator owner) {
    this.owner = owner;
    lineNetAmounts = new BigDecimal[5];
    vatAmounts = new BigDecimal[5];
    surchargeAmounts = new BigDecimal[5];
    equivalenceSurcharges = new BigDecimal[5];
    baseSum = discountSum = secondDiscountSum = thirdDiscountSum = Numbers.ZERO;
    BigDecimal dtocom = owner.workRow.getBigDecimal("DTOCOM");
    BigDecimal dtoesp = owner.workRow.getBigDecimal("DTOESP");
    BigDecimal dtoppag = owner.workRow.getBigDecimal("DTOPPAG");
    BigDecimal totalFinancierCost = owner.workRow.getBigDecimal("PGASFIN");
    boolean hasVat = owner.workRow.getBoolean("IVA");
    boolean reqEquiv = owner.workRow.getBoolean("REQUIV");
    BigDecimal taxWithholdingPercent = owner.workRow.getBigDecimal("PORRET");
    boolean hasVatPortes = owner.ivaPortes != null;
    // Shipping goes to position 0, which carries no VAT, when the invoice has no VAT or no
    // shipping VAT position is set. Packing uses the same rule on the next line.
    int pos1 = hasVat && hasVatPortes ? owner.ivaPortes : 0;
    boolean hasVatEmbalajes = owner.ivaEmbalajes != null;
    int pos2 = hasVat && hasVatEmbalajes ? owner.ivaEmbalajes : 0;
    BigDecimal portes = owner.workRow.getBigDecimal("PORTES");
    BigDecimal embalajes = owner.workRow.getBigDecimal("EMBALAJES");
    BigDecimal[] gross = {
        owner.workRow.getBigDecimal("BRUTOX"),
        owner.workRow.getBigDecimal("BRUTO1"), owner.workRow.getBigDecimal("BRUTO2"),
        owner.workRow.getBigDecimal("BRUTO3"), owner.workRow.getBigDecimal("BRUTO4")
    };
    BigDecimal[] genDiscounts = new BigDecimal[5];
    BigDecimal[] speDiscounts = new BigDecimal[5];
    BigDecimal[] intDiscounts = new BigDecimal[5];
    BigDecimal[] discounts = new BigDecimal[5];
    // Each discount applies to the base left after the previous one. For example, if the
    // commercial discount takes 10 from 100, the special discount is computed on 90.
    for (int pos = 0; pos <= 4; pos++) {
      BigDecimal base = gross[pos];
      genDiscounts[pos] = owner.multiplyPercent(base, dtocom);
      base = base.subtract(genDiscounts[pos]);
      speDiscounts[pos] = owner.multiplyPercent(base, dtoesp);
      base = base.subtract(speDiscounts[pos]);
      intDiscounts[pos] = owner.multiplyPercent(base, dtoppag);
      discounts[pos] = genDiscounts[pos].add(speDiscounts[pos]).add(intDiscounts[pos]);
      discountSum = discountSum.add(genDiscounts[pos]);
      secondDiscountSum = secondDiscountSum.add(speDiscounts[pos]);
      thirdDiscountSum = thirdDiscountSum.add(intDiscounts[pos]);
    }
    BigDecimal[] equivBase = {
        null, owner.workRow.getBigDecimal("BRUREC1"), owner.workRow.getBigDecimal("BRUREC2"),
        owner.workRow.getBigDecimal("BRUREC3"), owner.workRow.getBigDecimal("BRUREC4")
    };
    // Equivalence bases exist only for positions 1 to 4, and they get the same discount cascade.
    // Index 0 of surchargeAmounts stays null.
    for (int pos = 1; pos <= 4; pos++) {
      BigDecimal base = equivBase[pos];
      base = base.subtract(owner.multiplyPercent(base, dtocom));
      base = base.subtract(owner.multiplyPercent(base, dtoesp));
      base = base.subtract(owner.multiplyPercent(base, dtoppag));
      surchargeAmounts[pos] = base;
    }
    BigDecimal totalLineDiscount = Numbers.ZERO;
    for (int pos = 0; pos <= 4; pos++) {
      // The sum runs over all five positions, so despite its name this value is the total net
      // amount after discounts.
      totalLineDiscount = totalLineDiscount.add(gross[pos]).subtract(discounts[pos]);
      // netoLinea = gross - discounts
    }
    // The financial charge is the PGASFIN percentage of that net total.
    globalCharge = owner.multiplyPercent(
        totalLineDiscount,
        totalFinancierCost);
    for (int pos = 0; pos <= 4; pos++) {
      lineNetAmounts[pos] = gross[pos].subtract(discounts[pos]);
      // The whole charge is booked on position 0, so it adds to the total but gets no VAT or
      // surcharge.
      if (pos==0) {
        lineNetAmounts[pos] = lineNetAmounts[pos].add(globalCharge);
      }
      if (pos == pos1) {
        // portes apply to this VAT position
        lineNetAmounts[pos] = lineNetAmounts[pos].add(portes);
        // Position 0 never gets an equivalence base, so shipping is added to the surcharge base
        // only for positions 1 to 4.
        if (reqEquiv && pos != 0) {
          // Portes are added to equivalence surcharge IF it is not the base VAT type (which has no equivalence surcharge)
          surchargeAmounts[pos] = surchargeAmounts[pos].add(portes);
        }
      }
      if (pos == pos2) {
        lineNetAmounts[pos] = lineNetAmounts[pos].add(embalajes);
        if (reqEquiv && pos != 0) {
          surchargeAmounts[pos] = surchargeAmounts[pos].add(embalajes);
        }
      }
      // baseSum collects the net amounts, including charge, shipping and packing, only when PORRET
      // is non-zero; otherwise it stays zero. It does not enter total.
      if (taxWithholdingPercent.signum() != 0) {
        baseSum = baseSum.add(lineNetAmounts[pos]);
      }
    }
    for (int pos = 1; pos <= 4; pos++) {
      // VAT and surcharge amounts are computed only for positions 1 to 4. Without REQUIV the
      // surcharge is zero for each of them.
      vatAmounts[pos] = owner.multiplyPercent(lineNetAmounts[pos], owner.workRow.getBigDecimal("IVAPOR" + pos));
      equivalenceSurcharges[pos] = reqEquiv ? owner.multiplyPercent(surchargeAmounts[pos], owner.reqEquivPercents[pos]) : Numbers.ZERO;
    }
    // total is net position 0, plus the net, VAT and surcharge of each taxed position.
    total = lineNetAmounts[0];
    for (int i = 1; i <= 4; i++) {
      total = total.add(lineNetAmounts[i]).add(vatAmounts[i]).add(equivalenceSurcharges[i]);
    }
  }

}
