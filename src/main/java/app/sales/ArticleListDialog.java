package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;

/**
 * Filter dialog for the article rate listing: client, family, printing options and the article
 * classification tab.
 */
class ArticleListDialog extends FilterDialog
{
	final ArticleRatesReport owner;
	private TextField clientField, clientNameField;
	private TextField familyField, familyNameField;
	private CheckBox ivaCheck, barcodeCheck;
	CheckBox specialRatesCheck;
	private CheckBox alphaCheck;
	private MutableValueHolder clientListener;


	ArticleListDialog(ArticleRatesReport owner)
	{
			super(owner);
			this.owner = owner;
			clientField = new NumberField(owner.params.getCodeLength());
			clientNameField = new TextField(40);
			familyField = new TextField(10);
			familyNameField = new TextField(30);
			ivaCheck = new CheckBox("IVA incluido");
			barcodeCheck = new CheckBox("Incluir código de barras");
			specialRatesCheck = new CheckBox("Incluir sólo tarifas especiales");
			alphaCheck = new CheckBox("Listado alfabético");
			// The listener disables the special-rates option whenever the picked client has no
			// value in TARIFACLI.
			clientListener = new ClientPickerListener(this);

			setResizable(true);

			buildTabs();
			loadParameters();
	}

	private void buildTabs()
	{
		FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.addFields("Cliente:", clientField, clientNameField);
		p.addField("", ivaCheck);
		p.addField("", barcodeCheck);
		p.addField("",specialRatesCheck);
		p.addGap(2);
		p.addFields("Familia:", familyField, familyNameField);
		p.addField("",alphaCheck);
		p.addGap(2);
		p.addField("Destino:",owner.getDestination(true));

		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", p);
		tabs.addTab("Clasificación de artículos", owner.typeFilter);
		getContentPane().add(tabs);
	}

	private void loadParameters()
	{
		FieldMap p = getFields();
		p.bind("CLIENTE", clientField);
		p.bind("CLIENTE_NOM",clientNameField);
		p.bind("IVAINCL",ivaCheck);
		p.bind("CBARRAS",barcodeCheck);
		p.bind("TARIFAS",specialRatesCheck);
		p.bind("FAMILIA",familyField);
		p.bind("FAMILIA_NOM",familyNameField);
		p.bind("ALFABETICO",alphaCheck);

		// Client lookups are limited to contacts of type "C"; the same holder serves both field
		// maps.
		ConstantValueHolder con =
			new ConstantValueHolder("C");
		FieldMap q = new FieldMap();
		q.bind("CODIGO", clientField);
		q.bind("TIPO", con);
		// Binding the listener here lets a client lookup push the client's TARIFACLI value into
		// it.
		q.bind("TARIFACLI",clientListener);

		addLookup( "CODIGO", q, "CLIENTES", "Cliente");

		FieldMap q1 = new FieldMap();
		q1.bind("TIPO", con);
		q1.bind("CODIGO", clientField);
		q1.bind("NOMBREF", clientNameField);

		// Fills the client name from CONTACTOS by type and code once a client code is entered.
		addFill("TIPO,CODIGO", q1, "CONTACTOS");
		addLink("CODIGO", q1, "CLIENTES");
		addCodeLookup(familyField, familyNameField, "FAMILIAS",
			"Familia");
		// A client is required; alphabetical order is on and barcodes off by default.
		setRequired(clientField, "Cliente");
		setDefault(alphaCheck,Boolean.TRUE);
		setDefault(barcodeCheck,Boolean.FALSE);
	}

	@Override
	public void onOk() throws ValidationException,
		EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException,
		SocketException
	{
		// The type filter is committed only after the base validation in onOk has passed.
		super.onOk();
		owner.typeFilter.commit();
	}
}
