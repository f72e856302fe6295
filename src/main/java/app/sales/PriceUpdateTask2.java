/*
 * Runs a server price-calculation procedure in the background and walks its result rows, one per
 * article. Each row that has a name is read into margins, prices and costs and passed to a
 * progress dialog, which shows it and saves it through the connection. A cancel in that dialog
 * stops the task, and the row loop also ends once the task is no longer running.
 */
package app.sales;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
	Tarea en segundo plano para la actualización de precios.
*/
class PriceUpdateTask2 extends BackgroundTask {

	private String procedureName;
	private Integer serie;
	private XDate date;
	private String seriesCode;
	private boolean calculateVat;
	private boolean confirmRequired;
	private boolean selectMode;
	private BigDecimal financialCost, otherCost;
	/**
	 * One dialog is created per task and reused for every row, then released in dispose.
	 */
	private final ArticleFormRunner progressDialog;
	final CostPriceUpdateDialog owner;


	/**
		Crea la tarea de actualización de precios.
	*/
	PriceUpdateTask2(CostPriceUpdateDialog owner, String procedureName, Integer serie, XDate date, String seriesCode, boolean calculateVat, boolean confirmRequired,
			boolean selectMode, BigDecimal financialCost, BigDecimal otherCost) {

		// Constructor.

		super(owner);
		this.owner = owner;
		this.procedureName = procedureName;
		this.serie = serie;
		this.date = date;
		this.seriesCode = seriesCode;
		this.calculateVat = calculateVat;
		this.confirmRequired = confirmRequired;
		this.selectMode = selectMode;
		this.financialCost = financialCost;
		this.otherCost = otherCost;
		progressDialog = new ArticleFormRunner(owner.getContext(), owner.getCaption());

	}


	@Override
	public void run() throws InterruptedException, InvocationTargetException, SQLException {

		// Ejecutar la tarea.

		try (PreparedStatement statement = getConnection().prepareStatement("CALL " + owner.procedureName + " (?,?,?,?,?,?,?,?,?)")) {

			int index = 1;
			// Nine arguments, in the order of the placeholders: the mode (SELECT when selectMode
			// is set, otherwise UPDATE), the two flags, the procedure name, series, date, series
			// code and both costs.
			statement.setObject(index++, selectMode ? "SELECT" : "UPDATE");
			statement.setObject(index++, Boolean.valueOf(calculateVat));
			statement.setObject(index++, Boolean.valueOf(confirmRequired));
			statement.setObject(index++, procedureName);
			statement.setObject(index++, serie);
			statement.setObject(index++, date);
			statement.setObject(index++, seriesCode);
			statement.setObject(index++, financialCost);
			statement.setObject(index++, otherCost);
			ResultSet resultSet = statement.executeQuery();
			// isRunning is checked before each fetch, so a cancel takes effect before the next row
			// is read.
			while (isRunning() && resultSet.next()) {
				setProgressText("Realizado hasta:  " + resultSet.getString("CODIGO"));
				// Progress reports every code, but only rows whose NOMBRE is not null are shown
				// for confirmation.
				if (resultSet.getString("NOMBRE") != null) {
					processRow(resultSet);
				}
			}

		}

	}


	/**
		Procesa el resultado de una operación de actualización de artículo.
	*/
	private void processRow (ResultSet rSet) throws InterruptedException, InvocationTargetException, SQLException {

		// Mostrar los nuevos precios y esperar confirmación.

		setProgressText("Esperando confirmación:  " + rSet.getString("CODIGO"));

		// Pasar todos los datos y preparar las filas.

		BigDecimal[] margins = new BigDecimal[5], prices = new BigDecimal[5];
		// Columns MARGEN1..5 and PVENTA1..5 go to indexes 0..4; for example, MARGEN3 lands in
		// margins[2].
		for (int i = 1; i <= 5; i++) {
			margins[i - 1] = rSet.getBigDecimal("MARGEN" + i);
			prices[i - 1] = rSet.getBigDecimal("PVENTA" + i);
		}
		String code = rSet.getString("CODIGO");
		String name = rSet.getString("NOMBRE");
		String series = rSet.getString("SERIE");
		BigDecimal grossCost = rSet.getBigDecimal("COSTEBRUTO");
		BigDecimal fixedCost = rSet.getBigDecimal("COSTEFIJO");
		BigDecimal purchaseVat = rSet.getBigDecimal("IVAPOR");
		int vatScale = rSet.getInt("ESCALAV");
		boolean marginVat = rSet.getBoolean("MARGENV");
		BigDecimal salePriceVat = rSet.getBigDecimal("PVENTAIVA");
		BigDecimal costPrice = rSet.getBigDecimal("C.PCOSTE");
		BigDecimal costMargin = rSet.getBigDecimal("C.MARGEN");
		BigDecimal costSalePrice = rSet.getBigDecimal("C.PRECIO");
		boolean costNet = rSet.getBoolean("C.NETO");

		// Esperar confirmación y actualizar.

		if (series == null) {
			// A row with no SERIE saves the main article with all five margins and prices. A row
			// with a series saves the secondary record with only the first margin and price.
			progressDialog.runSaveMain(getConnection(), code, name, grossCost, fixedCost, purchaseVat, vatScale, marginVat, confirmRequired, margins, prices,
					salePriceVat, costPrice, costMargin, costSalePrice, costNet);
		}
		else {
			progressDialog.runSaveSecondary(getConnection(), code, name, series, fixedCost, purchaseVat, vatScale, marginVat, margins[0], prices[0], salePriceVat,
					costPrice, costSalePrice, costNet);
		}
		// A cancel in the progress dialog becomes a task cancel on the event thread, and only when
		// canClose agrees.
		if (progressDialog.isCancelled()) {
			EventQueue.invokeAndWait(() -> {
				if (canClose()) {
					cancel();
				}
			});
		}

	}


	@Override
	public void dispose() {

		// Cerrar el diálogo.

		super.dispose();
		// The progress dialog is released together with the task.
		if (progressDialog != null) {
			progressDialog.disposeAll();
		}

	}

}
