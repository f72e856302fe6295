/*
 * Renders the job report page by page from the query returned by parent.runQuery, grouped by
 * client or department as ORDEN selects. pageAt walks the query rows and tells apart job summary
 * rows (ANYO set), labour lines (OPERARIO set) and material lines. It adds job amounts to group
 * and grand totals and calls writeGroupRows whenever the group value changes. Pending
 * observations, the current group, the running sums and the done flag held in tot_matcost live in
 * fields, so a page can stop at any row and the next call resumes there. Once the query is
 * exhausted, the last group total, the general total and the remaining criteria text follow.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.ObjectEquality;

/**
 * Informe de trabajos.
 */
class WorkOrderReport extends PageSource {

    // Consulta y definiciones iniciales.
    private SQLQuery q;
    private ReportTable layout;
    private AddressLines addrSelection;
    private ArrayList coSummary, coDetail;

    // Estado entre paginas.
    private LinkedList pendingObs = new LinkedList();
    /**
     * This is the query column that defines the groups. Only CLIENTE and DEPARTAMENTO are
     * accepted; any other value raises AssertionError when a group header is written.
     */
    private String orderField;
    /**
     * prevGroup holds the current group's key. It is null before the first group and right after
     * that group's total has been printed. groupName is the name shown in the header.
     */
    private Object prevGroup, groupName;
    private boolean salesBenefit, detailMaterials;

    /**
     * The group sums (groupMatCost, groupMatSale, labcost, labsale, expenses, billamount) are
     * reset to zero after each group total, while the tot_ sums run over the whole report.
     * tot_matcost is also set to null once the general total is printed, which marks it done.
     */
    private BigDecimal groupMatCost = Numbers.ZERO,tot_matcost = Numbers.ZERO,groupMatSale = Numbers.ZERO,tot_matsale = Numbers.ZERO, labcost = Numbers.ZERO, tot_labcost = Numbers.ZERO, labsale = Numbers.ZERO, tot_labsale = Numbers.ZERO, expenses = Numbers.ZERO, tot_expenses = Numbers.ZERO, billamount = Numbers.ZERO, tot_billamount = Numbers.ZERO;
    private BigDecimal groupBenefit = Numbers.ZERO,tot_benefit = Numbers.ZERO;
    final JobBenefitReport parent;

    /**
     * Construye el informe.
     */
    WorkOrderReport(JobBenefitReport parent, Rectangle size, Connection c,
                    FieldMap fields) {
        super(size);

        this.parent = parent;
        orderField = fields.getString("ORDEN");
        salesBenefit = fields.getBoolean("BENEFVENT");
        detailMaterials = fields.getBoolean("DETMATMOB");
        addSelectionHeader(fields);
        buildColumns(fields);
        q = parent.runQuery(c, fields);
    }

    /**
     * Prepara el texto con los criterios de selección de los
     * trabajos.
     */
    private void addSelectionHeader(FieldMap fields) {
        // Without SELECCION no criteria text is built and addrSelection stays null, which
        // writeRemainingText checks for.
        if (!fields.getBoolean("SELECCION"))
            return;

        // Filtros de selección.
        AddressLines ad = addrSelection = new AddressLines();
        ad.addCode("Cliente",fields.get("CLIENTE"),
                fields.get("C.NOMBRE"));
        ad.addCode("Proyecto",fields.get("PROYECTO"),
                fields.get("P.NOMBRE"));
        ad.addCode("Departamento",fields.get("DEPARTAMENTO"),
                fields.get("D.NOMBRE"));
        ad.addCode("Responsable",fields.get("RESPONSABLE"),
                fields.get("RS.NOMBRE"));
        ad.addCode("Representante",fields.get("REPRESENTANTE"),
                fields.get("RP.NOMBRE"));
        // The notice is shown as AVIANYO-AVINUMERO, or as AVIANYO alone when the number is empty.
        if (!fields.isEmpty("AVIANYO")) {
            StringBuilder b = new StringBuilder();
            b.append(fields.get("AVIANYO"));
            if (!fields.isEmpty("AVINUMERO"))
                b.append("-" + fields.get("AVINUMERO"));
            ad.addText("Aviso",b);
        }
        ad.addCode("Motivo anulación",fields.get("MOTIVANUL"),
                fields.get("M.NOMBRE"));

        // Criterios generales.
        ad.addDateRange("Fecha trabajo",fields.get("FECHAINI"),fields.get("FECHAFIN"));
        ad.addDateRange("Fecha finalización",fields.get("FECHAFININI"),fields.get("FECHAFINFIN"));
        ad.addDateRange("Fecha factura",fields.get("FACFECHAINI"),fields.get("FACFECHAFIN"));
        // Each chosen status appends a word and a comma, and substring drops the last two
        // characters. So SITNOFAC and SITANUL give "Trabajos no facturados, anulados".
        StringBuilder b = new StringBuilder();
        if (fields.getBoolean("SITNOFAC"))
            b.append("no facturados, ");
        if (fields.getBoolean("SITFAC"))
            b.append("facturados, ");
        if (fields.getBoolean("SITANUL"))
            b.append("anulados, ");
        if (b.length() > 0)
            ad.addText("","Trabajos " + b.substring(0,b.length() - 2));
        if (fields.getBoolean("IMPBRUTOS"))
            ad.addText("","Calcular importes brutos");
        if (parent.profitMode && fields.getBoolean("BENEFVENT"))
            ad.addText("","Beneficio sobre ventas");

        // Criterios de clasificación de clientes.
        ad.addTypes(parent.filter,"clientes");

        ad.finish();
    }

    /**
     * Construye las distintas columnas.
     */
    private void buildColumns(FieldMap fields) {
        FontStyle columnStyle = FontStyle.NORMAL;
        FontStyle foot = FontStyle.NORMAL;
        // In profit mode the layout uses small fonts, and summary rows switch to the bold variant
        // when material and labour detail lines are also printed.
        if (parent.profitMode) {
            columnStyle = fields.getBoolean("DETMATMOB") ? FontStyle.SMALL_BOLD : FontStyle.SMALL;
            foot = FontStyle.SMALL;
        }

        // Definición de las columnas.
        ReportTable rt = layout = new ReportTable(getSize(),foot);
        DateFormatter df = new DateFormatter(false);
        AmountFormatter af = new AmountFormatter(10,2);
        rt.addColumn("ANYO",columnStyle,"Año",new IntegerFormat(4));
        rt.addSpace(4);
        rt.addSizedColumn("DEPARTAMENTO",columnStyle,"D.","WW");
        rt.addSpace(4);
        rt.addColumn("NUMERO",columnStyle,"Nº",new IntegerFormat(6));
        rt.nextColumn();
        // The name column shows the dimension not used for grouping: the department name when
        // grouped by client, and the client code and name when grouped by department.
        if (fields.get("ORDEN").equals("CLIENTE"))
            rt.addTitledColumn("D.NOMBRE",columnStyle,"Departamento");
        else {
            assert fields.get("ORDEN").equals("DEPARTAMENTO");
            rt.addColumn("CLIENTE",columnStyle,"",
                    new IntegerFormat(parent.config.getCodeLength()));
            rt.addSpace(4);
            rt.addTitledColumn("C.NOMBREF",columnStyle,"Cliente");
        }
        rt.nextColumn();
        rt.addColumn("FECHA",columnStyle,"Trabajo",df);
        rt.nextColumn();
        rt.addColumn("FECHAFIN",columnStyle,"Finaliz.",df);
        rt.nextColumn();
        rt.addColumn("FACFECHA",columnStyle,"Factura",df);
        rt.nextColumn();
        // Profit mode splits material and labour into cost and sale and adds expenses; otherwise
        // only the sale amounts and their total are shown.
        if (parent.profitMode) {
            rt.addColumn("MATCOSTE",columnStyle,"Coste",af);
            rt.addSpace(4);
            rt.addColumn("MATVENTA",columnStyle,"Venta",af);
            rt.nextColumn();
            rt.addColumn("MOBCOSTE",columnStyle,"Coste",af);
            rt.addSpace(4);
            rt.addColumn("MOBVENTA",columnStyle,"Venta",af);
            rt.nextColumn();
            rt.addColumn("GASTOS",columnStyle,"Gastos",af);
        } else {
            rt.addColumn("MATVENTA",columnStyle,"Material",af);
            rt.addSpace(4);
            rt.addColumn("MOBVENTA",columnStyle,"Mano obra",af);
            rt.nextColumn();
            rt.addColumn("IMPORTE",columnStyle,"Total",af);
        }
        rt.nextColumn();
        rt.addColumn("IMPORTEFAC",columnStyle,"Factura",af);
        if (parent.profitMode) {
            rt.nextColumn();
            rt.addColumn("BENEFICIO",columnStyle,
                    "Beneficio",new AmountFormatter(10,2));
            rt.nextColumn();
            rt.addColumn("PORCENT",columnStyle,"%",
                    new AmountFormatter(6,2));
        }
        // coSummary lists this first row's columns, which pageAt fills from each job row.
        coSummary = rt.columnNames(); rt.newRow();

        // Cabeceras.
        Rectangle r1 = rt.bounds("FECHA");
        Rectangle r2 = rt.bounds("FACFECHA");
        // A header span runs from the left edge of its first column to the right edge of its last.
        // For example, with FECHA at x=100 and FACFECHA at x=160 with width 30, FECHAS is
        // 160+30-100 = 90 wide.
        rt.addField("FECHAS",
                r1.x,r2.x + r2.width - r1.x,Alignment.CENTER);
        // TOTAL spans from the left margin to the end of FACFECHA and is right-aligned, so the
        // total labels end just left of the amount columns.
        rt.addField("TOTAL",0,r2.x + r2.width,Alignment.RIGHT);
        if (parent.profitMode) {
            r1 = rt.bounds("MATCOSTE");
            r2 = rt.bounds("MATVENTA");
            rt.addField("MATERIAL",
                    r1.x,r2.x + r2.width - r1.x,Alignment.CENTER);
            r1 = rt.bounds("MOBCOSTE");
            r2 = rt.bounds("MOBVENTA");
            rt.addField("MANOOBRA",
                    r1.x,r2.x + r2.width - r1.x,Alignment.CENTER);
        }

        // Información adicional.
        rt.addLine("ORDEN",FontStyle.TITLE); rt.newRow();
        // Observation lines and detail lines are indented to start after the job number column.
        Rectangle r = rt.bounds("NUMERO");
        rt.addSpace(r.x + r.width); rt.nextColumn();
        rt.addLine("OBSERV",FontStyle.NOTE); rt.newRow();
        rt.addLine("TEXTO",FontStyle.NOTE); rt.newRow();

        // Trabajos detallados.
        if (fields.getBoolean("DETMATMOB")) {
            rt.addSpace(r.x + r.width); rt.nextColumn();
            rt.addColumn("ARTICULO",FontStyle.CODE,"Código",
                    new TextFormat(15)); rt.nextColumn();
            rt.addDefaultColumn("NOMBRE","Concepto"); rt.nextColumn();
            coDetail = rt.columnNames();
            // Detail amounts line up under the matching summary columns because addDetailColumn
            // copies their bounds. The OPERARIO field overlays the article code area,
            // right-aligned, so labour lines show the operator where material lines show the
            // article.
            rt.skip(0,rt.bounds("MATCOSTE").x);
            addDetailColumn(rt,"MATCOSTE",af);
            addDetailColumn(rt,"MATVENTA",af);
            addDetailColumn(rt,"MOBCOSTE",af);
            addDetailColumn(rt,"MOBVENTA",af);
            addDetailColumn(rt,"BENEFICIO",af);
            addDetailColumn(rt,"PORCENT",af);
            r = rt.bounds("ARTICULO");
            rt.addStyledField("OPERARIO",
                    FontStyle.LISTING,r.x,r.width,Alignment.RIGHT);
        }

        // Texto de los encabezados de los campos.
        rt.setValue("FECHAS",(Object) "Fechas");
        rt.printUnderlined("FECHAS","FECHAS");
        if (parent.profitMode) {
            rt.setValue("MATERIAL",(Object) "Material");
            rt.printUnderlined("MATERIAL","MATERIAL");
            rt.setValue("MANOOBRA",(Object) "Mano de Obra");
            rt.printUnderlined("MANOOBRA","MANOOBRA");
        }
        rt.setHeaderText("IMPORTEFAC","Importe");
        rt.printRow(); rt.printTitles(coSummary);
        if (coDetail != null)
            rt.printTitles(coDetail);
    }

    /**
     * Adds a small-font field named L.<name> with the same position and width as the summary
     * column, using the shared amount formatter.
     */
    private void addDetailColumn(ReportTable rt, String name,
                                 AmountFormatter af) {
        Rectangle r = rt.bounds(name);
        rt.addStyledField("L." + name,
                FontStyle.SMALL,r.x,r.width,Alignment.RIGHT);
        rt.setFormat("L." + name,af);
    }

    /**
     * Escribe el total del grupo anterior y la cabecera del siguiente.
     */
    private void writeGroupRows(ReportTable rt, int startRemain) {
        // With fewer than three rows the page is closed and no field changes, so the same group
        // change is detected again on the next page.
        if (rt.remaining() < 3) {
            rt.endPage();
            return;
        }

        // This is computed before prevGroup is cleared. A blank row precedes the new header only
        // for the first group or when nothing has been printed on the page yet.
        boolean blankAfterGroup
                = prevGroup == null || rt.remaining() == startRemain;

        if (prevGroup != null) {
            // Cost is material cost plus labour cost plus expenses, for example 100 + 50 + 10 =
            // 160. computeMargin turns it and the invoiced amount into the PORCENT value,
            // according to salesBenefit.
            BigDecimal costAmount
                    = groupMatCost.add(labcost).add(expenses);
            BigDecimal saleAmount
                    = ArticlePricing.computeMargin(salesBenefit,costAmount,billamount);

            rt.printRow();
            rt.setValue("TOTAL",(Object) ("Total " + prevGroup + ":"));
            rt.setValue("MATVENTA",groupMatSale); rt.setValue("MOBVENTA",labsale);
            rt.setValue("IMPORTEFAC",billamount);
            if (parent.profitMode) {
                rt.setValue("MATCOSTE",groupMatCost);
                rt.setValue("MOBCOSTE",labcost);
                rt.setValue("GASTOS",expenses);
                rt.setValue("BENEFICIO",groupBenefit); rt.setValue("PORCENT",saleAmount);
            }
            // With detail lines the total is followed by a separator across the whole row;
            // otherwise it is printed with a rule spanning the amount columns only.
            if (detailMaterials) {
                rt.printRow();
                rt.printSeparator("ANYO","PORCENT");
            } else
                if (parent.profitMode)
                    rt.printWithRule("MATCOSTE","PORCENT");
                else
                    rt.printWithRule("MATVENTA","IMPORTEFAC");

            // Clearing prevGroup marks the total as written, so a retry after a page break does
            // not print it twice.
            prevGroup = null;
            groupMatCost = groupMatSale = Numbers.ZERO;
            labcost = labsale = Numbers.ZERO;
            expenses = billamount = groupBenefit = Numbers.ZERO;
        }

        if (q.hasNext()) {
            // Crea la cabecera del nuevo grupo.
            if (rt.remaining() < 4) {
                rt.endPage();
                return;
            }
            // The group key and name come from the first row of the new group, which pageAt has
            // not yet advanced past.
            prevGroup = q.get(orderField);
            if (orderField.equals("CLIENTE"))
                groupName = q.get("C.NOMBREF");
            else {
                if (!orderField.equals("DEPARTAMENTO"))
                    throw new AssertionError();
                groupName = q.get("D.NOMBRE");
            }
            if (blankAfterGroup)
                rt.printRow();
            if (orderField.equals("CLIENTE")) {
                rt.setLabel("ORDEN","Cliente  ");
            } else {
                if (!orderField.equals("DEPARTAMENTO"))
                    throw new AssertionError();
                rt.setLabel("ORDEN","Departamento  ");
            }
            rt.setValue("ORDEN",(Object) (prevGroup + "  :  " + groupName));
            rt.printRow(); rt.printRow();
        }
    }

    /**
     * Escribe el total general.
     */
    private void writeGeneralTotal(ReportTable rt) {
        // A null tot_matcost means an earlier page already printed the general total.
        if (tot_matcost == null)
            return;

        // Without two free rows the total moves to the next page; pageAt calls this method again
        // there, since the query stays exhausted.
        if (rt.remaining() < 2) {
            rt.endPage();
            return;
        }

        BigDecimal costAmount
                = tot_matcost.add(tot_labcost).add(tot_expenses);
        BigDecimal saleAmount
                = ArticlePricing.computeMargin(salesBenefit,costAmount,tot_billamount);

        rt.printRow();
        rt.setValue("TOTAL",(Object) "Total General:");
        rt.setValue("MATVENTA",tot_matsale); rt.setValue("MOBVENTA",tot_labsale);
        rt.setValue("IMPORTEFAC",tot_billamount);
        if (parent.profitMode) {
            rt.setValue("MATCOSTE",tot_matcost);
            rt.setValue("MOBCOSTE",tot_labcost);
            rt.setValue("GASTOS",tot_expenses);
            rt.setValue("BENEFICIO",tot_benefit); rt.setValue("PORCENT",saleAmount);
            rt.printWithRule("MATCOSTE","PORCENT");
        } else
            rt.printWithRule("MATVENTA","IMPORTEFAC");

        tot_matcost = null;
    }

    /**
     * Procesa el registro actual para los totales.
     */
    private void accumulate() {
        // This is called only for job summary rows, so labour and material detail lines never add
        // to the totals. Each amount goes into both the group sum and the grand sum.
        BigDecimal rowMatCost = q.getBigDecimal("MATCOSTE");
        BigDecimal rowMatSale = q.getBigDecimal("MATVENTA");
        BigDecimal rowLabCost = q.getBigDecimal("MOBCOSTE");
        BigDecimal rowLabSale = q.getBigDecimal("MOBVENTA");
        BigDecimal rowExpenses = q.getBigDecimal("GASTOS");
        BigDecimal rowBill = q.getBigDecimal("IMPORTEFAC");
        BigDecimal rowBenefit = q.getBigDecimal("BENEFICIO");

        groupMatCost = groupMatCost.add(rowMatCost);
        tot_matcost = tot_matcost.add(rowMatCost);
        groupMatSale = groupMatSale.add(rowMatSale);
        tot_matsale = tot_matsale.add(rowMatSale);
        labcost = labcost.add(rowLabCost);
        tot_labcost = tot_labcost.add(rowLabCost);
        labsale = labsale.add(rowLabSale);
        tot_labsale = tot_labsale.add(rowLabSale);
        expenses = expenses.add(rowExpenses);
        tot_expenses = tot_expenses.add(rowExpenses);
        billamount = billamount.add(rowBill);
        tot_billamount = tot_billamount.add(rowBill);
        groupBenefit = groupBenefit.add(rowBenefit);
        tot_benefit = tot_benefit.add(rowBenefit);
    }

    /**
     * Escribe el texto del criterio de selección que haya quedado por
     * escribir.
     */
    private void writeRemainingText(ReportTable rt) {
        if (addrSelection != null) {
            // Prints criteria lines while the page has room and addrSelection is not done. This is
            // reached only after the query is exhausted, so the criteria text follows the totals.
            while (rt.remaining() > 0 && !addrSelection.isDone()) {
                rt.setValue("TEXTO",(Object) addrSelection.nextLine());
                rt.printRow();
            }
        }
    }

    /**
     * Lee y devuelve el siguiente trozo del informe.
     */
    @Override
    public PageBox pageAt(int pageno) {
        PageBox box = toPageBox();
        ReportTable rt = new ReportTable(layout);
        int startRemain = rt.remaining();

        box.add(rt);
        // kind records the type of the last line printed on this page. A job row gets a blank row
        // before it unless the previous line was also a job row. Starting with TRABAJOS when
        // detail is off avoids that blank row at the top of the page.
        String kind = null;
        if (!detailMaterials)
            kind = "TRABAJOS";
        while ((!pendingObs.isEmpty() || q.hasNext()) && rt.remaining() > 0) {
            // The previous job's pending observation lines are printed one per row before the next
            // query row is read.
            if (!pendingObs.isEmpty()) {
                if (!pendingObs.isEmpty() && rt.remaining() >= 1)
                    rt.setValue("OBSERV",pendingObs.removeFirst());
                kind = "OBSERV";
                rt.printRow(); continue;
            } else if (q.get("ANYO") != null) {
                // A changed group key writes the previous group's total and the new header.
                // Otherwise, a blank row separates the job from any observation or detail lines
                // above it.
                if (!ObjectEquality.isEqual(prevGroup,q.get(orderField)))
                    writeGroupRows(rt,startRemain);
                else if (!"TRABAJOS".equals(kind))
                    rt.printRow();
                // Only rows that fit are consumed. If the group rows or the blank row filled the
                // page, control reaches the final break and the query row is kept for the next
                // page.
                if (rt.remaining() >= 1) {
                    kind = "TRABAJOS";
                    accumulate();
                    ReportBase.printColumns(q,coSummary,rt);
                    // Keeps every wrapped line, so that each is printed on its own row above.
                    pendingObs = rt.wrapText("OBSERV",q.getString("OBSERV"));
                    q.next();
                    continue;
                }
            } else if (q.get("OPERARIO") != null) {
                if (!"TRABAMAT".equals(kind)
                        && !"TRABAMOB".equals(kind))
                    rt.printRow();
                if (rt.remaining() >= 1) {
                    kind = "TRABAMOB";
                    rt.setValue("OPERARIO",q.get("OPERARIO"));
                    rt.setValue("NOMBRE",q.get("NOMBRE"));
                    rt.setValue("L.MOBCOSTE",q.get("MOBCOSTE"));
                    rt.setValue("L.MOBVENTA",q.get("MOBVENTA"));
                    rt.setValue("L.BENEFICIO",q.get("BENEFICIO"));
                    rt.setValue("L.PORCENT",q.get("PORCENT"));
                    rt.printWithRule("OPERARIO","PORCENT");
                    q.next();
                    continue;
                }
            } else {
                // Rows with neither ANYO nor OPERARIO are treated as material lines.
                if (!"TRABAMAT".equals(kind)
                        && !"TRABAMOB".equals(kind))
                    rt.printRow();
                if (rt.remaining() >= 1) {
                    kind = "TRABAMAT";
                    rt.setValue("ARTICULO",q.get("ARTICULO"));
                    rt.setValue("NOMBRE",q.get("NOMBRE"));
                    rt.setValue("L.MATCOSTE",q.get("MATCOSTE"));
                    rt.setValue("L.MATVENTA",q.get("MATVENTA"));
                    rt.setValue("L.BENEFICIO",q.get("BENEFICIO"));
                    rt.setValue("L.PORCENT",q.get("PORCENT"));
                    rt.printWithRule("ARTICULO","PORCENT");
                    q.next();
                    continue;
                }
            } break;
        }

        // The trailing sections run only once the query is exhausted. writeGroupRows and
        // writeGeneralTotal end the page when short of room and run again on the next call.
        if (!q.hasNext()) {
            writeGroupRows(rt,startRemain);
            writeGeneralTotal(rt);
            writeRemainingText(rt);
        }

        // Devuelve la hoja sólo si se escribió algo en ella.
        return (rt.remaining() < startRemain ? box : null);
    }
}
