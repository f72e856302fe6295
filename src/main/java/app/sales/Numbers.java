package app.sales;

import java.math.BigDecimal;

import lib.util.ObjectHolder;

/**
 * Decimal constants shared by the whole program: zero as the start of sums and the value of empty
 * amounts, one as the neutral factor, and one hundred as the base of percentages. Classes that
 * work with amounts implement it to name them directly.
 */
public interface Numbers
{
	BigDecimal ZERO = BigDecimal.ZERO;
	BigDecimal ONE = BigDecimal.ONE;
	BigDecimal HUNDRED = BigDecimal.valueOf(100);

	/** Refuses an empty amount at Aceptar: addValidator(field, NUMBER_VALIDATOR). */
	FieldCheck NUMBER_VALIDATOR = field -> {
		if (field.getObject() == null)
			throw new ValidationException("Falta un importe.");
	};

	/** A check of the value of the field it is added for. */
	interface FieldCheck
	{
		void check(ObjectHolder field) throws ValidationException;
	}
}
