/*
 * Window that owns the special-tariff editors and exposes them to each other through package
 * fields. crearComponentes creates the tariff form first, then the price, discount and family
 * editors, and last builds the tariff panel that embeds the other three. The discount and family
 * editors take owner.tarifas as master in their constructors, so tarifas must be built before
 * them.
 */
package app.sales;

public class TarifaEspecialDialog extends BaseWindow {

  TarifaEditor tarifas;
  TariffForm tarifa;
  DescuentosEditor descuentos;
  FamiliasEditor familias;

  ActualizacionTarifasDialog actualizacion;
  final String titulo;

  public TarifaEspecialDialog(AppContext context, Session session) {
    this(context, session, true);
  }

  public TarifaEspecialDialog(AppContext context, Session session,
          boolean initialize) {
    super(context);
    setResizable(true);
    titulo = session.getName();
    // With initialize false no editor is built, and the fields stay null until crearComponentes
    // runs.
    if (initialize) {
      crearComponentes();
    }
  }

  protected void crearComponentes() {
    tarifas = new TarifaEditor(this);
    tarifa = crearTarifa();
    descuentos = new DescuentosEditor(this);
    familias = new FamiliasEditor(this);
    tarifas.crearPanel();
  }

  /**
   * Overridable factory for the price form used by crearComponentes.
   */
  protected TariffForm crearTarifa() {
    return new TariffForm(this, true);
  }

  public static FormDescriptor crearVentana(AppContext context) {
    return new FormDescriptor(context, "Tarifas especiales", "TARIFAS", -10, 30);
  }

}
