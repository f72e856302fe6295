/*
 * Tests the input field classes with no database: text, email, number, decimal, date, time, check
 * box, choice and risk fields, grouped into nested classes. Each test builds a field, feeds it
 * either through type, which inserts into the field's document, or through setText and setObject,
 * then reads back the text, the typed getters or the result of checkValue, which runs the commit
 * validation. Only the VatAmountField checks run on the event dispatch thread.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import javax.swing.SwingUtilities;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import lib.util.XDate;
import lib.util.XTime;

/**
 * What each input field takes and refuses while typing, and the value it gives back. Typing is
 * simulated by inserting into the field's document, which runs the same filter as the keyboard.
 */
class WidgetFieldsTest {

  /**
   * Appends at the end of the document. A refused insertion leaves the document as it was, so the
   * next call appends to whatever was accepted before it.
   */
  static void type(TextField f, String s) throws BadLocationException {
    f.getDocument().insertString(f.getDocument().getLength(), s, null);
  }

  @Test
  void firstCommitFieldsWorkOnTheWidgets() throws Exception {
    // VatAmountField shows its default rate until a rate is set.
    SwingUtilities.invokeAndWait(() -> {
      // The default rate 21 shows after "IVA" and two spaces, and setObject replaces it with the
      // new rate.
      VatAmountField vat = new VatAmountField(new BigDecimal("21"));
      assertTrue(vat.getText().startsWith("IVA  21"));
      vat.setObject(new BigDecimal("10"));
      assertTrue(vat.getText().startsWith("IVA  10"));
    });
    // DeferredEnableField gives nothing while its source field has a value.
    TextField src = new TextField(5);
    // Typed text is upper-cased. Once the source field holds a value, getObject gives null even
    // though the text is still there.
    DeferredEnableField f = new DeferredEnableField(10, src);
    type(f, "abc");
    assertEquals("ABC", f.getObject());
    src.setObject("X");
    assertNull(f.getObject());
  }

  @Nested
  class Text {
    @Test
    void typedTextIsUpperCasedLimitedAndTrimmed() throws BadLocationException {
      // Limited to five characters, with upper-casing on by default.
      TextField f = new TextField(5);
      type(f, " ab");
      // " ab" plus "cdef" would make seven characters, so the whole insertion is refused and " AB"
      // stays.
      type(f, "cdef");
      assertEquals(" AB", f.getText());
      // This brings the text to five characters, " ABC ". getObject returns it trimmed.
      type(f, "c ");
      assertEquals("ABC", f.getObject());
      // A sixth character is refused, and the text stays " ABC ".
      type(f, "x");
      assertEquals(" ABC ", f.getText());
      // With upper-casing and the length limit both off, setText keeps mixed case and ten
      // characters.
      f.setUppercase(false);
      f.setLimitLength(false);
      f.setText("MiXed text");
      assertEquals("MiXed text", f.getString());
    }

    @Test
    void emptyIsNullAndRequiredRefusesIt() {
      TextField f = new TextField(5);
      // Blank text reads as null even after an object has been set.
      f.setObject("A");
      f.setText("  ");
      assertNull(f.getObject());
      // When required, empty text fails checkValue.
      f.setRequired(true);
      f.setText("");
      assertFalse(f.checkValue(false));
    }

    @Test
    void codeFieldRefusesSpaces() throws BadLocationException {
      // With the second constructor argument true, "28 001" is refused whole because of its space,
      // so only "28001" gets in.
      TextField f = new TextField(8, true);
      type(f, "28 001");
      type(f, "28001");
      assertEquals("28001", f.getObject());
    }

    @Test
    void commitRunsChangeHandlersOnlyOnChangeAndExitHandlersAlways() {
      TextField f = new TextField(10);
      AtomicInteger changes = new AtomicInteger(), exits = new AtomicInteger();
      f.setChangeHandler(advance -> changes.incrementAndGet() > 0);
      f.setExitHandler(advance -> exits.incrementAndGet() > 0);
      // The first check sees a change and an exit. The second, on the same text, counts only an
      // exit, which gives 1 change and 2 exits. isChanged stays true afterwards.
      f.setText("A");
      assertTrue(f.checkValue(true));
      f.setText("A");
      assertTrue(f.checkValue(false));
      assertEquals(1, changes.get());
      assertEquals(2, exits.get());
      assertTrue(f.isChanged());
      // A validator that always fails makes checkValue false on the next new text.
      f.addValidator(advance -> false);
      f.setText("B");
      assertFalse(f.checkValue(true));
    }

    @Test
    void emailsAreCheckedOneByOne() {
      EmailField f = new EmailField(null, "e-mail");
      // Addresses separated by "; " are checked one by one, and case is kept in the value.
      f.setText("Ana@Example.com; b@c.es");
      assertTrue(f.checkValue(false));
      assertEquals("Ana@Example.com; b@c.es", f.getObject());
      // Rejected: there is no dot after the @.
      f.setText("ana@example");
      assertFalse(f.checkValue(false));
    }
  }

  @Nested
  class Numbers {
    @Test
    void digitsPastTheLengthAndLettersAreRefused() throws BadLocationException {
      // At most three digits and no sign. "12a" is refused whole, "34" would make four digits and
      // "-" is not allowed, so only "12" remains.
      NumberField f = new NumberField(3, false);
      type(f, "12a");
      type(f, "12");
      type(f, "34");
      type(f, "-");
      assertEquals("12", f.getText());
      assertEquals(Integer.valueOf(12), f.getObject());
      assertEquals(12, f.getInt());
    }

    @Test
    void signOnlyWhenNegativesAreAllowed() throws BadLocationException {
      NumberField f = new NumberField(3);
      // The sign is accepted when negatives are allowed and does not count toward the three
      // digits. The leading zero is dropped in the value.
      type(f, "-045");
      assertEquals(Integer.valueOf(-45), f.getValue());
      // Empty reads as a null Integer but as 0 from getInt.
      f.setText("");
      assertNull(f.getInteger());
      assertEquals(0, f.getInt());
    }

    @Test
    void withAScaleItGivesADecimal() throws BadLocationException {
      NumberField f = new NumberField(4, 2, false);
      // With a scale the comma is the decimal mark, and the value takes the two-decimal scale:
      // 12,5 gives 12.50.
      type(f, "12,5");
      assertEquals(new BigDecimal("12.50"), f.getDecimal());
    }
  }

  @Nested
  class Decimals {
    @Test
    void decimalsPastTheScaleAndDigitsPastTheLengthAreRefused() throws BadLocationException {
      // Four digits in all, two of them decimals, so at most two integer digits.
      DecimalField f = new DecimalField(4, 2, false);
      // "123" has three integer digits and "12.345" three decimals, so both are refused whole.
      type(f, "123");
      type(f, "12.345");
      assertEquals("", f.getText());
      type(f, "12.3");
      type(f, "4");
      // A third decimal is refused, and the text stays "12.34".
      type(f, "5");
      assertEquals("12.34", f.getText());
      assertEquals(new BigDecimal("12.34"), f.getDecimal());
    }

    @Test
    void aVatPercentTypedKeepsItsValue() throws BadLocationException {
      // Almacén > Artículos, % IVA (a negative scale): 21 typed reads back as 21.
      DecimalField f = new DecimalField(2, -1, false);
      // Typed as a whole number, the value keeps 21 with no scale applied.
      type(f, "21");
      assertEquals(new BigDecimal("21"), f.getDecimal());
    }

    @Test
    void valuesTakeTheScaleAndShowTheComma() {
      DecimalField f = new DecimalField(9, 2);
      // -3.456 is rounded to two decimals, -3.46, and shown with a comma.
      f.setObject(new BigDecimal("-3.456"));
      assertEquals("-3,46", f.getText());
      assertEquals(new BigDecimal("-3.46"), f.getValue());
      // An Integer is accepted too and takes the field's scale: 7 becomes 7.00.
      f.setObject(7);
      assertEquals(new BigDecimal("7.00"), f.getBigDecimal());
    }

    @Test
    void notNullableReadsEmptyAsZero() {
      DecimalField f = new DecimalField(6, 2);
      // Empty reads as null by default. Once the field is not nullable, empty reads as zero at the
      // field's scale.
      f.setText("");
      assertNull(f.getDecimal());
      f.setNullable(false);
      assertEquals(new BigDecimal("0.00"), f.getDecimal());
    }
  }

  @Nested
  class Dates {
    @Test
    void datesAreTypedDayFirst() {
      DateField f = new DateField();
      // Day first. Dashes, six digits (ddmmyy) and slashes with one-digit day and month all parse,
      // and a two-digit year 24 is read as 2024.
      f.setText("15-03-2024");
      assertEquals(new XDate(20240315), f.getDate());
      f.setText("150324");
      assertEquals(20240315, f.getDate().getInt());
      f.setText("1/2/24");
      assertEquals(20240201, f.getDate().getInt());
      // A successful check rewrites the text as dd-MM-yyyy with zero padding.
      assertTrue(f.checkValue(false));
      assertEquals("01-02-2024", f.getText());
    }

    @Test
    void malformedDatesAreRefused() {
      DateField f = new DateField();
      // Refused in turn: a day past the month's end, month 13, four digits only, an empty month
      // and a three-digit year.
      for (String s : new String[] { "31-02-2024", "15-13-2024", "1503", "15--2024", "15-03-202" }) {
        f.setText(s);
        assertFalse(f.checkValue(false), s);
      }
      // The trailing letters make setText refuse the whole text, which leaves the field empty.
      f.setText("15/03/2024abc");
      assertEquals("", f.getText());
    }

    @Test
    void timesAreHoursAndMinutes() {
      TimeField f = new TimeField();
      // Four digits are read as hhmm, 24:00 is out of range, and setObject shows the time
      // zero-padded.
      f.setText("0930");
      assertEquals(new XTime(9, 30), f.getValue());
      f.setText("24:00");
      assertFalse(f.checkValue(false));
      f.setObject(new XTime(7, 5));
      assertEquals("07:05", f.getText());
    }
  }

  @Nested
  class Choices {
    @Test
    void checkBoxGivesABoolean() {
      CheckBox c = new CheckBox("Sí");
      // An unset box or a null value reads as FALSE, never null.
      assertEquals(Boolean.FALSE, c.getObject());
      c.setObject(Boolean.TRUE);
      assertEquals(Boolean.TRUE, c.getObject());
      c.setObject(null);
      assertEquals(Boolean.FALSE, c.getObject());
    }

    @Test
    void choiceGivesTheValueOfTheChosenOption() {
      ChoiceField c = new ChoiceField("Ordenación");
      AtomicInteger fired = new AtomicInteger();
      // Index 0 is the empty option, 1 is Fecha and 2 is Cliente.
      c.addEmptyOption();
      c.addOption("Fecha", "FECHA");
      c.addOption("Cliente", "CLIENTE");
      c.addChangeListener(e -> fired.incrementAndGet());
      // The first option with a value is chosen at first; the empty one gives null once chosen.
      assertEquals("FECHA", c.getObject());
      c.setObject(null);
      assertNull(c.getObject());
      c.setObject("CLIENTE");
      assertEquals(2, c.getSelectedIndex());
      // An unknown value leaves the selection on CLIENTE. The count of 3 covers the
      // setObject(null), setObject("CLIENTE") and select("Fecha") changes, and the unknown value
      // adds none.
      c.setObject("OTRO");
      assertEquals("CLIENTE", c.getObject());
      c.select("Fecha");
      assertEquals("FECHA", c.getObject());
      assertEquals(3, fired.get());
      // clear leaves no option giving a value.
      c.clear();
      assertNull(c.getObject());
    }

    /** The first commit adds the option without value as add("No", null) (ConsumptionOptions, FamilyPanel2...). */
    @Test
    void choiceTakesAnOptionWithoutValueFromAdd() {
      ChoiceField c = new ChoiceField(false);
      c.addOption("Sí", Boolean.TRUE);
      // add with a null value puts the empty option at index 1, after Sí, and selecting it gives
      // null.
      c.add("No", null);
      c.select("No");
      assertNull(c.getObject());
      assertEquals(1, c.getSelectedIndex());
    }

    @Test
    void dropDownAcceptsAnEmptyOption() {
      TaxIdTypeField t = new TaxIdTypeField();
      t.add("", null);
      t.addOption("Estudio", "0");
      t.setObject("0");
      assertEquals("0", t.getObject());
      // Unlike ChoiceField, an unknown value here clears the value to null instead of keeping the
      // previous choice.
      t.setObject("9");
      assertNull(t.getObject());
    }
  }

  @Test
  void riskLeftIsTheLimitLessWhatIsPending() {
    DecimalField current = new DecimalField(9, 2), limit = new DecimalField(9, 2);
    DecimalField payments = new DecimalField(9, 2), deliveries = new DecimalField(9, 2), invoices = new DecimalField(9, 2);
    // The risk is worked out from the four fields passed to update, and the pending sum is written
    // into current.
    RiskField risk = new RiskField(current);
    payments.setObject(new BigDecimal("100"));
    invoices.setObject(new BigDecimal("50.5"));
    // The pending sum is payments, deliveries and invoices, 100 + 50.5 = 150.50, with the empty
    // deliveries adding nothing. With no limit set, the risk left is null.
    risk.update(limit, payments, deliveries, invoices);
    assertEquals(new BigDecimal("150.50"), current.getDecimal());
    assertNull(risk.getDecimal());
    limit.setObject(new BigDecimal("100"));
    // With a limit of 100 the risk left is 100 − 150.50 = −50.50.
    risk.update(limit, payments, deliveries, invoices);
    assertEquals(new BigDecimal("-50.50"), risk.getDecimal());
  }
}
