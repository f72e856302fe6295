/*
 * Lets the user mark, on each line of a delivery note, a fraction of boxes and units to split off.
 * Each table row carries its pending fraction in the # fields. The row listener mirrors the
 * current row into read-only detail fields. accept either writes the typed fraction back into the
 * row or, in selection mode, sends the selected rows to a stored procedure that performs the
 * split. The table subclass calls handleSelection and copyFractionDefaults on row events, so those
 * methods and the # field names must stay in step.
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
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lombok.SneakyThrows;
import lib.util.XArray;

/**
 * year, series, number and lines are package-visible because the parent dialog fills them, and
 * splitLines reads the note key back through parent.editor.
 */
class SplitDeliveryNoteEditor extends BaseWindow2
{	InputField year=new NumberField(4);
	InputField series=new InputField(2);
	InputField number=new NumberField(6);
	InputField client;
	InputField clientName;
	private InputField lineDescription;
	/**
	 * Holds ARTICULOS.UNICAJA of the current row. A null value keeps the box fraction disabled and
	 * sends focus to the unit fraction.
	 */
	private MutableValueHolder articleRef;
	private DecimalField units;
	private DecimalField fractionUnits;
	private NumberField boxes;
	private NumberField fractionBoxes;
	/**
	 * The row listener and handleSelection set the box fraction through this binder rather than on
	 * fractionBoxes directly.
	 */
	private LineBinder fractionController;
	ColumnSet lines;
	private PopupMenu menu;
	private SplitPercentageDialog percentDialog;
	final SplitDeliveryNote parent;

	SplitDeliveryNoteEditor(SplitDeliveryNote parent)
	{	super(parent);
		this.parent=parent;
		this.client=new NumberField(parent.company.getClientCodeWidth());
		this.clientName=new InputField(40);
		this.lineDescription=new InputField(45);
		this.articleRef=new MutableValueHolder();
		this.units=new ScaledNumberField(6,parent.deliveryNote,false);
		this.fractionUnits=new ScaledNumberField(6,parent.deliveryNote,false);
		this.boxes=new NumberField(6,false);
		this.fractionBoxes=new NumberField(6,false);

		// The parent's constructor discards the new instance, so this assignment is the only link
		// the parent has to its editor.
		parent.editor=this;
		setResizable(true);
		setMaximizable(true);
		// Key and detail fields are display-only. The fraction fields are switched on per row by
		// setFractionEnabled.
		year.setEnabled(false);
		series.setEnabled(false);
		number.setEnabled(false);
		lineDescription.setEnabled(false);
		units.setEnabled(false);
		boxes.setEnabled(false);
		fractionUnits.setEnabled(false);
		fractionBoxes.setEnabled(false);
		setupQueries();
		buildTable();
		buildPanels();
	}

	private void setupQueries()
	{	FieldMap keys=new FieldMap();
		keys.put("ANYO",year);
		keys.put("SERIE",series);
		keys.put("NUMERO",number);
		keys.put("CLIENTE",client);
		// Binds the key fields and client to the VENALBARANES record keyed on ANYO, SERIE, NUMERO.
		// The client's name is then looked up in CLIENTES.
		bindRecord("ANYO,SERIE,NUMERO",keys,"VENALBARANES");
		BindingHelper.bindLookup(this,client,clientName,"CLIENTES","Cliente");

		fractionController=new LineBinder(this,parent.deliveryNote,fractionUnits,fractionBoxes,articleRef);
	}

	private void buildTable()
	{	String fieldKeys="ANYO,SERIE,NUMERO";
		// SplitLinesTable routes row selection and row loading back into this editor.
		lines=new SplitLinesTable(this,9,getDbConnection(),"VENALBLIN","LINEA",3,true);
		lines.setEditable(false);
		lines.setVisibleRows(5);
		// Only lines whose CANON is null are listed.
		lines.setFilter("CANON=NULL");

		lines.addHiddenField("ANYO");
		lines.addHiddenField("SERIE");
		lines.addHiddenField("NUMERO");
		lines.addSortedNumberColumn("LINEA"," Línea ",	4,fieldKeys+",LINEA");
		lines.addSortedTextColumn("ARTICULO","Artículo",15,fieldKeys+",ARTICULO,LINEA");
		lines.addJoin("ARTICULO","CODIGO","ARTICULOS");
		lines.addHiddenField("ARTICULOS.NOMBRE");
		lines.addHiddenField("ARTICULOS.UNICAJA");
		lines.addHiddenField("NOMBRE");
		lines.addComputedTextColumn("Descripción",30,r->lineDescription(r));
		lines.addTextColumn("ARTSERIE","Serie",15);
		lines.addHiddenField("UNIDADES");
		lines.addHiddenField("CAJAS");
		// The # fields hold each row's pending fraction. onRowLoad sets them to the full boxes and
		// units, and accept or handleSelection overwrite them.
		lines.addHiddenField("#FUNIDADES");
		lines.addHiddenField("#FCAJAS");
		// Shows the boxes left after the fraction. For example, CAJAS 10 with #FCAJAS 4 shows 6,
		// and with no fraction it shows the full count. Right after load the fraction equals
		// CAJAS, so the column shows 0.
		lines.addComputedNumberColumn(" Cajas ",6,r ->
		{	Integer totalBoxes=r.getInteger("CAJAS");
			Integer fractionBoxes=r.getInteger("#FCAJAS");
			if (fractionBoxes==null)
				return totalBoxes.intValue();
			else
				return totalBoxes.intValue()-fractionBoxes.intValue();
		});

		// The same rule applies to units, scaled for the note. For example, 12.5 units with a 2.5
		// fraction shows 10.
		ScaledNumberField.addTableColumnFn(lines," Unidades ",6,parent.deliveryNote,r ->
		{	BigDecimal totalUnits=r.getDecimal("UNIDADES");
			BigDecimal fractionUnits=r.getDecimal("#FUNIDADES");
			if (fractionUnits==null)
				return totalUnits;
			else
				return totalUnits.subtract(fractionUnits);
		});

		lines.initColumns();
		// Runs on each change of current row. articleRef is set before setFractionEnabled, which
		// reads it. The fraction fields stay enabled only when the row already has a box or unit
		// fraction; otherwise they are cleared.
		lines.setRowListener
		(	()->
			{	FieldMap msg=lines.getCurrentRow();
				BigDecimal fractionUnitCount=msg.getDecimal("#FUNIDADES");
				Integer fractionBoxCount=msg.getInteger("#FCAJAS");
				lineDescription.setValue(lineDescription(msg));
				articleRef.setObject(msg.get("ARTICULOS.UNICAJA"));
				units.setValue(msg.get("UNIDADES"));
				boxes.setValue(msg.get("CAJAS"));
				fractionUnits.setValue((Object)fractionUnitCount);
				fractionController.setValue(fractionBoxCount);
				setFractionEnabled(fractionUnitCount!=null||fractionBoxCount!=null);
			}
		);
	}

	/**
	 * Prefers the joined article's name and falls back to the line's own NOMBRE when the join
	 * yields none.
	 */
	private String lineDescription(FieldMap r)
	{	String name=r.getString("ARTICULOS.NOMBRE");
		if (name==null)
			name=r.getString("NOMBRE");
		return name;
	}

	private void buildPanels()
	{	// Panel encabezado
		FormPanel2 p1=new FormPanel2();
		p1.setBorder(new FormBorder());
		p1.addInline("Año:"    ,year);
		p1.addInline("  Serie:",series);
		p1.addInline("  Número:",number);
		p1.addLookupRow("  Cliente:",client,clientName);

		FormPanel2 p2=new FormPanel2(FormPanel2.COMPACT);
		p2.setBorder(new FormBorder());
		p2.addInline("Descripción:",lineDescription);
		p2.addInline(		  " Cajas:",boxes);
		p2.addEndOfLine(		  " Unidades:",units);
		p2.skipColumns(2);
		p2.addInline(" Fracción:",fractionBoxes);
		p2.addInline(" Fracción:",fractionUnits);
		p2.addIcon(AppIcons.SPLIT);
		setCommitFields(new JComponent[]{fractionUnits});

		JPanel p3=new JPanel(new BorderLayout());
		p3.add(p1,BorderLayout.NORTH );
		p3.add(lines,BorderLayout.CENTER);
		p3.add(p2,BorderLayout.SOUTH );
		getContentPane().add(p3);
	}

	/**
	 * With no rows the window closes. In selection mode the selected rows go to the splitter
	 * dialog. Otherwise the typed fraction is applied to the current row and the table moves on.
	 * Errors are raised as SQLException through SneakyThrows.
	 */
	@Override
	@SneakyThrows
	public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
	{	if (lines.isSelectionMode())
		{	ArrayList<FieldMap> selected=lines.getSelectedRows();
			if (selected.isEmpty())
				throw new SQLException("No se ha seleccionado ninguna línea.");
			parent.lineSplitter.resetDefaults();
			// The rows are split only if the splitter dialog reports acceptance after
			// resetDefaults.
			if (parent.lineSplitter.isAccepted())
				splitLines(selected);
		}
		else
		if (lines.hasRows())
		{	FieldMap msg=lines.getCurrentRow();
			// Leer valores
			Integer fractionBoxCount=fractionBoxes.getInteger();
			BigDecimal fractionUnitCount=fractionUnits.getDecimal();
			// Empty fields count as zero, so leaving both empty behaves like typing zeros.
			if (fractionBoxCount==null)
				fractionBoxCount=0;
			if (fractionUnitCount==null)
				fractionUnitCount=Numbers.ZERO;
			if
			(	fractionUnitCount.signum()==0
				&&
				fractionBoxCount.intValue()==0
			)
			{	// clear fraction
				// When both values are zero the row is unmarked and its # fields are not touched
				// here.
				lines.setRowMarked(false);
			}
			else
			{	// the new values must not be greater than the original ones
				// With UNIDADES 5, a fraction of 6 is rejected, while 5, the whole line, is
				// accepted.
				if (fractionUnitCount.compareTo(msg.getDecimal("UNIDADES"))>0)
					throw new SQLException("La fracción no puede superar las unidades.");
				if (fractionBoxCount.intValue()>msg.getInt("CAJAS"))
					throw new SQLException("La fracción no puede superar las cajas.");
				// Storing the fraction in the row and refreshing it updates the remaining Cajas
				// and Unidades columns.
				msg.put("#FCAJAS",fractionBoxCount);
				msg.put("#FUNIDADES",fractionUnitCount);
				lines.refreshRow();
			}
			lines.leaveRow();
		}
		else
			closeWindow();
	}

	/**
	 * In selection mode, the window closes freely unless rows are selected, which requires
	 * confirmation. Outside selection mode, a table with rows keeps the window open and takes
	 * focus, so it closes only when empty.
	 */
	@Override
	public boolean canClose()
	{	if (lines.isSelectionMode())
		{	if (!lines.hasSelection())
				// no hay nada seleccionado
				return true;
			return Dialogs.confirm(getParentContext(),"Ventas - Fraccionar Albarán","Hay filas seleccionadas.\n¿Desea cerrar el diálogo?","Sí","No",Dialogs.WARNING);
		}
		else
		if (!lines.hasRows())
			return true;
		else
		{	lines.focusTable();
			return false;
		}
	}

	/**
	 * The box fraction is editable only when articleRef holds a value. Disabling clears both
	 * values.
	 */
	private void setFractionEnabled(boolean value)
	{	fractionBoxes.setEnabled(value && articleRef.getObject()!=null);
		fractionUnits.setEnabled(value);
		if (!value)
		{	fractionBoxes.setValue((Object)null);
			fractionUnits.setValue((Object)null);
		}
	}

	private void focusFraction()
	{	FormUtils.focus(articleRef.getObject()==null ? fractionUnits : fractionBoxes);
	}

	/**
	 * Called by SplitLinesTable on each selection change. Selecting shows the line's fraction,
	 * reset to the whole line. A deselect in multi mode clears the fields. A single deselect keeps
	 * them editable, focuses them and is the only case that returns false.
	 */
	boolean handleSelection(FieldMap line, boolean selected, boolean multi)
	{	if (selected)
		{	copyFractionDefaults(line);
			fractionController.setValue(line.getInteger("#FCAJAS"));
			fractionUnits.setValue(line.get("#FUNIDADES"));
			setFractionEnabled(true);
			if (!multi)
				focusFraction();
			return true;
		}
		if (multi)
		{	setFractionEnabled(false);
			return true;
		}
		else
		{	setFractionEnabled(true);
			focusFraction();
			return false;
		}
	}

	/**
	 * Used both on load and on selection, so a fresh fraction always starts as the full line.
	 */
	void copyFractionDefaults(FieldMap line)
	{	line.put("#FCAJAS",   line.get("CAJAS"   ));
		line.put("#FUNIDADES",line.get("UNIDADES"));
	}

	@Override
	public void reset()
	{	lines.reload();
		lines.resetView();
		fractionBoxes.setValue((Object)null);
		fractionBoxes.setEnabled(false);
		fractionUnits.setValue((Object)null);
		fractionUnits.setEnabled(false);
	}

	/**
	 * Packs each selected row into six values: LINEA, ARTICULO, UNIDADES, CAJAS, #FUNIDADES and
	 * #FCAJAS. It then calls VENALBARANES_FRACCIONAR under progress. Afterwards the lines are
	 * reloaded, and the window closes if none remain.
	 */
	private void splitLines(ArrayList<FieldMap> selected) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{	runWithProgress
		(	()->
			{	System.out.println("Fraccionando las líneas seleccionadas...");
				XArray ea=new XArray(selected.size());
				for (FieldMap l:selected)
				{	XArray lineValues=new XArray(6);
					lineValues.add(l.get("LINEA"));
					lineValues.add(l.get("ARTICULO"));
					lineValues.add(l.get("UNIDADES"));
					lineValues.add(l.get("CAJAS"));
					lineValues.add(l.get("#FUNIDADES"));
					lineValues.add(l.get("#FCAJAS"));
					ea.add(lineValues);
				}
				// The ten placeholders take, in order, the source year, series and number, then
				// the five splitter dialog fields as set below, then the line array.
				try (PreparedStatement stmt=getDbConnection().prepareStatement("CALL VENALBARANES_FRACCIONAR (?,?,?,?,?,?,?,?,?,?)"))
				{	int i=1;
					stmt.setObject(i++,parent.editor.year.getObject());
					stmt.setObject(i++,parent.editor.series.getObject());
					stmt.setObject(i++,parent.editor.number.getObject());
					stmt.setObject(i++,parent.lineSplitter.clientField.getObject());
					stmt.setObject(i++,parent.lineSplitter.newNoteCheckBox.getObject());
					stmt.setObject(i++,parent.lineSplitter.yearField.getObject());
					stmt.setObject(i++,parent.lineSplitter.seriesField.getObject());
					stmt.setObject(i++,parent.lineSplitter.numberField.getObject());
					stmt.setObject(i++,parent.lineSplitter.dateField.getObject());
					stmt.setObject(i++,ea);
					stmt.executeUpdate();
				}
			}
		);
		// The note is reread because the procedure changed its lines.
		lines.reload();
		if (lines.hasRows())
			lines.resetView();
		else
			closeWindow();
	}

	@Override
	public void performAction()
	{	final String o1="Seleccionar Todas las Líneas";
		final String o2="Aplicar Porcentaje";
		if (menu==null)
		{	menu=new PopupMenu(getParentContext(),"Ventas - Fraccionar Albarán - Menú");
			menu.addOption(o1);
			menu.addOption(o2);
		}
		Object selectedOption=menu.choose();
		if (o1.equals(selectedOption))
		{	lines.selectAll();
		}
		else
		if (o2.equals(selectedOption))
		{	if (percentDialog==null)
				percentDialog=new SplitPercentageDialog(parent,getParentContext());
			percentDialog.open();
		}
	}
}
