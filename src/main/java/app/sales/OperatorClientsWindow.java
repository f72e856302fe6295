/*
 * Window hosting the per-operator prospective-client editor and its tabs, plus a factory for the
 * matching search list. The constructor creates the editor before the tabs, since the documents
 * bar takes it. It then lays the editor out and shows no record.
 */
package app.sales;

/** Ventana de posibles clientes por operario.
 */
public
class OperatorClientsWindow extends BaseWindow
{
    Session operator;
    OperatorClientEditor editor;
    ClientTrackingPanel followUpTab;
    ClientTypePanel classificationTab;
    ActionBar documentsTab;

    public
    OperatorClientsWindow( final AppContext appContext, final Session operator )
    {
        super( appContext );
        setResizable( true );
        this.operator = operator;
        editor = new OperatorClientEditor( this );
        followUpTab = new ClientTrackingPanel( this );
        classificationTab = new ClientTypePanel( this );
        documentsTab = new ActionBar( this, editor );
        editor.buildLayout();
        // Passing a null record starts the form with no record loaded.
        editor.showRecord( (FormRecord) null );
    }

    /** Crea la lista de búsqueda asociada a esta ventana.
     */
    public static
    FormDescriptor createList( final AppContext appContext,
                                    final Session operator )
    {
        final FormDescriptor form =
                new FormDescriptor( appContext, "Posibles clientes por operario", "OPERCLIENTES", "CODIGO", 1 );
        // Every search column sorts with OPERARIO first.
        form.addKeyColumn("CODIGO", " Código ", operator.getCodeLength(), "OPERARIO,CODIGO");
        form.addSearchColumn("NOMBREF", "Nombre fiscal", 30, "OPERARIO,NOMBREF,CODIGO");
        form.addSearchColumn("NOMBREC", "Nombre comercial", 30, "OPERARIO,NOMBREC,CODIGO");
        return form;
    }
} // class OperatorClientsWindow
