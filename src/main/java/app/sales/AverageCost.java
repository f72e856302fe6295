/*
 * Keeps running totals of units and value for one item and gives their average value per unit,
 * along with the last non-zero price seen and the flag passed with that price.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

class AverageCost {
  String code;
  String name;
  private int scale;
  private BigDecimal totalUnits;
  BigDecimal lastPrice;
  private BigDecimal totalValue;
  boolean lastFlag;
  
  AverageCost(String code, String name, int scale, BigDecimal totalUnits, BigDecimal lastPrice, BigDecimal totalValue,
      boolean lastFlag) {
    this.code = code;
    this.name = name;
    this.scale = scale;
    this.totalUnits = totalUnits;
    this.lastPrice = lastPrice;
    this.totalValue = totalValue;
    this.lastFlag = lastFlag;    
  }
  
  /**
   * Units and amount are always added. A zero price leaves lastPrice and lastFlag unchanged, so
   * they keep the most recent non-zero price and its flag.
   */
  final void accumulate(BigDecimal unidades, BigDecimal precio, BigDecimal importe, boolean lastFlag) {
    this.totalUnits = totalUnits.add(unidades);
    this.totalValue = totalValue.add(importe);
    if (precio.signum() != 0) {
      this.lastPrice = precio;
      this.lastFlag = lastFlag;
    }
  }
  
  /**
   * Rounds half-up to scale places. For example, value 10 over 3 units at scale 2 gives 3.33. If
   * total units are zero, BigDecimal.divide throws ArithmeticException.
   */
  final BigDecimal average() {
    return totalValue.divide(totalUnits, scale, RoundingMode.HALF_UP);
  }
}
