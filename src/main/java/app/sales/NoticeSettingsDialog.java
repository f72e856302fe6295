/*
 * Lets the user choose the notice format and copy count. The FORAVISOS lookup fills the format
 * name, the report's printer selector and, through a chained holder, the copy count. applyDocument
 * copies in the notice's ANYO and NUMERO and then reloads defaults.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.ObjectHolder;

class NoticeSettingsDialog extends BaseDialog2
{
	private TextField formatField = new NumberField(2);
	private TextField nameField = new TextField(40);
	private TextField copiesField = new NumberField(2);
	
	final NoticePrintReport owner;
	
	NoticeSettingsDialog(final NoticePrintReport report)
	{
		super(report);
		owner = report;
		report.addParameter("Impresora");
		initFields();
		buildLayout();
	}
	
	private void initFields()
	{
		// ANYO and NUMERO are keys without a field, and only applyDocument fills them.
		getParams().addKey("ANYO");
		getParams().addKey("NUMERO");
		getParams().put("FORMATO", formatField);
		getParams().put("NUMCOPIAS", copiesField);

		FieldMap map = new FieldMap();
		map.put("CODIGO", formatField);
		map.put("NOMBRE", nameField);
		map.put("IMPRESORA", owner.getPrinterSelector());
		map.put("NUMCOPIAS", new DefaultChainedValueHolder(copiesField));
		addLabeledLookup("CODIGO", map, "FORAVISOS", "Formato");
	
		setDefault(formatField, Integer.valueOf(1));
		setDefault(copiesField, Integer.valueOf(1));
		remember((ObjectHolder) formatField);
		remember((ObjectHolder) copiesField);
	}
	
	void applyDocument(FieldMap params)
	{
		getParams().put("ANYO", params.getValue("ANYO"));
		getParams().put("NUMERO", params.getValue("NUMERO"));
		// Defaults are reloaded after the keys are set; format and copies default to 1.
		super.loadDefaults();
	}
	
	private void buildLayout()
	{
		FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.addRow("Nº copias:", copiesField);
		p.addRowPair("Formato:", formatField, nameField);
		p.addRow("Destino:", owner.getDestinationField());
		getContentPane().add(p);
	}
}
