package app.sales;

import java.sql.SQLException;

/**
 * Ventana Tipos de serie de artículos.
 */
public class SeriesTypeWindow extends BaseWindow
{
  /** Formulario de tipos de serie. */
  ArticleSeriesTypeForm typesForm;

  /** Tallas. */
  ArticleSizesPanel sizesForm;

  /** Colores. */
  ColorForm colorsForm;

  /**
   * Crea una ventana de tipos de serie.
   */
  public SeriesTypeWindow( AppContext parent )
  {
    super(parent);
    setResizable(true);
    // The types form is created first because the size and color forms use it as their master.
    this.typesForm = new ArticleSeriesTypeForm(this);
    this.sizesForm = new ArticleSizesPanel(this);
    this.colorsForm = new ColorForm(this);
    // The types form has no parent form. It is the top-level master of this window.
    this.typesForm.setParentForm((AppSession)null);
    this.typesForm.buildPanel();
  }

  /**
   * Crea la tabla principal.
   */
  public static FormDescriptor createSeriesTypeTable( AppContext parent )
  {
    // The two numeric arguments here replace the key-column and width pair used by the other
    // tables.
    FormDescriptor table = new FormDescriptor(parent, "Tipos de series de artículos", "ARTSERTIP", 2, 30);
    return table;
  }

  /**
   * Crea la tabla de tallas.
   */
  public static FormDescriptor createSizeTable( AppContext parent )
  {
    FormDescriptor table = new FormDescriptor(parent, "Tallas", "ARTTALLAS", "CODIGO", 1);
    // Sorting by SERTIP first groups sizes by series type.
    table.addSortableTextColumn("CODIGO", "Talla", 15, "SERTIP,CODIGO");
    return table;
  }

  /**
   * Crea la tabla de colores.
   */
  public static FormDescriptor createColorTable( AppContext parent )
  {
    FormDescriptor table = new FormDescriptor(parent, "Colores", "ARTCOLORES", "CODIGO", 1);
    table.addSortableTextColumn("CODIGO", "Color", 15, "SERTIP,CODIGO");
    return table;
  }

  /** Valida que no se introduzcan los caracteres '-' y '*'. */
  void addCodeValidation( BaseAccessPanel form, TextField codeField )
  {
    // The '-' and '*' characters are rejected in codes. Any other value, including null, passes.
    form.addValidator(codeField, () ->
    {
      try
      {
        String code = codeField.getString();
        if (code != null && (code.indexOf('-') >= 0 || code.indexOf('*') >= 0))
          throw new SQLException("No se permiten los caracteres guión y asterisco.");
      }
      catch (Throwable e)
      {
        throw sneakyThrow(e);
      }
    });
  }

  /** Relanza la excepción sin tener que declararla. */
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown )
    throws T
  {
    // The checked exception is rethrown without a declaration, so it passes through the validator
    // lambda.
    throw (T)thrown;
  }
}
