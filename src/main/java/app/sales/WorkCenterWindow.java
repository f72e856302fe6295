package app.sales;

import javax.swing.border.EmptyBorder;

import lib.util.ObjectHolder;

public class WorkCenterWindow extends BaseWindow {
    private TextField code;
    private TextField name;
    private TextField socialSecurityCode;
    private TextAreaPanel legalText;

    public WorkCenterWindow(final AppContext appContext) {
        super(appContext);
        // Builds all of its content here: a BaseForm over CENTROSTRAB keyed by code, with a name,
        // a Social Security account code and a legal text.
        this.code = new NumberField(3);
        this.name = new TextField(40);
        this.socialSecurityCode = new TextField(15, true);
        this.legalText = new TextAreaPanel(4, 4);
        this.setResizable(true);
        final BaseForm baseForm = new BaseForm(this, "CENTROSTRAB", "Centros de trabajo");
        final FieldMap fm = baseForm.getFieldMap();
        fm.bind("CODIGO", this.code);
        fm.bind("NOMBRE", this.name);
        fm.bind("CCCSS", this.socialSecurityCode);
        fm.bind("TXTLEGAL", this.legalText);
        baseForm.setKeyFields("CODIGO");
        baseForm.setOrderFields("CODIGO,NOMBRE");
        baseForm.setFieldLabel(this.name, "Nombre");
        baseForm.setFieldLabel(this.socialSecurityCode, "C\u00f3digo de cuenta de cotizaci\u00f3n de la Seguridad Social");
        // New records start with this legal text already filled in.
        baseForm.setDefaultValue((ObjectHolder) this.legalText, (Object) "Registro basado en la obligaci\u00f3n establecida en el art. 35.5 del Texto Refundido del Estatuto de los Trabajadores (RDL 2/2015 de 23 de octubre)");
        final FormPanel2 formPanel2 = new FormPanel2();
        formPanel2.setBorder(new EmptyBorder(2, 2, 0, 2));
        formPanel2.addField("C\u00f3digo:", this.code);
        formPanel2.addField("Nombre:", this.name);
        formPanel2.addField("CCC:", this.socialSecurityCode);
        formPanel2.addGap(4);
        formPanel2.addSpanLabel("Texto legal:", 2);
        // The fields stay at the top, and the legal text area takes the Center, so it receives any
        // extra space when the resizable window is enlarged.
        this.getContentPane().add(formPanel2, "North");
        this.getContentPane().add(this.legalText, "Center");
    }
}
