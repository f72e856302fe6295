/*
 * Acts as the holder for a client's TIPO in the carrier form's CLIENTES lookup, and each time a
 * value is set it may copy the client's shipping data into the form. It shares nine holders with
 * the form's lookups, so it copies whatever they hold when setObject runs.
 */
package app.sales;

import lib.util.MutableValueHolder;

class RecipientSyncListener extends MutableValueHolder
{
	final MutableValueHolder typeValue;
	final MutableValueHolder nameValue;
	final MutableValueHolder tradeNameValue;
	final MutableValueHolder addressValue;
	final MutableValueHolder address2Value;
	final MutableValueHolder postalCodeValue;
	final MutableValueHolder cityValue;
	final MutableValueHolder provinceValue;
	final MutableValueHolder countryValue;
	
	final CarrierForm owner;
	
	RecipientSyncListener(final CarrierForm form, MutableValueHolder type,
	MutableValueHolder nameF, MutableValueHolder nameC, MutableValueHolder address, MutableValueHolder address2,
	MutableValueHolder postalCodevh, MutableValueHolder city, MutableValueHolder province, MutableValueHolder country)
	{
		super();
		owner = form;
		typeValue = type;
		nameValue = nameF;
		tradeNameValue = nameC;
		addressValue = address;
		address2Value = address2;
		postalCodeValue = postalCodevh;
		cityValue = city;
		provinceValue = province;
		countryValue = country;
	}
	
	@Override
	public void setObject(Object o)
	{
		super.setObject(o);
		// The copy happens only when both the new value and the contact type are the string C; the
		// value itself is stored first in either case.
		if ("C".equals(o) && "C".equals(typeValue.getObject()))
		{
			owner.recipientName.setObject(nameValue.getObject());
			owner.recipientTradeName.setObject(tradeNameValue.getObject());
			owner.address.setObject(addressValue.getObject());
			owner.address2.setObject(address2Value.getObject());
			owner.postalCode.setObject(postalCodeValue.getObject());
			owner.city.setObject(cityValue.getObject());
			owner.province.setObject(provinceValue.getObject());
			owner.country.setObject(countryValue.getObject());
		}
	}
}
