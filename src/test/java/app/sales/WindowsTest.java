package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/** Rules of the windows: last sales, serial generation and the CSV imports. */
class WindowsTest {

	@Test
	void threeDiscountsMakeOneCombinedDiscount() {
		// 10% then 10% leaves 81%: a 19% discount; missing discounts count as none.
		assertEquals(new BigDecimal("19.00"), LastSalesDialog.combined(new BigDecimal("10"), new BigDecimal("10"), null));
		assertEquals(new BigDecimal("0.00"), LastSalesDialog.combined(null, null, null));
	}

	@Test
	void serialsCountOnTheirTrailingDigitsKeepingTheirWidth() {
		assertEquals("AB0010", SerialGenerationDialog.next("AB0009"));
		assertEquals("X100", SerialGenerationDialog.next("X99"));
		assertEquals("LOTE1", SerialGenerationDialog.next("LOTE"));
	}

	@Test
	void csvFieldsSplitOnSeparatorsOutsideQuotes() {
		List<String> f = PurchaseImportWindow.split("1;\"a;b\";\"di\"\"jo\";", ';', '"');
		assertEquals(List.of("1", "a;b", "di\"jo", ""), f);
	}

	@Test
	void csvValuesTakeTheirTypes() {
		SimpleDateFormat dates = new SimpleDateFormat("dd/MM/yyyy");
		dates.setLenient(false);
		assertEquals(Integer.valueOf(12), PurchaseImportWindow.value(" 12 ", ',', dates));
		assertEquals("0012", PurchaseImportWindow.value("0012", ',', dates));
		assertEquals(new BigDecimal("3.50"), PurchaseImportWindow.value("3,50", ',', dates));
		assertEquals(new XDate(20240305), PurchaseImportWindow.value("05/03/2024", ',', dates));
		assertEquals("05/03/2024x", PurchaseImportWindow.value("05/03/2024x", ',', dates));
		assertNull(PurchaseImportWindow.value("  ", ',', dates));
	}
}
