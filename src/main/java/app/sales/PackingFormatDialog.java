package app.sales;

/** Ventana de diálogo de configuración de formato de packing list */

public class PackingFormatDialog extends BaseForm2 {
    
    /**
     * The settings panel registers itself with this dialog through the constructor, so its
     * reference is not kept.
     */
    public PackingFormatDialog(AppContext context) {
	super(context, "Formatos de packing list");
	new PackingListSettingsPanel(this);
    }
    
    /** Crea el formato packing list. */
    public static FormDescriptor createFormat(AppContext context) {
	// Describes format "FORVENALBPACK". The meaning of 2 and 40 is set by FormDescriptor.
	return new FormDescriptor(context, "Formatos de packing list", "FORVENALBPACK", 2, 40);
    }

}
