/*
 * Edits article prices per tariff (TARIFASPRE), keyed by TARIFA,ARTICULO, as a detail of the
 * owner's tarifas form. An article lookup fills side holders with gross and fixed cost, range,
 * variable-margin flag and first sale price. A record listener keeps the cost sum and lastMargin
 * current. Changes to the article or the margin call recalcPrice, which reprices through
 * ArticlePricing only when the margin differs from lastMargin. updateTariffs runs a stored
 * procedure with values from the update dialog and then reloads the grid. Subclasses can add
 * lookup columns and grid columns through customizeGrid and configureColumns.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ThrowingRunnable;

// -----------------------------------------------------
// Precios de artículos por tarifa (TARIFASPRE)
// -----------------------------------------------------
public class TariffForm extends BaseAccessPanel {

/**
 * The same field is the ARTICULO key column and the CODIGO target of the article lookup, so a
 * lookup result lands directly in the key.
 */
private TextField articleField = new TextField(15);
private TextField descriptionField = new TextField(45);
private TextField dateField = new DateField();

/**
 * These holders are filled only by the article lookup; they are not columns of TARIFASPRE.
 */
private MutableValueHolder grossCostField = new MutableValueHolder();
private MutableValueHolder fixedCostField = new MutableValueHolder();
private MutableValueHolder rangeField = new MutableValueHolder();
private MutableValueHolder variableMarginField = new MutableValueHolder();
private DecimalField costSumField = new DecimalField(6);
private DecimalField marginField = new DecimalField(5, 2, false);
protected DecimalField priceField = new DecimalField(6, false);

/**
 * The margin that the current price was computed from; recalcPrice compares against it to decide
 * whether to reprice.
 */
private BigDecimal lastMargin;

final TarifaEspecialDialog owner;

protected TariffForm(TarifaEspecialDialog owner, boolean open)
{
	super(owner, "TARIFASPRE", "Precios");
	this.owner = owner;

	setCustomBuild(true);
	costSumField.setEnabled(false);

	// When open is false, grid and columns stay unbuilt until initLayout is called.
	if (open)
		initLayout();
}

/**
 * buildGrid runs first because buildColumns asks for the column name of descriptionField, which is
 * attached only through the lookup made in buildGrid.
 */
protected void initLayout()
{
	buildGrid();
	buildColumns();
}

protected void addTariffColumns(FieldMap fields)
{
	fields.addColumn("TARIFA");
	fields.addColumn("ARTICULO", articleField);
	fields.addColumn("MARGEN", marginField);
	fields.addColumn("PRECIO", priceField);
	fields.addColumn("FECHA", dateField);
}

protected void buildGrid()
{
	addTariffColumns(getFields());

	setKeys("TARIFA,ARTICULO");
	// The master link to owner.tarifas makes the rows follow the selected tariff.
	setMaster(owner.tarifas);

	FieldMap auxColumns = new FieldMap();

	auxColumns.addColumn("CODIGO", articleField);
	auxColumns.addColumn("NOMBRE", descriptionField);
	auxColumns.addColumn("COSTEBRUTO", grossCostField);
	auxColumns.addColumn("COSTEFIJO", fixedCostField);
	auxColumns.addColumn("ESCALAV", rangeField);
	auxColumns.addColumn("MARGENV", variableMarginField);
	// The article's PVENTA1 is fed into priceField through a chained holder set up with
	// Numbers.ZERO.
	auxColumns.addColumn("PVENTA1", new DefaultChainedValueHolder(priceField, Numbers.ZERO));

	// Permite añadir más columnas a la auxColumns
	customizeGrid(auxColumns);

	// customizeGrid runs before this call, so any columns it adds are read by the same article
	// lookup.
	addLookup("CODIGO", auxColumns, "ARTICULOS", "Artículo");
	addRecordListener(() ->
	{
		// Calcula el nuevo último margen y el nuevo coste
		if (getFields().equals(getSavedFields()))
			lastMargin = marginField.getDecimal();
		BigDecimal grossCost = (BigDecimal)grossCostField.getObject();
		BigDecimal fixedCost = (BigDecimal)fixedCostField.getObject();
		// Missing costs count as zero. For example, gross 10.50 with no fixed cost gives a cost
		// sum of 10.50.
		if (grossCost == null)
			grossCost = Numbers.ZERO;
		if (fixedCost == null)
			fixedCost = Numbers.ZERO;
		costSumField.setValue((Object)grossCost.add(fixedCost));
	});

	ThrowingRunnable recalc = this::recalcPrice;

	// Both the article and the margin drive the price. A new article brings new cost and range
	// values through the lookup.
	addChangeListener(articleField, recalc);
	addChangeListener(marginField, recalc);

	// An empty cost sum shows zero, and new rows start with a price of zero.
	setEmptyValue(costSumField, Numbers.ZERO);
	setDefault(priceField, Numbers.ZERO);
}

protected void customizeGrid(FieldMap fields) {}

private void buildColumns()
{
	ColumnSet columns = createColumns(9);

	columns.addSortableText("ARTICULO", "Artículo", 15, "TARIFA,ARTICULO");
	columns.addText(getColumnName(descriptionField), "Nombre", 15);
	columns.addDecimal("MARGEN", "% M.", 5, 2);
	columns.addAmount("PRECIO", "Precio", 6);
	// Subclass columns go between PRECIO and FECHA, because configureColumns runs before the date
	// column is added.
	configureColumns(columns);
	columns.addDate("FECHA", "Fecha");
}

protected void configureColumns(ColumnSet columns) {}

protected FormPanel2 buildEditPanel(boolean join)
{
	FormPanel2 pf = new FormPanel2();
	pf.setBorder(new FormBorder());

	pf.addFields("Artículo:", articleField, descriptionField);
	pf.addFields("Precio coste:", costSumField, owner.titulo);
	pf.addField("  % Margen:", marginField);
	pf.addField(" Precio:", priceField);
	pf.addLabel(" Fecha:");
	pf.addComponent(dateField);

	// Añade los botones de edición
	if (join)
	{
		pf.addButtons(AppIcons.EDIT);
		owner.setFocusEnd(new JComponent[]{dateField});
	}
	return pf;
}

final JComponent createPanel()
{
	JPanel p = new JPanel(new BorderLayout());
	p.add(getGrid(), BorderLayout.CENTER);
	p.add(buildEditPanel(true), BorderLayout.SOUTH);
	return p;
}

/**
 * Actualiza las tarifas con los parámetros del diálogo de actualización.
 */
@Override
public void updateTariffs() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
{
	// The update dialog is created on first use; later calls reset and reuse it.
	if (owner.actualizacion == null)
		owner.actualizacion = new ActualizacionTarifasDialog(owner);
	else
		owner.actualizacion.reset();

	owner.actualizacion.open();
	// If the dialog is not accepted, nothing touches the database.
	if (!owner.actualizacion.isAccepted())
		return;

	runTask(() ->
	{
		try
		{
			System.out.println("Actualizando tarifas...");
			// The six parameters go in this order: tariff code, increment, date, first article,
			// last article and family. The commit follows the update on the same connection.
			try (PreparedStatement pst = getConnection().prepareStatement("CALL TARIFAS_ACTUALIZAR (?,?,?,?,?,?)"))
			{
				int c = 1;
				pst.setObject(c++, owner.tarifas.codigo.getObject());
				pst.setObject(c++, owner.actualizacion.incremento.getObject());
				pst.setObject(c++, owner.actualizacion.fecha.getObject());
				pst.setObject(c++, owner.actualizacion.artIniField.getObject());
				pst.setObject(c++, owner.actualizacion.artFinField.getObject());
				pst.setObject(c++, owner.actualizacion.familiaField.getObject());
				pst.executeUpdate();
				getConnection().commit();
			}
		}
		catch (Throwable e)
		{
			// rethrow lets checked exceptions such as SQLException leave the lambda without being
			// declared.
			throw rethrow(e);
		}
	});
	// The reload runs after runTask, on owner.tarifa's grid.
	owner.tarifa.getGrid().reloadData();
}

@Override
public void refresh() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
{
	// The margin is editable only when the tariff's currency value is 1. The value must be a
	// non-null Integer for the unboxing.
	boolean ok = (Integer)owner.tarifas.moneda.getObject() == 1;
	setEditable(marginField, ok);
	super.refresh();
}

private void recalcPrice()
{
	// Without a range, for example before any article lookup, the price is left as it is.
	Integer range = (Integer)rangeField.getObject();
	if (range == null)
		return;

	// The variable-margin value must be a non-null Boolean once a range is present.
	boolean useMargin = (Boolean)variableMarginField.getObject();

	BigDecimal cost = costSumField.getDecimal();
	BigDecimal margin = marginField.getDecimal();
	BigDecimal price = priceField.getDecimal();

	// Example: a row loads with margin 20, so lastMargin is 20. Typing 25 reprices and sets
	// lastMargin to 25. A later change event with the margin still 25 leaves any hand-typed price
	// untouched.
	if (!ObjectEquality.isEqual(margin, lastMargin))
	{
		BigDecimal newPrice = ArticlePricing.computePrice(useMargin, range, cost, margin, price);
		priceField.setValue(newPrice);
		lastMargin = margin;
	}
}

// Relanza la excepción sin declararla
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
{
	throw (T)thrown;
}
}
