/*
 * Provides the options form for ArticleReport2: date and invoice-date ranges, article, family and
 * warehouse ranges with name lookups, document kinds, status, detail levels, sort orders and the
 * title. The constructor fills the choices and links the checkboxes, binds each field under the
 * key that the report, ReportPage and ReportReader read, and then lays out the panels. The
 * listeners keep at least one detail level selected and only allow series when article detail is
 * on. The report's type filter is bound as parameters and also shown as a tab, and it is reset
 * each time the window opens.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

public class ArticleReportWindow extends BaseWindow3
{  private DateField fromDate= new DateField();
   private DateField toDate= new DateField();
   private DateField invoiceFromDate= new DateField();
   private DateField invoiceToDate= new DateField();
   private TextField fromArticle= new TextField(15);
   private TextField fromArticleName= new TextField(45);
   private TextField toArticle= new TextField(15);
   private TextField toArticleName= new TextField(45);
   private TextField family= new TextField(10);
   private TextField familyName= new TextField(30);
   private TextField warehouse= new NumberField(3);
   private TextField warehouseName= new TextField(37);
   private TextField title= new TextField(60);
   private CheckBox albaranesCheck= new CheckBox("Albaranes");
     // para calcular las ventas
   private CheckBox ticketsCheck= new CheckBox("Tickets");
   private CheckBox jobsCheck= new CheckBox("Trabajos");
   private CheckBox valueCheck= new CheckBox("Valorar");
   private CheckBox grossCheck= new CheckBox("Calcular importes brutos");
   private CheckBox familyDetail= new CheckBox("Detallar familias");
   private CheckBox articleDetail= new CheckBox("Detallar artículos");
   private CheckBox seriesCheck= new CheckBox("Series");
   private CheckBox includeSelection= new CheckBox("Incluir selección "+
      "en listado");
   private ChoiceField statusGroup= new ChoiceField(true);
   private ChoiceField familySort= new ChoiceField("Ordenación familias");
   private ChoiceField articleSort= new ChoiceField("Ordenación artículos");
   /**
    * Shared with the pages and readers: its kind, isValued result, typeFilter and hooks shape this
    * form.
    */
   final ArticleReport2 report;


   /**
    * Order matters: addListeners creates the status and sort options before bindParams sets
    * defaults such as status "F", and the checkboxes already have their listeners by the time the
    * defaults select them.
    */
   protected ArticleReportWindow(ArticleReport2 report, String title)
   {  super(report,title);
      this.report= report;
      setResizable(true);
      addListeners();
      bindParams();
      buildLayout();
   }


   private void addListeners()
   {  statusGroup.addOption("Pendientes","P");
      statusGroup.addOption("Facturados","F");

      familySort.clear();
      familySort.addOption("Código","C");
      familySort.addOption("Nombre","N");
      familySort.addOption("ABC unidades","U");
      articleSort.clear();
      articleSort.addOption("Código","C");
      articleSort.addOption("Nombre","N");
      articleSort.addOption("ABC unidades","U");

      // The amount-based ABC sort is offered only to users allowed to see values, since it ranks
      // by amounts.
      if (report.isValued())
      {  familySort.addOption("ABC importes","I");
         articleSort.addOption("ABC importes","I");
      }

      // Unchecking family detail while article detail is also off turns article detail back on.
      // ReportPage.buildTable throws an AssertionError when neither level is selected.
      familyDetail.addItemListener(event ->
      {  boolean selected= familyDetail.isSelected();
         familySort.setEnabled(selected);
         if (!selected && !articleDetail.isSelected())
            articleDetail.setSelected(true);
      });

      // Unchecking article detail also clears series, which ReportPage asserts only happen with
      // article detail, and forces family detail on. The title is rewritten each time, for example
      // kind "ventas" with articles unchecked gives "Informe de ventas de familias".
      articleDetail.addItemListener(event ->
      {  boolean selected= articleDetail.isSelected();
         articleSort.setEnabled(selected);
         if (!selected)
         {  seriesCheck.setSelected(false);
            if (!familyDetail.isSelected())
               familyDetail.setSelected(true);
         }
         String label= selected ? "artículos" : "familias";
         title.setText("Informe de "+report.kind+" de "+label);
      });

      // Selecting series forces article detail, and that in turn triggers the article listener
      // above.
      seriesCheck.addItemListener(event ->
      {  if (seriesCheck.isSelected())
            articleDetail.setSelected(true);
      });
   }


   /**
    * Binding order fixes positional order: ArticleReport2.buildQuery sends the parameters by
    * position up to TRABAJOS.
    */
   private void bindParams()
   {  bind("FECHAINI",fromDate);
      bind("FECHAFIN",toDate);
      bind("FACFECHAINI",invoiceFromDate);
      bind("FACFECHAFIN",invoiceToDate);
      bind("ARTINI",fromArticle);
      bind("ARTFIN",toArticle);
      bind("FAMILIA",family);
      bind("ALMACEN",warehouse);
      bind("SITUACION",statusGroup);
      bind("IMPBRUTOS",grossCheck);
      bind("DETALLFAM",familyDetail);
      bind("DETALLART",articleDetail);
      bind("DETALLSER",seriesCheck);
      bind("ORDENFAM",familySort);
      bind("ORDENART",articleSort);
      bind("ALBARANES",albaranesCheck);
      bind("TICKETS",ticketsCheck);
      bind("TRABAJOS",jobsCheck);
      bind("VALORAR",valueCheck);
      bind("SELECCION",includeSelection);
      bind("TITULO",title);

      // The name fields are put straight into the map so that ReportPage can print them next to
      // the codes in the selection summary.
      FieldMap params= createParams();
      params.put("ARTINI_NOM",fromArticleName);
      params.put("ARTFIN_NOM",toArticleName);
      params.put("FAMILIA_NOM",familyName);
      params.put("ALMACEN_NOM",warehouseName);

      bindLookup(fromArticle,fromArticleName,"ARTICULOS","Artículo inicio");
      bindLookup(toArticle,toArticleName,"ARTICULOS","Artículo fin");
      bindLookup(family,familyName,"FAMILIAS","Familia");
      bindLookup(warehouse,warehouseName,"ALMACENES","Almacén");

      // The type filter's bits and codes are bound here, after TRABAJOS, so buildQuery does not
      // send them positionally; it appends them from the filter itself.
      bind("ARTTIPOS_BIT",report.typeFilter.bitsField());
      bind("ARTTIPOS",report.typeFilter.codesField());

      // Valuation is on by default only for users who may value. For other users the checkbox is
      // never laid out either.
      if (report.isValued())
         setDefault(valueCheck,true);
      setDefault(familyDetail,true);
      setDefault(articleDetail,true);
      setDefault(includeSelection,true);
      setDefault(statusGroup,"F");
      // The three document kind checkboxes default to true even for purchases, where the layout
      // does not show them.
      setDefault(albaranesCheck,true);
      setDefault(ticketsCheck,true);
      setDefault(jobsCheck,true);
   }


   private void buildLayout()
   {  FormPanel2 dateGroup1= new FormPanel2();
      dateGroup1.setBorder(new FormBorder());
      dateGroup1.addLabel("Factura");
      dateGroup1.addLabel("Fecha inicio:");
      dateGroup1.addItem(invoiceFromDate);
      dateGroup1.addLabel("Fecha fin:");
      dateGroup1.addItem(invoiceToDate);

      FormPanel2 dateGroup2= new FormPanel2();
      dateGroup2.setBorder(new FormBorder());
      dateGroup2.addLabel("Fecha inicio:");
      dateGroup2.addItem(fromDate);
      dateGroup2.addLabel("Fecha fin:");
      dateGroup2.addItem(toDate);

      FormPanel2 salesPanel= new FormPanel2();
      salesPanel.setBorder(new FormBorder());
      // For sales the document kind checkboxes appear above the status choice. For purchases only
      // the status is shown, with its label split over two lines.
      if (report.kind.equals("ventas"))
      {  salesPanel.setBorder(new FormBorder());
         salesPanel.addItem(ticketsCheck);
         salesPanel.addItem(albaranesCheck);
         salesPanel.addItem(jobsCheck);
         salesPanel.addSpace(2);
         salesPanel.addLabel("Situación");
         salesPanel.addItem(statusGroup);
      }
      else
      {  salesPanel.addLabel("Situación");
         salesPanel.addLabel("albaranes");
         salesPanel.addItem(statusGroup);
      }

      SplitPanel panel1= new SplitPanel(false);
      panel1.add(dateGroup2);
      panel1.add(salesPanel);
      panel1.add(dateGroup1);
      panel1.add(articleSort);
      panel1.add(familySort,1);

      FormPanel2 panel2= new FormPanel2();
      panel2.setBorder(new FormBorder("Artículos"));
      panel2.addRow("Inicio:",fromArticle,fromArticleName);
      panel2.addRow("Fin:",toArticle,toArticleName);

      FormPanel2 panel3= new FormPanel2();
      panel3.setBorder(new FormBorder());
      panel3.addLabel("Familia:");
      panel3.addItem(family);
      panel3.addField(familyName);
      panel3.addLabel("Almacén:");
      panel3.addItem(warehouse);
      panel3.addField(warehouseName);

      FormPanel2 panel4= new FormPanel2();
      panel4.setBorder(new FormBorder());
      // The value and gross amount options appear only when the user may value the report.
      if (report.isValued())
      {  panel4.addItem(valueCheck);
         panel4.addItem(grossCheck);
      }
      panel4.addItem(articleDetail);
      panel4.addField(seriesCheck);
      panel4.addItem(familyDetail);
      panel4.addItem(includeSelection);
      JPanel panel5= new JPanel(new BorderLayout());
      panel5.add(panel3,BorderLayout.WEST);
      panel5.add(panel4,BorderLayout.CENTER);

      FormPanel2 panel6= new FormPanel2();
      panel6.setBorder(new FormBorder());
      panel6.addLabelled("Título:",title);
      panel6.addLabelled("Destino:",report.createDestination(true));

      SplitPanel splitter= new SplitPanel(true);
      splitter.add(panel1);
      splitter.add(panel2);
      splitter.add(panel5);
      splitter.add(panel6,1);

      TabbedPane tabbed= new TabbedPane();
      tabbed.add("Datos",splitter);
      // The filter component is itself the tab's content. configureTabs then lets a subclass add
      // more tabs.
      tabbed.addTab("Clasificación de artículos",report.typeFilter);
      report.configureTabs(tabbed);

      getContentPane().add(getToolBar(),"North");
      getContentPane().add(tabbed,"Center");
   }


   @Override
   public void open() throws ValidationException, EOFException,
      FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException
   {  super.open();
      // Clears the type filter selections after the base open, so each opening starts with no
      // types chosen.
      report.resetTypes();
   }
}
