package app.sales;

import lib.util.IntSparseSet;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Clase para gestionar la salida a imprimir de un ticket.</br>
 * Los parametros para esta clase son:</br>
 * <ul>
 *  <li> CODIGO    clave para el ticket </li>
 *  <li> XCAJA     mostrar caja del ticket </li>
 *  <li> FFECHA    formato para la fecha </li>
 *  <li> COMADECIMAL   coma decimal en vez de punto </li>
 *  <li> TICKET       texto de cabecera de un ticket </li>
 *  <li> NOTA         texto de cabecera de una nota </li>
 *  <li> XPRECIO      mostrar precio</li>
 *  <li> XVENDEDOR    mostrar vendedor  </li>
 *  <li> XMESA        mostrar mesa  </li>
 *  <li> MESA         etiqueta de la mesa </li>
 *  <li> M.MEMBRETN   membrete destacado </li>
 *  <li> M.MEMBRETR   membrete en texto normal </li>
 *  <li> CLIENTE  etiqueta del cliente </li>
 *  <li> OBSERV   etiqueta de las observaciones </li>
 *  <li> ACUENTA  etiqueta de los pagos a cuenta </li>
 *  <li> EFECTIVO  etiqueta del pago en efectivo </li>
 *  <li> ENTREGADO etiqueta del importe entregado </li>
 *  <li> DEVUELTO  etiqueta del cambio devuelto </li>
 *  <li> TITULAR    etiqueta del titular de la tarjeta </li>
 *  <li> NUMAUTORIZ  etiqueta del numero de autorizacion </li>
 *  <li> ARTSERIE    etiqueta del numero de serie </li>
 *  <li> IVAPOR, IVABIM, IVAIMP    cabeceras del resumen de IVA </li>
 *  </ul>
 */
public class TicketReport extends BaseDocument2 {
    /**
     * Print parameters from the constructor's last argument, read for labels, header texts and
     * display flags.
     */
    protected FieldMap params;
    protected DateFormatter dateFormatter;
    LineSpacer timeFormatter;
    AmountFormatter quantityFormat;
    AmountFormatter rateFormat;
    AmountFormatter amountFormat;
    boolean showPrices;
    BackgroundImage logo;
    ReportTable ticketTable;
    // Paginas que corresponden a la imagen del logo
    IntSparseSet pager = new IntSparseSet();

    final TicketPrinting owner;

    /**
     * Two maps arrive: param goes to the base document and decides VALORAR, params supplies every
     * label and flag listed above. The logo is loaded before the table is built.
     */
    protected TicketReport(TicketPrinting owner, FieldMap param,
            Dimension dimension, Insets marginInch, FieldMap params)
    {
        super(owner, param, dimension, marginInch);
        this.owner = owner;
        this.params = params;
        dateFormatter = new DateFormatter(params.getString("FFECHA"),"es");
        timeFormatter = new LineSpacer();
        // Prices show when VALORAR is null or true, so a missing parameter still prints prices.
        showPrices = param.isNull("VALORAR")
            || param.getBoolean("VALORAR");
        loadLogo();
        buildTable();
    }

    private void loadLogo() {
        byte[] bitmap = params.getBytes("L.IMAGEN");
        if (bitmap != null) {
            logo = new BackgroundImage(new ImageData(bitmap));
            Rectangle size = logo.getBounds();
            // Scale factor that fits the logo to the page width. A 200 px wide logo on a 400 wide
            // page gives zoom 2.0.
            double zoom = (double) getPageSize().width / size.width;
            // The scaled width and height go into a Rectangle returned by getBounds, and the logo
            // is not given them here.
            size.width = (int) (size.width * zoom);
            size.height = (int) (size.height * zoom);
        }
    }

    /**
     * Builds the shared row layout. Each nextLayoutLine starts a new layout line, and TicketBody
     * copies this table for every page.
     */
    private void buildTable() {
        quantityFormat = newNumberFormat(5, 2);
        quantityFormat.setMinimumDecimals(0);
        rateFormat = newNumberFormat(4, 2);
        rateFormat.setMinimumDecimals(0);
        amountFormat = newNumberFormat(7, 2);
        ticketTable = new ReportTable(getPageSize(), FontStyle.DEFAULT);
        // A width of -1 is passed for the letterhead, bold and text columns, which are centered.
        ticketTable.addColumn("MEMBRETE", FontStyle.LETTERHEAD, -1, Alignment.CENTER);
        ticketTable.nextLayoutLine();
        ticketTable.addColumn("NEGRITA", FontStyle.BOLD, -1, Alignment.CENTER);
        ticketTable.nextLayoutLine();

        ticketTable.addColumn("TEXTO", -1, Alignment.CENTER);
        ticketTable.nextLayoutLine();
        // Detail line: units, concept and, with prices, the line value.
        ticketTable.addColumn("UNIDADES", FontStyle.DETAIL, newUnitsFormat());
        ticketTable.addSeparator();
        ticketTable.addColumn("CONCEPTO", FontStyle.DETAIL);
        if (showPrices) {
            ticketTable.addGap(4);
            ticketTable.addColumn("VALOR", newNumberFormat(7, 2));
        }
        ticketTable.nextLayoutLine();
        if (showPrices) {
            // PRECIO takes the concept column's position and width, so the unit price prints right
            // aligned under the concept.
            Rectangle r = ticketTable.getColumnBounds("CONCEPTO");
            ticketTable.addColumn("PRECIO", FontStyle.DETAIL, r.x, r.width,
                Alignment.RIGHT);
            ticketTable.addColumn("TITULO", 0, r.x + r.width, Alignment.RIGHT);
            // TOTAL matches the VALOR column so that totals line up with the line values.
            r = ticketTable.getColumnBounds("VALOR");
            ticketTable.addColumn("TOTAL", FontStyle.TOTAL, r.x, r.width,
                Alignment.RIGHT);
            ticketTable.setFormat("TOTAL", newNumberFormat(7, 2));
            String pIVAprc = params.getString("IVAPOR");
            String pIVAbim = params.getString("IVABIM");
            String pIVAimp = params.getString("IVAIMP");
            // Ancho minimo de las columnas del resumen de IVA
            if (pIVAprc.length() < 7)
                pIVAprc = "12,34 %";
            if (pIVAbim.length() < 9)
                pIVAbim = "12.345,67";
            if (pIVAimp.length() < 9)
                pIVAimp = "12.345,67";
            // The gaps of -1 on both sides frame the three IVA columns, joined by separators.
            ticketTable.addGap(-1);
            ticketTable.addColumn("IVAPOR", FontStyle.DETAIL, new TextFormat(pIVAprc), Alignment.RIGHT);
            ticketTable.addSeparator();
            ticketTable.addColumn("IVABIM", FontStyle.DETAIL, new TextFormat(pIVAbim), Alignment.RIGHT);
            ticketTable.addSeparator();
            ticketTable.addColumn("IVAIMP", FontStyle.DETAIL, new TextFormat(pIVAimp), Alignment.RIGHT);
            ticketTable.addGap(-1);
            ticketTable.nextLayoutLine();
        }
    }

    /**
     * Number format that follows the COMADECIMAL parameter.
     */
    private AmountFormatter newNumberFormat(int figuresInteger, int figuresDecimal) {
        AmountFormatter nf = new AmountFormatter(figuresInteger, figuresDecimal);
        nf.setDecimalComma(params.getBoolean("COMADECIMAL"));
        return nf;
    }

    /**
     * Units format built from the printer settings, with no forced decimals.
     */
    private AmountFormatter newUnitsFormat() {
        AmountFormatter uf = ScaledNumberField.newScaledField(3, owner.printer);
        uf.setDecimalComma(params.getBoolean("COMADECIMAL"));
        uf.setMinimumDecimals(0);
        uf.setDecimalComma(params.getBoolean("COMADECIMAL"));
        return uf;
    }

    @Override
    public PageSource createPageSource(Rectangle bounds, Connection con, FieldMap params) {
        TicketBody pageBody = new TicketBody(this, bounds);
        pageBody.loadQuery(con, params);
        return pageBody;
    }

    @Override
    public PageSource createBackgroundSource(Rectangle bounds, Connection con, FieldMap params) {
        return new TicketLogoPage(this, bounds);
    }
}
