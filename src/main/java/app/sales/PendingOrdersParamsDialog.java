/*
 * Builds the parameter dialog for PendingOrdersReport. It creates the input fields, binds each one
 * under a parameter name in the dialog's FieldMap, attaches code-to-name lookups, and lays the
 * fields out in tabs alongside the report's two TypeFilter panels. The names bound here are the
 * keys that PendingOrdersReport.buildQuery, PendingOrdersReceiveRows and PendingOrdersServeRows
 * read back. The constructor reads owner.partnerColumn, partnerLabel and the TypeFilters, so the
 * report must set them before creating the dialog, as its constructor does.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

/**
 * Dialog with report parameters for the pending orders report.
 */
class PendingOrdersParamsDialog extends FilterDialog
{
	private TextField artStartCode;
	private TextField artStartName;
	private TextField artEndCode;
	private TextField artEndName;
	private TextField familyCode;
	private TextField familyName;

	private TextField partnerCode;
	private TextField partnerName;

	private TextField orderDateStart;
	private TextField orderDateEnd;
	private TextField serviceDateStart;
	private TextField serviceDateEnd;

	private CheckBox valueCheck;
	private CheckBox includeCheck;

	final PendingOrdersReport owner;

	PendingOrdersParamsDialog(PendingOrdersReport owner)
	{
		super(owner);
		this.owner=owner;

		artStartCode=new TextField(15);
		artStartName=new TextField(45);
		artEndCode=new TextField(15);
		artEndName=new TextField(45);
		familyCode=new TextField(10);
		familyName=new TextField(30);

		// The partner code is numeric and sized by the company code setting; buildQuery later
		// trims its text and parses it as a BigDecimal.
		partnerCode=new NumberField(owner.source.getCompanyCode());
		partnerName=new TextField(40);

		orderDateStart=new DateField();
		orderDateEnd=new DateField();
		serviceDateStart=new DateField();
		serviceDateEnd=new DateField();

		valueCheck=new CheckBox("Valorar");
		includeCheck=new CheckBox("Incluir la selección en listado");

		setResizable(true);

		// The fields must exist before binding, because bindFields dereferences every one of them;
		// buildLayout then only places fields that are already bound.
		bindFields();
		buildLayout();
	}


	private void bindFields()
	{
		FieldMap prm=getFields();
		prm.bind("ARTINI",artStartCode);
		prm.bind("ARTFIN",artEndCode);
		prm.bind("FAMILIA",familyCode);
		// The partner key is the column name chosen by direction, PROVEEDOR or CLIENTE, and
		// buildQuery reads it under that same name; the _NOM keys hold the names that
		// PendingOrdersServeRows prints in the selection text.
		prm.bind(owner.partnerColumn,partnerCode);
		prm.bind("FECHAINI",orderDateStart);
		prm.bind("FECHAFIN",orderDateEnd);
		prm.bind("FSERINI",serviceDateStart);
		prm.bind("FSERFIN",serviceDateEnd);
		prm.bind("VALORAR",valueCheck);
		prm.bind("SELECCION",includeCheck);
		prm.bind("ARTINI_NOM",artStartName);
		prm.bind("ARTFIN_NOM",artEndName);
		prm.bind("FAMILIA_NOM",familyName);
		prm.bind(owner.partnerColumn+"_NOM",partnerName);

		bindLookup(artStartCode,artStartName,"ARTICULOS","Artículo inicio");
		bindLookup(artEndCode,artEndName,"ARTICULOS","Artículo fin");
		bindLookup(familyCode,familyName,"FAMILIAS","Familia");
		BindingHelper.bindLookup(this,partnerCode,partnerName,
			owner.partnerTable,owner.partnerLabel);

		// Valuation and selection text start checked.
		setDefault(valueCheck,Boolean.TRUE);
		setDefault(includeCheck,Boolean.TRUE);
	}


	private void buildLayout()
	{
		FormPanel2 artPanel=new FormPanel2();
		artPanel.setBorder(new FormBorder("Artículo"));
		artPanel.addCodeRow("Inicio:",artStartCode,artStartName);
		artPanel.addCodeRow("Fin:",artEndCode,artEndName);

		FormPanel2 familyPanel=new FormPanel2();
		familyPanel.setBorder(new FormBorder());
		familyPanel.addCodeRow("Familia:",familyCode,familyName);
		familyPanel.addCodeRow(owner.partnerLabel+":",partnerCode,partnerName);

		FormPanel2 fordPanel=new FormPanel2();
		fordPanel.setBorder(new FormBorder("Fecha de pedido"));
		fordPanel.addInline("Inicio:",orderDateStart);
		fordPanel.addInline(" Fin:",orderDateEnd);

		FormPanel2 fserPanel=new FormPanel2();
		fserPanel.setBorder(new FormBorder("Fecha de servicio"));
		fserPanel.addInline("Inicio:",serviceDateStart);
		fserPanel.addInline(" Fin:",serviceDateEnd);

		FormPanel2 chksPanel=new FormPanel2();
		chksPanel.setBorder(new FormBorder());
		chksPanel.addRow("",valueCheck);
		chksPanel.addRow("",includeCheck);
		chksPanel.addSpace(4);
		chksPanel.addRow("Destino:",owner.getDestinationField(true));

		JPanel datesPanel=new JPanel(new BorderLayout());
		datesPanel.add(fordPanel,"West");
		datesPanel.add(fserPanel,"Center");

		SplitPanel mainPanel=new SplitPanel(true);
		mainPanel.add(artPanel);
		mainPanel.add(familyPanel);
		mainPanel.add(datesPanel);
		mainPanel.add(chksPanel,1);

		TabbedPane tabs=new TabbedPane();
		tabs.add(" Datos ",mainPanel);
		// The second and third tabs show the report's own TypeFilter objects, so the choices made
		// there are what buildQuery reads through getSelected and getMode.
		tabs.add("Clasificación de artículos",owner.articleTypes);
		tabs.add("Clasificación de "+owner.partnerLabelPlural.toLowerCase(),owner.clientTypes);

		getContentPane().add(tabs);
	}


	@Override
	public void accept() throws ValidationException,
		EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException,
		SocketException
	{
		// The filters are saved only after super.accept() returns; if it throws, for example a
		// ValidationException, neither save runs.
		super.accept();

		owner.articleTypes.save();
		owner.clientTypes.save();
	}
}
