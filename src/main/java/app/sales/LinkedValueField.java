package app.sales;

import lib.util.MutableValueHolder;

// Copies the new value into the client code field when linking is enabled and the value
// is set; otherwise the client code field gets the contact name field's value.
class LinkedValueField extends MutableValueHolder {
  final JobForm owner;

  LinkedValueField(JobForm owner) {
    this.owner = owner;
  }

  /**
   * With linking on, a non-null value is copied to the client code field; otherwise that field
   * takes the contact name's value, and the held value is set first.
   */
  @Override
  public void setObject(final Object object) {
    super.setObject(object);
    owner.clientCodeField.setObject(
        owner.application.linked && object != null ? object : owner.contactNameF.getObject());
  }
}
