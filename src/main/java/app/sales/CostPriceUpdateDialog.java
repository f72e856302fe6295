package app.sales;

import java.math.BigDecimal;

import lib.util.XDate;

/**
	Diálogo para la actualización de precios de coste.
*/
@SuppressWarnings("serial")
public class CostPriceUpdateDialog extends BaseDialog3 {

	final String			companyName;
	final String			procedureName;
	PurchaseSettings		costSettings;

	// Campos.

	private PriceUpdateForm2 form;


	/**
	 * Uses PRECIOS_CALCULAR as the procedure called.
	 */
	public CostPriceUpdateDialog(AppContext context, ManagementParams params) {

		this(context, params, "PRECIOS_CALCULAR");

	}


	public CostPriceUpdateDialog(AppContext context, ManagementParams params, String procedureName) {

		// En procedureName figura el procedimiento del servidor que se ejecuta para obtener los precios.

		super(context, "Actualizar precios de coste");
		companyName = params.getGeneralParams().getCompanyName();
		costSettings = params.getPurchaseParams();

		// Fijar los parámetros de la tarea de actualización.

		this.procedureName = procedureName;

	}


	/**
	 	Muestra el formulario de gastos y, si se acepta, lanza la actualización de precios.
	*/
	public void startUpdate(String procedureName, Integer serie, XDate date, String seriesCode, BigDecimal financialCost, BigDecimal otherCost) {

		// Preparar el formulario si es necesario.

		if (form == null) {
			form = new PriceUpdateForm2(this);
		}

		// Poner los campos con los valores iniciales.

		form.financialCostsField.setValue((Object)financialCost);
		form.otherCostsField.setValue((Object)otherCost);
		form.financialCostsField.setEnabled(financialCost != null);

		// Mostrar el formulario.

		form.showDialog();
		if (form.isAccepted()) {
			// The procedureName argument goes to the task as a parameter; the procedure called is
			// the one fixed in the constructor.
			new PriceUpdateTask2(this, procedureName, serie, date, seriesCode, true, form.salePricesCheck.isSelected(),
					form.confirmCheck.isSelected(), form.financialCostsField.getDecimal(), form.otherCostsField.getDecimal());
		}

	}


	/**
		Lanza la actualización de precios sin mostrar el formulario.
	*/
	public void startUpdateSilently(String procedureName, Integer serie, XDate date, String seriesCode, BigDecimal otherCost, boolean byPrice, boolean confirmCostPrices, boolean adjustCharges) {

		// Realizar la tarea de actualización.

		new PriceUpdateTask2(this, procedureName, serie, date, seriesCode, byPrice, confirmCostPrices, adjustCharges, null, otherCost);

	}


}
