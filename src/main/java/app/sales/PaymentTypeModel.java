package app.sales;

/**
 * The holder of the collection type of a payment method, whose value a
 * {@link PaymentTypeLabelUpdater} names in its view.
 */
public interface PaymentTypeModel {
}
