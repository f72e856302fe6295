/*
 * Collects the unpaid history filters: a client code with its looked-up name and a due-date range.
 * They are registered under CLIENTE, FECHAINI and FECHAFIN, the keys the cursor's query reads. The
 * client box sits above the date row.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

class UnpaidHistoryDialog extends FilterDialog {
	private TextField clientField;
	private TextField clientCodeField;
	private DateField startDate;
	private DateField endDate;
	final UnpaidHistoryReport report;
	
	UnpaidHistoryDialog(UnpaidHistoryReport report) {
		super(report);
		this.report=report;

		clientField=new NumberField(report.session.getCodeLength());
		// Shows the name the lookup finds for the code in clientField.
		clientCodeField=new TextField(40);
			
		startDate=new DateField();
		endDate=new DateField();
		
		FieldMap h=getFields();
		// Only these three fields go into the field map; the name field is for display only.
		h.addField("CLIENTE",clientField);
		h.addField("FECHAINI",startDate);
		h.addField("FECHAFIN",endDate);
		
		BindingHelper.bindLookup(this,clientField,clientCodeField,"CLIENTES",
			"Cliente");

		// Rectángulos de selección.
		FormPanel2 f=new FormPanel2();
		f.setBorder(new FormBorder());
		f.addPair("Cliente:",clientField,clientCodeField);
		FormPanel2 g=new FormPanel2();
		g.setBorder(new FormBorder());
		g.addInline("Vencimiento inicio:",startDate);
		g.addInline("Fin:",endDate);
		
		JPanel h2=new JPanel(new BorderLayout());
		h2.add(f,BorderLayout.NORTH);
		h2.add(g,BorderLayout.CENTER);	

		/* Construye la ventana de diálogo. */
		getContentPane().add(h2);

		}
	}
