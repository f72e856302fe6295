/*
 * Copies one row of the PARCOMPRAS settings from a ResultSet into fields and exposes them through
 * getters, with no setters. The constructor reads every column once and bundles the mail columns
 * into one SmtpMailer, so later calls return those values and that same instance.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.SmtpMailer;

public class PurchaseSettings implements Numbers {

    private Integer storeId;
    private boolean applyCosts;
    private boolean applySales;
    private boolean confirmPurchase;
    private boolean confirmSale;
    private boolean confirmDisposal;
    private String invoiceSeries;
    private Integer shippingVat;
    private Integer packagingVat;
    private SmtpMailer mailSettings;

    /**
     * rs must already be positioned on a row, since next() is not called. Column labels are
     * table-qualified, so the query must expose them under these names.
     */
    public PurchaseSettings(ResultSet rs) throws SQLException {
        // getObject returns null for SQL NULL, so storeId, shippingVat and packagingVat may be
        // null. The cast needs the driver to return Integer, or it throws ClassCastException.
        storeId = (Integer) rs.getObject("PARCOMPRAS.ALMACEN");
        // getBoolean yields false for SQL NULL, so a missing flag reads as off.
        applyCosts = rs.getBoolean("PARCOMPRAS.APCOSTES");
        applySales = rs.getBoolean("PARCOMPRAS.APVENTAS");
        confirmPurchase = rs.getBoolean("PARCOMPRAS.APCONFIRM");
        confirmSale = rs.getBoolean("PARCOMPRAS.VENCONFIRM");
        confirmDisposal = rs.getBoolean("PARCOMPRAS.DESCONFIRM");
        invoiceSeries = rs.getString("PARCOMPRAS.FACSERIE");
        shippingVat = (Integer) rs.getObject("PARCOMPRAS.IVAPORTES");
        packagingVat = (Integer) rs.getObject("PARCOMPRAS.IVAEMBAL");
        mailSettings = new SmtpMailer(rs.getString("PARCOMPRAS.MAILSMTP"),
                (Integer) rs.getObject("PARCOMPRAS.MAILPORT"), rs.getString("PARCOMPRAS.MAILUSER"),
                rs.getBytes("PARCOMPRAS.MAILPASS"), rs.getString("PARCOMPRAS.MAILSECUR"),
                rs.getBoolean("PARCOMPRAS.MAILTRUST"), rs.getString("PARCOMPRAS.MAILFROM"),
                rs.getString("PARCOMPRAS.MAILBCC"));
    }

    public Integer getStoreId() {
        return storeId;
    }

    public boolean isApplyCosts() {
        return applyCosts;
    }

    public boolean isApplySales() {
        return applySales;
    }

    public boolean isConfirmPurchase() {
        return confirmPurchase;
    }

    public boolean isConfirmSale() {
        return confirmSale;
    }

    public boolean isConfirmDisposal() {
        return confirmDisposal;
    }

    public String getInvoiceSeries() {
        return invoiceSeries;
    }

    public Integer getShippingVat() {
        return shippingVat;
    }

    public Integer getPackagingVat() {
        return packagingVat;
    }

    public SmtpMailer getMailSettings() {
        return mailSettings;
    }
}
