/*
 * A VAT rate field that runs the base refresh and then links applyClientTariffs to the fixed VAT
 * setting. While a fixed VAT type is set, the box is disabled and forced on; once it is cleared,
 * the box is editable again.
 */
package app.sales;

import java.util.function.IntFunction;

class FixedVatToggle extends VatRateField{
    final CashRegisterSettings owner;

    FixedVatToggle(CashRegisterSettings owner, IntFunction rateFunction){
        super(rateFunction);
        this.owner = owner;
    }

    @Override
    public void refreshRate() {
        super.refreshRate();
        int fixedFlag = owner.fixedVatType.getObject() != null ? 1 : 0;
        owner.applyClientTariffs.setEnabled(fixedFlag == 0);
        if (fixedFlag != 0) {
            owner.applyClientTariffs.setSelected(true);
        }
    }

}
