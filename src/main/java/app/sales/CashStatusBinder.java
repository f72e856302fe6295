/*
 * Receives the CERRADA value of the cash query. A null value shows empty status, true shows
 * "Cerrada" and locks the initial change, and false shows "Abierta" and unlocks it. The value is
 * then stored.
 */
package app.sales;

import lib.util.MutableValueHolder;

class CashStatusBinder extends MutableValueHolder {
    final CashDrawerQuery owner;

    CashStatusBinder(final CashDrawerQuery owner) {
        this.owner = owner;
    }

    @Override
    public void setObject(final Object object) {
        // Any non-Boolean value fails this cast.
        final Boolean b = (Boolean) object;
        this.owner.status.setText((b == null) ? "" : ((b ? "Cerrada" : "Abierta")));
        this.owner.setFieldEditable(this.owner.initialChange, b != null && !b);
        super.setObject(object);
    }
}
