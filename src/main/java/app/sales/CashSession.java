/*
 * Gives the closing dialog its window, open state, warehouse, register and date keys, plus session
 * save and reset.
 */
package app.sales;

import lib.util.XDate;

public interface CashSession {
   public AppContext getWindow();

   public boolean isCashOpen();
   public Integer getWarehouseId();
   public Integer getCashRegisterId();
   public XDate getDate();
   public void setDate(XDate date);

   public void saveSession();
   public Integer getSessionId();
   public void resetSession();
}
