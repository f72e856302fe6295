package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The form of a single-table settings or print-format record, shown in its module window.
 * <p>
 * A print format (the FOR* tables) shares with every other format its code and name, the title
 * and whether it prints, the logo and the letterhead (codes of LOGOTIPOS and MEMBRETES, with their
 * names beside them), the ruled lines and the ink saving of the body, the copy text, the language
 * and decimal comma, the observations (and their font) and the two footer lines. A subclass adds
 * its own columns in registerFields after calling super, sets to null before buildForm the body
 * option (bodyOption, AHORRAR) or the observations font (optionalField, FONTOBSERV) when its table
 * has none, and lays out its tabs in createFormComponent with the panels given here.
 */
public class BaseFormPanel extends BaseForm
{
	protected TextField codeField = new NumberField(2);
	protected TextField nameField = new TextField(40);
	protected TextField titleField = new TextField(30);
	protected CheckBox printTitle = new CheckBox("Sí");
	/** The logo's code; printLogo shows its name. */
	protected TextField logoField = new NumberField(2);
	protected TextField printLogo = new TextField(30);
	/** The letterhead's code; printLetterhead shows its name. */
	protected TextField letterheadField = new NumberField(2);
	protected TextField printLetterhead = new TextField(30);
	/** The body lines ruled (PAUTADO) and the ink saving mode (AHORRAR). */
	protected CheckBox bodyField = new CheckBox("Líneas pautadas");
	protected CheckBox bodyOption = new CheckBox("Ahorrar tinta");
	/** The font of the observations (FONTOBSERV). */
	protected TextField optionalField = new TextField(20);
	protected TextAreaPanel notesField = new TextAreaPanel();
	protected TextField copyField = new TextField(30);
	protected TextField languageField = new TextField(5);
	protected CheckBox decimalComma = new CheckBox("Coma decimal");
	protected TextField footer1 = new TextField(80);
	protected TextField footer2 = new TextField(80);

	public BaseFormPanel(Object owner, String table)
	{
		super(owner, table, null);
	}

	public BaseFormPanel(Object owner, String table, String title)
	{
		super(owner, table, title);
	}

	/** Binds the columns, the lookups and the starting values, and lays out the form. */
	protected void buildForm()
	{
		registerFields(getFieldMap());
		setKeyFields("CODIGO");
		initLookups();
		setDefaults();
		add(createFormComponent(), BorderLayout.CENTER);
	}

	@Override
	protected void registerFields(FieldMap fields)
	{
		fields.add("CODIGO", codeField);
		fields.add("NOMBRE", nameField);
		fields.add("TITULO", titleField);
		fields.add("XTITULO", printTitle);
		fields.add("LOGOTIPO", logoField);
		fields.add("MEMBRETE", letterheadField);
		fields.add("PAUTADO", bodyField);
		if (bodyOption != null)
			fields.add("AHORRAR", bodyOption);
		fields.add("COPIA", copyField);
		fields.add("LENGUAJE", languageField);
		fields.add("COMADECIMAL", decimalComma);
		if (optionalField != null)
			fields.add("FONTOBSERV", optionalField);
		fields.add("OBSERV", notesField);
		fields.add("PIE1", footer1);
		fields.add("PIE2", footer2);
	}

	@Override
	protected void initLookups()
	{
		addLookup(logoField, printLogo, "LOGOTIPOS", "Logotipo");
		addLookup(letterheadField, printLetterhead, "MEMBRETES", "Membrete");
	}

	@Override
	protected void setDefaults()
	{
		setDefault(printTitle, true);
		setDefault(bodyField, true);
		setDefault(copyField, "COPIA");
		setDefault(languageField, "es");
		setDefault(decimalComma, true);
		// The observations' font, which the formats' tables require (as the default formats have it).
		if (optionalField != null)
			setDefault(optionalField, "1");
	}

	/** The code and name of the format. */
	@Override
	public JPanel createTopPanel()
	{
		FormPanel2 f = new FormPanel2();
		f.setBorder(new FormBorder());
		f.addField("Código:", codeField);
		f.addField("Nombre:", nameField);
		return f;
	}

	/** The copy text, the language and the decimal comma; subclasses add their formats to it. */
	@Override
	protected FormPanel2 createOptionsPanel()
	{
		FormPanel2 f = new FormPanel2();
		f.setBorder(new FormBorder());
		f.addField("Texto de copia:", copyField);
		f.addField("Idioma:", languageField);
		f.addCheckBox(decimalComma);
		return f;
	}

	@Override
	public JPanel createFooterTextsPanel()
	{
		FormPanel2 f = new FormPanel2();
		f.setBorder(new FormBorder());
		f.addField("Pie 1:", footer1);
		f.addField("Pie 2:", footer2);
		return f;
	}

	/** The observations, under the font they print with when the format has one. */
	@Override
	public JPanel createNotesPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		if (optionalField != null)
		{
			FormPanel2 f = new FormPanel2();
			f.setBorder(new FormBorder());
			f.addField("Letra:", optionalField);
			panel.add(f, BorderLayout.NORTH);
		}
		panel.add(notesField, BorderLayout.CENTER);
		return panel;
	}

	/** The body of the form; subclasses lay out their tabs here. */
	@Override
	protected JComponent createFormComponent()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createTopPanel(), BorderLayout.NORTH);
		return panel;
	}
}
