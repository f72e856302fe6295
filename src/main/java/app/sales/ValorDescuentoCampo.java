package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.ObjectHolder;

class ValorDescuentoCampo extends DefaultChainedValueHolder {

  final DescuentosEditor owner;

  ValorDescuentoCampo(DescuentosEditor owner, ObjectHolder source, Object copyValue) {
    super(source, copyValue);
    this.owner = owner;
  }

  /**
   * Keeps the first value given, so the family discount cannot replace one already taken from the
   * article.
   */
  @Override
  public void setObject(Object obj) {
    // s\u00f3lo se asigna el valor si todav\u00eda no tiene ninguno
    if (getObject() == null) {
      super.setObject(obj);
    }
  }

}
