package app.sales;

import java.awt.Component;
import java.math.BigInteger;

/**
 * Ties a Spanish bank account given as IBAN to its four CCC parts (bank, branch, control digits,
 * account): a Spanish IBAN fills the parts, and complete parts with no IBAN give it. Both carry
 * check digits, which must be right.
 */
class BankAccountBinding {

	private static final int[] WEIGHTS = { 1, 2, 4, 8, 5, 10, 9, 7, 3, 6 };

	static void bind(Component form, TextField iban, TextField bank, TextField branch, TextField control, TextField account) {
		iban.onChange(advance -> {
			String text = iban.getString();
			if (text == null)
				return true;
			text = text.replace(" ", "").toUpperCase();
			if (!ibanValid(text))
				return refuse(form, "El IBAN no es correcto.");
			iban.setObject(text);
			if (text.startsWith("ES") && text.length() == 24) {
				bank.setObject(text.substring(4, 8));
				branch.setObject(text.substring(8, 12));
				control.setObject(text.substring(12, 14));
				account.setObject(text.substring(14));
			}
			return true;
		});
		java.util.function.Function<Boolean, Boolean> parts = advance -> {
			String b = bank.getString(), o = branch.getString(), c = control.getString(), a = account.getString();
			if (b == null || o == null || c == null || a == null || b.length() != 4 || o.length() != 4 || c.length() != 2 || a.length() != 10)
				return true;
			if (!c.equals(controlDigits(b, o, a)))
				return refuse(form, "Los dígitos de control de la cuenta no son correctos.");
			if (iban.getString() == null)
				iban.setObject(ibanOf(b + o + c + a));
			return true;
		};
		bank.onChange(parts);
		branch.onChange(parts);
		control.onChange(parts);
		account.onChange(parts);
	}

	private static boolean refuse(Component form, String message) {
		Dialogs.showError(form, new ValidationException(message));
		return false;
	}

	/** The two CCC control digits: one over "00" + bank + branch, one over the account. */
	static String controlDigits(String bank, String branch, String account) {
		return "" + digit("00" + bank + branch) + digit(account);
	}

	private static int digit(String ten) {
		int sum = 0;
		for (int i = 0; i < 10; i++)
			sum += (ten.charAt(i) - '0') * WEIGHTS[i];
		int d = 11 - sum % 11;
		return d == 11 ? 0 : d == 10 ? 1 : d;
	}

	/** The Spanish IBAN of a 20-digit CCC (ISO 13616, mod 97). */
	static String ibanOf(String ccc) {
		int check = 98 - mod97(ccc + "ES00");
		return "ES" + (check < 10 ? "0" : "") + check + ccc;
	}

	static boolean ibanValid(String iban) {
		if (iban.length() < 5 || !iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]+"))
			return false;
		return mod97(iban.substring(4) + iban.substring(0, 4)) == 1;
	}

	private static int mod97(String text) {
		StringBuilder digits = new StringBuilder();
		for (char ch : text.toCharArray())
			digits.append(Character.isDigit(ch) ? String.valueOf(ch) : String.valueOf(ch - 'A' + 10));
		return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue();
	}
}
