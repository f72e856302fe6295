package app.sales;

import lib.util.XDate;

/**
 * Plain holder of a record reference: series, number and date.
 */
public class TbaiRef {

  protected String series;
  protected String number;
  protected XDate date;

  protected TbaiRef() {}
}
