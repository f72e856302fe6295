package app.sales;

import java.awt.BorderLayout;

/**
 * Window of a record of the purchase VAT book (IVASOP), keyed by year, series and number: the
 * contact, the supplier's invoice, the exempt base, the financial expenses, and the bases, VAT and
 * surcharges of the four rates. The creditors' VAT tab and a purchase invoice's Registro de IVA
 * open it on a record.
 */
public class PurchaseVatRecordWindow extends BaseWindow
{
	public PurchaseVatRecordWindow(AppContext context)
	{
		super(context);
		BaseForm form = new BaseForm(this, "IVASOP", "Registro de IVA soportado");
		FieldMap fields = form.getFieldMap();
		TextField year = new NumberField(4), series = new TextField(2), number = new NumberField(6);
		TextField type = new TextField(1), code = new NumberField(6), name = new TextField(40);
		TextField document = new TextField(20), invoice = new TextField(20);
		DateField date = new DateField(), documentDate = new DateField();
		DecimalField exempt = new DecimalField(9, 2), expenses = new DecimalField(9, 2);
		// An empty amount is stored as zero, as the invoice reception writes them (the VAT tab adds them up).
		exempt.setNullable(false);
		expenses.setNullable(false);
		fields.bind("ANYO", year);
		fields.bind("SERIE", series);
		fields.bind("NUMERO", number);
		fields.bind("FECHAREG", date);
		fields.bind("CONTIP", type);
		fields.bind("CONCOD", code);
		fields.bind("DOCUMENTO", document);
		fields.bind("FECHADOC", documentDate);
		fields.bind("FACNUMERO", invoice);
		fields.bind("BASEEX", exempt);
		fields.bind("GASTOSF", expenses);
		form.setKeyFields("ANYO,SERIE,NUMERO");
		// The contact's name, as the VAT listing reads it.
		FieldMap contact = new FieldMap();
		contact.bind("TIPO", type);
		contact.bind("CODIGO", code);
		contact.bind("NOMBREF", name);
		form.addLookup("TIPO,CODIGO", contact, "CONTACTOS");

		FormPanel2 head = new FormPanel2();
		head.add("Año:", year, "  Serie:", series, "  Número:", number);
		head.add("Fecha registro:", date);
		head.add("Contacto:", type, code, name);
		head.add("Documento:", document, "  Fecha documento:", documentDate);
		head.add("Nº factura:", invoice);
		head.add("Base exenta:", exempt, "  Gastos financieros:", expenses);
		// The bases, VAT and surcharges of the four rates, one row a rate under their captions.
		String[] columns = { "IVABIM", "IVAPOR", "IVAIMP", "RECBIM", "RECPOR", "RECIMP" };
		FormPanel2 rates = new FormPanel2();
		for (String caption : new String[] { "", "Base", "% IVA", "Cuota IVA", "Base recargo", "% Recargo", "Cuota recargo" })
			rates.add(caption);
		for (int i = 1; i <= 4; i++)
		{
			Object[] cells = new Object[columns.length];
			for (int c = 0; c < columns.length; c++)
			{
				DecimalField field = new DecimalField(c % 3 == 1 ? 4 : 9, 2);
				field.setNullable(false);
				fields.bind(columns[c] + i, field);
				cells[c] = field;
			}
			rates.add("Tipo " + i + ":", cells);
		}
		form.add(head, BorderLayout.NORTH);
		form.add(rates, BorderLayout.CENTER);
	}
}
