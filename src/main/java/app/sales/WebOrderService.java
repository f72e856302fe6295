/*
 * Turns a customer's web cart into a sales order and an HTML confirmation email. run loads the
 * cart rows, reads and validates the customer, composes and sends the email, creates the order
 * header and lines, then empties the cart. The email and order steps both read the cart rows
 * loaded at the start. Header and lines are written through table helpers, and the new order's key
 * is kept in the session temporary table #PEDIDO. A later createOrder or confirmOrder finds that
 * staged order and updates it instead of inserting another. Statements and helpers are created on
 * first use, reused across calls and released in close.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;

import lib.util.TextUtils;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public class WebOrderService extends ConnectionBase {

	/**
	 * Each statement is prepared on first use and kept open for reuse; close releases it and
	 * resets the field to null, so the next use prepares it again.
	 */
	private PreparedStatement customerQuery, cartDelete, orderStageInsert,
				stagedOrderQuery, stagingClear;
	/**
	 * Each helper below is created once on first use, set up from this object through copyFrom or
	 * attach, and closed in close.
	 */
	private CartQuery cart;
	private Mailer mailer;
	private NumberSequencer orderNumbering;
	private PurchaseOrderHeader orderTable;
	private PurchaseOrderLine orderLineTable;
	private WebSettings taxSettings;

	private static final AmountFormatter moneyFormatter = new AmountFormatter(9, 2);
	/**
	 * Column layout of the rows findStagedOrder returns: the three key parts of a staged order
	 * plus its notes.
	 */
	private static final SQLRowType rowType = new SQLRowType();
	/**
	 * Delivery address fields that may be copied from the caller's extras map onto the order
	 * header; deliveryValues drops any other key in extras.
	 */
	private static final String[] DELIVERY_FIELDS = {
		"ENOMBREF", "EDOMICILIO", "EDOMICILIO2", "ECPOSTAL", "EPOBLACION",
		"EPROVINCIA", "EPAIS", "ETELEFONO", "EEMAIL",
	};
	static {
		rowType.add("ANYO", Types.INTEGER);
		rowType.add("SERIE", Types.CHAR);
		rowType.add("NUMERO", Types.INTEGER);
		rowType.add("OBSERV", Types.CHAR);
	}

	@Override
	public void run(XArray args) throws SQLException {
		// Arguments arrive by position: client code, representative code, extras map, reference
		// and notes; the assert checks that exactly five were passed, but only when assertions are
		// enabled.
		int index = 0;
		Integer clientCode = (Integer) args.get(index++);
		Integer repCode = (Integer) args.get(index++);
		XMap extras = (XMap) args.get(index++);
		String reference = (String) args.get(index++);
		String notes = (String) args.get(index++);
		assert index == args.size();

		// The whole flow runs between sudoBeginIfUser and sudoEndIfUser for WEBUSER, and the
		// finally block makes the end call happen even when a step throws.
		sudoBeginIfUser("WEBUSER");
		try {
			// The cart must be loaded before the email and order steps, since both iterate
			// cart.getRows(). The email is built and sent before the order is created, so a
			// failure there, such as a customer without e-mail, a missing representative or a
			// representative mismatch, happens before any order row is written. The cart is
			// emptied only after both steps succeed.
			loadCart(clientCode);
			ResultSet customer = queryCustomer(clientCode);
			composeOrderEmail(customer, repCode, notes, reference);
			createOrder(clientCode, customer, repCode, null, extras, reference);
			emptyCart();
		} finally {
			sudoEndIfUser("WEBUSER");

		}
	}

	public void loadCart(Integer clientCode) throws SQLException {
		// The cart helper is created once and reused; each call reloads its rows for the given
		// client.
		if (cart == null) {
			cart = new CartQuery();
			cart.copyFrom(this);
		}
		cart.loadCart(clientCode);
	}

	public ResultSet queryCustomer(Integer clientCode) throws SQLException {
		if (customerQuery == null) {
			// The *= conditions are outer joins in the legacy SQL Server/Sybase syntax. A customer
			// with no REPCOMISIONES row still matches, with RC.COMISION returned as null, and
			// insertOrder then falls back to R.COMISION.
			customerQuery = prepareStatement2("SELECT CODIGO,C.NOMBREF,IVA,"+
					"REQUIV,WEBIVAINCL,MONEDA,FORMAPAGO,TARIFA,DESCUENTO,DTOCOM,DTOESP,DTOPPAG,"+
						"BLOQUEADO,C.EMAIL,REPRESENTANTE,R.PEDSERIE,R.COMISION,R.JEFEZONA,"+
						"J.COMISIONJ,RC.COMISION "+
					"FROM CLIENTES,CONTACTOS C,REPRESENTANTES R,REPRESENTANTES J,REPCOMISIONES RC "+
					"WHERE CODIGO=? AND TIPO=C.TIPO AND CODIGO=C.CODIGO AND "+
						"REPRESENTANTE=R.CODIGO AND R.JEFEZONA=J.CODIGO AND "+
						"REPRESENTANTE*=RC.REPRESENTANTE AND CODIGO*=RC.CLIENTE");
		}
		// The statement is reused, and re-executing a JDBC statement closes the ResultSet returned
		// by the previous call, so a caller must finish with one customer row before querying
		// another.
		customerQuery.setObject(1, clientCode);
		ResultSet customer = customerQuery.executeQuery();
		customer.next(); // cliente no existe, es un 'assert'
		// Only customers in currency 1 that are not blocked pass; both failures are raised as
		// SQLException. The returned ResultSet is left positioned on the customer row.
		if (customer.getInt("MONEDA") != 1) {
			throw new SQLException("El cliente "+clientCode+" no tiene moneda contable (1).");
		}
		if (customer.getBoolean("BLOQUEADO")) {
			throw new SQLException("El cliente "+clientCode+" está bloqueado.");
		}
		return customer;
	}

	/**
	 * Computes the order total with taxes from the loaded cart and a customer row, without
	 * building any email. Line amounts are summed into five buckets indexed by TIPOIVA; when the
	 * customer has no IVA, every line goes into bucket 0. A line whose own REQUIV is set also adds
	 * to a surcharge bucket, but only if the customer has REQUIV. Discount rows cut both arrays in
	 * place, and shipping is added after the loop. Each bucket then adds its tax and surcharge,
	 * rounded half-up to two decimals. Example: 100.00 in bucket 1 at a rate of 21 gives 100.00 +
	 * 21.00 = 121.00.
	 */
	public BigDecimal computeTotal(ResultSet rs) throws SQLException {
		BigDecimal[] totals = { Numbers.ZERO, Numbers.ZERO, Numbers.ZERO,
									Numbers.ZERO, Numbers.ZERO };
		BigDecimal[] equivalence = { Numbers.ZERO, Numbers.ZERO, Numbers.ZERO,
									Numbers.ZERO, Numbers.ZERO };
		BigDecimal total = Numbers.ZERO;
		boolean withVat = rs.getBoolean("IVA");
		boolean withEquivalence = rs.getBoolean("REQUIV");
		BigDecimal portes = null;

		for (SQLRow row : (LinkedList<SQLRow>) cart.getRows()) {
			String articleCode = row.getString("ARTICULO");
			BigDecimal units = row.getBigDecimal("UNIDADES");
			BigDecimal price = row.getBigDecimal("PRECIO");
			BigDecimal discount = row.getBigDecimal("DESCUENTO");
			BigDecimal lineAmount = null;
			int taxIndex = withVat ? row.getInt("TIPOIVA") : 0;
			boolean lineEquivalence = row.getBoolean("REQUIV");

			if (units != null) {
				lineAmount = ArticlePricing.applyDiscountTotal(units, price, discount);
				totals[taxIndex] = totals[taxIndex].add(lineAmount);
				if (taxIndex > 0 && withEquivalence && lineEquivalence) {
					equivalence[taxIndex] = equivalence[taxIndex].add(lineAmount);
				}
			}
			// A row with no article, no units and no CANON is either the single PORTES row, whose
			// PRECIO is the shipping price, or a discount row. A discount row applies only to what
			// has been summed so far, so rows after it are not discounted. A second PORTES row
			// raises AssertionError.
			if (articleCode == null && lineAmount == null && row.get("CANON") == null) {
				if ("PORTES".equals(row.getString("NOMBRE"))) {
					if (portes != null) {
						throw new AssertionError();
					}
					portes = price;
				} else {
					applyDiscount(discount, totals, equivalence, false);
				}
			}
		}

		if (portes != null) {
			// Shipping is converted with removeVat at the rate of the configured shipping tax
			// index and joins that index's base, so it is taxed together with the other lines of
			// that rate and no discount reaches it.
			int portesIndex = getTaxSettings().getIvaPortes();
			BigDecimal portesLine = ArticlePricing.removeVat(portes,
				getTaxSettings().getPorcent(portesIndex), 2);
			totals[portesIndex] = totals[portesIndex].add(portesLine);
		}
		for (BigDecimal amount : totals) {
			total = total.add(amount);
		}
		// Tax is computed once per bucket on the summed base, not per line; a bucket with a zero
		// base or a zero rate adds nothing.
		for (int i = 0; i < totals.length; i++) { // iva
			if (totals[i].signum() != 0) {
				BigDecimal rate = getTaxSettings().getPorcent(i);
				if (rate.signum() != 0) {
					total = total.add(totals[i].multiply(rate).divide(
						Numbers.HUNDRED, 2, RoundingMode.HALF_UP));
				}
			}
		}
		// Surcharge applies only to the equivalence bases, which hold just the REQUIV-flagged
		// lines in buckets above 0.
		if (withEquivalence) {
			for (int i = 0; i < totals.length; i++) { // recargo
				BigDecimal surcharge = getTaxSettings().getRecargo(i);
				if (equivalence[i].signum() != 0 && surcharge.signum() != 0) {
					total = total.add(equivalence[i].multiply(surcharge).divide(
						Numbers.HUNDRED, 2, RoundingMode.HALF_UP));
				}
			}
		}

		return total;
	}

	/**
	 * Sends the confirmation email with no representative, so composeOrderEmail throws when the
	 * customer has no e-mail.
	 */
	public void sendOrderEmail(ResultSet rs, String reference, String notes) throws SQLException {
		composeOrderEmail(rs, null, reference, notes);
	}

	/**
	 * Builds and sends the HTML confirmation email by walking the cart rows in order. Article rows
	 * print as separate blocks. Rows with an amount but no article, or with CANON, print as note
	 * lines. The first row with neither amount nor article opens the totals table with a subtotal;
	 * discount rows then print, and shipping is held until the loop ends. The same per-bucket
	 * bases as in computeTotal are built, and discounts and shipping change them before the tax
	 * table prints. With WEBIVAINCL, printed prices add the line's rate plus any surcharge, while
	 * the bases stay net.
	 */
	private void composeOrderEmail(ResultSet rs, Integer repCode,
			String reference, String notes) throws SQLException {
		BigDecimal[] totals = { Numbers.ZERO, Numbers.ZERO, Numbers.ZERO,
									Numbers.ZERO, Numbers.ZERO };
		BigDecimal[] equivalence = { Numbers.ZERO, Numbers.ZERO, Numbers.ZERO,
									Numbers.ZERO, Numbers.ZERO };
		boolean withVat = rs.getBoolean("IVA");
		boolean withEquivalence = rs.getBoolean("REQUIV");
		boolean withInclusive = rs.getBoolean("WEBIVAINCL");
		boolean totalsShown = false, noteShown = false;
		BigDecimal portes = null;

		// Checked before anything is built, so a representative that does not match the customer's
		// REPRESENTANTE stops the email with an SQLException.
		checkRepresentative(rs, repCode);

		// cabecera del email
		String email = rs.getString("C.EMAIL");
		StringBuilder builder = new StringBuilder();
		builder.append("<html>");
		appendStyles(builder);
		builder.append("<body>");
		// Without a customer e-mail the message is still built when a representative is given,
		// with a warning at the top; with no representative it fails.
		if (email != null) {
			builder.append("<p>Estimado cliente,");
		} else {
			if (repCode == null) {
				throw new SQLException("El cliente no tiene e-mail.");
			}
			builder.append("<p><b>El cliente no tiene e-mail.</b>");
		}
		String customerName = rs.getString("C.NOMBREF");
		builder.append("<br>[ ").append(rs.getObject("CODIGO"))
			.append(" : ").append(customerName != null ? HtmlEscaper.escape(customerName) : null).append(" ]");
		builder.append("<p>Estos son los datos de tu compra:");

		// líneas del pedido, subtotal y portes
		for (SQLRow row : (LinkedList<SQLRow>) cart.getRows()) {
			String articleCode = row.getString("ARTICULO");
			BigDecimal units = row.getBigDecimal("UNIDADES");
			BigDecimal price = row.getBigDecimal("PRECIO");
			BigDecimal discount = row.getBigDecimal("DESCUENTO");
			BigDecimal lineAmount = null;
			int taxIndex = withVat ? row.getInt("TIPOIVA") : 0;
			boolean lineEquivalence = row.getBoolean("REQUIV");

			if (units != null) {
				lineAmount = ArticlePricing.applyDiscountTotal(units, price, discount);
				totals[taxIndex] = totals[taxIndex].add(lineAmount);
				if (taxIndex > 0 && withEquivalence && lineEquivalence) {
					equivalence[taxIndex] = equivalence[taxIndex].add(lineAmount);
				}
				// The net lineAmount has already gone into the buckets; the price and lineAmount
				// recomputed here only change what is printed for the line.
				if (taxIndex != 0 && withInclusive) {
					BigDecimal rate = getTaxSettings().getPorcent(taxIndex);
					if (withEquivalence && lineEquivalence) {
						rate = rate.add(getTaxSettings().getRecargo(taxIndex));
					}
					price = ArticlePricing.addVat(price, rate, 2);
					lineAmount = ArticlePricing.applyDiscountTotal(units, price, discount);
				}
			}
			if ((articleCode == null && lineAmount != null) || row.get("CANON") != null) {
				if (!noteShown) {
					builder.append("<hr>");
					noteShown = true;
				}
				appendNoteLine(builder, row, lineAmount);
			} else {
				if (noteShown) {
					noteShown = false;
				}
				if (articleCode != null) {
					builder.append("<hr>");
					appendLine(builder, row, units, price, lineAmount, withInclusive);
				} else {
					// Reaching this branch means the row has no units and no article, so it
					// belongs to the totals section after the article lines.
					assert lineAmount == null;
					// The subtotal prints once, before the first discount or shipping row, so it
					// shows the sum before any discount.
					if (!totalsShown) {
						appendSubtotal(builder, totals, withInclusive);
						totalsShown = true;
					}
					if ("PORTES".equals(row.getString("NOMBRE"))) {
						if (portes != null) {
							throw new AssertionError();
						}
						portes = price;
					} else {
						appendDiscountLine(builder, row, discount, totals, equivalence, withInclusive);
					}
				}
			}
		}

		// The table opened by appendSubtotal is closed only if it was opened. Shipping is added to
		// the bases only here, after every discount, the same as in computeTotal.
		if (totalsShown) {
			if (portes != null) {
				appendPortes(builder, portes, totals, withInclusive);
			}
			builder.append("</table>");
		} else {
			builder.append("<hr>");
		}

		// tabla de I.V.A.
		appendTaxTable(builder, totals, equivalence, withEquivalence);

		// nota final
		if (mailer == null) {
			// The mailer is created on first use and reused for later emails.
			mailer = new Mailer();
			mailer.copyFrom(this);
		}

		// The reference goes through HtmlWriter.toHtml, while notes, names and the signature go
		// through HtmlEscaper.escape before entering the HTML.
		if (reference != null) {
			builder.append(HtmlWriter.toHtml(reference));
		}
		if (notes != null) {
			builder.append("<hr><p>Observaciones:<p>");
			builder.append(HtmlEscaper.escape(notes));
		}
		builder.append("<hr><p>");
		builder.append(HtmlEscaper.escape(mailer.getSignature()));
		builder.append("</body></html>");
		// The finished HTML is sent with both repCode and the customer e-mail, which may be null
		// here when a representative was given.
		mailer.sendMail(repCode, email, "Datos de la compra", builder.toString());
	}

	/**
		* Estilos del E-Mail
		*/
	private void appendStyles(StringBuilder builder) {
		// Defines the two classes used below: suma for the borderless totals table and iva for the
		// bordered tax table.
		builder.append("<head><style>");
		builder.append("hr { display:block; margin-left:auto; margin-right:auto;");
		builder.append("border:1px; border-color:lightgray; border-style:solid; }");
		builder.append("table.suma { border: 0; }");
		builder.append("td.suma { border: 0;");
		builder.append("padding: 0 4px 0 4px; text-align: right; }");
		builder.append("table.iva, th.iva, td.iva {");
		builder.append("border: 1px solid lightgray;");
		builder.append("border-collapse: collapse; }");
		builder.append("th.iva { font-weight: normal; ");
		builder.append("background-color: #f5f5f5; }");
		builder.append("th.iva, td.iva {");
		builder.append("padding: 4px 8px 4px 8px; text-align: right; }");
		builder.append("</style></head>");
	}

	/**
		* Datos del artículo: costo x unidades. Total:xxx
		*/
	private void appendLine(StringBuilder builder, SQLRow row, BigDecimal units,
			BigDecimal price, BigDecimal lineTotal, boolean withRec) throws SQLException {
		// The unit count and line total print only when units differ from one; a single unit shows
		// just the price. withRec here is the inclusive-display flag and picks between the
		// tax-included and without-tax wording.
		builder.append("<p><b>");
		builder.append(HtmlEscaper.escape(row.getString("NOMBRE")));
		builder.append("</b>");
		builder.append("<p><b>");
		builder.append(moneyFormatter.format(price));
		builder.append("</b> &euro;");
		if (units.compareTo(Numbers.ONE) != 0) {
			builder.append(" &nbsp;x&nbsp; ");
			builder.append(TextUtils.formatDecimal(units, true));
			builder.append(" unidades. &nbsp; Total:&nbsp;<b>");
			builder.append(moneyFormatter.format(lineTotal));
			builder.append("</b>&nbsp;&euro;");
		}
		builder.append(" &nbsp; ");
		String taxName = getTaxSettings().getIvaNombre();
		builder.append(withRec ? (taxName+" incluido") : "Sin "+taxName);
	}

	private void appendNoteLine(StringBuilder builder, SQLRow row, BigDecimal amount) {
		// Note lines print the amount before the name and end with a line break, not a rule, so
		// consecutive notes stack under one rule.
		builder.append("<b>");
		builder.append(moneyFormatter.format(amount));
		builder.append("</b> &euro; &nbsp; ");
		builder.append(HtmlEscaper.escape(row.getString("NOMBRE")));
		builder.append("<br>");
	}

	/**
	 * Subtotal (antes de descuento)
	 */
	private void appendSubtotal(StringBuilder builder, BigDecimal[] totals, boolean withRec) throws SQLException {
		// Bucket 0 is added as is; buckets 1 to 4 are grossed up with their rate when prices are
		// shown tax-inclusive. The table opened here is left open for the discount and shipping
		// rows.
		BigDecimal sum = totals[0];
		for (int i = 1; i < totals.length; i++) {
			BigDecimal amount = totals[i];
			if (withRec) {
				amount = ArticlePricing.addVat(amount, getTaxSettings().getPorcent(i), 2);
			}
			sum = sum.add(amount);
		}
		builder.append("<hr><table class='suma'><tr>");
		builder.append("<td class='suma'>Suma:</td>");
		builder.append("<td class='suma'>");
		builder.append(moneyFormatter.format(sum));
		builder.append(" &euro;</td></tr>");
	}

	/**
	 * Cuts every base and equivalence base by discount percent, rounding each cut half-up to two
	 * decimals, and returns the total cut for display. With withRec, the returned share of buckets
	 * above 0 is grossed up by their rate, but the arrays always take the net cut. Example: base
	 * 100.00 with discount 5 is cut by 5.00, leaving 95.00; with withRec and a rate of 21 the
	 * returned share is 5.00 × 121 / 100 = 6.05.
	 */
	private BigDecimal applyDiscount(BigDecimal discount, BigDecimal[] totals,
			BigDecimal[] equivalence, boolean withRec) throws SQLException {
		BigDecimal total = Numbers.ZERO;
		for (int i = 0; i < totals.length; i++) {
			BigDecimal lineDiscount = totals[i].multiply(discount).divide(
				Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
			totals[i] = totals[i].subtract(lineDiscount);
			if (i > 0 && withRec) {
				lineDiscount = lineDiscount.multiply(getTaxSettings().getPorcent(i).add(
					Numbers.HUNDRED)).divide(
						Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
			}
			total = total.add(lineDiscount);
		}
		// Equivalence bucket 0 is skipped because lines in bucket 0 never add to it.
		for (int i = 1; i < equivalence.length; i++) {
			BigDecimal lineDiscount = equivalence[i].multiply(discount).divide(
				Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
			equivalence[i] = equivalence[i].subtract(lineDiscount);
		}
		return total;
	}

	private void appendDiscountLine(StringBuilder builder, SQLRow row,
			BigDecimal discount, BigDecimal[] totals, BigDecimal[] equivalence,
			boolean withRec) throws SQLException {
		// The arrays change before the line prints, so later rows and the tax table see the
		// discounted bases.
		BigDecimal lineDiscount = applyDiscount(discount, totals, equivalence, withRec);
		builder.append("<tr><td class='suma'>");
		builder.append(HtmlEscaper.escape(row.getString("NOMBRE")));
		builder.append("&nbsp;");
		builder.append(moneyFormatter.format(discount));
		builder.append("%:</td>");
		builder.append("<td class='suma'>-");
		builder.append(moneyFormatter.format(lineDiscount));
		builder.append(" &euro;</td></tr>");
	}

	private void appendPortes(StringBuilder builder, BigDecimal portes,
			BigDecimal[] totals, boolean withRec) throws SQLException {
		// Net shipping goes into the bucket of the configured shipping tax index, and removeVat is
		// skipped for index 0. The printed amount is the original PORTES price under inclusive
		// display, and otherwise the net amount.
		BigDecimal portesAmount = portes;
		int portesIndex = getTaxSettings().getIvaPortes();
		if (portesIndex != 0) {
			portesAmount = ArticlePricing.removeVat(portes,
				getTaxSettings().getPorcent(portesIndex), 2);
		}
		totals[portesIndex] = totals[portesIndex].add(portesAmount);
		builder.append("<tr class='suma'><td class='suma'>");
		builder.append("Portes:</td>");
		builder.append("<td class='suma'>");
		builder.append(moneyFormatter.format(withRec ? portes : portesAmount));
		builder.append(" &euro;</td></tr>");
	}

	private void appendTaxTable(StringBuilder builder, BigDecimal[] totals,
			BigDecimal[] equivalence, boolean withRec) throws SQLException {
		// The table is built column by column, and each cell stacks one value per nonzero base,
		// separated by <br>. A bucket with a nonzero base but no rate or surcharge still gets an
		// empty <br>, which keeps all columns aligned. withRec here is the customer's equivalence
		// flag and adds the two surcharge columns.
		AmountFormatter formatter = new AmountFormatter(9, 2);
		// total gathers each nonzero base plus each tax and surcharge amount, rounded per bucket
		// as in computeTotal, and prints in the last row.
		BigDecimal total = Numbers.ZERO;
		String taxName = getTaxSettings().getIvaNombre();
		builder.append("<table class='iva'><tr>");
		builder.append("<th class='iva'>Base imponible</th>");
		builder.append("<th class='iva'>% ").append(taxName).append("</th>");
		builder.append("<th class='iva'>Importe ").append(taxName).append("</th>");
		if (withRec) {
			builder.append("<th class='iva'>% Rec</th>");
			builder.append("<th class='iva'>Importe Rec</th>");
		}
		builder.append("</tr><tr>");
		builder.append("<td class='iva'>");
		for (BigDecimal base : totals) {
			if (base.signum() != 0) {
				builder.append(formatter.format(base)+"<br>");
				total = total.add(base);
			}
		}
		builder.append("</td><td class='iva'>");
		for (int i = 0; i < totals.length; i++) {
			BigDecimal rate = getTaxSettings().getPorcent(i);
			if (totals[i].signum() != 0) {
				if (rate.signum() != 0) {
					builder.append(formatter.format(rate));
				}
				builder.append("<br>");
			}
		}
		builder.append("</td><td class='iva'>");
		for (int i = 0; i < totals.length; i++) {
			if (totals[i].signum() != 0) {
				BigDecimal rate = getTaxSettings().getPorcent(i);
				if (rate.signum() != 0) {
					BigDecimal tax = totals[i].multiply(rate).divide(
						Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
					builder.append(formatter.format(tax));
					total = total.add(tax);
				}
				builder.append("<br>");
			}
		}
		builder.append("</td>");
		if (withRec) {
			builder.append("<td class='iva'>");
			for (int i = 0; i < totals.length; i++) {
				if (equivalence[i].signum() != 0) {
					builder.append(formatter.format(getTaxSettings().getRecargo(i))+"<br>");
				} else if (totals[i].signum() != 0) {
					builder.append("<br>");
				}
			}
			builder.append("</td><td>");
			for (int i = 0; i < totals.length; i++) {
				BigDecimal surcharge = getTaxSettings().getRecargo(i);
				if (equivalence[i].signum() != 0 && surcharge.signum() != 0) {
					BigDecimal tax = equivalence[i].multiply(surcharge).divide(
						Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
					builder.append(formatter.format(tax)+"<br>");
					total = total.add(tax);
				} else if (totals[i].signum() != 0) {
					builder.append("<br>");
				}
			}
			builder.append("</td>");
		}
		builder.append("</tr><tr>");

		// The label spans all but the last one or two columns: 3 and 2 with the surcharge columns,
		// 2 and 1 without.
		int colspan = withRec ? 3 : 2;
		builder.append("<td class='iva' colspan='"+colspan+"'>");
		builder.append("Total con ").append(taxName).append(" incluido:</td>");

		int colspan1 = withRec ? 2 : 1;
		builder.append("<td class='iva' colspan='"+colspan1+"'");
		builder.append(" style='text-align:center; font-size: 1.3em'><b>");
		builder.append(moneyFormatter.format(total));
		builder.append("</b> &euro;</td></tr></table>");
	}

	/**
	 * Creates the order with no representative, so it takes the default series.
	 */
	public void createOrder(Integer clientCode, ResultSet rs, String reference,
			XMap extras, String notes) throws SQLException {
		createOrder(clientCode, rs, null, reference, extras, notes);
	}

	/**
	 * If #PEDIDO already holds a staged order, only its reference, notes and delivery fields are
	 * updated, and no new header or lines are written. Otherwise a header is inserted, the lines
	 * follow it and its key is staged. The header must come first because the lines take its
	 * NUMERO.
	 */
	private void createOrder(Integer clientCode, ResultSet rs, Integer repCode,
			String reference, XMap extras, String notes) throws SQLException {
		SQLRow staged = findStagedOrder();
		if (staged != null) {
			loadOrderKey(staged, reference, extras, notes);
			return;
		}
		XDate date = new XDate();
		// The value returned by nextOrderNumber becomes the ANYO key part of the header and of
		// each line.
		Integer year = nextOrderNumber(date);
		String series = getSeries(rs, repCode);
		SQLRow orderRow = insertOrder(year, series, date, clientCode, rs,
			reference, extras, notes);
		Integer orderNo = orderRow.getInteger("NUMERO");
		// Only the leading rows with UNIDADES are inserted. The first row without units ends the
		// loop, so discount and shipping rows, and any row after them, are not stored as lines;
		// shipping reaches the header through getPortes instead.
		for (SQLRow line : (LinkedList<SQLRow>) cart.getRows()) {
			if (line.get("UNIDADES") == null) {
				break; // fin de las líneas de artículos
			}
			insertOrderLine(year, series, orderNo, line);
		}
		stageOrder(orderRow);
	}

	/**
	 * Returns the net shipping from the PORTES row without units, or zero when there is none;
	 * removeVat at the shipping tax rate applies only when that index is not 0. The assert rejects
	 * a second PORTES row only when assertions are enabled.
	 */
	private BigDecimal getPortes() throws SQLException {
		BigDecimal portes = null;
		for (SQLRow row : (LinkedList<SQLRow>) cart.getRows()) {
			if (row.get("UNIDADES") == null) {
				if ("PORTES".equals(row.getString("NOMBRE"))) {
					assert portes == null;
					portes = row.getBigDecimal("PRECIO");
				}
			}
		}
		if (portes == null) {
			return Numbers.ZERO;
		}
		BigDecimal portesAmount = portes;
		int portesIndex = getTaxSettings().getIvaPortes();
		if (portesIndex != 0) {
			portesAmount = ArticlePricing.removeVat(portes,
				getTaxSettings().getPorcent(portesIndex), 2);
		}
		return portesAmount;
	}

	/**
	 * Reopens the staged order and overwrites REFERENCIA and OBSERV. With extras, only the
	 * delivery fields present in the map are set and the rest keep their stored values; without
	 * extras, every delivery field is cleared.
	 */
	private void loadOrderKey(SQLRow row, String reference, XMap extras, String notes) throws SQLException {
		loadOrderKey(row);
		SQLRow updateRow = orderTable.getEditRow();
		updateRow.set("REFERENCIA", reference);
		updateRow.set("OBSERV", notes);
		if (extras != null) {
			updateRow.set(deliveryValues(extras));
		} else {
			for (String field : DELIVERY_FIELDS) {
				updateRow.setNull(field);
			}
		}
		orderTable.saveRow();
	}

	/**
	 * Builds a new map, so keys other than the delivery fields never reach the header.
	 */
	private XMap deliveryValues(XMap extras) {
		XMap values = new XMap();
		for (String field : DELIVERY_FIELDS) {
			if (extras.containsKey(field)) {
				values.put(field, extras.get(field));
			}
		}
		return values;
	}

	/**
	 * Changes only REFERENCIA of the order identified by row; a null row raises SQLException.
	 */
	public void setReference(SQLRow row, String reference) throws SQLException {
		loadOrderKey(row);
		orderTable.getEditRow().set("REFERENCIA", reference);
		orderTable.saveRow();
	}

	/**
	 * Does nothing when no order is staged. Otherwise it saves the staged header again and clears
	 * #PEDIDO, so the next createOrder inserts a new order.
	 */
	public void confirmOrder() throws SQLException {
		SQLRow row = findStagedOrder();
		if (row != null) {
			loadOrderKey(row);
			orderTable.saveRow();
			clearStaging();
		}
	}

	/**
	 * Positions the header helper on the order with the row's ANYO, SERIE and NUMERO, creating the
	 * helper on first use; callers then edit or save that row.
	 */
	private void loadOrderKey(SQLRow row) throws SQLException {
		if (row == null) {
			throw new SQLException("No se ha encontrado el pedido.");
		}
		if (orderTable == null) {
			orderTable = new PurchaseOrderHeader();
			orderTable.attach(this);
		}
		orderTable.reloadLines("VENPEDIDOS");
		orderTable.seek(row.get("ANYO"), row.get("SERIE"), row.get("NUMERO"));
	}

	private SQLRow insertOrder(Integer year, String series, XDate date,
			Integer clientCode, ResultSet rs, String reference,
			XMap extras, String notes) throws SQLException {
		// The header gets its key, an unserved flag, the current date and time, and the customer
		// columns listed below under the same names; all amount totals start at zero.
		XMap orderValues = new XMap();
		orderValues.put("ANYO", year);
		orderValues.put("SERIE", series);
		orderValues.put("SERVIDO", false);
		orderValues.put("CLIENTE", clientCode);
		orderValues.put("FPEDIDO", date);
		orderValues.put("HPEDIDO", new XTime());
		orderValues.put("REFERENCIA", reference);
		orderValues.put("OBSERV", notes);
		for (String column : new String[] {
				"FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG", "TARIFA", "DESCUENTO"
			})
		{
			orderValues.put(column, rs.getObject(column));
		}
		// Commission prefers the customer-specific RC.COMISION and falls back to the
		// representative's R.COMISION; a null commission or zone commission is stored as zero.
		Object commission = rs.getObject("RC.COMISION");
		Object zoneCommission = rs.getObject("J.COMISIONJ");
		if (commission == null) {
			commission = rs.getObject("R.COMISION");
		}
		orderValues.put("REPRESENTANTE", rs.getObject("REPRESENTANTE"));
		orderValues.put("COMISION", commission == null ? Numbers.ZERO : commission);
		orderValues.put("JEFEZONA", rs.getObject("R.JEFEZONA"));
		orderValues.put("COMISIONJ", zoneCommission == null ? Numbers.ZERO : zoneCommission);
		orderValues.put("PORTES", getPortes());
		orderValues.put("EMBALAJES", Numbers.ZERO);
		orderValues.put("CAMBIO", Numbers.ONE);
		orderValues.put("TOTPEDIDO", Numbers.ZERO);
		orderValues.put("TOTPENDIENTE", Numbers.ZERO);
		orderValues.put("TOTSERVIDO", Numbers.ZERO);
		orderValues.put("TOTANULADO", Numbers.ZERO);

		// Only the delivery fields found in extras are added; without extras they stay unset in
		// the insert.
		if (extras != null) {
			orderValues.putAll(deliveryValues(extras));
		}
		XArray ops = new XArray(2);
		ops.add("INSERT");
		ops.add(orderValues);
		if (orderTable == null) {
			orderTable = new PurchaseOrderHeader();
			orderTable.attach(this);
		}
		// The current row after the insert is the new header; NUMERO is not set here, and
		// createOrder reads it back from that row.
		orderTable.reloadLines("VENPEDIDOS");
		orderTable.execute(ops);
		return orderTable.getCurrentRow();
	}

	private void insertOrderLine(Integer year, String series, Integer orderNo,
			SQLRow line) throws SQLException {
		String articleCode = line.getString("ARTICULO");
		// NOMBRE is stored only for lines without an article; article lines keep a null name.
		String lineName = articleCode == null
							? line.getString("NOMBRE") : null;
		XMap values = new XMap();
		values.put("ANYO", year);
		values.put("SERIE", series);
		values.put("NUMERO", orderNo);
		values.put("SERVIDO", false);
		values.put("ARTICULO", articleCode);
		values.put("NOMBRE", lineName);
		values.put("UNIDADES", line.getBigDecimal("UNIDADES"));
		values.put("PRECIO", line.getBigDecimal("PRECIO"));
		// The cart discount is stored both as DESCUENTO and as DTO1, with DTO2 and DTO3 set to
		// zero.
		values.put("DESCUENTO", line.getBigDecimal("DESCUENTO"));
		values.put("DTO1", line.getBigDecimal("DESCUENTO"));
		values.put("DTO2", Numbers.ZERO);
		values.put("DTO3", Numbers.ZERO);
		values.put("TIPOIVA", line.getInteger("TIPOIVA"));
		values.put("UNISERVIDO", Numbers.ZERO);
		values.put("UNIANULADO", Numbers.ZERO);
		values.put("CANON", line.getString("CANON"));
		XArray ops = new XArray(2);
		ops.add("INSERT");
		ops.add(values);
		if (orderLineTable == null) {
			orderLineTable = new PurchaseOrderLine();
			orderLineTable.attach(this);
		}
		orderLineTable.fetchLines("VENPEDLIN");
		orderLineTable.setRefreshEnabled(false);
		orderLineTable.execute(ops);
	}

	private void stageOrder(SQLRow row) throws SQLException {
		if (orderStageInsert == null) {
			orderStageInsert = prepareInsert("#PEDIDO",
				"CODIGO", "ANYO", "SERIE", "NUMERO");
		}
		// CODIGO is always 1, the same constant findStagedOrder filters on.
		int index = 1;
		orderStageInsert.setObject(index++, 1);
		orderStageInsert.setObject(index++, row.get("ANYO"));
		orderStageInsert.setObject(index++, row.get("SERIE"));
		orderStageInsert.setObject(index++, row.get("NUMERO"));
		orderStageInsert.executeUpdate();
	}

	public SQLRow findStagedOrder() throws SQLException {
		if (stagedOrderQuery == null) {
			// The join with VENPEDIDOS makes a staged key whose order row is missing return null;
			// only the first matching row is read.
			stagedOrderQuery = prepareStatement2("SELECT ANYO,SERIE,NUMERO,P.OBSERV "+
				"FROM #PEDIDO,VENPEDIDOS P "+
				"WHERE CODIGO=1 AND ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO");
		}
		ResultSet rs = stagedOrderQuery.executeQuery();
		if (!rs.next()) {
			return null;
		}
		SQLRow row = new SQLRow(rowType);
		row.set("ANYO", rs);
		row.set("SERIE", rs);
		row.set("NUMERO", rs);
		row.set("OBSERV", rs, "P.OBSERV");
		return row;
	}

	private void clearStaging() throws SQLException {
		if (stagingClear == null) {
			stagingClear = prepareStatement2("DELETE FROM #PEDIDO");
		}
		stagingClear.executeUpdate();
	}

	/**
	 * Clears the cart and also the staging table, so a later createOrder in the same session
	 * inserts a new order.
	 */
	public void emptyCart() throws SQLException {
		if (cartDelete == null) {
			cartDelete = prepareStatement2("DELETE FROM #CARRITO");
		}
		cartDelete.executeUpdate();
		clearStaging();
	}

	private Integer nextOrderNumber(XDate date) throws SQLException {
		if (orderNumbering == null) {
			orderNumbering = new NumberSequencer();
			orderNumbering.copyFrom(this);
		}
		return orderNumbering.yearOf(date);
	}

	private String getSeries(ResultSet rs, Integer repCode) throws SQLException {
		// Without a representative, the default series from settings is used; with one, the
		// representative must match and its own PEDSERIE is used when not null.
		if (repCode == null) {
			return getTaxSettings().getPedidoSerie();
		}
		checkRepresentative(rs, repCode);
		String series = rs.getString("R.PEDSERIE");
		return series != null ? series : getTaxSettings().getPedidoSerie();
	}

	private void checkRepresentative(ResultSet rs, Integer repCode) throws SQLException {
		// A null repCode always passes.
		if (repCode != null && !repCode.equals(rs.getObject("REPRESENTANTE"))) {
			throw new SQLException("El cliente no tiene el representante "+repCode+".");
		}
	}

	/**
	 * Created once and reused; every tax rate, surcharge, tax name, shipping tax index and default
	 * series in this class is read from here.
	 */
	public WebSettings getTaxSettings() {
		if (taxSettings == null) {
			taxSettings = new WebSettings();
			taxSettings.copyFrom(this);
		}
		return taxSettings;
	}

	@Override
	public void close() throws SQLException {
		closeResource(customerQuery);
		customerQuery = null;
		closeResource(cartDelete);
		cartDelete = null;
		closeResource(orderStageInsert);
		orderStageInsert = null;
		closeResource(stagedOrderQuery);
		stagedOrderQuery = null;
		closeResource(stagingClear);
		stagingClear = null;
		closeResource(cart);
		closeResource(mailer);
		closeResource(orderNumbering);
		closeResource(orderTable);
		closeResource(orderLineTable);
		closeResource(taxSettings);
	}

}
