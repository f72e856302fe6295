package app.sales;

import lib.util.XDate;

/**
 * Plain holder of a prior record's series, number, XML and date.
 */
public class TbaiRecord {

  protected String series;
  protected String number;
  protected String xml;
  protected XDate date;

  protected TbaiRecord() {}
}
