/*
 * Edits article classification types in TIPOSART by code and name, with quick edit on and search
 * by name. buildLayout must run only after the frame has created its articlesPanel, because it
 * places that panel's component in the centre below the code and name form.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

class
ArticleTypePanel
extends
	BaseForm
{
	
	private TextField codeField;
	private TextField nameField;
	final ArticleTypeFrame frame;
	
	ArticleTypePanel(
			final ArticleTypeFrame frame)
	{
		super(frame, "TIPOSART", "Tipos de clasificación de artículos");
		this.frame = frame;
		this.setQuickEdit(true);
		this.codeField = new TextField(10);
		this.nameField = new TextField(40);
		this.defineFields();
	}
	
	private
	void
	defineFields()
	{
		final FieldMap r = this.getRecord();
		r.bindField("CODIGO", this.codeField);
		r.bindField("NOMBRE", this.nameField);
		this.setKeyFields("CODIGO");
		this.setBrowseFields("CODIGO,NOMBRE");
		this.addSearchField("NOMBRE");
	}
	
	final
	void
	buildLayout()
	{
		FormPanel formPanel = new FormPanel();
		formPanel.setBorder(new FormBorder());
		formPanel.addRow("Código:", this.codeField);
		formPanel.addRowWith("Nombre de la clasificación:", this.nameField, new JLabel(AppIcons.REQUIRED));
		// Focus starts on the name field rather than on the key.
		this.frame.setFocusComponents(new JComponent[]{this.nameField});
		this.getContentPanel().add(formPanel, BorderLayout.NORTH);
		this.getContentPanel().add(this.frame.articlesPanel.getComponent(), BorderLayout.CENTER);
	}
}
