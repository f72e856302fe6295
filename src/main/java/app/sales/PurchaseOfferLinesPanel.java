/*
 * Edits the lines of the purchase offer shown in the owner window. The lines are COMOFERLIN rows
 * keyed by year, number and line, with the offer header as master. Choosing an article pulls its
 * name, tax type, box units and minimum order from ARTICULOS, and the supplier's price, discounts,
 * reference and net flag through ArticleLoader and TARIFASPRO. The lineCost holder remembers which
 * article was last copied, so its data is copied again only when the article really changes.
 * Listeners recompute the net amount, tax fields, minimum-units warning and description state.
 * Saving sends an edited supplier reference as an extra parameter, and copyLinesFromOffer runs a
 * stored procedure that copies another offer's lines, then reloads the header and the lines.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.TextUtils;
import lib.util.ThrowingRunnable;
import lib.util.XArray;
import lombok.SneakyThrows;

class PurchaseOfferLinesPanel extends BaseAccessPanel
{
   private TextField lineNumber, article, description, taxType, taxPercent, supplierRef;

   private DecimalField units, price, netAmount, discount1, discount2, discount3;
   private NumberField boxes;
   private CheckBox netLabel;
   /**
    * A group of the three discount fields; its value is the combined discount that updateNet reads
    * and that is stored as DESCUENTO.
    */
   private ObjectHolder discount;

   /**
    * Values filled by lookups rather than edited. The supplier terms are reference, supplierNet
    * and minUnits; the article data are articleName, articleTaxType, boxUnits and minOrderUnits.
    * lineCost holds the article code whose data was last copied into the line.
    */
   private MutableValueHolder reference, supplierNet, minUnits, lineCost,
      articleName, articleTaxType, boxUnits, minOrderUnits;

   private TextAreaPanel notes, internalNotes;
   private StatusLabel unitsWarning;

   final PurchaseOfferWindow owner;

   @SuppressWarnings("LeakingThisInConstructor")
   PurchaseOfferLinesPanel(PurchaseOfferWindow window)
   {  super(window, "COMOFERLIN", "Líneas");

      this.owner = window;

      this.lineNumber = new NumberField(4);
      this.article = new TextField(15);
      this.description = new DeferredEnableField(45, article);
      this.taxType = new NumberField(1);
      this.taxPercent = new DecimalField(4, 2, false);

      this.units = new ScaledNumberField(6, owner.app);
      this.boxes = new NumberField(6, false);
      this.price = new DecimalField(6, false);
      this.netAmount = new DecimalField(8, 2);
      this.netLabel = new CheckBox("Neto:");

      this.discount1 = new DecimalField(4, 2, false);
      this.discount2 = new DecimalField(4, 2, false);
      this.discount3 = new DecimalField(4, 2, false);
      this.discount = new DiscountGroup(discount1, discount2, discount3);
      this.supplierRef = new TextField(15);

      this.reference = new MutableValueHolder();
      this.supplierNet = new MutableValueHolder();
      this.minUnits = new MutableValueHolder();
      this.lineCost = new MutableValueHolder();
      this.articleName = new MutableValueHolder();
      this.articleTaxType = new MutableValueHolder();
      this.boxUnits = new MutableValueHolder();
      this.minOrderUnits = new MutableValueHolder();

      notes = new TextAreaPanel();
      internalNotes = new TextAreaPanel();

      // Set back to a single space whenever no warning applies, here, in updateMinUnitsWarning and
      // in onLoaded.
      unitsWarning = new StatusLabel(" ");

      setProcedure("FRM_COMOFERLIN");

      setCopyEnabled(true);
      unitsWarning.setForeground(FormUtils.WARNING_COLOR);

      setupBindings();
   }

   /**
    * registerLineFields must run first: setupArticleLookup reads the ANYO and NUMERO record fields
    * it adds.
    */
   private void setupBindings()
   {
      registerLineFields(getRecord());
      setupArticleLookup();
      setupValidation();
      buildLinesGrid();
   }

   private void registerLineFields(FieldMap record)
   {
      // Added with no editor on this panel; setupArticleLookup maps them into the COMOFERTAS
      // reference.
      record.addField("ANYO");
      record.addField("NUMERO");

      record.put("ARTICULO", article);

      record.put("LINEA", lineNumber);
      record.put("NOMBRE", description);
      record.put("UNIDADES", units);
      record.put("PRECIO", price);
      record.put("DESCUENTO", discount);
      record.put("DTO1", discount1);
      record.put("DTO2", discount2);
      record.put("DTO3", discount3);
      record.put("NETO", netLabel);
      record.put("TIPOIVA", taxType);
      record.put("OBSERV", notes);
      record.put("OBSINT", internalNotes);
   }

   //---------------------------------------------------------------------------
   //  Artículo
   //---------------------------------------------------------------------------

   private void setupArticleLookup()
   {
      // Each line is identified by offer year, offer number and line number.
      setKeyFields("ANYO,NUMERO,LINEA");

      //  Valores de cabecera reflejados a nivel de línea
      {  setMaster(owner.header);
      }

      // Al consultar el artículo se reflejan sus datos y las condiciones del proveedor
      {  FieldMap keyValues = new FieldMap();
         keyValues.put("CODIGO", article);
         keyValues.put("NOMBRE", articleName);
         keyValues.put("TIPOIVA", articleTaxType);
         keyValues.put("UNICAJA", boxUnits);
         keyValues.put("COMPEDMINIMO", minOrderUnits);
         keyValues.put("PRECIO", price);
         keyValues.put("DESCUENTO", discount);
         keyValues.put("DTO1", discount1);
         keyValues.put("DTO2", discount2);
         keyValues.put("DTO3", discount3);
         keyValues.put("REFERENCIA", reference);
         keyValues.put("NETO", supplierNet);

         // ArticleLoader gets the header's supplier and its CAMBIO field along with these holders.
         // Besides the article data, it fills price, discounts, the supplier reference and the net
         // flag.
         addChangeListener(article, new ArticleLoader(this, keyValues, "P", owner.header.supplier, owner.header.getRecord().getField("CAMBIO"), null));
      }

      {  FieldMap keyValues = new FieldMap();
         keyValues.put("CODIGO", article);
         keyValues.put("NOMBRE", articleName);
         keyValues.put("TIPOIVA", articleTaxType);
         keyValues.put("UNICAJA", boxUnits);
         keyValues.put("COMPEDMINIMO", minOrderUnits);

         // This second ARTICULOS lookup fills only the article's own data, not any supplier terms.
         addLookup("CODIGO", keyValues, "ARTICULOS", "Artículo");
      }

      // Relación con cabecera de oferta
      {  ObjectHolder supplier = owner.header.supplier::getObject;

         {  FieldMap rec = new FieldMap();
            rec.put("ANYO", getRecord().getField("ANYO"));
            rec.put("NUMERO", getRecord().getField("NUMERO"));
            // The supplier holder is a method reference, so each use reads the header's current
            // supplier instead of a value captured at setup.
            rec.put("PROVEEDOR", supplier);
            addReference("ANYO,NUMERO", rec, "COMOFERTAS");
         }

         {  FieldMap keyValues = new FieldMap();
            keyValues.put("ARTICULO", article);
            keyValues.put("PROVEEDOR", supplier);
            keyValues.put("REFERENCIA", reference);
            keyValues.put("NETO", supplierNet);
            keyValues.put("COMPEDMINIMO", minUnits);
            // TARIFASPRO is matched by article and supplier. Its COMPEDMINIMO goes to minUnits,
            // which updateMinUnitsWarning prefers over the article's own minimum.
            addReference("ARTICULO,PROVEEDOR", keyValues, "TARIFASPRO");
         }
      }

      // Junto con el artículo se refleja el tipo de IVA y su %
      {  FieldMap keyValues = new FieldMap();
         keyValues.put("CODIGO", taxType);
         keyValues.put("PORCENT", taxPercent);
         addLookup("CODIGO", keyValues, "IVATIPOS", "Tipo IVA");
      }

      // The tax type is not typed in; updateTaxFields sets it from the header and the article.
      setDerived(taxType);

      setMinimum(boxes, 0, "Cajas");
      setMinimum(units, Numbers.ZERO, "Unidades");

      setMinimum(price, Numbers.ZERO, "Precio");
      setMinimum(discount1, Numbers.ZERO);
      setMinimum(discount2, Numbers.ZERO);
      setMinimum(discount3, Numbers.ZERO);

      setInitialValue(netAmount, Numbers.ZERO);
      netAmount.setEnabled(false);

      // Box units as LineBinder receives them. Zero or missing becomes null, and a negative value
      // is used as its absolute value, so -12 gives 12.
      ObjectHolder absoluteBoxUnits = () ->
         {
            BigDecimal value = (BigDecimal)boxUnits.getObject();

            return (value == null || value.signum() == 0)? null : value.abs();
         } ;

      new LineBinder(this, owner.app, units, boxes, absoluteBoxUnits);

      // Each new row starts with no copied article, so the first article chosen differs from
      // lineCost and is copied.
      setInitialValue((ObjectHolder)lineCost, (Object) null);

      // Without the CAMBIAR_CONDICIONES_COMPRAS permission, price, discounts and the net flag stay
      // as the lookups fill them.
      if (!owner.canChangeConditions())
      {  setFieldEnabled(price, false);
         setFieldEnabled(discount1, false);
         setFieldEnabled(discount2, false);
         setFieldEnabled(discount3, false);

         if (netLabel != null)
            setFieldEnabled(netLabel, false);
      }
   }

   private void setupValidation()
   {
      // <description> solo es editable si no hay artículo

      onChange(article, this::updateDescriptionState);
      // onChange only updates which fields are enabled, while onUpdate copies the article's data
      // into the line.
      onUpdate(article, this::onArticleChanged);

      article.setAutoSelect(false);

      // When the article gains focus, description joins the tab order only if no article is set.
      // The listener always returns true.
      article.setFocusListener((Function<Boolean, Boolean>) selected ->
         {
            if (selected)
            {
               if (article.getObject() == null)
                  FormUtils.includeInTabOrder(description);
               else
                  FormUtils.excludeFromTabOrder(description);
            }

            return true;
         });

      // A description is required only on lines without an article; article lines take the
      // article's name.
      addValidator(description,
         () ->
         {
            if (article.getObject() == null && description.getObject() == null)
               throw new ValidationException("Descripción");
         });

      addValidator(units,  this::checkUnits);

      onChange(units, this::updateMinUnitsWarning);

      {  ThrowingRunnable netUpdater = this::updateNet;
         // The net amount is recomputed on every row change and after price or any discount is
         // edited.
         onRowChange(netUpdater);
         onUpdate(price, netUpdater);
         onUpdate(discount1, netUpdater);
         onUpdate(discount2, netUpdater);
         onUpdate(discount3, netUpdater);
      }
   }

   /**
    * Description is editable only without an article, and the supplier reference only with one.
    * Clearing the article also clears the reference and lineCost, so picking the same code again
    * is copied anew. It also locks boxes at 0.
    */
   private void updateDescriptionState()
   {
      Object value = article.getObject();

      setFieldEnabled(description, value == null);

      if (supplierRef != null)
         setFieldEnabled(supplierRef, value != null);

      if (value == null)
      {
         if (supplierRef != null)
            supplierRef.setObject(null);

         lineCost.setObject(null);

         setFieldEnabled(boxes, false);
         boxes.setObject(0);
      }
   }

   private void onArticleChanged()
   {
      // Confirming the code already recorded in lineCost skips the copy, so the line's
      // description, tax and net flag are kept as edited.
      if (!ObjectEquality.isEqual(article.getObject(), lineCost.getObject()))
      {
         copyArticleData();

         updateTaxFields();
         updateNet();

         if (supplierNet != null)
         {  Boolean aux = (Boolean)supplierNet.getObject();
            // A tariff with no net flag leaves the line marked as net.
            netLabel.setObject(aux == null ? Boolean.TRUE : aux);
         }
      }
   }

   private void copyArticleData()
   {
      Object value = article.getObject();
      // This local holds the article's units per box; this.boxes is the field.
      BigDecimal boxes = (BigDecimal)boxUnits.getObject();

      if (value != null)
      {  Object name = articleName.getObject();

         // An article without a name, for example one not found, is treated as none, so lineCost
         // becomes null and the next update copies again.
         if (name != null)
            description.setObject(name);
         else
            value = null;
      }

      if (supplierRef != null)
         supplierRef.setObject(reference.getObject());

      lineCost.setObject(value);

      // Boxes can be entered only when the article has nonzero units per box; otherwise the field
      // is locked at 0.
      boolean readOnly = boxes == null || boxes.signum() == 0;

      setFieldEnabled(this.boxes, !readOnly);

      if (readOnly)
         this.boxes.setObject(0);
   }

   private void updateNet()
   {
      BigDecimal price = this.price.getDecimal();
      BigDecimal discount = (BigDecimal)this.discount.getObject();

      // If either price or discount is null, the net amount keeps its previous value.
      if (price != null && discount != null)
         netAmount.setObject(ArticlePricing.applyDiscount(price, discount));
   }

   /**
    * Zero or missing units are rejected only on article lines. SneakyThrows lets the SQLException
    * escape although the method declares none.
    */
   @SneakyThrows
   private void checkUnits()
   {
      BigDecimal units;
      SQLException error = null;

      if ((units = this.units.getDecimal()) == null || units.signum() == 0)
      {  if (article.getObject() != null)
            error = new SQLException("El número de unidades no debe ser cero.");
      }

      if (error != null)
         throw error;
   }

   private void updateMinUnitsWarning()
   {
      BigDecimal units;
      BigDecimal min;

      units = this.units.getDecimal();
      min = (BigDecimal)minUnits.getObject();

      if (min == null)
         min = (BigDecimal)minOrderUnits.getObject();

      // The tariff minimum is used first, then the article's. With 5 units and a minimum of 10,
      // the warning reads "Unidades mínimas:" followed by 10 formatted; with no minimum the label
      // is blanked.
      if (units != null && min != null && units.compareTo(min) < 0)
         unitsWarning.setText("Unidades mínimas:  " + TextUtils.formatDecimal(min, true));
      else
         unitsWarning.setText(" ");
   }

   //---------------------------------------------------------------------------
   //  Lineas
   //---------------------------------------------------------------------------

   private void buildLinesGrid()
   {
      // Prefix shared by the sort keys of the grid columns.
      String key = "ANYO,NUMERO,";

      ColumnSet lines = createGrid(7);

      lines.addColumn("LINEA", " Línea ", 4, key+"LINEA");

      lines.addTextColumn("ARTICULO", "Artículo", 15, key+"ARTICULO,LINEA");

      {  String foo = getColumnAlias(articleName);  //  Alias del nombre del artículo
         // Rows carry the article's name under this alias; lines without it fall back to their own
         // NOMBRE.
         lines.addComputedTextColumn("Descripción", 28,
            (Function<FieldMap, Object>) rec ->
            {  Object aux = rec.get(foo);
               return (aux == null)? rec.get("NOMBRE") : aux;
            } );
      }

      ScaledNumberField.addTableColumn(lines, "UNIDADES", " Unidades ", 6, owner.app);

      // Computed for each row from its stored PRECIO and DESCUENTO, not from the edit fields.
      lines.addComputedDecimalColumn("Neto", 8, 2,
         (Function<FieldMap, Object>) rec ->
         {
            BigDecimal price = rec.getDecimal("PRECIO");
            BigDecimal discount = rec.getDecimal("DESCUENTO");

            return ArticlePricing.applyDiscount(price, discount);
         } );
   }

   /**
    * After a load the tax fields follow the header's tax flag again, and any minimum-units warning
    * is cleared.
    */
   @Override public void onLoaded() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
   {
      super.onLoaded();
      updateTaxFields();
      unitsWarning.setText(" ");
   }

   /**
    * Acts only when the header's tax flag is true. A line with no found article takes the
    * application's default tax type, otherwise the article's. The percent is read from the general
    * parameters' tax rates; with no tax or no type, both fields are cleared.
    */
   private void updateTaxFields()
   {
      Boolean tax = (Boolean)owner.header.tax.getObject();

      if (tax != null && tax)
      {  Integer id;

         if (article.getObject() == null || articleName.getObject() == null)
            id = owner.app.getIvaTypeId();
         else
            id = (Integer)articleTaxType.getObject();

         taxType.setObject(id);

         if (id == null)
            taxPercent.setObject(null);
         else
         {  TaxRate rate = owner.app.getGeneralParams().getTaxTypes().getRate(id);
            taxPercent.setObject(rate.getRate());
         }
      }
      else
      {  taxType.setObject(null);
         taxPercent.setObject(null);
      }
   }

   /**
    * Runs copyArticleData for the fresh row so lineCost, supplier reference and boxes match its
    * empty article.
    */
   @SneakyThrows
   @Override public void onNew() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
   {
      execute(this::copyArticleData);
      setFieldEnabled(description, article.getObject() == null);
   }

   @SneakyThrows
   @Override public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
   {
      // The supplier reference is sent only if it differs from the one the tariff gave; an
      // unchanged reference sends null.
      Object value = (supplierRef == null)? null : supplierRef.getObject();

      if (value != null && value.equals(reference.getObject()))
         value = null;

      setExtraParameter(value);

      super.save();

      // After saving, the sent reference becomes the known one, so saving it again unchanged sends
      // null.
      if (value != null)
         reference.setObject(value);
   }

   @Override protected void onRowLoaded(ResultSet rs, String fields) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
   {
      super.onRowLoaded(rs, fields);
      // Each loaded row carries the offer total, which is copied back to the header and to its
      // record as read, so the header does not read as changed by the user.
      owner.header.total.setObject(rs.getBigDecimal("TOTAL"));
      owner.header.getOriginalRecord().set("TOTAL", rs.getBigDecimal("TOTAL"));
   }

   //---------------------------------------------------------------------------
   //  Panel principal de líneas
   //---------------------------------------------------------------------------

   final JComponent createLinesPanel()
   {
      // Tabs hold the line data and both note areas; the split puts the grid beside them with
      // resize weight 1.
      TabbedPane tb = new TabbedPane();

      tb.addTab(" Datos ", createDataPanel());
      tb.addTab("Observaciones", notes);
      tb.addTab("Obs. internas", internalNotes);

      attachTabs(tb, true);

      SplitPane sp2 = new SplitPane(true, getGridComponent(), tb);
      sp2.setResizeWeight(1);

      return sp2;
   }

   private JComponent createDataPanel()
   {
      FormPanel2 fp = new FormPanel2();
      fp.setBorder(new FormBorder());
      fp.setColumns(2);

      fp.addTitle("Artículo:");
      fp.addTitle("Descripción:");
      fp.newRow();
      fp.addTitled("Línea:", lineNumber);

      fp.addLabel("");
      fp.addWide(article);
      fp.addLabel("");
      fp.addWide(description);

      fp.addSpace(2);
      fp.addLabeledSpanning("Cajas:", boxes, 3);
      fp.addLabeled(" Unidades:", units);
      fp.addLabeled(" Precio:", price);
      fp.addLabel(" Dtos:");
      fp.addField(discount1);
      fp.addField(discount2);
      fp.addField(discount3);

      fp.addSpace(2);
      fp.addSpanning(netLabel, FormPanel2.RIGHT);
      fp.addSpanning(netAmount, 3);
      fp.addLabeled(" IVA:", taxType);
      fp.addField(taxPercent);
      fp.addLabeled(" Ref. proveedor:", supplierRef);
      fp.addIcon(AppIcons.INFO);

      // Field rules from the application are applied only to the supplier reference.
      owner.app.applyFieldRules(new JComponent[]{supplierRef});

      fp.newRow();
      fp.addGap();
      fp.addSpanning(unitsWarning, 3);

      return fp;
   }

   //---------------------------------------------------------------------------

   @SneakyThrows
   public @Override void copyLinesFromOffer() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
   {
      // The dialog is built once, kept on the owner window, and reset before each showing.
      if (owner.copyDialog == null)
         owner.copyDialog = new PurchaseOfferLineCopyDialog(owner);

      owner.copyDialog.resetForm();
      owner.copyDialog.showDialog();

      if (!owner.copyDialog.isAccepted())
         return;

      // The header is reloaded before the lines so that both the copied lines and the new total
      // appear.
      execute(this::copyLines);
      // Reloads so the copied lines and new total appear: the offer as now written, then its lines.
      owner.header.reloadRecord();
      reload();
   }

   @SneakyThrows
   private void copyLines()
   {
      // FRM_COMOFERLIN gets one array argument: the target offer's year and number, then the
      // source offer's year and number.
      try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_COMOFERLIN ('COPIAR',?)"))
      {
         XArray args = new XArray();
         args.add(owner.header.year.getObject());
         args.add(owner.header.number.getObject());

         args.add(owner.copyDialog.year.getObject());
         args.add(owner.copyDialog.number.getObject());

         st.setObject(1, args);
         st.executeUpdate();
      }
   }
}
