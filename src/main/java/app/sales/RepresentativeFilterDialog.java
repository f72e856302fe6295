/*
 * Builds the filter dialog for a series-based representative commission report, binding the
 * representative, date range, sale-type and commission-type boxes to report parameters. The
 * constructor creates the fields, binds them and sets defaults, then lays out the form. The
 * report's series table sits inside the form, and any pending edit in it is ended before
 * generation so the typed series reach the query.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

public class RepresentativeFilterDialog extends FilterDialog
{
  private TextField repCode;
  private TextField repName;
  private TextField dateFrom;
  private TextField dateTo;
  private CheckBox repTypeBox;
  private CheckBox bossTypeBox;
  private CheckBox albaranesBox;
  private CheckBox jobsBox;
  private CheckBox pageBreakBox;
  /**
   * The report that owns the series table and the output panel placed in this dialog.
   */
  private final SeriesReportBase report;

  protected RepresentativeFilterDialog (SeriesReportBase m, String title)
  {
    super (m);
    this.report = m;

    // The representative code width comes from the report owner's number format.
    this.repCode = new NumberField (report.owner.codeDigits());
    this.repName = new TextField (40);
    this.dateFrom = new DateField();
    this.dateTo = new DateField();
    this.repTypeBox = new CheckBox ("Representante");
    this.bossTypeBox = new CheckBox ("Jefe de zona");
    this.albaranesBox = new CheckBox ("Albaranes");
    this.jobsBox = new CheckBox ("Trabajos");
    this.pageBreakBox = new CheckBox ("Separar páginas por representante");

    this.setResizable (true);
    this.setupParameters();
    this.buildLayout (title);
  }

  /**
   * Binds each control under the parameter key the report reads, links the representative code to
   * its lookup, and checks delivery notes, jobs and the representative commission type by default.
   */
  private void setupParameters()
  {
    FieldMap q = parameters();
    q.bind ("REPRESENTANTE", repCode);
    q.bind ("FECHAINI", dateFrom);
    q.bind ("FECHAFIN", dateTo);
    q.bind ("ALBARANES", albaranesBox);
    q.bind ("TRABAJOS", jobsBox);
    q.bind ("TIPOREP", repTypeBox);
    q.bind ("TIPOJEFE", bossTypeBox);
    q.bind ("PAGSEPAR", pageBreakBox);

    BindingHelper.linkLookup (this, repCode, repName, "REPRESENTANTES", "Representante");
    this.setDefault (albaranesBox, true);
    this.setDefault (jobsBox, true);
    this.setDefault (repTypeBox, true);
  }

  /**
   * The id passed as the title is put into the date label, so the dates refer to that document
   * kind.
   */
  private void buildLayout (String id)
  {
    FormPanel l1 = new FormPanel();
    l1.setBorder (new FormBorder());
    l1.addRow ("Representante:", repCode, repName);

    FormPanel2 l2 = new FormPanel2();
    l2.setBorder (new FormBorder());
    l2.newRow ("Fecha de "+id+" inicio:", dateFrom);
    l2.addLabel (" Fin:");
    l2.addField (this.dateTo);
    l2.addGap (2);
    l2.addRow ("Tipo de ventas:", albaranesBox, jobsBox);
    l2.addGap (2);
    l2.addRow ("Tipo de comisión:", repTypeBox, bossTypeBox);
    l2.addGap (2);
    l2.newRow ("", pageBreakBox);
    l2.addGap (2);
    l2.addRow ("Destino:", report.destinationPanel (true), 2);

    SplitPanel sp = new SplitPanel (true);
    sp.add (l1);
    sp.add (l2);
    // The series table takes the remaining space of the split panel.
    sp.add (report.seriesTable, 1);

    this.getContentPane().add (sp);
  }

  @Override
  public void generate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
  {
    // Ends any pending series table edit, so the report reads the series as typed.
    report.seriesTable.stopEditing();
    super.generate();
  }
}
