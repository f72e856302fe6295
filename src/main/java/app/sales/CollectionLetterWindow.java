/*
 * Resizable window that hosts the collection-letter format dialog, with a static factory for its
 * menu entry under code FORCOBROSCARTA.
 */
package app.sales;

public class CollectionLetterWindow extends BaseWindow
{
  public CollectionLetterWindow(AppContext context)
  {
    super(context);
    setResizable(true);
    setFrameIcon(AppIcons.LETTER);
    new CollectionLetterDialog(this);
  }

  public static FormDescriptor createMenuEntry(AppContext context)
  {
    return new FormDescriptor(
      context, "Formatos de cartas de cobros", "FORCOBROSCARTA", 2, 40);
  }
}
