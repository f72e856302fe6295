package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Enlaza la cantidad, las cajas y las unidades por caja de un artículo.
 */
public class LineBinder {

  /**
   * Fields shared by every constructor; the query constructor leaves session and cartfld null, so paths
   * that use them apply only to the session constructors.
   */
  private AppSession session;
  private int cncolformat;
  private TextField cartfld;
  /**
   * Last article code seen, so a repeated change event with the same code does not reset the
   * boxes.
   */
  private lib.util.MutableValueHolder ocartfld = new lib.util.MutableValueHolder();
  private lib.util.ObjectHolder cntfld;
  private lib.util.ObjectHolder boxfld;
  private lib.util.ObjectHolder boxesfld;
  /**
   * Box count last set or accepted, so recalcAmount only rewrites the quantity when the boxes
   * really change.
   */
  private Integer oboxfld;

  /**
   * Construye con carga del artículo por su código.
   *
   * @param s          sesión conectada.
   * @param config     configuración.
   * @param cart       código de artículo.
   * @param cname      nombre de artículo.
   * @param cnt        (dec) cantidad.
   * @param boxes      (int) cajas.
   * @param numbering  numeración - {@code null} si no.
   */
  public LineBinder(
     AppSession s,
     ManagementParams config,
     TextField cart,
      TextField cname,
     DecimalField cnt,
     NumberField boxes,
     lib.util.ObjectHolder numbering) {
    // The boxes field starts non-editable and only opens once a units-per-box value arrives.
    this.session = s;
    this.cncolformat = config.getScaleUnit();
    this.cartfld = cart;
    this.cntfld = cnt;
    this.boxesfld = boxes;
    // Units per box live in a private holder filled by the article load, not in a form field.
    this.boxfld = new lib.util.MutableValueHolder();

    this.session.setDefault(cnt, Numbers.ZERO);
    this.session.setDefault(boxes, Integer.valueOf(0));

    // The series-type holder exists only when there is numbering, because only the numbering
    // lookup reads it.
    lib.util.MutableValueHolder sertip = numbering == null ? null : new lib.util.MutableValueHolder();

    {
      // Traer datos del artículo por su código.
      FieldMap params = new FieldMap();
      params.put("CODIGO", this.cartfld);

      params.put("NOMBRE", cname);
      params.put("UNICAJA", this.boxfld);

      params.put("NUMERACION", numbering);
      if (sertip != null)
        params.put("SERTIP", sertip);
      // The loader fills NOMBRE and UNICAJA from the code, so boxfld is set before onCodeChanged
      // runs in afterChange.
      this.session.onChange(this.cartfld, new ArticleLoader(s, params));
    }

    {
      // Búsqueda de artículos.
      FieldMap params = new FieldMap();
      params.put("CODIGO", this.cartfld);

      params.put("NOMBRE", cname);
      params.put("UNICAJA", this.boxfld);

      if (sertip != null)
        params.put("SERTIP", sertip);
      // The search fills the same fields as the loader, so a chosen article leaves the form in the
      // same state.
      this.session.addSearch("CODIGO", params, "ARTICULOS", "Artículo");
    }

    {
      // Numeración según el tipo de serie del artículo.
      if (numbering != null) {
        FieldMap params = new FieldMap();
        params.put("CODIGO", sertip);

        params.put("NUMERACION", numbering);
        // Runs only with numbering; it resolves the numbering from the series type the article
        // load left.
        this.session.addLookup("CODIGO", params, "ARTSERTIP");
      }
    }

    // Registered after the loader so it sees the already-loaded units per box.
    this.session.afterChange(this.cartfld, this::onCodeChanged);

    this.session.onLoad(
            () -> {
              // On loading a record the current code is taken as the last one seen, so
              // onCodeChanged does not recalculate it.
              this.ocartfld.setObject(this.cartfld.getObject());
            });

    bindRecalc(s);

    bindEnableState(s);
  }

  /**
   * Boxes start locked; a change to them recalculates the quantity.
   */
  private void bindEnableState(AppSession s) {
    // Cajas no editables hasta conocer las unidades por caja.
    if (boxesfld instanceof NumberField) {
      s.setEditable((NumberField) boxesfld, false);
      s.onChange(boxesfld, this::recalcAmount);
    }
  }

  /**
   * Construye sin código de artículo.
   *
   * @param s       sesión conectada.
   * @param config  configuración.
   * @param cnt     (dec) cantidad.
   * @param boxes   (int) cajas.
   * @param box     (dec) unidades/caja.
   */
  public LineBinder(
     AppSession s,
     ManagementParams config,
     lib.util.ObjectHolder cnt,
     lib.util.ObjectHolder boxes,
     lib.util.ObjectHolder box) {
    // Delegates with no article code; bindCode then adds no code handler.
    this(s, config, null, cnt, boxes, box);
  }

  /**
   * Construye con código de artículo opcional.
   *
   * @param s       sesión conectada.
   * @param config  configuración.
   * @param cart    código de artículo - {@code null} si no.
   * @param cnt     (dec) cantidad.
   * @param boxes   (int) cajas.
   * @param box     (dec) unidades/caja.
   */
  public LineBinder(
     AppSession s,
     ManagementParams config,
     TextField cart,
     lib.util.ObjectHolder cnt,
     lib.util.ObjectHolder boxes,
     lib.util.ObjectHolder box) {
    this.session = s;
    this.cncolformat = config.getScaleUnit();
    this.cartfld = cart;
    this.cntfld = cnt;
    this.boxesfld = boxes;
    this.boxfld = box;

    this.session.setDefault(this.cntfld, Numbers.ZERO);
    this.session.setDefault(this.boxesfld, Integer.valueOf(0));

    // Al cambiar el código de artículo...
    bindCode(s, cart);

    // Al cambiar la cantidad...
    bindRecalc(s);

    // Habilitar cajas según las unidades por caja.
    bindEnableState(s);
  }

  /**
   * Construye para consultas y otras ventanas sin formulario.
   *
   * @param c       consulta o ventana.
   * @param config  configuración.
   * @param cnt     (dec) cantidad.
   * @param boxes   (int) cajas.
   * @param box     (dec) unidades/caja.
   */
  public LineBinder(
     BaseWindow c,
     ManagementParams config,
     DecimalField cnt,
     NumberField boxes,
     lib.util.ObjectHolder box) {
    bindFields(c, config, cnt, boxes, box);
  }

  /**
   * Query version: without a session, it enables the boxes field directly instead of through
   * setEditable.
   */
  private void bindFields(
     BindingHost b,
     ManagementParams config,
     DecimalField cnt,
     NumberField boxes,
     lib.util.ObjectHolder box) {
    this.cncolformat = config.getScaleUnit();
    this.cntfld = cnt;
    this.boxesfld = boxes;
    this.boxfld = box;

    b.setDefault(this.cntfld, Numbers.ZERO);
    b.setDefault(this.boxesfld, Integer.valueOf(0));

    // Al cambiar la cantidad...
    b.onChange(
        cnt,
        () -> {
          // Quantity change: the boxes are recomputed first, then enabled only if there is units
          // per box and the quantity is editable.
          boxesfld.setObject(this.computeDecimals());

          final BigDecimal boxunit = (BigDecimal) this.boxfld.getObject();
          ((NumberField) this.boxesfld)
              .setEnabled(boxunit != null && (this.isEditable()));
        });

    // Al cambiar las cajas...
    b.onChange(boxes, this::recalcAmount);
  }

  /**
   * With no code field there is nothing to bind.
   */
  private void bindCode(BindingHost s, TextField cart) {
    if (cart == null) {
      return;
    }

    s.onChange(
        cart,
        () -> {
          final boolean boxes = this.boxfld.getObject() != null;
          if (this.boxesfld instanceof NumberField)
            this.session.setEditable((NumberField) this.boxesfld, (boxes) && (this.isEditable()));

          // With no units per box the boxes lose meaning and are set to zero.
          if (!(boxes)) this.boxesfld.setObject(0);
        });
  }

  private void bindRecalc(AppSession appctx) {
    appctx.onUpdate(this.cntfld, () -> {
      this.boxesfld.setObject(this.computeDecimals());
      // Stored so that the recalcAmount fired by this same box change does not rewrite the
      // quantity.
      this.oboxfld = (Integer) this.boxesfld.getObject();

      if (this.boxesfld instanceof NumberField) {
        final BigDecimal boxunit = (BigDecimal) this.boxfld.getObject();
        this.session.setEditable((NumberField) this.boxesfld, boxunit != null && (this.isEditable()));
      }
    });
  }

  /* Al cambiar el código, habilita las cajas y recalcula las unidades. */
  private void onCodeChanged() {
    final Object ncart = this.cartfld.getObject();
    // Repeated event with the same code: boxes and quantity are left as they are.
    if (lib.util.ObjectEquality.isEqual(ncart, this.ocartfld.getObject())) {
      return;
    }
    ocartfld.setObject(ncart);

    final BigDecimal boxunit = (BigDecimal) this.boxfld.getObject();
    if (this.boxesfld instanceof NumberField)
      this.session.setEditable((NumberField) this.boxesfld, boxunit != null && (this.isEditable()));

    if (boxunit != null) {
      this.recalcAmount();
    } else {
      this.boxesfld.setObject(0);
    }
  }

  /**
   * Boxes derived from quantity and units per box; the current box count goes along, and the
   * result is 0 when they cannot be computed.
   */
  private int computeDecimals() {
    return StockLookup.boxCountOrZero(
        (BigDecimal) this.cntfld.getObject(),
        (BigDecimal) this.boxfld.getObject(),
        (Integer) this.boxesfld.getObject());
  }

  /* Definir las unidades a partir de las cajas */
  private void recalcAmount() {
    // Only a non-zero box count that differs from the last one counts as a real change.
    final Integer boxes = (Integer) this.boxesfld.getObject();
    final boolean differ = boxes != null && boxes != 0 && !boxes.equals(this.oboxfld);

    // Las cajas han cambiado.
    final BigDecimal cnt = (BigDecimal) this.cntfld.getObject();
    final BigDecimal boxunit = (BigDecimal) this.boxfld.getObject();
    final boolean unit0 = boxunit != null && boxunit.signum() != 0;

    // No change or no usable units per box: only the reference is updated.
    if (!(differ) || !(unit0)) {
      this.oboxfld = boxes;
      return;
    }
    this.oboxfld = boxes;
    // If the current quantity already yields these boxes, it is kept so a partial quantity is not
    // lost.
    if (cnt != null && boxunit.signum() > 0 && this.computeDecimals() == boxes) {
      return;
    }

    // Aquí hemos de asignar el número de unidades.
    final BigDecimal g = java.math.BigDecimal.valueOf(boxes);
    // Example: 3 boxes with 12.5 units per box at scale 2 gives 37.50; a negative unit count uses
    // its absolute value.
    final BigDecimal nunits = g.multiply(boxunit.abs());
    // Cut down to the configured unit scale, never rounded up.
    this.cntfld.setObject(nunits.setScale(this.cncolformat, RoundingMode.DOWN));
  }

  /* Indica si la cantidad es editable. */
  private boolean isEditable() {
    // Any holder that is not a DecimalField counts as editable.
    return this.cntfld instanceof DecimalField
        ? ((DecimalField) this.cntfld).isEnabled()
        : true;
  }

  /* Establece las cajas. */
  public void setValue(Integer neww) {
    // Also updates the reference so that setting the boxes from code does not rewrite the
    // quantity.
    this.boxesfld.setObject(neww);
    this.oboxfld = neww;
  }
}
