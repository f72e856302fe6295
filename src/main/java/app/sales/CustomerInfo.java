/*
 * Holds a customer's name, postal address, country and tax identifier with its two-character type
 * code, as filled in by TbaiInvoiceDao.readCustomer.
 */
package app.sales;

public class CustomerInfo {

  // fields ................................................................ //

  protected String name;
  protected String postalCode;
  protected String address;
  protected String countryCode;
  protected String taxId;
  protected String taxIdType;

  // methods ............................................................... //

  protected CustomerInfo () {}

}
