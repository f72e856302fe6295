package app.sales;

import lib.util.MutableValueHolder;

/**
 * Enables the special-rates option only while a client rate value is set.
 */
class ClientPickerListener extends MutableValueHolder
{
	final ArticleListDialog owner;

	ClientPickerListener(ArticleListDialog owner) {
		this.owner=owner;
	}

	@Override
	public void setObject(Object v) {
		super.setObject(v);
		owner.specialRatesCheck.setActive(v!=null);
	}
}
