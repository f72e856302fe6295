package app.sales;

/** Registra los pasos de actualización del esquema de la versión 7.3. */
public class DatabaseUpgrader73 extends UpgraderBase {

	/** Construir a partir del contexto. */
	public DatabaseUpgrader73(AppContext config) {
		super(config);
	}

	@Override
	protected PanelBase createPanel() {
		return new MenuTree();
	}
	
	@Override
	protected void addSteps() {
		super.addSteps();
		addStep("7.3.7", new AddPriceMenuPermission());
	}

}
