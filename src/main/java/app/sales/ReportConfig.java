package app.sales;

import java.util.Date;

/**
 * The declarant's data of a VAT return that the options ask for and the return file writes: the
 * representative, the power of attorney and the main activity.
 */
public class ReportConfig {
	String representative, representativeNif, notary, activity, activityCode, epigraph;
	Date powerOfAttorneyDate;

	public void setRepresentative(String s) { representative = s; }
	public void setRepresentativeNif(String s) { representativeNif = s; }
	public void setPowerOfAttorneyDate(Date d) { powerOfAttorneyDate = d; }
	public void setNotary(String s) { notary = s; }
	public void setActivity(String s) { activity = s; }
	public void setActivityCode(String s) { activityCode = s; }
	public void setEpigraph(String s) { epigraph = s; }
}
