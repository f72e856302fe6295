package app.sales;

/** Paso de actualización de las versiones anteriores a 7.3; se aplica como los demás pasos. */
public abstract class BaseUpgrade extends MigrationStep {
}
