/*
 * Collects the data for a carrier pickup order and prints the order report with it. The
 * constructor builds every field; configureFields registers them under report parameter keys and
 * wires lookups; buildLayout then arranges them in two tabs. The lookups chain through shared
 * holders: the carrier gives a format, the format gives a printer, the recipient names give a
 * contact type and code, and those fill the address or, for a client, its shipping data. print
 * passes the owner's document parameters, that printer, the destination and this map to the
 * report.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.XDate;

/**
 * Dialog for entering data to print orders.
 */

class CarrierForm extends FilterDialog
{
    private TextField carrierField, carrierName; // Código agencia de transporte
	private TextField formatField, printerName; // Formato de etiqueta
	/**
	 * Receives the IMPRESORA column of the FORATORDENES lookup; print reads it as the printer
	 * name.
	 */
	private MutableValueHolder printerSelector;
    private TextField dateField; // Fecha etiqueta
	private TextField referenceField; // Referencia etiqueta
    TextField recipientName, // Nombre destinatario
    recipientTradeName; // Nombre comercial destinatario
    TextField address, address2; // Domicilio destinatario
    TextField postalCode; // Código postal destinatario
    TextField city; // Población destinatario
    TextField province, country; // Provincia destinatario
    private TextField phone; // Telefono destinatario
    private TextField packages; // Nº de bultos
    private TextField weight; // Kilos
    private TextField volume; // Volumen
	private TextField carriage; // Portes
	private TextField carriageType; // Tipo de portes
	private TextField copies;
	private TextAreaPanel notesTab;
	
	/** Referencia al objeto externo. */
	final ManualPickupOrdersFrame owner;
    
    /**
     * The owning frame's session sets the carrier code width, and its destination field and
     * document parameters are reused here and in print.
     */
    CarrierForm(final ManualPickupOrdersFrame frame)
	{
		super(frame);
		owner = frame;
	    carrierField = new NumberField(owner.session.getCodeLength());
		carrierName = new TextField(40);
        formatField = new NumberField(2);
		printerName = new TextField(40);
		printerSelector = new MutableValueHolder();
        dateField = new DateField();
		referenceField = new TextField(30);
        recipientName = new TextField(40);
        recipientTradeName = new TextField(40);
        address = new TextField(40);
        address2 = new TextField(40);
        postalCode = new TextField(8, true);
        city = new TextField(40);
        province = new TextField(40);
        country = new TextField(40);
        phone = new TextField(15);
        packages = new NumberField(4, false);
        weight = new DecimalField(9, 3, false);
        volume = new TextField(15);
		carriage = new NumberField(2);
		carriageType = new TextField(30);
		copies = new NumberField(2);
		notesTab = new TextAreaPanel();

		// Every field is built before configureFields and buildLayout run, because both use the
		// field references.
		setResizable(true);
		configureFields();
        buildLayout();   
	}

	private void configureFields()
	{		
		// Each key names a report parameter, and print hands this map to the report, so renaming a
		// key changes what the report receives; carrierName, printerName and carriageType are
		// never registered.
		getParams().put("FECHA", dateField);
	    getParams().put("ATRANSPORTE", carrierField);
		getParams().put("FORMATO", formatField);
		getParams().put("NUMCOPIAS", copies);
		getParams().put("PORTES", carriage);
	    getParams().put("NOMBREF", recipientName);
	    getParams().put("NOMBREC", recipientTradeName);
	    getParams().put("DOMICILIO", address);
	    getParams().put("DOMICILIO2", address2);
	    getParams().put("CPOSTAL", postalCode);
	    getParams().put("POBLACION", city);
	    getParams().put("PROVINCIA", province);
	    getParams().put("PAIS", country);
	    getParams().put("TELEFONO", phone);
	    getParams().put("REFERENCIA", referenceField);
	    getParams().put("BULTOS", packages);
	    getParams().put("PESO", weight);
	    getParams().put("VOLUMEN", volume);
		getParams().put("OBSERV", notesTab);
		
	    TransportAgencyWindow.linkAgency(this, carrierField, carrierName, "Agencia de transporte");
	    
		// Looking up CODIGO in ATRANSPORTES copies that carrier's FORATORD into formatField
		// through a DefaultChainedValueHolder; formatField is in turn the key of the FORATORDENES
		// lookup below.
		FieldMap map = new FieldMap(); // Agencia de transporte - formato
		map.put("CODIGO", carrierField);
		map.put("FORATORD", new DefaultChainedValueHolder(formatField, null));
		addLookup("CODIGO", map, "ATRANSPORTES");
		
		// List for recipient data
		MutableValueHolder type = new MutableValueHolder();
		// The CONTACTOS and CLIENTES lookups below share these holders: type and code carry the
		// contact's keys from one lookup to the next, and the rest hold a client's shipping data
		// until RecipientSyncListener copies it into the form.
		MutableValueHolder code = new MutableValueHolder();
		MutableValueHolder nombref = new MutableValueHolder();
		MutableValueHolder nombrec = new MutableValueHolder();
		MutableValueHolder domicilio = new MutableValueHolder();
		MutableValueHolder domicilio2 = new MutableValueHolder();
		MutableValueHolder cpostal = new MutableValueHolder();
		MutableValueHolder poblacion = new MutableValueHolder();
		MutableValueHolder provincia = new MutableValueHolder();
		MutableValueHolder pais = new MutableValueHolder();
		
		// Contacto por nombre fiscal o comercial
		map = new FieldMap(); 
		// Entering either recipient name searches CONTACTOS on NOMBREF,NOMBREC and fills the
		// shared type and code holders.
		map.put("TIPO", type);
		map.put("CODIGO", code);
		map.put("NOMBREF", recipientName);
		map.put("NOMBREC", recipientTradeName);
		addLinkedLookup("NOMBREF,NOMBREC", map, "CONTACTOS");
		
		// Datos del contacto por tipo y código
		map = new FieldMap(); 
		// Keyed on the shared TIPO and CODIGO, this fills the recipient fields, taking the phone
		// from TELEFONO1; only the key columns are plain holders.
		map.put("TIPO", type);
		map.put("CODIGO", code);
		map.put("NOMBREF", new DefaultChainedValueHolder(recipientName, null));
		map.put("NOMBREC", new DefaultChainedValueHolder(recipientTradeName, null));
		map.put("DOMICILIO", new DefaultChainedValueHolder(address, null));
		map.put("DOMICILIO2", new DefaultChainedValueHolder(address2, null));
		map.put("CPOSTAL", new DefaultChainedValueHolder(postalCode, null));
		map.put("TELEFONO1", new DefaultChainedValueHolder(phone, null));
		map.put("POBLACION", new DefaultChainedValueHolder(city, null));
		map.put("PROVINCIA", new DefaultChainedValueHolder(province, null));
		map.put("PAIS", new DefaultChainedValueHolder(country, null));
		addLookup("TIPO,CODIGO", map, "CONTACTOS");
		
	    // Must exist before the CLIENTES map, which stores it under TIPO, so that setting a
	    // client's type triggers the copy.
	    RecipientSyncListener syncListener = new RecipientSyncListener(this, type, 
		nombref, nombrec, domicilio, domicilio2, cpostal, poblacion, provincia, pais);
		
		// Looks up CLIENTES by the shared code holder and stores its T-prefixed shipping columns
		// in the holders above.
		map = new FieldMap(); // Datos de envío del cliente
		map.put("CODIGO", code);
		map.put("TNOMBREF", nombref);
		map.put("TNOMBREC", nombrec);
		map.put("TDOMICILIO", domicilio);
		map.put("TDOMICILIO2", domicilio2);
		map.put("TCPOSTAL", cpostal);
		map.put("TPOBLACION", poblacion);
		map.put("TPROVINCIA", provincia);
        map.put("TPAIS", pais);
		map.put("TIPO", syncListener);
		addLookup("CODIGO", map, "CLIENTES");
		
		// Choose printer Data
		map = new FieldMap(); 
		// The format code, whether typed or set by the carrier lookup, fetches the format name and
		// the printer that print uses.
		map.put("CODIGO", formatField);
		map.put("NOMBRE", printerName);
		map.put("IMPRESORA", printerSelector);
		addLabeledLookup("CODIGO", map, "FORATORDENES", "Formato");
		
		// Portes - Tipo Portes
		bindCodeLookup(carriage, carriageType, "TPORTES", "Tipo de portes");
		
		setLabel(carrierField, "Agencia de transporte");
		setLabel(formatField, "Formato orden");
		setLabel(recipientName, "Nombre fiscal destinatario");
		// The date defaults to XDate.CURRENT and the copy count to 1; no other field gets a
		// default here.
		setDefault(dateField, XDate.CURRENT);
		setDefault(copies, Integer.valueOf(1));
	}
	
	/**
	 * The order panel, recipient panel and destination panel share the Datos tab, and the
	 * transport notes go in a second tab.
	 */
	private void buildLayout()
	{
	    FormPanel2 orderForm = new FormPanel2();
	    orderForm.setBorder(new FormBorder());
		orderForm.addRowPair("Agencia:", carrierField, carrierName);
		orderForm.addRowPair("Formato:", formatField, printerName);
		orderForm.addRowPair("Portes:", carriage, carriageType);
		orderForm.addRow("Fecha:", dateField);
		orderForm.addLabel("  Nº copias:");
		orderForm.addField(copies);
		orderForm.addRow("Referencia:", referenceField);
		orderForm.addRow("Bultos:", packages);
		orderForm.addLabel("  Kilos:");
		orderForm.addField(weight);
		orderForm.addLabel("  Volumen:");
		orderForm.addField(volume);

		FormPanel2 orderForm2 = new FormPanel2();
		orderForm2.setBorder(new FormBorder());
		orderForm2.addRow("Destino:", owner.getDestinationField());
	    
	    FormPanel2 recipientForm = new FormPanel2();
	    recipientForm.setBorder(new FormBorder("Destinatario"));
	    recipientForm.addRow("Nombre fiscal:", recipientName);
	    recipientForm.addRow("Nombre comercial:", recipientTradeName);
	    recipientForm.addRow("Domicilio:", address);
		recipientForm.addRow("'' :", address2);
	    recipientForm.addRow("Código postal:", postalCode);
	    recipientForm.addLabel("  Teléfono:");
	    recipientForm.addField(phone);
	    recipientForm.addRow("Población:", city);
	    recipientForm.addRow("Provincia:", province);
	    recipientForm.addRow("País:", country);
	    
	    JPanel p = new JPanel(new BorderLayout());
		p.add(orderForm, BorderLayout.NORTH);
	    p.add(recipientForm, BorderLayout.CENTER);
		p.add(orderForm2, BorderLayout.SOUTH);
		
		TabbedPane tp = new TabbedPane();
		tp.addTab("Datos", p);
		tp.addTab("Observaciones transporte", notesTab);
		getContentPane().add(tp);
	    
		owner.addParameter("Impresora");
	}
	
	@Override
	public void print() throws EOFException, FileNotFoundException,
	InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
    {
		// Runs the order report with the document parameters, the chosen format's printer, the
		// destination and the dialog values.
		ReportBase report = getContext().getReport("VenAlbAtPrnOrd");
		report.setParams(owner.getDocumentParams());
		// Holds whatever IMPRESORA the format lookup last stored, cast to String.
		report.setPrinter((String) printerSelector.getObject());
		report.setDestination(owner.getDestination());
		report.applyParameters(getParams());
    }
	
	@Override
	public JComponent getFocusComponent() { return carrierField; }
}
