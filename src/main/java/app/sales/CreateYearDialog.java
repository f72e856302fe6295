package app.sales;

import lib.util.MutableValueHolder;
import lib.util.XDate;

/**
 * Creación de un ejercicio de una empresa. With the opening of the accounts (autoOpen) the year is
 * given by its opening date, its last date and the level of the posting accounts; otherwise by
 * its number. The rules of those fields serve the creation of companies as well.
 */
public class CreateYearDialog extends BaseDialog3 {

	/** Whether the year opens its accounts: a date range and a posting level instead of a year. */
	final boolean autoOpen;
	/** The stored procedure that creates the year (ProcedureCall runs it). */
	final String procedureName = "GEST_CREAR_EJERCICIO";

	public CreateYearDialog(AppContext context, boolean autoOpen) {
		super(context, "Crear ejercicio");
		this.autoOpen = autoOpen;
		new CompanyOptions(this);
	}

	/**
	 * The year runs by default from the first of January to the last of December of the current
	 * year; the last date follows the opening date one year on, and may not come before it.
	 */
	static void setupDateRange(BaseWindow2 form, DateField from, DateField to, MutableValueHolder lookup) {
		int year = new XDate().getAnyo();
		form.setDefault(from, new XDate(year * 10000 + 101));
		form.setDefault(to, new XDate(year * 10000 + 1231));
		form.onChange(from, () -> {
			XDate start = from.getDate();
			if (start != null)
				to.setObject(XDate.getFechaMenosUnDia(new XDate((start.getAnyo() + 1) * 10000 + start.getMes() * 100 + start.getDia())));
		});
		form.addValidator(to, () -> {
			if (from.getDate() != null && to.getDate() != null && to.getDate().compareTo(from.getDate()) < 0)
				throw new ValidationException("La fecha máxima no puede ser anterior a la fecha de apertura.");
		});
	}

	/** The posting level is the number of digits of the accounts that take entries, from 3 to 10. */
	static void validateLevel(BaseWindow2 form, NumberField level) {
		form.addValidator(level, () -> {
			Object value = level.getObject();
			int n = value == null ? 0 : ((Number) value).intValue();
			if (n < 3 || n > 10)
				throw new ValidationException("El nivel de movimiento debe estar entre 3 y 10.");
		});
	}

	/** A year that does not open on the first of January is only created when the user confirms. */
	static boolean confirmOpeningDate(Object owner, XDate opening) {
		if (opening == null || (opening.getMes() == 1 && opening.getDia() == 1))
			return true;
		return Dialogs.confirm(owner, "Crear ejercicio", "La fecha de apertura " + opening
				+ " no es el 1 de enero.\n\n¿Desea continuar?", "Sí", "No", Dialogs.QUESTION);
	}
}
