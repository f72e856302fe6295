/*
 * Builds the delivery-note print report, whose document is made from the management params and a
 * shared set of selected keys. The constructor can open the selection dialog, which receives this
 * report and works on the key set. hasSelection, collectSelection and clearSelection each lock
 * that set's own monitor, but createDocument passes the live set to DeliveryNoteReport2. Each key
 * is a comma-separated string of an integer, a text and an integer.
 */
package app.sales;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import lib.util.XArray;

public class DeliveryNotePrintReport extends ReportBase
{
  protected ManagementParams source;
  /**
   * A TreeSet keeps the keys in string order, so collectSelection returns rows sorted lexically by
   * the whole key. For example, "10,A,1" comes before "9,A,1".
   */
  protected final Set selectedKeys = new TreeSet();


  public DeliveryNotePrintReport(AppContext context, ManagementParams source)
  {
    this(context, source, true);
  }

  public DeliveryNotePrintReport(AppContext context, ManagementParams source, boolean openDialog)
  {
    super(context, "Ventas - Impresión de albaranes");
    this.source = source;
    if (openDialog)
      openSelectionForm();
  }

  protected void openSelectionForm()
  {
    new DeliveryNotePrintDialog(this);
  }


  @Override
  public ExportFormat createDocument()
  {
    return new DeliveryNoteReport2(source, selectedKeys);
  }

  final boolean hasSelection()
  {
    synchronized(selectedKeys)
    { return !selectedKeys.isEmpty(); }
  }

  final XArray collectSelection()
  {
    synchronized(selectedKeys)
      {
        XArray result = new XArray(selectedKeys.size());
        for (String entry : (Set<String>) selectedKeys)
          {
            XArray row = new XArray(3);
            result.add(row);
            // For example, "7,A,15" becomes the row [7, "A", 15]. A key with fewer than three
            // tokens throws NoSuchElementException, and a non-numeric first or third token throws
            // NumberFormatException.
            StringTokenizer tokenizer = new StringTokenizer(entry, ",");
            row.add(Integer.valueOf(tokenizer.nextToken()));
            row.add(tokenizer.nextToken());
            row.add(Integer.valueOf(tokenizer.nextToken()));
            if (tokenizer.hasMoreTokens())
              throw new AssertionError();
          }
        return result;
      }
  }

  final void clearSelection()
  {
    synchronized(selectedKeys)
    { selectedKeys.clear(); }
  }


  @Override
  public String getDocumentName(FieldMap params)
  {
    // A null map and a zero NUMERO both give the generic name. Otherwise ANYO 5, SERIE "B" and
    // NUMERO 12 give "Albarán_5-B-12".
    if (params == null || params.getIntValue("NUMERO") == 0)
      return "documento";
    else
      {
        Integer year = params.getInteger("ANYO");
        String series = params.getString("SERIE");
        Integer num = params.getInteger("NUMERO");
        return "Albarán_" + year + "-" + series + "-" + num;
      }
  }
}
