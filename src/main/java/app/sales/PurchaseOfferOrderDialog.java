/*
 * Turns the current purchase offer into a purchase order. It lists the offer's COMOFERLIN lines
 * with their notes and lets the user pick year, series and date. On accept it calls FRM_COMOFERTAS
 * with the offer key, the listed line numbers and those choices, then opens the new COMPEDIDOS
 * record. resetForm must run before each showing so the grid follows the header's current key and
 * supplier, and closing while a line is selected only clears the selection.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class PurchaseOfferOrderDialog extends BaseDialog
{
   private NumberField year;
   private TextField series;
   private DateField date;

   private ColumnSet lines;
   private TextAreaPanel notes, internalNotes;

   private TextField supplierCode, supplierNameField;

   final PurchaseOfferWindow owner;


   PurchaseOfferOrderDialog(PurchaseOfferWindow window)
   {  super(window.getDesktop(), "Ofertas de compra - Generar pedido");

      this.owner = window;

      year = new NumberField(4, false);
      series = new TextField(2, true);

      date = new DateField();
      supplierCode = new NumberField(owner.app.getCompanyCode());
      supplierNameField = new TextField(40);

      notes = new TextAreaPanel(2, 2);
      internalNotes = new TextAreaPanel(2, 2);

      // Paired with saveAndClose, which marks the dialog accepted and hides it itself.
      setAutoClose(false);
      setResizable(true);

      setupControls();
      setupLines();
      setupLayout();
   }

   //---------------------------------------------------------------------------
   //  Controles
   //---------------------------------------------------------------------------

   private void setupControls()
   {
      // The year defaults to today's period and the date to today; bindPeriodDate links the two
      // fields.
      setDefault(year, owner.app.getPeriodId(new XDate()));
      setDefault(date, XDate.CURRENT);
      owner.app.getGeneralParams().bindPeriodDate(this, year, date);

      addCodeLookup(series, "COMPEDSER", "Series");
      setRequired(series, "Serie");
      addDependency((ObjectHolder) series);

      // The supplier is display only; resetForm copies it from the header.
      supplierCode.setEnabled(false);
      supplierNameField.setEnabled(false);

      notes.setEditable(false);
      internalNotes.setEditable(false);
   }

   //---------------------------------------------------------------------------
   //  Líneas
   //---------------------------------------------------------------------------

   private void setupLines()
   {
      String key = "ANYO,NUMERO,";

      // Grid over COMOFERLIN keyed by ANYO, NUMERO and LINEA; resetForm sets its master key.
      lines = new ColumnSet(7, getConnection(), "COMOFERLIN", key+"LINEA", 2, true);

      lines.addColumn("LINEA", " Línea ", 4, key+"LINEA");

      lines.addTextColumn("ARTICULO", "Artículo", 15, key+"ARTICULO,LINEA");
      // The join supplies ARTICULOS.NOMBRE, which the description column prefers over the line's
      // own NOMBRE.
      lines.addJoin("ARTICULO", "CODIGO", "ARTICULOS");

      lines.addHidden("NOMBRE");
      lines.addHidden("ARTICULOS.NOMBRE");
      lines.addComputedTextColumn("Descripción", 35,
         (Function<FieldMap, Object>) rec ->
         {  Object aux = rec.get("ARTICULOS.NOMBRE");
            return (aux == null)? rec.get("NOMBRE") : aux;
         } );

      ScaledNumberField.addTableColumn(lines, "UNIDADES", " Unidades ", 6, owner.app);

      // Hidden columns feed the computed net column and the note tabs.
      lines.addHidden("PRECIO");
      lines.addHidden("DESCUENTO");

      lines.addHidden("OBSERV");
      lines.addHidden("OBSINT");

      lines.addComputedDecimalColumn("Neto", 8, 2,
         (Function<FieldMap, Object>) rec ->
         {
            BigDecimal price = rec.getDecimal("PRECIO");
            BigDecimal discount = rec.getDecimal("DESCUENTO");

            return ArticlePricing.applyDiscount(price, discount);
         } );

      lines.build();

      // Selecting a row shows its notes below the grid.
      lines.onSelectionChanged(() ->
         {
            FieldMap rec = lines.getCurrentRow();
            notes.setObject(rec.get("OBSERV"));
            internalNotes.setObject(rec.get("OBSINT"));
         } );
   }

   private void setupLayout()
   {
      TabbedPane tabs = new TabbedPane();

      tabs.addTab("Observaciones", notes);
      tabs.addTab("Observaciones internas", internalNotes);

      SplitPane split = new SplitPane(true, lines, tabs);

      JPanel panel = new JPanel(new BorderLayout());
      panel.add(buildHeaderPanel(), BorderLayout.NORTH);
      panel.add(split, BorderLayout.CENTER);
      getContentPane().add(panel);
   }

   private JComponent buildHeaderPanel()
   {
      FormPanel panel = new FormPanel();

      panel.setBorder(new FormBorder());

      panel.addLabeled("Año:", year);
      panel.addGap();
      panel.addLabeled("S:", series);
      panel.addGap();
      panel.addLabeled("Fecha:", date);
      panel.addGap();
      panel.addLabeledPair("Proveedor", supplierCode, supplierNameField);

      return panel;
   }

   @Override public JComponent getFocusComponent()
   {
      return year;
   }

   /**
    * Takes LINEA from every row in the grid, not only the selected ones, in grid order.
    */
   private XArray collectLineNumbers()
   {
      XArray numbers = new XArray();

      ArrayList<FieldMap> records = (ArrayList<FieldMap>) lines.getRows();

      for (FieldMap rec: records)
         numbers.add(rec.get("LINEA"));

      return numbers;
   }

   @Override @SneakyThrows public void resetForm()
   {
      // The grid is cleared before the new master key is set, so no lines of an earlier offer
      // remain.
      lines.clear();
      lines.setMasterKey(owner.header.getKeyValues());

      supplierCode.setObject(owner.header.supplier.getObject());
      supplierNameField.setObject(owner.header.supplierName.getObject());

      notes.setObject(null);
      internalNotes.setObject(null);

      FormUtils.requestFocus(getFocusComponent());

      super.resetForm();
   }

   @Override public void reloadLines() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
   {
      super.reloadLines();

      // After the base reload, the grid refresh, selection clearing and note reset are deferred
      // through FormUtils.invokeLater.
      FormUtils.invokeLater(2,
         () ->
         {
            lines.refresh();
            lines.clearSelection();

            notes.setObject(null);
            internalNotes.setObject(null);
         } );
   }

   /**
    * With a line selected, closing only drops the selection and its notes and returns false; a
    * second close goes to the base class.
    */
   @Override public boolean confirmClose()
   {
      if (lines.hasSelection())
      {
         FormUtils.requestFocus(getFocusComponent());

         lines.clearSelection();
         notes.setObject(null);
         internalNotes.setObject(null);

         return false;
      }
      else
         return super.confirmClose();
   }

   @Override public void saveAndClose() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
   {
      super.saveAndClose();
      setAccepted(true);
      setVisible(false);
   }

   //---------------------------------------------------------------------------

   @SneakyThrows
   public @Override void accept()
   {
      // Year and series are read once, so the same values go to the procedure and into the key of
      // the opened order.
      Integer year2 = year.getInteger();
      String series2 = series.getString();

      XArray args = new XArray();

      {  args.add(owner.header.year.getObject());
         args.add(owner.header.number.getObject());
         args.add(collectLineNumbers());

         args.add(year2);
         args.add(series2);
         args.add(date.getObject());
      }

      // FRM_COMOFERTAS gets one array argument: offer year, offer number, the array of line
      // numbers, then order year, series and date.
      try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_COMOFERTAS ('PEDIDO',?)"))
      {
         st.setObject(1, args);
         ResultSet rs = st.executeQuery();

         rs.next();

         // PEDNUMERO in the first result row is the new order's number, which completes the
         // COMPEDIDOS key with year and series.
         Integer number = (Integer)rs.getObject("PEDNUMERO");

         FieldMap key = new FieldMap("ANYO","SERIE","NUMERO");
         key.put("ANYO", year2);
         key.put("SERIE", series2);
         key.put("NUMERO", number);

         getApplication().openRecord("COMPEDIDOS", key);
      }
   }
}
