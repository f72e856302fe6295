/*
 * Binds a nullable value to a checkbox: a non-null value fills owner.pipz and ticks
 * owner.allowAccess, null unticks it, and reading returns null while unticked.
 */
package app.sales;

import lib.util.MutableValueHolder;

    class CheckBoxBinding extends MutableValueHolder {

	final UsersWindow value;
	final UserAdminForm owner;

	CheckBoxBinding (UserAdminForm form, UsersWindow record)  {
	    owner = form;
	    value = record;
	}

	@Override
	public void setObject (Object p1)  {
	    owner.pipz     .setObject    (p1);
	    owner.allowAccess  .setSelected (p1 != null);
	}
	@Override
	public Object getObject ()  {
	    return owner.allowAccess.isSelected () ? owner.pipz.getValue () : null;
	}
    }
