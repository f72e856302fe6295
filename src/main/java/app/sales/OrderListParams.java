/*
 * Builds the filter dialog for the order listing. Each input is bound under a parameter name in
 * the dialog's FieldMap, and the report later reads those same names when it builds its query,
 * title and rows. The status choice drives the rest of the form through a change listener that
 * enables, clears and ticks the service-date fields and the breakdown boxes. Representative fields
 * exist only for sales orders, so registration and layout both leave them out when repCode is
 * null. accept lets the base dialog finish first and only then commits the party-type selection.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.event.ChangeEvent;

class OrderListParams extends FilterDialog
{
    private TextField		startDate        = new DateField ( );
    private TextField		endDate          = new DateField ( );
    private TextField		serviceStart     = new DateField ( );
    private TextField		serviceEnd       = new DateField ( );
    private TextField		serialCode       = new TextField (2);
    private TextField       serialName       = new TextField (30);
    private TextField		subjectCode,subjectName; // Proveedor o cliente
    /**
     * These are created only for sales orders (VENPEDIDOS) and stay null for purchases. That null
     * is the test every later step uses to leave them out.
     */
    private TextField       repCode,repName;
    private TextField		projectCode,projectName;
    private ChoiceField		statusField;
    private CheckBox		orderByService;
    private CheckBox		breakPending;
    private CheckBox		breakServed;
    private CheckBox		detailedList;
    private CheckBox		showNotes;
	/**
	 * The owning report supplies the session, the table and label names and the party-type filter
	 * widget.
	 */
	final OrderListReport report;

    
	OrderListParams (OrderListReport report)
	{	super (report);
		this.report	= report;
		// Unlike the fixed-size project code, this field takes its size argument from the session.
		subjectCode		= new NumberField (report.session.getCompanyCode ( ));
		subjectName		= new TextField (40);
		projectCode		= new NumberField (6);
		projectName		= new TextField (40);
		statusField 	= new ChoiceField (false);
		orderByService 	= new CheckBox ("Ordenar por fecha de servicio");
		breakPending 	= new CheckBox ("Desglosar líneas pendientes");
		breakServed 	= new CheckBox ("Desglosar líneas servidas");
		detailedList 	= new CheckBox ("Listado detallado");
		showNotes 		= new CheckBox ("Mostrar observaciones internas");

		setResizable(true);
		// This must run before registerParams and buildLayout, because both decide from repCode
		// whether to include the representative.
		if (report.orderTable.equals ("VENPEDIDOS"))
		{	repCode		= new NumberField (report.session.getCompanyCode ( ));
			repName		= new TextField (40);
		}
		
		statusField.addOption ("Pendientes", Boolean.TRUE);
		statusField.addOption ("Servidos", Boolean.FALSE);
		// Pending (TRUE) enables the service dates and ordering, ticks the pending breakdown and
		// unticks the served one. Served (FALSE) clears and disables the service dates, turns
		// ordering off and breaks down only served lines. No choice (null) ticks both breakdown
		// boxes.
		statusField.addChangeListener ((ChangeEvent e) ->
		{   Boolean value = (Boolean)statusField.getObject ( );
		    if (value != null && value.booleanValue ( ))
		    {   assert value != null && value;
		        serviceStart.setEnabled (true);
		        serviceEnd.setEnabled (true);
		        orderByService.setEnabled (true);
		        breakPending.setEnabled (true);
		        breakPending.setSelected (true);
		        breakServed.setSelected (false);
		    }
		    else
		    {   serviceStart.setValue ((Object)null);
		        serviceStart.setEnabled (false);
		        serviceEnd.setValue ((Object)null);
		        serviceEnd.setEnabled (false);
		        orderByService.setEnabled (false);
		        orderByService.setSelected (false);
		        if (value == null)
		        {   breakPending.setEnabled (true);
		            breakPending.setSelected (true);
		            breakServed.setSelected (true);
		        }
		        else
		        {   assert !value;
		            breakPending.setEnabled (false);
		            breakPending.setSelected (false);
		            breakServed.setSelected (true);
		        }
		    }
		});
		
		// Both steps rely on every field created above, including the optional representative
		// pair.
		registerParams ( );
		buildLayout ( );
	}


    private void registerParams ( )
	{	FieldMap params	= getFields();
		params.bind ("FECHAINI", startDate);
		params.bind ("FECHAFIN", endDate);
		params.bind ("SERIE", serialCode);
		params.bind ("S.NOMBRE", serialName);
		// The field is bound under the report's party column (PROVEEDOR or CLIENTE), which is the
		// same key buildQuery reads back.
		params.bind (report.partyColumn, subjectCode);
		params.bind ("NOMBRE", subjectName);
		if (repCode != null)
		{	params.bind ("REPRESENTANTE", repCode);
			params.bind ("R.NOMBRE", repName);
		}
		params.bind ("PROYECTO", projectCode);
		params.bind ("P.NOMBRE", projectName);
		// The status is stored as TRUE, FALSE or null under PENDIENTES, and both the title page
		// and the query read it from there.
		params.bind ("PENDIENTES", statusField);
		params.bind ("FSERVICIOINI", serviceStart);
		params.bind ("FSERVICIOFIN", serviceEnd);
		params.bind ("ORDENFSERV", orderByService);
		params.bind ("DESGLPDT", breakPending);
		params.bind ("DESGLSER", breakServed);
		params.bind ("DETALLAR", detailedList);
		params.bind ("OBSINT", showNotes);

		// Each lookup pairs a code field with its name field against a table. The party and series
		// tables depend on whether this is the purchase or the sales report.
		BindingHelper.bindLookup (this, subjectCode, subjectName, report.partyTable, report.partyLabel);
		bindLookup (serialCode, serialName, report.lineTable, "Serie");
		bindLookup (projectCode, projectName, "PROYECTOS", "Proyecto");
		if (repCode != null)
			BindingHelper.bindLookup (this, repCode, repName, "REPRESENTANTES", "Representante");
		// Pending orders are the initial selection.
		setDefault (statusField, Boolean.TRUE);
	}


	private void buildLayout ( )
	{	FormPanel2	layout = new FormPanel2 ( );

		layout.setBorder (new FormBorder ( ));
		layout.newRow ("Fecha inicio:", startDate);
		layout.addLabel (" Fin:");
		layout.addField (endDate);
		layout.addRow ("Serie:", serialCode, serialName);
		layout.addRow (report.partyLabel + ":", subjectCode, subjectName);
		if (repCode != null)
			layout.addRow ("Representante:", repCode, repName);
		layout.addRow ("Proyecto:", projectCode, projectName);
		layout.addGap (8);
		layout.newRow ("Situación:", statusField);
		layout.newRow ("F. servicio inicio:", serviceStart);
		layout.addLabel (" Fin:");
		layout.addField (serviceEnd);
		layout.newRow ("", orderByService);
		layout.addGap (8);
		layout.newRow ("", breakPending);
		layout.newRow ("", breakServed);
		layout.newRow ("", detailedList);
		layout.newRow ("", showNotes);
		layout.addGap (8);
		// The destination selector comes from the report and is added as the last row of the
		// selection tab.
		layout.newRow ("Destino:", report.getDestinationField (true));

		TabbedPane	widget = new TabbedPane( );
		widget.add ("Selección", layout);
		// The second tab shows the report's party-type filter widget, whose choice is committed
		// only in accept.
		widget.add ("Clasificación de " + report.partyPlural, report.typeLookup);
		getContentPane().add (widget);
	}


// Además aplica la clasificación elegida en el filtro de tipos.
    @Override
    public void accept() throws ValidationException,EOFException,FileNotFoundException,InterruptedIOException,UnsupportedEncodingException,SocketException
	{
        super.accept ( );
        // This runs after super.accept, so if the base validation throws, the type selection is
        // left as it was.
        report.typeLookup.applySelection ( );
    }
}
