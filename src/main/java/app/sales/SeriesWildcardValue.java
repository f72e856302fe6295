package app.sales;

import lib.util.MutableValueHolder;

/** Valor de serie en modo plantilla. */
class SeriesWildcardValue extends MutableValueHolder
{
  /** Formulario de series. */
  final ArticleSeriesForm owner;
  
  /** Crea el valor de serie en modo plantilla. */
  SeriesWildcardValue( ArticleSeriesForm owner )
  {
    this.owner = owner;
  }
  
  /**
   * The value is recomputed on every read, so the default follows the article's current series
   * mode.
   */
  @Override
  public Object getObject()
  {
    // Only modes "A" and "T" yield "*". Any other mode, including null, gives no default series.
    Object aMode = owner.owner.mainPage.serialNumbering.getObject();
    return "A".equals(aMode) || "T".equals(aMode) ? "*" : null;
  }
}
