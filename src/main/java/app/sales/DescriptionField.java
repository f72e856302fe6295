package app.sales;

/**
 * Description of a line beside its article field: it can be typed only while the article is
 * empty (a free-text line), the article's name being shown otherwise.
 */
public class DescriptionField extends TextField {

  private final TextField article;

  public DescriptionField(int columns, TextField article) {
    super(columns);
    this.article = article;
    article.addValidator(advance -> {
      setEnabled(article.getObject() == null);
      return true;
    });
  }
}
