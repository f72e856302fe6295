/*
 * Builds the parameter dialog for PendingRepReport. It creates the representative, client,
 * article, family, date, option and sort fields, binds each to a parameter name in the dialog's
 * FieldMap, attaches name lookups, and lays them out in tabs with the report's article and client
 * TypeFilters. The constructor reads owner.source and both TypeFilters, so the report creates this
 * dialog only after setting them. Accepting the dialog also saves both filters.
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
 * Dialog with report parameters for the pending-by-representative report.
 * Displays filter options for representative, client, article, family,
 * dates, ordering and grouping.
 */
class PendingRepParamsDialog extends FilterDialog
{
	private TextField repCode;
	private TextField repName;

	private TextField clientCode;
	private TextField clientName;

	private TextField articleCode;
	private TextField articleName;

	private TextField familyCode;
	private TextField familyName;

	private TextField orderDateStart;
	private TextField orderDateEnd;
	private TextField serviceDateStart;
	private TextField serviceDateEnd;

	private CheckBox valueCheck;
	private CheckBox selectionCheck;
	private CheckBox splitCheck;

	private ChoiceField sortOrder;

	final PendingRepReport owner;

	PendingRepParamsDialog(PendingRepReport owner)
	{
		super(owner);
		this.owner=owner;

		// Representative and client codes are numeric fields sized by the company code setting, as
		// in the pending orders dialog.
		repCode=new NumberField(owner.source.getCompanyCode());
		repName=new TextField(40);

		clientCode=new NumberField(owner.source.getCompanyCode());
		clientName=new TextField(40);

		articleCode=new TextField(15);
		articleName=new TextField(45);

		familyCode=new TextField(10);
		familyName=new TextField(30);

		orderDateStart=new DateField();
		orderDateEnd=new DateField();
		serviceDateStart=new DateField();
		serviceDateEnd=new DateField();

		valueCheck=new CheckBox("Valorar");
		selectionCheck=new CheckBox("Incluir selección en listado");
		splitCheck=new CheckBox("Separar páginas por representante");

		sortOrder=new ChoiceField("Ordenación:",false);

		setResizable(true);

		// The blank choice is added first, ahead of the two options that store ARTICULO or CLIENTE
		// as the ORDEN value.
		sortOrder.addBlank();
		sortOrder.addOption("Artículo","ARTICULO");
		sortOrder.addOption("Cliente","CLIENTE");

		bindFields();
		buildLayout();
	}


	private void bindFields()
	{
		FieldMap prm=getFields();

		// PendingRepReport.createQuery reads prm.get(1) to prm.get(9) by position rather than by
		// name, so check how positions are assigned before reordering or adding binds here.
		prm.bind("REPRESENTANTE",repCode);
		prm.bind("CLIENTE",clientCode);
		prm.bind("ARTICULO",articleCode);
		prm.bind("FAMILIA",familyCode);

		prm.bind("FECHAINI",orderDateStart);
		prm.bind("FECHAFIN",orderDateEnd);
		prm.bind("FSERINI",serviceDateStart);
		prm.bind("FSERFIN",serviceDateEnd);

		prm.bind("ORDEN",sortOrder);
		prm.bind("VALORAR",valueCheck);
		prm.bind("SEPARAR",splitCheck);
		prm.bind("SELECCION",selectionCheck);

		// The _NOM keys hold the name fields that the lookups below pair with each code.
		prm.bind("ARTICULO_NOM",articleName);
		prm.bind("FAMILIA_NOM",familyName);
		prm.bind("CLIENTE_NOM",clientName);
		prm.bind("REPRESENTANTE_NOM",repName);

		BindingHelper.bindLookup(this,repCode,repName,"REPRESENTANTES","Representante");
		BindingHelper.bindLookup(this,clientCode,clientName,"CLIENTES","Cliente");

		bindLookup(articleCode,articleName,"ARTICULOS","Artículo");
		bindLookup(familyCode,familyName,"FAMILIAS","Familia");

		// Valuation and selection text start checked; page splitting by representative has no
		// default here.
		setDefault(valueCheck,Boolean.TRUE);
		setDefault(selectionCheck,Boolean.TRUE);
	}


	private void buildLayout()
	{
		FormPanel2 repPanel=new FormPanel2();
		repPanel.setBorder(new FormBorder());
		repPanel.addCodeRow("Representante:",repCode,repName);
		repPanel.addCodeRow("Cliente:",clientCode,clientName);

		FormPanel2 artPanel=new FormPanel2();
		artPanel.setBorder(new FormBorder());
		artPanel.addCodeRow("Artículo:",articleCode,articleName);
		artPanel.addCodeRow("Familia:",familyCode,familyName);

		FormPanel2 fordPanel=new FormPanel2();
		fordPanel.setBorder(new FormBorder());
		fordPanel.addRow("Fecha de pedido - Inicio:",orderDateStart);
		fordPanel.addRow("Fin:",orderDateEnd);

		fordPanel.addSpace(4);
		fordPanel.addRow("Fecha de servicio - Inicio:",serviceDateStart);
		fordPanel.addRow("Fin:",serviceDateEnd);

		FormPanel2 fgenPanel=new FormPanel2();
		fgenPanel.setBorder(new FormBorder());
		fgenPanel.addRow("",valueCheck);
		fgenPanel.addRow("",selectionCheck);
		fgenPanel.addRow("",splitCheck);

		// The option checkboxes sit above the sort choice, and both go to the right of the date
		// panel.
		JPanel tmp=new JPanel(new BorderLayout());
		tmp.add(fgenPanel,"North");
		tmp.add(sortOrder,"Center");

		JPanel fechas=new JPanel(new BorderLayout());
		fechas.add(fordPanel,"West");
		fechas.add(tmp,"Center");

		SplitPanel mainPanel=new SplitPanel(true);
		mainPanel.add(repPanel);
		mainPanel.add(artPanel);
		mainPanel.add(fechas,1);

		TabbedPane tabs=new TabbedPane();
		tabs.add(" Datos ",mainPanel);
		tabs.add("Clasificación de artículos",owner.articleTypes);
		// These tabs show the report's own filter objects, whose mode and selection createQuery
		// adds after the nine positional values.
		tabs.add("Clasificación de clientes",owner.clientTypes);

		getContentPane().add(tabs);
	}


	@Override
	public void accept() throws ValidationException,
		EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException,
		SocketException
	{
		// Both filters are saved only after super.accept() returns; a ValidationException or I/O
		// exception from it skips the saves.
		super.accept();

		owner.articleTypes.save();
		owner.clientTypes.save();
	}
}
