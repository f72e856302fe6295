/*
 * Parameter dialog for the project list: binds a project code and name and three detail check
 * boxes to the field map, under the keys that ProjectListReport reads, and lays them out in one
 * panel.
 */
package app.sales;

class ProjectListFilter extends FilterDialog {
    private TextField projectCode = new NumberField(6);
    private TextField projectName = new TextField(40);
    private CheckBox observations = new CheckBox("Observaciones");
    private CheckBox expenses = new CheckBox("Gastos");
    private CheckBox profitability = new CheckBox("Rentabilidad");
    final ProjectListReport owner;


    ProjectListFilter(ProjectListReport owner) {
        super(owner);
        this.owner = owner;
        initFilters();
        buildLayout();
    }



    private void initFilters() {
        FieldMap f = getFieldMap();

        f.bind("PROYECTO", projectCode);
        f.bind("NOMBRE", projectName);

        f.bind("OBSERV", observations);
        f.bind("GASTOS", expenses);
        f.bind("RENTABILIDAD", profitability);

        setLookup(projectCode, projectName, "PROYECTOS", "Proyecto");
        // Marked required because runProcedure passes PROYECTO as the first argument of the CALL.
        setRequired(projectCode, "Proyecto");

        // All three details start checked, so by default the report includes observations,
        // expenses and profitability.
        setDefault(observations, true);
        setDefault(expenses, true);
        setDefault(profitability, true);
    }



    private void buildLayout() {
        FormPanel2 p = new FormPanel2();
        p.addRow("Proyecto:", projectCode, projectName);

        p.addGap(6);
        p.addCheck("Detallar:", observations);
        p.addCheck("", expenses);
        p.addCheck("", profitability);

        getContentPane().add(p);
    }



} // Fin de la clase ProjectListFilter
