/*
 * Collects the options and extra costs for a cost price update. Two checkboxes start from the
 * owner's purchase settings, and two decimal fields hold the financial cost percentage and the
 * other costs. The owner fills the fields, shows the form and reads them back only when it is
 * accepted.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
	Formulario para el recibo de datos que se utilizarán a la hora de actualizar los precios.
*/
@SuppressWarnings("serial")
class PriceUpdateForm2 extends BaseDialog {

	CheckBox salePricesCheck = new CheckBox("Actualizar precios de venta");
	CheckBox confirmCheck = new CheckBox("Confirmar cambios de precios");
	DecimalField financialCostsField = new DecimalField(4, 2, false);
	DecimalField otherCostsField = new DecimalField(8, 2, false);
	/**
	 * Supplies the purchase settings read in initChecks and the company name read in buildPanel,
	 * so the owner must have both set before this form is built.
	 */
	final CostPriceUpdateDialog owner;


	PriceUpdateForm2(CostPriceUpdateDialog owner) {

		// Constructor.

		super(owner.getContext(), owner.getCaption());
		this.owner = owner;
		initChecks();
		buildPanel();

	}


	private void initChecks() {

		// Iniciar lo casilla de verificación.

		setInitialState(salePricesCheck, Boolean.valueOf(owner.costSettings.isApplySales()));
		setInitialState(confirmCheck, Boolean.valueOf(owner.costSettings.isConfirmPurchase()));
		// The financial cost is required only while its field is enabled; the owner disables that
		// field when it has no initial financial cost.
		addValidator(financialCostsField, () -> {
			if (financialCostsField.isEnabled() && financialCostsField.getObject() == null) {
				throw new ValidationException("% Gastos financieros");
			}
		});
		addValidator(otherCostsField, Numbers.NUMBER_VALIDATOR);

	}


	private void buildPanel() {

		// Organizar el componente.

		FormPanel2 top = new FormPanel2();
		top.setBorder(new CompoundBorder(new FormBorder(), new EmptyBorder(4, 4, 4, 4)));
		top.addFullRow(salePricesCheck);
		top.addFullRow(confirmCheck);

		// Forty spaces follow the percent sign in the text beside the financial cost field.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			builder.append(' ');
		}

		FormPanel2 costs = new FormPanel2();
		costs.setBorder(new FormBorder());
		costs.addRowWithText("Gastos financieros:", financialCostsField, "%" + builder);
		costs.addRowWithText("Otros gastos:", otherCostsField, owner.companyName);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(top, "North");
		panel.add(costs, "Center");

		getContentPane().add(panel);

	}

}
