package app.sales;

import java.util.GregorianCalendar;

import lib.util.XDate;

public
class WeeklySalesByRepresentative extends ReportBase {

  Session session;
  ClassificationBox clientTypeFilter;
  ClassificationBox seriesFilter;
  ClassificationBox departmentFilter;

  public WeeklySalesByRepresentative(final AppContext owner, final Session ses) {
    super(owner, "Ventas semanales por representante");
    this.session = ses;
    setAutoPrint(false);

    this.clientTypeFilter = new ClassificationBox(owner);
    this.clientTypeFilter.setField("TIPOSCLI");
    this.seriesFilter = new ClassificationBox(owner, "Series de albaranes\n", 2, 15, "Incluir", "Excluir");
    this.seriesFilter.setField("VENSERIES");
    this.departmentFilter = new ClassificationBox(owner, "Departamentos\n", 2, 15, "Incluir", "Excluir");
    this.departmentFilter.setField("DEPARTAMENTOS");

    // shows parameters dialog for start building the set
    new WeeklySalesDialog(this);
  }

  @Override
  public BaseDocument2 createDataSet(final FieldMap data) {
    return new WeeklySalesData(this, data);
  }

  /**
   * Counts calendar weeks both inclusive, e.g. week 10 to week 12 gives 3; a week that the
   * calendar counts in the year before or after (early January, late December) counts in sequence.
   */
  int weeksBetween(final XDate start, final XDate end) {
  	final GregorianCalendar cal = new GregorianCalendar();
  	cal.setTime(start);
  	final int weekYearStart = cal.getWeekYear();
  	final int weekStart = cal.get(GregorianCalendar.WEEK_OF_YEAR);
  	cal.setTime(end);
  	int weekEnd = cal.get(GregorianCalendar.WEEK_OF_YEAR);
  	// Adds the weeks of each week-year before the end's, down to the start's: two when the start
  	// falls in the last week of the year before and the end in the first week of the next.
  	for (int year = cal.getWeekYear(); year > weekYearStart; year--) {
  		cal.setWeekDate(year - 1, 1, cal.getFirstDayOfWeek());
  		weekEnd += cal.getWeeksInWeekYear();
  	}
  	return weekEnd - weekStart + 1;
  }

}
