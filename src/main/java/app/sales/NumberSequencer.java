package app.sales;

import data.jdbc.ConnectionBase;

import java.sql.SQLException;

import lib.util.XDate;

/**
 * Works out the exercise (year) that numbers a document by its date, and the first and last days
 * of an exercise. Exercises are calendar years.
 */
public class NumberSequencer extends ConnectionBase {

  public int yearOf(XDate date) {
    return date.getAnyo();
  }

  public XDate startDate(int year) {
    return new XDate(year * 10000 + 101);
  }

  public XDate endDate(int year) {
    return new XDate(year * 10000 + 1231);
  }

  /**
   * Refuses a document whose year is not the exercise of its date.
   * @param what the document's name, e.g. "albarán"
   */
  public void validateYear(Integer year, XDate date, String what) throws SQLException {
    if (year == null || date == null || year.intValue() != yearOf(date))
      throw new SQLException("La fecha del " + what + " no corresponde al ejercicio " + year);
  }
}
