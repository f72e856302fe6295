/*
 * Builds the filter dialog for the article-by-party sales report and binds each control to a named
 * report parameter. The constructor creates the fields, then fills the choice lists, binds
 * parameters and defaults, and lays out the form, in that order, since each later step uses
 * controls made earlier. Several controls are added only when the module is valued, and the
 * ticket, delivery-note and job boxes are shown only for the customer party table. Listeners keep
 * the order-by label, the series box and the project/ticket pair consistent, and generating the
 * report also resets the module's type selections.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * Holds one control per report parameter; the name fields only show the looked-up description for
 * the code field next to them.
 */
public class ReportFilterDialog extends BaseWindow3
{
  /**
   * The report module that supplies the party table, number format, type panels and valuation flag
   * used throughout the dialog.
   */
  private final ArticleByPartyReport module;
  private DateField dateFrom = new DateField();
  private DateField dateTo = new DateField();
  private DateField invoiceDateFrom = new DateField();
  private DateField invoiceDateTo = new DateField();
  private TextField subjectCode;
  private TextField subjectName;
  private TextField projectCode;
  private TextField projectName;
  private TextField articleCode;
  private TextField articleName;
  private TextField familyCode;
  private TextField familyName;
  private TextField warehouseCode;
  private TextField warehouseName;
  private TextField title;
  private ChoiceField situationFilter;
  private ChoiceField detailFilter;
  private ChoiceField orderByCodeFilter;
  private ChoiceField orderByNameFilter;
  private CheckBox albaranesBox;
  private CheckBox ticketsBox;
  private CheckBox jobsBox;
  private CheckBox seriesBox;
  private CheckBox valueBox;
  private CheckBox grossAmountBox;
  private CheckBox textLinesBox;
  private CheckBox selectionBox;
  /**
   * Heading over the second order-by choice; the detail listener rewrites it for articles or
   * families.
   */
  private JLabel orderByLabel;

  /**
   * Creates every control before the three setup calls, because those calls read the fields and
   * would hit nulls if they ran earlier.
   */
  protected ReportFilterDialog (ArticleByPartyReport m, String title)
  {
    super (m, title);
    this.module = m;

    // The subject code width follows the module's number format rather than a fixed size like the
    // other code fields.
    subjectCode = new NumberField (module.numberFormat.codeDigits());

    this.subjectName = new TextField (40);
    this.projectCode = new NumberField (6);
    this.projectName = new TextField (40);
    this.articleCode = new TextField (15);
    this.articleName = new TextField (45);
    this.familyCode = new TextField (10);
    this.familyName = new TextField (30);
    this.warehouseCode = new NumberField (3);
    this.warehouseName = new TextField (37);
    this.title = new TextField (60);
    this.situationFilter = new ChoiceField (true);
    this.detailFilter = new ChoiceField (true);
    this.orderByCodeFilter = new ChoiceField (true);
    this.orderByNameFilter = new ChoiceField (true);
    this.albaranesBox = new CheckBox ("Albaranes");
    this.ticketsBox = new CheckBox ("Tickets");
    this.jobsBox = new CheckBox ("Trabajos");
    this.seriesBox = new CheckBox ("Series");
    this.valueBox = new CheckBox ("Valorar");
    this.grossAmountBox = new CheckBox ("Calcular importes brutos");
    this.textLinesBox = new CheckBox ("Incluir ventas no codificadas");
    this.selectionBox = new CheckBox ("Incluir selección en listado");
    this.orderByLabel = new JLabel ("Ordenación artículos  ");

    this.setResizable (true);
    this.initChoices();
    this.bindParameters();
    this.buildLayout();
  }

  /**
   * Fills the four choice lists and wires the detail listener; the "ABC importes" ordering is
   * offered only when the module is valued, matching the amount columns the report prints only
   * then.
   */
  private void initChoices()
  {
    this.situationFilter.addChoice ("Pendientes", "P");
    this.situationFilter.addChoice ("Facturados", "F");

    this.detailFilter.addChoice ("Familias", "FAMILIAS");
    this.detailFilter.addChoice ("Artículos", "ARTICULOS");

    // The leading empty entry lets the user leave this ordering unset.
    this.orderByCodeFilter.addEmpty();
    this.orderByCodeFilter.addChoice ("Código", "C");
    this.orderByCodeFilter.addChoice ("Nombre", "N");
    this.orderByCodeFilter.addChoice ("ABC unidades", "U");

    this.orderByNameFilter.addEmpty();
    this.orderByNameFilter.addChoice ("Código", "C");
    this.orderByNameFilter.addChoice ("Nombre", "N");
    this.orderByNameFilter.addChoice ("ABC unidades", "U");

    if (module.isValued())
    {
      this.orderByCodeFilter.addChoice ("ABC importes", "I");
      this.orderByNameFilter.addChoice ("ABC importes", "I");
    }

    // El detalle por series solo tiene sentido al detallar artículos
    detailFilter.addSelectionListener ((ChangeListener)
      evt ->
      {
        // An empty detail choice disables the second ordering, since there are then no article or
        // family lines to sort.
        String typeOrderby = (String) detailFilter.getObject();
        orderByNameFilter.setEnabled (typeOrderby != null);
        // Series detail applies only to article lines, so the box is cleared as well as disabled
        // for families and for an empty choice, and a hidden checked state never reaches
        // DETALLSER.
        boolean detalleXSerie = "ARTICULOS" .equals (typeOrderby);
        seriesBox.setEnabled (detalleXSerie);
        if (!detalleXSerie)
          seriesBox.setSelected (false);

        if (typeOrderby != null)
        {
          if (detalleXSerie)
            orderByLabel.setText ("Ordenación artículos");
          else
          {
            assert typeOrderby.equals ("FAMILIAS");
            orderByLabel.setText ("Ordenación familias");
          }
        }
      });
  }

  /**
   * Binds each control to its parameter key, links the code fields to their lookup tables, adds
   * the type masks and lists, and sets the defaults; the keys must match the ones the pager and
   * row reader read.
   */
  private void bindParameters()
  {
    this.bindParameter ("FECHAINI", dateFrom);
    this.bindParameter ("FECHAFIN", dateTo);
    this.bindParameter ("FACFECHAINI", invoiceDateFrom);
    this.bindParameter ("FACFECHAFIN", invoiceDateTo);
    this.bindParameter ("SUJETO", subjectCode);
    this.bindParameter ("PROYECTO", projectCode);
    this.bindParameter ("ARTICULO", articleCode);
    this.bindParameter ("FAMILIA", familyCode);
    this.bindParameter ("ALMACEN", warehouseCode);
    this.bindParameter ("SITUACION", situationFilter);
    this.bindParameter ("DETALLAR", detailFilter);
    this.bindParameter ("DETALLSER", seriesBox);
    this.bindParameter ("ORDENCP", orderByCodeFilter);
    this.bindParameter ("ORDENAF", orderByNameFilter);
    this.bindParameter ("IMPBRUTOS", grossAmountBox);
    this.bindParameter ("LINEASTXT", textLinesBox);
    this.bindParameter ("ALBARANES", albaranesBox);
    this.bindParameter ("TICKETS", ticketsBox);
    this.bindParameter ("TRABAJOS", jobsBox);
    this.bindParameter ("VALORAR", valueBox);
    this.bindParameter ("SELECCION", selectionBox);
    this.bindParameter ("TITULO", title);

    // The _NOM keys go into the field map so that the selection summary in SalesReportPager can
    // print names beside the codes.
    FieldMap d = this.getFieldMap();
    d.bind ("SUJETO_NOM", subjectName);
    d.bind ("PROYECTO_NOM", projectName);
    d.bind ("ARTICULO_NOM", articleName);
    d.bind ("FAMILIA_NOM", familyName);
    d.bind ("ALMACEN_NOM", warehouseName);

    // The subject lookup table and label come from the module, so the same dialog serves whichever
    // party table the module uses.
    BindingHelper.linkLookup (this, subjectCode, subjectName, module.party, module.partyLabel);
    linkLookup (this.projectCode, this.projectName, "PROYECTOS", "Proyecto");
    linkLookup (this.articleCode, this.articleName, "ARTICULOS", "Artículo");
    linkLookup (this.familyCode, this.familyName, "FAMILIAS", "Familia");
    linkLookup (this.warehouseCode, this.warehouseName, "ALMACENES", "Almacén");

    // The party and article type selections are passed both as a bit mask and as a list of the
    // selected types.
    this.bindParameter ("SUJTIPOS_BIT", module.partyTypes.bitMask());
    this.bindParameter ("ARTTIPOS_BIT", module.articleTypes.bitMask());
    this.bindParameter ("SUJTIPOS", module.partyTypes.selectedTypes());
    this.bindParameter ("ARTTIPOS", module.articleTypes.selectedTypes());
    this.setDefault (title, module.defaultTitle());

    // Defaults to invoiced sales and article detail; the valuation box is checked by default only
    // for valued modules, where it is also shown.
    this.setDefault (situationFilter, "F");
    this.setDefault (detailFilter, "ARTICULOS");
    if (module.isValued())
      this.setDefault (valueBox, true);
    this.setDefault (textLinesBox, true);
    this.setDefault (selectionBox, true); // Por defecto se incluyen los criterios de selección en el listado
    this.setDefault (albaranesBox, true);
    this.setDefault (ticketsBox, true);
    this.setDefault (jobsBox, true);

    // Proyecto y tickets se excluyen mutuamente
    this.onChange (this.projectCode, () -> { if (projectCode.getObject()!=null) ticketsBox.setSelected (false); });
    // Checking tickets clears the project code and its name, the other half of the rule the
    // project change listener keeps.
    ticketsBox.addActionListener (evt -> { if (ticketsBox.isSelected()) { projectCode.setObject (null); projectName.setObject (null); }});
  }

  /**
   * Stacks the date/party/project form, a row of option panels and the article/warehouse/output
   * form in the Data tab, with the party and article type panels as further tabs.
   */
  private void buildLayout()
  {
    FormPanel2 f1 = new FormPanel2();
    f1.setBorder (new FormBorder());
    f1.newRow ("Fecha inicio:", dateFrom);
    f1.addLabel (" Fin:");
    f1.addField (this.dateTo);
    f1.addRow (module.partyLabel+":", subjectCode, subjectName);
    f1.addRow ("Proyecto:", projectCode, projectName);

    FormPanel2 f2 = new FormPanel2();
    f2.setBorder (new FormBorder());
    f2.addRow ("Artículo:", this.articleCode, articleName, 2);
    f2.addRow ("Familia:", familyCode, familyName, 2);
    f2.addRow ("Almacén:", warehouseCode, warehouseName, 2);
    f2.addGap (3);
    // The valuation and gross amount boxes are shown only when the module is valued, matching the
    // extra choice added in initChoices.
    if (module.isValued())
    {
      f2.addOptionRow ("", valueBox);
      f2.newRow (grossAmountBox);
    }
    f2.addOptionRow ("", textLinesBox);
    f2.addLabel ("   ");
    f2.newRow (selectionBox);
    f2.addGap (4);
    f2.addRow ("Título:", title, 2);
    f2.addGap (4);
    f2.addRow ("Destino:", module.destinationPanel (true), 2);

    FormPanel2 f3 = new FormPanel2();
    f3.setBorder (new FormBorder());
    // The sale-type boxes appear only when the party table is "CLIENTES"; otherwise they keep
    // their defaults without being shown.
    if (module.party.equals ("CLIENTES"))
    {
      f3.newRow (ticketsBox);
      f3.newRow (albaranesBox);
      f3.newRow (jobsBox);
      f3.addGap (2);
    }
    f3.newRow ("Situación");
    f3.newRow (situationFilter);

    FormPanel2 f4 = new FormPanel2();
    f4.setBorder (new FormBorder());
    f4.newRow ("Factura");
    f4.newRow ("Fecha inicio:");
    f4.newRow (this.invoiceDateFrom);
    f4.newRow ("Fecha fin:");
    f4.newRow (this.invoiceDateTo);

    SplitPanel sp1 = new SplitPanel (true);
    sp1.setBorder (new FormBorder());
    sp1.add (new JLabel ("Detallar"));
    sp1.add (this.detailFilter);
    sp1.add (seriesBox);
    sp1.add (new JPanel(), 1);

    JPanel p1 = new JPanel (new BorderLayout());
    p1.setBorder (new FormBorder());
    // The first ordering applies to the party table, so its heading names that table.
    p1.add (new JLabel ("Ordenación "+module.partyTable), BorderLayout.NORTH);
    p1.add (orderByCodeFilter, BorderLayout.CENTER);

    JPanel p2 = new JPanel (new BorderLayout());
    p2.setBorder (new FormBorder());
    p2.add (orderByLabel, BorderLayout.NORTH);
    p2.add (orderByNameFilter, BorderLayout.CENTER);

    SplitPanel orderBySplit = new SplitPanel (false);
    orderBySplit.add (f3);
    orderBySplit.add (f4);
    orderBySplit.add (sp1);
    orderBySplit.add (p1);
    orderBySplit.add (p2, 1);

    SplitPanel sp3 = new SplitPanel (true);
    sp3.add (f1);
    sp3.add (orderBySplit);
    sp3.add (f2, 1);

    TabbedPane tpn = new TabbedPane();
    tpn.add ("Datos", sp3);
    tpn.addTab ("Clasificación de "+module.partyTable, module.partyTypes);
    tpn.addTab ("Clasificación de artículos", module.articleTypes);
    // Lets the module add its own tabs after the standard ones.
    module.configureTabs (tpn);

    this.getContentPane().add (headerPanel(), BorderLayout.NORTH);
    this.getContentPane().add (tpn, BorderLayout.CENTER);
  }

  @Override
  public void generate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
  {
    // Runs the base generation first, then resets the module's type selections.
    super.generate();
    module.resetTypes();
  }
}
