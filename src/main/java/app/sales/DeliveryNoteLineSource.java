package app.sales;

import data.jdbc.ConnectionBase;

/**
 * Supplies rows for delivery-note lines from the default seeder.
 */
public class DeliveryNoteLineSource extends RowSourceProvider {

    @Override
    protected ConnectionBase createRowSource() {
        return new DefaultDataSeeder();
    }
}
