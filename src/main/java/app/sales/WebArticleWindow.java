package app.sales;

import java.awt.BorderLayout;

/**
 * Artículos de la web: la descripción en texto plano (WDESCRIP) y los detalles (WDETALLES) con que
 * la tienda web muestra cada artículo. Articles are made in their own window; here they are only
 * described.
 */
public class WebArticleWindow extends BaseWindow {

  public WebArticleWindow(AppContext context) {
    super(context);
    setResizable(true);
    TextField code = new TextField(15, true);
    TextField name = new TextField(45);
    TextAreaPanel description = new TextAreaPanel();
    TextAreaPanel details = new TextAreaPanel();
    BaseForm form = new BaseForm(this, "ARTICULOS", "Artículos de la web");
    FieldMap fields = form.getFields();
    fields.put("CODIGO", code);
    fields.put("NOMBRE", name);
    fields.put("WDESCRIP", description);
    fields.put("WDETALLES", details);
    form.setPrimaryKey("CODIGO");
    form.setSearchFields("CODIGO,NOMBRE");
    form.setInsertEnabled(false);
    form.setDeleteEnabled(false);
    form.setFieldEnabled(name, false);
    FormPanel2 head = new FormPanel2();
    head.setBorder(new FormBorder());
    head.addRow("Artículo:", code, name);
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Descripción", description);
    tabs.addTab("Detalles", details);
    form.getContentPanel().add(head, BorderLayout.NORTH);
    form.getContentPanel().add(tabs, BorderLayout.CENTER);
  }
}
