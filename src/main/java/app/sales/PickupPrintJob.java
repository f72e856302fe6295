/*
 * Print job for pickup orders that holds per-job caches, such as logos keyed by id, and the list
 * of page factories. Preview pages come from DeliveryNotePages2, while printing reads the
 * collected factories by index through PickupPageProvider.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

class PickupPrintJob extends PageBuilder {
	FieldMap fieldDefaults = new FieldMap(
			"ATRANSPORTE", "AGTELEFONO", "AGFAX", "FECHA", "FORMATO");
	HashMap sectionMap = new HashMap();
	HashMap logoCache = new HashMap();
	ArrayList pageBuilders = new ArrayList();
	final PickupOrdersWindow owner;

	PickupPrintJob(PickupOrdersWindow owner, FieldMap paramMap) {
		super(owner, paramMap);
		this.owner = owner;
	}

	@Override
	public PageSource createPage(Rectangle paperSize, Connection conexion, FieldMap cacheData) {
		return new DeliveryNotePages2(this, paperSize, conexion, cacheData);
	}

	@Override
	public PageSource createPrintable(Rectangle paperSize, Connection conexion, FieldMap cacheData) {
		return new PickupPageProvider(this,paperSize);
	}

}
