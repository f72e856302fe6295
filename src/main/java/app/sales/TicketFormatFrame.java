/*
 * Opens a resizable window with the format icon, fills it with a TicketFormPanel attached to it,
 * and createDescriptor describes the FORTICKETS ticket formats.
 */
package app.sales;

public class TicketFormatFrame
  extends BaseWindow
{
  public TicketFormatFrame(AppContext context)
  {
    super(context);
    setResizable(true);
    setFrameIcon(AppIcons.formatIcon);
    new TicketFormPanel(this);
  }
  
  public static FormDescriptor createDescriptor(AppContext context)
  {
    return new FormDescriptor(context, "Formatos de tickets", "FORTICKETS", 2, 40);
  }
}
