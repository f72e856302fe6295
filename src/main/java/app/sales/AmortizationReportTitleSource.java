/*
 * Supplies the amortization list title. When the situation's value is FECHABAJ<>NULL it returns
 * the withdrawal title. Otherwise, including when no situation is chosen, it returns the report's
 * default title.
 */
package app.sales;

import lib.util.MutableValueHolder;

class AmortizationReportTitleSource extends MutableValueHolder {
	final AmortizationReportOptions owner;
	AmortizationReportTitleSource(AmortizationReportOptions owner) {
		super();
		this.owner = owner;
	}
	@Override
	public Object getObject() {
		String s = (String)owner.situation.getObject();
		if (s != null && s.equals("FECHABAJ<>NULL"))
			return "Listado de bajas de amortizaciones";
		else
			return owner.owner.defaultTitle();
	}
}
