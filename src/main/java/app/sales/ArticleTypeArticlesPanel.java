/*
 * Lists and edits the articles assigned to one article classification: ARTTIPOS rows keyed by TIPO
 * and ARTICULO, with the frame's type panel as master. The code field is bound to ARTICULO and
 * paired with a name field through a lookup on ARTICULOS, and that name also fills a grid column.
 * getComponent places the grid above a small edit form and registers the code field as the frame's
 * focus component.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class
ArticleTypeArticlesPanel
extends
	BaseAccessPanel
{
	
	private TextField articleCodeField;
	private TextField articleNameField;
	final ArticleTypeFrame frame;
	
	ArticleTypeArticlesPanel(
			final ArticleTypeFrame frame)
	{
		super(frame, "ARTTIPOS", null);
		this.frame = frame;
		this.articleCodeField = new TextField(15);
		this.articleNameField = new TextField(45);
		this.defineFields();
		this.defineColumns();
	}
	
	private
	void
	defineFields()
	{
		final FieldMap r = this.getRecord();
		r.addField("TIPO");
		r.bindField("ARTICULO", this.articleCodeField);
		this.setKeyFields("TIPO,ARTICULO");
		this.setMaster(this.frame.typePanel);
		this.addTitledCodeLookup(this.articleCodeField, this.articleNameField, "ARTICULOS", "Artículo");
	}
	
	private
	void
	defineColumns()
	{
		final ColumnSet cs = this.createColumns(9);
		// TIPO stays hidden because no field in this panel is bound to it; it comes from the
		// master record.
		cs.addHiddenColumn("TIPO");
		cs.addSortedCodeColumn("ARTICULO", "Código", 15, "TIPO,ARTICULO");
		cs.addTextColumn(this.columnFor(this.articleNameField), "Nombre del artículo", 45);
	}
	
	final
	JComponent
	getComponent()
	{
		FormPanel formPanel = new FormPanel();
		formPanel.setBorder(new FormBorder());
		formPanel.addRow("Código:", this.articleCodeField);
		formPanel.addRowWith("Nombre del artículo:", this.articleNameField, new JLabel(AppIcons.REQUIRED));
		this.frame.setFocusComponents(new JComponent[]{this.articleCodeField});
		final JPanel mp = new JPanel(new BorderLayout());
		mp.add(this.getTablePanel(), BorderLayout.CENTER);
		mp.add(formPanel, BorderLayout.SOUTH);
		return mp;
	}
}
