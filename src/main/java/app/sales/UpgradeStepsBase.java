package app.sales;

/** Pasos de actualización registrados con registerSteps; se aplican como los de UpgraderBase. */
public abstract class UpgradeStepsBase extends UpgraderBase {

	public UpgradeStepsBase(AppContext context) {
		super(context);
	}

	@Override
	protected void addSteps() {
		registerSteps();
	}

	/** Subclasses add their steps here, after calling super. */
	public void registerSteps() {
	}
}
