/*
 * Builds the filter dialog for a VAT panel. The constructor first registers the panel's parameter
 * fields and lookups in the dialog's field map. It then lays them out, reading that same map back
 * by position to place the check boxes. The start and end code lookups are the first two rows of
 * the form. When the panel has a type filter, the form moves into a tab beside it.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

/**Diálogo para la selección del rango de fechas. */
class DateRangeDialog extends FilterDialog {
	final VatPanel session;
	
	DateRangeDialog(VatPanel session) {
		super(session);
		this.session=session;
		setResizable(true);
		// Must run before buildLayout, which reads the registered fields by position.
		addParameterFields();
		buildLayout();
		}
	
	private void addParameterFields() {
		FieldMap h=getFields();
		session.addParams(h);
		session.addCommissionTitle(h);
		if(AppConfig.hasFollowUp()) {
			h.addField("CONTACTOSEG",session.followUpContact);
			h.addField("FECHASEG",session.followUpDate);
			}
		BindingHelper.bindLookup(this,session.startCode,session.startName,
			session.tableName,session.singularName(session.tableName)+" inicio");
		BindingHelper.bindLookup(this,session.endCode,session.endName,
			session.tableName,session.singularName(session.tableName)+" fin");
		// The open and risk-free boxes start ticked.
		setDefault(session.openCheck,true);
		setDefault(session.riskFreeCheck,true);
	}
	
	private void buildLayout() {
		FormPanel2 f=new FormPanel2();
		f.setBorder(new FormBorder());
		f.addLookup("Inicio:",session.startCode,session.startName,3);
		f.addLookup("Fin:",session.endCode,session.endName,3);
		session.addFormFields(f);

		// Se añaden las casillas consecutivas a partir del tercer campo.
		FieldMap h=getFields();
		// Positions are 1-based. The loop stops at the first field that is not a check box, so
		// only an unbroken run of boxes starting at position three is laid out here.
		for(int i=3; i<=h.size(); i++) {
			ObjectHolder comp=h.componentAt(i);
			if(!(comp instanceof CheckBox)) break;
			f.addField("",(JComponent)comp,3);
			}

		if(AppConfig.hasFollowUp()) {
			f.addLine("",session.followUpContact);
			f.addInline("- hasta fecha:",session.followUpDate);
			}
		session.addFormOptions(f);

		JPanel pn=new JPanel(new BorderLayout());
		pn.add(f,BorderLayout.CENTER);
		pn.add(session.createButtons(true,false),BorderLayout.SOUTH);
		// Without a type filter the form fills the dialog directly.
		if(session.typeFilter==null) getContentPane().add(pn);
		else {
			TabbedPane tb=new TabbedPane();
			tb.addTab("Selección",pn);
			tb.addTab("Clasificación",session.typeFilter);	
			getContentPane().add(tb);
			}
		}
	}
