/*
 * Shows the main page's box-management flag and units per box as one signed value: a null flag
 * gives the units, TRUE gives them negated, FALSE gives null. setObject maps back, for example -6
 * to TRUE and 6, and 0 to TRUE and 0, which reads back as 0.
 */
package app.sales;

import java.math.BigDecimal;

import lib.util.ObjectHolder;

class SignedQuantityAdapter implements ObjectHolder {
  final ArticleEditor2 owner;

  SignedQuantityAdapter(ArticleEditor2 owner) {
    this.owner = owner;
  }

  @Override
  public Object getObject() {
    Boolean sign = (Boolean) owner.boxManagement.getObject();
    if (sign == null) {
      return owner.unitsPerBox.getValue();
    }
    return sign ? owner.unitsPerBox.getValue().negate() : null;
  }

  @Override
  public void setObject(Object o) {
    BigDecimal f = (BigDecimal) o;
    if (f == null) {
      owner.boxManagement.setObject(Boolean.FALSE);
      owner.unitsPerBox.setValue((Object) null);
    } else if (f.signum() > 0) {
      // positive
      owner.boxManagement.setObject(null);
      owner.unitsPerBox.setValue((Object) f);
    } else {
      // zero or negative
      owner.boxManagement.setObject(Boolean.TRUE);
      owner.unitsPerBox.setValue((Object) f.negate());
    }
  }
}
