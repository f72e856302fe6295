package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.ObjectHolder;

/**
 * Value holder that replaces any value written to it with a fixed default while the cash payment
 * flag on the form is set.
 */
class DefaultIfFlagField extends DefaultChainedValueHolder
{
/** Valor que se asigna cuando el flag está activo */
private Object defaultValue;

/** Form al que pertenece el campo */
final DeliveryNoteMaster form;


/**
* Constructor
*
* @param form
* @param target
* @param defaultValue
*/
DefaultIfFlagField(DeliveryNoteMaster form, ObjectHolder target, Object defaultValue)
{
super(target);
this.form = form;
this.defaultValue = defaultValue;
}

/**
* Si el flag 'pago metálico' está activo asigna el valor por defecto;
* en otro caso asigna el valor recibido.
*
* @param value Valor a asignar
*/
@Override
public void setObject(Object value)
{
// A null flag counts as not set, so the given value passes through.
Boolean cashPaymentFlag = (Boolean) form.model.cashPaymentFlag.getObject();
boolean ignoreValue = cashPaymentFlag!=null && cashPaymentFlag.booleanValue();
super.setObject((ignoreValue) ? this.defaultValue : value);
}
}
