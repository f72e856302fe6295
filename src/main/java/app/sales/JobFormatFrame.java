/*
 * Builds the job-formats window: the base form gets its title, a WorkOrderForm is attached to it,
 * and createDescriptor supplies the descriptor.
 */
package app.sales;

public class JobFormatFrame
  extends BaseForm2
{
  public JobFormatFrame(AppContext context)
  {
    super(context, "Formatos de trabajos");
    new WorkOrderForm(this);
  }
  
  public static FormDescriptor createDescriptor(AppContext context)
  {
    return new FormDescriptor(context, "Formatos de trabajos", "FORTRABAJOS", 2, 40);
  }
}
