/*
 * Builds the contact tracking report, which runs the INF_SEG_PERSONAL procedure over contacts of
 * one type or of all types. The constructor fills the type and sort choices, links the type choice
 * to the classification filter and the code field, and then opens the dialog. loadFields binds the
 * chosen values under CONTIP, CONCOD and ORDEN. Those names are read back by createTitledPage for
 * the title, by buildExtraArgs for the procedure arguments and by processRow for the column
 * layout. The classification panel is shared by the dialog tab, the arguments and each address
 * row.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import lib.util.XArray;

public class ContactTrackingReport extends ProcedureReport {

    private ChoiceField contactType = new ChoiceField("Tipo de contacto:");
    private ChoiceField sortOrder = new ChoiceField(false);
    /**
     * Field initializers run after the ProcedureReport constructor returns, so session is already
     * set here and can size the code field.
     */
    private TextField contactCode = new NumberField(this.session.getCodeLength());
    private TextField contactName = new TextField(40);

    private TypeFilter classPanel;

    public ContactTrackingReport(AppContext context, Session parentJournal) {
        super(context, parentJournal, "INF_SEG_PERSONAL",
                "Seguimiento de personal");

        contactType.clearItems();
        // Null stands for all contact types, and createTitledPage and processRow treat a null
        // CONTIP as the mixed listing.
        contactType.add("Todos", null);
        contactType.addOption("Clientes", "C");
        contactType.addOption("Proveedores", "P");
        contactType.addOption("Acreedores", "A");
        contactType.addOption("Representantes", "R");
        contactType.addOption("Bancos", "B");
        contactType.addOption("Operarios", "O");
        contactType.addOption("Otros contactos", "X");
        contactType.addOption("Posibles clientes", "L");
        // Picks the classification table for the chosen type. Customers and prospects share
        // TIPOSCLI, suppliers and creditors each have their own table, and any other type, or all
        // types, gets none. For example, choosing L sets TIPOSCLI and disables the code field.
        contactType.addChangeListener((ChangeListener) me -> {
            String type = (String) contactType.getObject();
            if ("C".equals(type) || "L".equals(type))
                classPanel.setTypeTable("TIPOSCLI");
            else if ("P".equals(type))
                classPanel.setTypeTable("TIPOSPRO");
            else if ("A".equals(type))
                classPanel.setTypeTable("TIPOSACR");
            else
                classPanel.setTypeTable(null);
            // a contact code only applies to a concrete type other than prospects
            contactCode.setEnabled(type != null && !"L".equals(type));
            // Clearing the code and the name stops a code picked under one type from being kept
            // under another.
            contactCode.setValue((Object) null);
            contactName.setValue((Object) null);
        });
        // Starts disabled, which is the state the listener gives when no type is chosen.
        contactCode.setEnabled(false);

        sortOrder.clearItems();
        // Option values are column names that reach the procedure as ORDEN.
        sortOrder.addOption("C\u00f3digo", "CODIGO");
        sortOrder.addOption("Nombre fiscal", "NOMBREF");
        sortOrder.addOption("Nombre comercial", "NOMBREC");

        classPanel = new TypeFilter(context);
        classPanel.setVisibleRows(7);

        // Opened last, once every field and the classification panel exist.
        openDialog();
    }

    /**
     * Titles the report by the first character of CONTIP, which holds one of the option codes
     * above. A null type gives the general title, and any other character raises AssertionError.
     */
    @Override
    public PageSource createTitledPage(Rectangle size, Connection conn, FieldMap params) {
        String type = params.getString("CONTIP");
        if (type == null)
            return new TitleBlock(size, getHeader(), "Seguimiento de personal");

        String title;
        switch (type.charAt(0)) {
        case 'C':
            title = "Seguimiento de clientes";
            break;
        case 'P':
            title = "Seguimiento de proveedores";
            break;
        case 'A':
            title = "Seguimiento de acreedores";
            break;
        case 'R':
            title = "Seguimiento de representantes";
            break;
        case 'B':
            title = "Seguimiento de bancos";
            break;
        case 'X':
            title = "Seguimiento de otros contactos";
            break;
        case 'L':
            title = "Seguimiento de posibles clientes";
            break;
        case 'O':
            title = "Seguimiento de operarios";
            break;
        default:
            throw new AssertionError();
        }
        return new TitleBlock(size, getHeader(), title);
    }

    @Override
    protected void addFilterFields(FormPanel2 fixedControls) {
        // The contact row goes above the fields added by the base class, and the sort choice goes
        // below them.
        fixedControls.addRow("Contacto:", contactCode, contactName);
        super.addFilterFields(fixedControls);
        fixedControls.addSpacing(2);
        fixedControls.addField("Ordenación:", sortOrder);
    }

    @Override
    protected void addFilterTab(TabbedPane tabs, FormPanel2 dataPanel) {
        // The type list sits to the left of the common data panel on the first tab.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(contactType, BorderLayout.WEST);
        panel.add(dataPanel, BorderLayout.CENTER);

        tabs.addTab("Selección", panel);
        tabs.addTab("Clasificación", classPanel);
    }

    @Override
    protected void afterClose() {
        classPanel.reload();
    }

    @Override
    protected void loadFields(FieldMap src) {
        // These keys are the ones buildExtraArgs and createTitledPage read. Only the contact code
        // is stored, not the name.
        src.bind("CONTIP", contactType);
        src.bind("CONCOD", contactCode);
        src.bind("ORDEN", sortOrder);
    }

    @Override
    protected void beforeOpen() {
        FieldMap fieldIds = new FieldMap();
        fieldIds.bind("TIPO", contactType);
        fieldIds.bind("CODIGO", contactCode);
        fieldIds.bind("NOMBREF", contactName);
        // The lookup keys on type and code together and fills the fiscal name into contactName. A
        // second, filtered lookup on CODIGO is registered through ContactosPorTipo.
        getLookups().addLookup("TIPO,CODIGO", fieldIds,
                "CONTACTOS", "Contacto");

        getLookups().addFilteredLookup("CODIGO", fieldIds,
                "ContactosPorTipo");
    }

    /**
     * The procedure's first call, with every option, fills #PERSONAL; the pages and rows then call
     * it with the common options only (buildArguments), which reads the table back.
     */
    @Override
    SQLQuery createQuery(Connection con, FieldMap params) {
        SQLQuery query = new SQLQuery(con, "CALL INF_SEG_PERSONAL (?)");
        // The whole argument array is passed as the procedure's single parameter.
        query.set(1, buildExtraArgs(params));
        return query;
    }

    @Override
    protected XArray buildArguments(FieldMap params) {
        return buildBaseArgs(params);
    }

    @Override
    protected XArray buildExtraArgs(FieldMap params) {
        // Appends five values to the base arguments in this order: type, code, sort column, filter
        // mode and filter types.
        XArray args = buildBaseArgs(params);
        args.add(params.getValue("CONTIP"));
        args.add(params.getValue("CONCOD"));
        args.add(params.getValue("ORDEN"));
        args.add(classPanel.getFilterMode());
        args.add(classPanel.getFilterTypes());

        return args;
    }

    @Override
    protected void processRow(ReportTable table, FieldMap mark) {
        // A type column is only needed when all types are listed together.
        if (mark.isNull("CONTIP")) {
            table.addColumn("TIPO", "Tipo", new TextFormat("Representante"));
            table.addSeparator();
        }
        table.addColumn("CODIGO", "Código", new IntegerFormat(session.getCodeLength()));
        table.addSeparator();
        table.addColumn("NOMBREF", "Nombre fiscal");
        table.addSeparator();
        table.addColumn("NOMBREC", "Nombre comercial");
        table.addSeparator();
        table.addColumn("TELEFONO", "Teléfono", new TextFormat(15));
    }

    @Override
    protected void applyRow(AddressLines row) {
        // Hands the shared classification panel to each address row.
        row.setTypeFilter(classPanel);
    }

    @Override
    protected boolean validateQuery(SQLQuery query) {
        // Rows whose type is null are rejected.
        return query.get("TIPO") != null;
    }

    @Override
    protected void writeOutput(ReportRows output) throws IOException {
        // Writes eighteen header cells, in the export column order.
        output.write("Tipo");
        output.write("Código");
        output.write("Nombre fiscal");
        output.write("Nombre comercial");
        output.write("Domicilio");
        output.write("Domicilio 2");
        output.write("Código postal");
        output.write("Población");
        output.write("Provincia");
        output.write("Código país");
        output.write("País");
        output.write("DNI/CIF");
        output.write("Teléfono");
        output.write("Teléfono 2");
        output.write("Fax");
        output.write("e-mail");
        output.write("Web");
        output.write("Contacto");
    }

}
