/*
 * Holds the invoice text from the format lookup and makes the owning panel rebuild the recipient
 * and subject on every set.
 */
package app.sales;

import lib.util.MutableValueHolder;

class InvoiceMailValueField
  extends MutableValueHolder
{
  final InvoiceMailPanel owner;
  
  InvoiceMailValueField(InvoiceMailPanel owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void setObject(Object value)
  {
    super.setObject(value);
    owner.buildRecipientPanel();
  }
}
