/*
 * Window that edits special prices per article and runs a bulk tariff update. init builds
 * SpecialPrices first, because the price and discount panels use it as their master and read its
 * fields, and calls SpecialPrices.buildView last, since that view embeds the other two panels.
 * runUpdate asks for an increase and a date, then calls TARIFAS_ACTUALIZAR for the loaded article.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;

public class PriceUpdateDialog extends BaseWindow {

    SpecialPrices specialPrices;
    PriceList priceList;
    DiscountList discountList;
    /**
     * Built on first use and reset on later runs, so one parameters dialog is reused.
     */
    private PriceUpdateParams updateDialog;
    final String code;

    public PriceUpdateDialog(AppContext app, Session session) {
        this(app, session, true);
    }

    public PriceUpdateDialog(AppContext app, Session session, boolean init) {
        super(app);
        setResizable(true);
        setStoreBounds(true);
        code = session.getCurrency();
        if (init) {
            init();
        }
    }

    protected void init() {
        specialPrices = createSpecialPrices();
        priceList = createPriceList();
        discountList = new DiscountList(this);
        specialPrices.buildView();
    }

    protected SpecialPrices createSpecialPrices() {
        return new SpecialPrices(this, true);
    }

    protected PriceList createPriceList() {
        return new PriceList(this, true);
    }

    @Override
    public void runUpdate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        // With no article loaded there is nothing to update.
        if (specialPrices.article.getObject() == null) {
            return;
        }
        if (updateDialog == null) {
            updateDialog = new PriceUpdateParams(this);
        } else {
            updateDialog.reset();
        }
        updateDialog.showDialog();
        if (!updateDialog.isAccepted()) {
            return;
        }

        runTask(() -> {
            System.out.println("Actualizando tarifas...");
            try (PreparedStatement st = getConnection().prepareStatement("CALL TARIFAS_ACTUALIZAR (?,?,?)")) {
                // Parameters go in the order article, increase, date, matching the three
                // placeholders of the call.
                int nextParam = 1;
                st.setObject(nextParam++, specialPrices.article.getObject());
                st.setObject(nextParam++, updateDialog.increase.getObject());
                st.setObject(nextParam++, updateDialog.date.getObject());
                st.executeUpdate();
                priceList.getGrid().reload();
                getConnection().commit();
            }
        });
    }
}
