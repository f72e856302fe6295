package app.sales;

/**
 * Botones de selección del diálogo de confirmación de finalización de la comanda.
 */
class ConfirmOptions extends OptionButtons {

	final OrderFinishDialog owner;

	ConfirmOptions(OrderFinishDialog owner, String... options) {
		super(options);
		this.owner = owner;
	}

	/** Procesa la opción seleccionada. */
	@Override
	public void handleOption(int number) {
		try {
			if (number == 0) {
				// Finalizing runs first; if it throws, the catch shows the error and the main
				// panel is neither shown nor cleared.
				owner.runSafely(() -> owner.finalizeOrder());
				owner.frame.showPanel(owner.frame.mainPanel);
				owner.frame.mainPanel.onClear();
			}
		} catch (Exception | AssertionError e) {
			owner.showError(e);
		} finally {
			// The dialog closes on every path, including "No" and after an error.
			owner.closeDialog();
		}
	}
}
