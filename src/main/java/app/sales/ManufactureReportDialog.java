/*
 * Filter dialog for the manufacturing listing. It offers year, series, number and date ranges,
 * status boxes, detail and valuation options, and separate article ranges for finished articles
 * and raw materials. The constructor wires listeners that keep the options consistent, builds the
 * tabbed layout and then registers each field under a parameter key. It also adds name lookups,
 * defaults and a year validator. Fields are created at declaration so that listeners, layout and
 * registration can all refer to them.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.ObjectEquality;
import lib.util.XDate;

class ManufactureReportDialog extends FilterDialog
{
	private TextField year=new NumberField(4);
	private TextField series=new TextField(2,true),seriesName=new TextField(20);
	private TextField startNumber=new NumberField(6),endNumber=new NumberField(6);
	private DateField startDate=new DateField(),endDate=new DateField();
	private DateField startFinalDate=new DateField(),endFinalDate=new DateField();
	private TextField warehouseEntry=new NumberField(3);
	private TextField warehouseEntryName=new TextField(40);
	private TextField warehouseExit=new NumberField(3);
	private TextField warehouseExitName=new TextField(40);
	private CheckBox detailFinishedArticles=new CheckBox("Detallar artículos acabados"),detailRawMaterials=new CheckBox("Detallar materias primas");
	private CheckBox summaryReport=new CheckBox("Informe resumido"),valuedReport=new CheckBox("Informe valorado:  ");
	/**
	 * Has two options, cost (C) and sale (V), and is enabled only while the valued report box is
	 * checked.
	 */
	private ChoiceField valuation=new ChoiceField(true);
	private TextField entryStartCode=new TextField(15),entryStartName=new TextField(45);
	private TextField entryEndCode=new TextField(15),entryEndName=new TextField(45);
	private TextField entryFamilyCode=new TextField(10),entryFamilyName=new TextField(30);
	private TextField exitStartCode=new TextField(15),exitStartName=new TextField(45);
	private TextField exitEndCode=new TextField(15),exitEndName=new TextField(45);
	private TextField exitFamilyCode=new TextField(10),exitFamilyName=new TextField(30);
	private CheckBox statusStudy=new CheckBox("Estudio"),statusInProgress=new CheckBox("En curso"),statusFinished=new CheckBox("Finalizada");
	private CheckBox detailSeries=new CheckBox("Detallar series"),detailLocations=new CheckBox("Detallar ubicaciones");
	private CheckBox detailUnitsStudy=new CheckBox("Detallar unidades en estudio");
	private TabbedPane tabbedPane=new TabbedPane();
	final ManufacturingListReport owner;

	ManufactureReportDialog(ManufacturingListReport owner)
	{	super(owner);
		this.owner=owner;
		setResizable(true);
		// While summary or series detail is on, at least one detail box must stay checked:
		// unchecking the last one checks it again. Summary mode drops the order columns and the
		// listing writes detail columns only for DETENT or DETSAL, so without this the rows would
		// be empty.
		detailFinishedArticles.addItemListener(e->
		{	if((summaryReport.isSelected() || detailSeries.isSelected())
					&& !detailFinishedArticles.isSelected()
					&& !detailRawMaterials.isSelected())
				detailFinishedArticles.setSelected(true);
		});
		detailRawMaterials.addItemListener(e->
		{	if((summaryReport.isSelected() || detailSeries.isSelected())
					&& !detailFinishedArticles.isSelected()
					&& !detailRawMaterials.isSelected())
				detailRawMaterials.setSelected(true);
		});
		// Series detail and summary exclude each other. Selecting either one also turns on
		// finished articles when no detail box is checked.
		detailSeries.addItemListener(e->
		{	if(detailSeries.isSelected())
			{	if(!detailFinishedArticles.isSelected()
						&& !detailRawMaterials.isSelected())
					detailFinishedArticles.setSelected(true);
				summaryReport.setSelected(false);
			}
		});
		summaryReport.addItemListener(e->
		{	if(summaryReport.isSelected())
			{	if(!detailFinishedArticles.isSelected()
						&& !detailRawMaterials.isSelected())
					detailFinishedArticles.setSelected(true);
				detailSeries.setSelected(false);
			}
		});
		// Valued report and study units exclude each other, which matches the listing where the
		// price columns replace the study units column.
		valuedReport.addItemListener(e->
		{	valuation.setEnabled(valuedReport.isSelected());
			if(valuedReport.isSelected())
				detailUnitsStudy.setSelected(false);
		});
		valuation.removeAllOptions();
		valuation.addOption("Coste","C");
		valuation.addOption("Venta","V");
		valuation.setEnabled(false);
		detailUnitsStudy.addItemListener(e->
		{	if(detailUnitsStudy.isSelected())
				valuedReport.setSelected(false);
		});
		buildLayout();
		registerParameters();
	}

	/**
	 * The keys must match those read by ManufactureListingRows (VALORADO, DETENT, DETSAL,
	 * ARTSERIES, UBICACION, RESUMIDO, UNIESTUDIO). The _NOM keys carry the names shown next to the
	 * code fields.
	 */
	private void registerParameters()
	{	FieldMap params=getParameters();

		params.put("ANYO",year);
		params.put("SERIE",series);
		params.put("NUMINI",startNumber);
		params.put("NUMFIN",endNumber);
		params.put("FECHAINI",startDate);
		params.put("FECHAFIN",endDate);
		params.put("FECHAFINI",startFinalDate);
		params.put("FECHAFFIN",endFinalDate);
		params.put("ESTUDIO",statusStudy);
		params.put("CURSO",statusInProgress);
		params.put("FINALIZ",statusFinished);
		params.put("DETENT",detailFinishedArticles);
		params.put("DETSAL",detailRawMaterials);
		params.put("ARTSERIES",detailSeries);
		params.put("UBICACION",detailLocations);
		params.put("RESUMIDO",summaryReport);

		params.put("ENTINI",entryStartCode);
		params.put("ENTFIN",entryEndCode);
		params.put("ENTFAM",entryFamilyCode);
		params.put("ALMENT",warehouseEntry);
		params.put("ENTVAL",valuation);

		params.put("SALINI",exitStartCode);
		params.put("SALFIN",exitEndCode);
		params.put("SALFAM",exitFamilyCode);
		params.put("ALMSAL",warehouseExit);

		params.put("UNIESTUDIO",detailUnitsStudy);
		params.put("VALORADO",valuedReport);

		params.put("SERIE_NOM",seriesName);
		params.put("ALMENT_NOM",warehouseEntryName);
		params.put("ALMSAL_NOM",warehouseExitName);
		params.put("ENTINI_NOM",entryStartName);
		params.put("ENTFIN_NOM",entryEndName);
		params.put("ENTFAM_NOM",entryFamilyName);
		params.put("SALINI_NOM",exitStartName);
		params.put("SALFIN_NOM",exitEndName);
		params.put("SALFAM_NOM",exitFamilyName);

		// Each key lookup binds year, series and one number bound as the NUMERO key into
		// FABRICACION: this one uses the start number.
		FieldMap serialRelation=new FieldMap();
		serialRelation.put("ANYO",year);
		serialRelation.put("SERIE",series);
		serialRelation.put("NUMERO",startNumber);
		addKeyLookup("NUMERO",serialRelation,"FABRICACION");
		// A fresh map is needed so the second lookup keys on the end number and does not share the
		// first map's entries.
		serialRelation=new FieldMap();
		serialRelation.put("ANYO",year);
		serialRelation.put("SERIE",series);
		serialRelation.put("NUMERO",endNumber);
		addKeyLookup("NUMERO",serialRelation,"FABRICACION");

		// Each lookup pairs a code field with its name field and the table that resolves it, so
		// the two article tabs use identical lookups on separate fields.
		addLookup(series,seriesName,"FABSERIES","Serie");
		addLookup(warehouseEntry,warehouseEntryName,"ALMACENES","Almacén");
		addLookup(warehouseExit,warehouseExitName,"ALMACENES","Almacén");
		addLookup(entryStartCode,entryStartName,"ARTICULOS","Artículo");
		addLookup(entryEndCode,entryEndName,"ARTICULOS","Artículo");
		addLookup(entryFamilyCode,entryFamilyName,"FAMILIAS","Familia");
		addLookup(exitStartCode,exitStartName,"ARTICULOS","Artículo");
		addLookup(exitEndCode,exitEndName,"ARTICULOS","Artículo");
		addLookup(exitFamilyCode,exitFamilyName,"FAMILIAS","Familia");

		// The year defaults to the one that owner.settings assigns to the current date. Both
		// detail boxes and all three statuses start selected.
		setDefault(year,owner.settings.getYear(new XDate()));
		setDefault(detailFinishedArticles,true);
		setDefault(detailRawMaterials,true);
		setDefault(summaryReport,false);
		setDefault(valuation,"C");
		setDefault(statusStudy,true);
		setDefault(statusInProgress,true);
		setDefault(statusFinished,true);

		// Date filters must fall within the selected year
		addValidator(()->
		{	XDate startDate=this.startDate.getDate();
			XDate endDate=this.endDate.getDate();
			Integer year=(Integer)this.year.getObject();
			Integer startYear=year;
			Integer endYear=year;

			// A number only identifies an order together with year and series, so the number
			// bounds are cleared when either of those is missing.
			if(year==null || series.getObject()==null)
			{	startNumber.setValue((Object)null);
				endNumber.setValue((Object)null);
			}
			// Each date that is given is mapped to a year through settings.getYear. A missing date
			// keeps the selected year and so passes. For example, with year Y and an end date that
			// maps to Y+1, the validator throws and shows the message.
			if(year!=null)
			{	if(startDate!=null)
					startYear=owner.settings.getYear(startDate);
				if(endDate!=null)
					endYear=owner.settings.getYear(endDate);
				if(!ObjectEquality.isEqual(year,startYear) || !ObjectEquality.isEqual(year,endYear))
					throw new SQLException("La fechas no están de acuerdo con el año.");
			}
		});
	}

	/**
	 * The data tab puts the filter form on the west, the option boxes in the centre and the output
	 * panel to the south.
	 */
	private void buildLayout()
	{	FormPanel2 formPanel=new FormPanel2();
		formPanel.setBorder(new FormBorder());
		formPanel.addField("Año:",year);
		formPanel.addCodeField("Serie:",series,seriesName);
		formPanel.addRangeStart("Nº inicio:",startNumber," Fin:");
		formPanel.append(endNumber);
		formPanel.addSpace(8);
		formPanel.addRangeStart("Fecha inicio:",startDate," Fin:");
		formPanel.append(endDate);
		formPanel.addRangeStart("Finalización inicio:",startFinalDate," Fin:");
		formPanel.append(endFinalDate);
		formPanel.addSpace(8);
		formPanel.addField("Situación:",statusStudy);
		formPanel.addField("",statusInProgress);
		formPanel.addField("",statusFinished);

		FormPanel2 radiosPanel=new FormPanel2();
		radiosPanel.setBorder(new FormBorder());
		radiosPanel.addSpanned(detailFinishedArticles,2);
		radiosPanel.newLine();
		radiosPanel.addSpanned(detailRawMaterials,2);
		radiosPanel.addSpace(8);
		radiosPanel.addSpanned(summaryReport,2);
		radiosPanel.newLine();
		radiosPanel.addSpanned(detailSeries,2);
		radiosPanel.newLine();
		radiosPanel.addSpanned(detailLocations,2);
		radiosPanel.newLine();
		radiosPanel.addSpanned(detailUnitsStudy,2);
		radiosPanel.addSpace(8);
		// The valuation options are laid out as separate cells: the first sits beside the valued
		// box, and the second goes below it after a skipped cell.
		radiosPanel.addCell(valuedReport);
		radiosPanel.addCell(valuation.getOption(0));
		radiosPanel.newLine();
		radiosPanel.skipCell();
		radiosPanel.addCell(valuation.getOption(1));

		JPanel mainPanel=new JPanel(new BorderLayout());
		mainPanel.add(formPanel,BorderLayout.WEST);
		mainPanel.add(radiosPanel,BorderLayout.CENTER);
		mainPanel.add(owner.createOutputPanel(true),BorderLayout.SOUTH);

		FormPanel2 entryPanel=new FormPanel2();
		entryPanel.setBorder(new FormBorder());
		entryPanel.addCodeField("A. inicio:",entryStartCode,entryStartName);
		entryPanel.addCodeField("A. fin:",entryEndCode,entryEndName);
		entryPanel.addCodeField("Familia:",entryFamilyCode,entryFamilyName);
		entryPanel.addCodeField("Almacén:",warehouseEntry,warehouseEntryName);

		FormPanel2 exitPanel=new FormPanel2();
		exitPanel.setBorder(new FormBorder());
		exitPanel.addCodeField("A. inicio:",exitStartCode,exitStartName);
		exitPanel.addCodeField("A. fin:",exitEndCode,exitEndName);
		exitPanel.addCodeField("Familia:",exitFamilyCode,exitFamilyName);
		exitPanel.addCodeField("Almacén:",warehouseExit,warehouseExitName);

		// Each article tab stacks its range panel above one of the owner's classification
		// components.
		JPanel entryTab=new JPanel(new BorderLayout());
		entryTab.add(entryPanel,BorderLayout.NORTH);
		entryTab.add(owner.classification,BorderLayout.CENTER);

		JPanel exitTab=new JPanel(new BorderLayout());
		exitTab.add(exitPanel,BorderLayout.NORTH);
		exitTab.add(owner.subClassification,BorderLayout.CENTER);

		tabbedPane.addTab("Datos",mainPanel);
		tabbedPane.addTab("Artículos acabados",entryTab);
		tabbedPane.addTab("Materias primas",exitTab);
		getContentPane().add(tabbedPane);
	}

	/**
	 * After the base refresh, both classification components shown in the article tabs are
	 * reloaded.
	 */
	@Override
	public void refresh() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,UnsupportedEncodingException,SocketException
	{	super.refresh();
		owner.classification.reload();
		owner.subClassification.reload();
	}
}
