/*
 * Supplies the first discount of a new DiscountList row: the article's discount, else its
 * family's, else zero; for example null and 5 give 5.
 */
package app.sales;

import lib.util.MutableValueHolder;

class PriceFallback extends MutableValueHolder {

    final DiscountList owner;

    PriceFallback(DiscountList owner) {
        this.owner = owner;
    }

    @Override
    public Object getObject() {
        Object ret = owner.owner.specialPrices.discount.getObject();
        if (ret == null) {
            ret = owner.owner.specialPrices.familyDiscount.getObject();
        }
        return ret == null ? Numbers.ZERO : ret;
    }
}
