/*
 * Builds the annual-accounts notes as one data-entry object that also prints them as a report.
 * Field initializers create every amount, text and date field before the constructor body runs.
 * The body then creates the note panels in order, each given this object, and the Options dialog
 * last, which turns each note into a tab. The addSum, bindTotal and bindFormula methods attach
 * change listeners, so a total field is worked out again whenever one of its inputs changes. When
 * run as a report, createPage flattens the notes' components into text lines once and hands them
 * out page by page.
 */
package app.sales;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

/**
 * The notes of the annual accounts ("memoria") of the fiscal year: the company's data, its
 * activity and one tab for each note, each with its texts and its tables of amounts of the year
 * and the year before, totals worked out as the amounts are entered. Run as a report, it prints
 * the notes one after the other: titles, texts and the rows of the tables.
 */
public class AnnualReport extends ReportBase {

	/** The fiscal year the notes are about. */
	static final class FiscalYear {
		private final int year;
		FiscalYear(int year) { this.year = year; }
		int getYear() { return year; }
	}

	/** Where the notes take the year from, under the names they read it by. */
	static final class YearSource {
		final FiscalYear period;
		final FiscalYear company;
		/**
		 * Both names point to one FiscalYear instance, and its year is final, so a note reading
		 * either name always gets the same year.
		 */
		YearSource(int year) { period = company = new FiscalYear(year); }
	}

	/**
	 * The constructor assigns context and window the same YearSource, so they are two names for
	 * one object.
	 */
	final YearSource context;
	final YearSource window;
	/**
	 * LinkedHashMap keeps keys in the order they were first put; putting an existing key again
	 * replaces its section but keeps its first position.
	 */
	private final Map<String, TextSection> texts = new LinkedHashMap<>();
	/**
	 * The order of this list is both the tab order in Options and the order in which createPage
	 * prints the notes.
	 */
	private final List<NoteSection> notes = new ArrayList<>();

	/**
	 * Every amount field comes from amount(), so all share one set of DecimalField settings;
	 * changing that method changes them all.
	 */
	final DecimalField applicationTotalCurrent = amount();
	final DecimalField applicationTotalPrevious = amount();
	final DecimalField averageEmploymentTotalCurrent = amount();
	final DecimalField averageEmploymentTotalPrevious = amount();
	final DecimalField baseOtherFreeReservesCurrent = amount();
	final DecimalField baseOtherFreeReservesPrevious = amount();
	final DecimalField baseProfitAndLossCurrent = amount();
	final DecimalField baseProfitAndLossPrevious = amount();
	final DecimalField baseRemainderCurrent = amount();
	final DecimalField baseRemainderPrevious = amount();
	final DecimalField baseTotalCurrent = amount();
	final DecimalField baseTotalPrevious = amount();
	final DecimalField baseVoluntaryReservesCurrent = amount();
	final DecimalField baseVoluntaryReservesPrevious = amount();
	final DecimalField capitalCurrent = amount();
	final DecimalField capitalPrevious = amount();
	final DecimalField corporateTaxPayable = amount();
	final DecimalField corporateTaxPayablePrev = amount();
	final DecimalField deductions = amount();
	final DecimalField equityTotalCurrent = amount();
	final DecimalField equityTotalPrevious = amount();
	final DecimalField goodsPurchasesCurrent = amount();
	final DecimalField goodsPurchasesPrevious = amount();
	final DecimalField goodsSalesCurrent = amount();
	final DecimalField goodsSalesPrevious = amount();
	final DecimalField grantsReceivable = amount();
	final DecimalField grantsReceivablePrev = amount();
	final DecimalField grantsRefundable = amount();
	final DecimalField grantsRefundablePrev = amount();
	final DecimalField grossQuota = amount();
	final DecimalField intangibleAdditionsCurrent = amount();
	final DecimalField intangibleAdditionsPrevious = amount();
	final DecimalField intangibleAmortizationAcquisitionsCurrent = amount();
	final DecimalField intangibleAmortizationAcquisitionsPrevious = amount();
	final DecimalField intangibleAmortizationChargesCurrent = amount();
	final DecimalField intangibleAmortizationChargesPrevious = amount();
	final DecimalField intangibleAmortizationClosingCurrent = amount();
	final DecimalField intangibleAmortizationClosingPrevious = amount();
	final DecimalField intangibleAmortizationDecreasesCurrent = amount();
	final DecimalField intangibleAmortizationDecreasesPrevious = amount();
	final DecimalField intangibleAmortizationOpeningCurrent = amount();
	final DecimalField intangibleAmortizationOpeningPrevious = amount();
	final DecimalField intangibleAmortizationRevaluationsCurrent = amount();
	final DecimalField intangibleAmortizationRevaluationsPrevious = amount();
	final DecimalField intangibleClosingCurrent = amount();
	final DecimalField intangibleClosingPrevious = amount();
	final DecimalField intangibleDisposalsCurrent = amount();
	final DecimalField intangibleDisposalsPrevious = amount();
	final DecimalField intangibleImpairmentClosingCurrent = amount();
	final DecimalField intangibleImpairmentClosingPrevious = amount();
	final DecimalField intangibleImpairmentCorrectionsCurrent = amount();
	final DecimalField intangibleImpairmentCorrectionsPrevious = amount();
	final DecimalField intangibleImpairmentDecreasesCurrent = amount();
	final DecimalField intangibleImpairmentDecreasesPrevious = amount();
	final DecimalField intangibleImpairmentOpeningCurrent = amount();
	final DecimalField intangibleImpairmentOpeningPrevious = amount();
	final DecimalField intangibleImpairmentReversalsCurrent = amount();
	final DecimalField intangibleImpairmentReversalsPrevious = amount();
	final DecimalField intangibleOpeningCurrent = amount();
	final DecimalField intangibleOpeningPrevious = amount();
	final DecimalField intangibleRevaluationsCurrent = amount();
	final DecimalField intangibleRevaluationsPrevious = amount();
	final DecimalField interimDividendCurrent = amount();
	final DecimalField interimDividendPrevious = amount();
	final DecimalField inventoryChangeCurrent = amount();
	final DecimalField inventoryChangePrevious = amount();
	final DecimalField lossCompensation = amount();
	final DecimalField netQuota = amount();
	final DecimalField otherAdjustments = amount();
	final DecimalField otherPartnerContributionsCurrent = amount();
	final DecimalField otherPartnerContributionsPrevious = amount();
	final DecimalField otherSuppliesPurchasesCurrent = amount();
	final DecimalField otherSuppliesPurchasesPrevious = amount();
	final DecimalField permanentDifferences = amount();
	final DecimalField permanentEmployees = amount();
	final DecimalField permanentEmployeesPrev = amount();
	final DecimalField permanentMen = amount();
	final DecimalField permanentMenPrev = amount();
	final DecimalField permanentWomen = amount();
	final DecimalField permanentWomenPrev = amount();
	final DecimalField priorYearsResultsCurrent = amount();
	final DecimalField priorYearsResultsPrevious = amount();
	final DecimalField profitBeforeTax = amount();
	final DecimalField quotaPayable = amount();
	final DecimalField realEstateAdditionsCurrent = amount();
	final DecimalField realEstateAdditionsPrevious = amount();
	final DecimalField realEstateAmortizationAcquisitionsCurrent = amount();
	final DecimalField realEstateAmortizationAcquisitionsPrevious = amount();
	final DecimalField realEstateAmortizationChargesCurrent = amount();
	final DecimalField realEstateAmortizationChargesPrevious = amount();
	final DecimalField realEstateAmortizationClosingCurrent = amount();
	final DecimalField realEstateAmortizationClosingPrevious = amount();
	final DecimalField realEstateAmortizationDecreasesCurrent = amount();
	final DecimalField realEstateAmortizationDecreasesPrevious = amount();
	final DecimalField realEstateAmortizationOpeningCurrent = amount();
	final DecimalField realEstateAmortizationOpeningPrevious = amount();
	final DecimalField realEstateAmortizationRevaluationsCurrent = amount();
	final DecimalField realEstateAmortizationRevaluationsPrevious = amount();
	final DecimalField realEstateClosingCurrent = amount();
	final DecimalField realEstateClosingPrevious = amount();
	final DecimalField realEstateDisposalsCurrent = amount();
	final DecimalField realEstateDisposalsPrevious = amount();
	final DecimalField realEstateImpairmentClosingCurrent = amount();
	final DecimalField realEstateImpairmentClosingPrevious = amount();
	final DecimalField realEstateImpairmentCorrectionsCurrent = amount();
	final DecimalField realEstateImpairmentCorrectionsPrevious = amount();
	final DecimalField realEstateImpairmentDecreasesCurrent = amount();
	final DecimalField realEstateImpairmentDecreasesPrevious = amount();
	final DecimalField realEstateImpairmentOpeningCurrent = amount();
	final DecimalField realEstateImpairmentOpeningPrevious = amount();
	final DecimalField realEstateImpairmentReversalsCurrent = amount();
	final DecimalField realEstateImpairmentReversalsPrevious = amount();
	final DecimalField realEstateOpeningCurrent = amount();
	final DecimalField realEstateOpeningPrevious = amount();
	final DecimalField realEstateRevaluationsCurrent = amount();
	final DecimalField realEstateRevaluationsPrevious = amount();
	final DecimalField reservesCurrent = amount();
	final DecimalField reservesPrevious = amount();
	final DecimalField revenueTotalCurrent = amount();
	final DecimalField revenueTotalPrevious = amount();
	final DecimalField servicesCurrent = amount();
	final DecimalField servicesPrevious = amount();
	final DecimalField sharePremiumCurrent = amount();
	final DecimalField sharePremiumPrevious = amount();
	final DecimalField socialSecurityCurrent = amount();
	final DecimalField socialSecurityPrevious = amount();
	final DecimalField subcontractedWorkCurrent = amount();
	final DecimalField subcontractedWorkPrevious = amount();
	final DecimalField suppliesTotalCurrent = amount();
	final DecimalField suppliesTotalPrevious = amount();
	final DecimalField tangibleAdditionsCurrent = amount();
	final DecimalField tangibleAdditionsPrevious = amount();
	final DecimalField tangibleAmortizationAcquisitionsCurrent = amount();
	final DecimalField tangibleAmortizationAcquisitionsPrevious = amount();
	final DecimalField tangibleAmortizationChargesCurrent = amount();
	final DecimalField tangibleAmortizationChargesPrevious = amount();
	final DecimalField tangibleAmortizationClosingCurrent = amount();
	final DecimalField tangibleAmortizationClosingPrevious = amount();
	final DecimalField tangibleAmortizationDecreasesCurrent = amount();
	final DecimalField tangibleAmortizationDecreasesPrevious = amount();
	final DecimalField tangibleAmortizationOpeningCurrent = amount();
	final DecimalField tangibleAmortizationOpeningPrevious = amount();
	final DecimalField tangibleAmortizationRevaluationsCurrent = amount();
	final DecimalField tangibleAmortizationRevaluationsPrevious = amount();
	final DecimalField tangibleClosingCurrent = amount();
	final DecimalField tangibleClosingPrevious = amount();
	final DecimalField tangibleDisposalsCurrent = amount();
	final DecimalField tangibleDisposalsPrevious = amount();
	final DecimalField tangibleImpairmentClosingCurrent = amount();
	final DecimalField tangibleImpairmentClosingPrevious = amount();
	final DecimalField tangibleImpairmentCorrectionsCurrent = amount();
	final DecimalField tangibleImpairmentCorrectionsPrevious = amount();
	final DecimalField tangibleImpairmentDecreasesCurrent = amount();
	final DecimalField tangibleImpairmentDecreasesPrevious = amount();
	final DecimalField tangibleImpairmentOpeningCurrent = amount();
	final DecimalField tangibleImpairmentOpeningPrevious = amount();
	final DecimalField tangibleImpairmentReversalsCurrent = amount();
	final DecimalField tangibleImpairmentReversalsPrevious = amount();
	final DecimalField tangibleOpeningCurrent = amount();
	final DecimalField tangibleOpeningPrevious = amount();
	final DecimalField tangibleRevaluationsCurrent = amount();
	final DecimalField tangibleRevaluationsPrevious = amount();
	final DecimalField taxRate = amount();
	final DecimalField taxRefundsReceivable = amount();
	final DecimalField taxRefundsReceivablePrev = amount();
	final DecimalField taxTotal = amount();
	final DecimalField taxTotalPrev = amount();
	final DecimalField taxableBase = amount();
	final DecimalField temporaryDifferences = amount();
	final DecimalField temporaryEmployees = amount();
	final DecimalField temporaryEmployeesPrev = amount();
	final DecimalField temporaryMen = amount();
	final DecimalField temporaryMenPrev = amount();
	final DecimalField temporaryWomen = amount();
	final DecimalField temporaryWomenPrev = amount();
	final DecimalField toDividendsCurrent = amount();
	final DecimalField toDividendsPrevious = amount();
	final DecimalField toLegalReserveCurrent = amount();
	final DecimalField toLegalReservePrevious = amount();
	final DecimalField toLossCompensationCurrent = amount();
	final DecimalField toLossCompensationPrevious = amount();
	final DecimalField toRemainderCurrent = amount();
	final DecimalField toRemainderPrevious = amount();
	final DecimalField toSpecialReservesCurrent = amount();
	final DecimalField toSpecialReservesPrevious = amount();
	final DecimalField toVoluntaryReservesCurrent = amount();
	final DecimalField toVoluntaryReservesPrevious = amount();
	final DecimalField totalTaxableBase = amount();
	final DecimalField treasurySharesCurrent = amount();
	final DecimalField treasurySharesPrevious = amount();
	final DecimalField vatPayable = amount();
	final DecimalField vatPayablePrev = amount();
	final DecimalField vatReceivable = amount();
	final DecimalField vatReceivablePrev = amount();
	final DecimalField withholdings = amount();
	final DecimalField withholdingsPayable = amount();
	final DecimalField withholdingsPayablePrev = amount();
	final DecimalField yearResultCurrent = amount();
	final DecimalField yearResultPrevious = amount();
	/**
	 * companyName, nif, address, municipality, province, cnaeCode and mainActivity are the seven
	 * fields that registerText listens to; adding a field to that rebuild means adding it to the
	 * array there.
	 */
	final TextField address = new TextField(40);
	final TextField cnaeCode = new TextField(9);
	final TextField companyName = new TextField(40);
	final TextField email = new TextField(40);
	final TextField firstAdministrator = new TextField(40);
	final TextField legalForm = new TextField(40);
	final TextField mainActivity = new TextField(40);
	final TextField municipality = new TextField(40);
	final TextField nif = new TextField(9);
	final TextField phone = new TextField(9);
	final TextField postalCode = new TextField(9);
	final TextField presenterAddress = new TextField(40);
	final TextField presenterCity = new TextField(40);
	final TextField presenterDni = new TextField(9);
	final TextField presenterEmail = new TextField(40);
	final TextField presenterFax = new TextField(9);
	final TextField presenterName = new TextField(40);
	final TextField presenterPhone = new TextField(9);
	final TextField presenterPostalCode = new TextField(9);
	final TextField province = new TextField(40);
	final TextField registry = new TextField(40);
	final TextField registryFolio = new TextField(40);
	final TextField registrySheet = new TextField(40);
	final TextField registryVolume = new TextField(40);
	final DateField startDate = new DateField();
	final DateField endDate = new DateField();
	/**
	 * Each array is filled with new fields when the object is built, so no element is ever null;
	 * the debt arrays hold seven amounts and the owner arrays three entries each.
	 */
	final DecimalField[] bankDebts = amounts(7);
	final DateField[] birthDates = dates(3);
	final DecimalField[] directShares = amounts(3);
	final TextField[] documentCountries = texts(3);
	final TextField[] documentNumbers = texts(3);
	final TextField[] documentTypes = texts(3);
	final DecimalField[] financeLeaseDebts = amounts(7);
	final DecimalField[] groupDebts = amounts(7);
	final DecimalField[] indirectShares = amounts(3);
	final TextField[] nationalities = texts(3);
	final DecimalField[] otherCreditors = amounts(7);
	final DecimalField[] otherDebts = amounts(7);
	final TextField[] ownerNames = texts(3);
	final TextField[] residenceCountries = texts(3);
	final DecimalField[] shortTermDebts = amounts(7);
	final DecimalField[] suppliers = amounts(7);
	final DecimalField[] totalDebts = amounts(7);
	/**
	 * These sections are not final; in the code shown, only registryText is assigned, in the
	 * constructor, and the others start as null.
	 */
	TextSection accountingPolicyChangesText;
	TextSection additionalInfoText;
	TextSection appropriationText;
	TextSection authorizedCapitalText;
	TextSection averageEmploymentDescText;
	TextSection averageEmploymentText;
	TextSection barterExchanges;
	TextSection comparisonText;
	TextSection criticalValuationAspectsText;
	TextSection debtMaturityText;
	TextSection dividendLimitationsText;
	TextSection equityMovementText;
	TextSection errorCorrectionText;
	TextSection financeLeasesText;
	TextSection financialAssetsLiabilities;
	TextSection financialCommitmentsText;
	TextSection fixedAssetMovementsText;
	TextSection foreignCurrency;
	TextSection goingConcernText;
	TextSection grants;
	TextSection grantsText;
	TextSection incomeExpenses;
	TextSection incomeTax;
	TextSection incomeTaxInfoText;
	TextSection incomeTaxText;
	TextSection intangibleAssets;
	TextSection inventories;
	TextSection investmentProperties;
	TextSection itemsInSeveralHeadingsText;
	TextSection jointVentures;
	TextSection leases;
	TextSection loanDefaultText;
	TextSection nonMandatoryPrinciplesText;
	TextSection offBalanceAgreementsText;
	TextSection otherTaxesText;
	TextSection ownEquityInstruments;
	TextSection ownSharesText;
	TextSection provisions;
	TextSection realEstateDetailText;
	TextSection registryText;
	TextSection relatedPartyText;
	TextSection relatedPartyTransactions;
	TextSection revaluationCriteria;
	TextSection revaluationReserveText;
	TextSection revenueText;
	TextSection securedDebtText;
	TextSection significantHeadingText;
	TextSection socialChargesText;
	TextSection subsequentEventsText;
	TextSection suppliesText;
	TextSection tangibleAssets;
	TextSection trueAndFairViewText;

	/**
	 * Field initializers run after super(...) and before this body, so each note constructed below
	 * can already read every field of this object.
	 */
	public AnnualReport(AppContext app, Session session) {
		super(app, "Memoria de las cuentas anuales");
		// The year is read from the session only once; later changes to the session's year are not
		// seen by the notes.
		context = window = new YearSource(session.getYear());
		// The registry text starts with null content, which collect skips when printing until some
		// text is set.
		registryText = createText("TextoRegistro", "Datos registrales", null);
		// The parameters panel is added before the first numbered note, so it becomes the first
		// tab and the first part printed.
		notes.add(new ParametersPanel(this));
		ActivityPanel activity = new ActivityPanel(this);
		// The activity panel is not a note itself; it is placed as a block inside a NoteSection so
		// that it gets a title like the other notes.
		NoteSection first = new NoteSection(this, "1. Actividad de la empresa");
		first.addBlock(activity);
		notes.add(first);
		notes.add(new PresentationBasisNote(this));
		notes.add(new AppropriationOfResultsNote(this));
		notes.add(new RecognitionMeasurementNorms(this));
		notes.add(new TangibleAssetsNote(this));
		notes.add(new FinancialLiabilitiesPanel(this));
		notes.add(new EquityNote(this));
		notes.add(new TaxSituationPanel(this));
		notes.add(new GrantsPanel(this));
		notes.add(new RelatedPartyNote(this));
		notes.add(new IncomeAndExpensesNote(this));
		notes.add(new OtherInformationNote(this));
		// Options must be created after the list is complete, because its constructor makes one
		// tab for each note present at that moment; a note added later would get no tab.
		new Options();
	}

	/**
	 * The one place where the settings of every amount field are chosen.
	 */
	private static DecimalField amount() { return new DecimalField(12, 2, true); }

	/**
	 * An n of zero gives an empty array; a negative n makes the array creation throw
	 * NegativeArraySizeException.
	 */
	private static DecimalField[] amounts(int n) {
		DecimalField[] f = new DecimalField[n];
		for (int i = 0; i < n; i++) f[i] = amount();
		return f;
	}

	/**
	 * These text fields are made with 30, unlike the named single fields, which use 40 or 9.
	 */
	private static TextField[] texts(int n) {
		TextField[] f = new TextField[n];
		for (int i = 0; i < n; i++) f[i] = new TextField(30);
		return f;
	}

	private static DateField[] dates(int n) {
		DateField[] f = new DateField[n];
		for (int i = 0; i < n; i++) f[i] = new DateField();
		return f;
	}

	/** A text of the notes with its first wording, kept under its key. */
	TextSection createText(String key, String title, String text) {
		// The section is built with this report and its title, its first wording is set, and then
		// it is stored under its key, replacing any earlier section with that key.
		TextSection section = new TextSection(this, title);
		section.setContent(text);
		texts.put(key, section);
		return section;
	}

	/** A text written from the fields, written again when the company's data change. */
	void registerText(String key, TextSection section) {
		// The description is not built here, only stored; its text stays as it is until one of the
		// seven company fields fires a change.
		texts.put(key, section);
		// The array is typed JTextComponent, but each element is a TextField, so the cast
		// succeeds; calling registerText twice with the same section adds its listeners twice, and
		// it is then rebuilt twice on each change.
		for (JTextComponent f : new JTextComponent[] { companyName, nif, address, municipality, province, cnaeCode, mainActivity })
			((TextField) f).addChangeListener(advance -> { section.buildDescription(); return true; });
	}

	/** The amount of a field, zero when it is empty. */
	BigDecimal amountOf(DecimalField field) {
		// Mapping an empty field to zero lets sums and formulas treat blank inputs as 0 instead of
		// failing on null.
		BigDecimal v = field.getDecimal();
		return v == null ? BigDecimal.ZERO : v;
	}

	/** The first field is the sum of the others, worked out again as they change. */
	void addSum(DecimalField[] fields) {
		// The sum starts at index 1, so fields[0] is never part of its own total. For example,
		// with {total, 100.00, empty, 25.50}, the total is set to 125.50. An array of one element
		// sets that field to zero and adds no listeners.
		bindFormula(() -> {
			BigDecimal sum = BigDecimal.ZERO;
			for (int i = 1; i < fields.length; i++) sum = sum.add(amountOf(fields[i]));
			return sum;
		}, fields);
	}

	/**
	 * Same effect as addSum; the total is the first element of the array.
	 */
	void bindTotal(DecimalField[] fields) { addSum(fields); }

	/** The first field takes the value of the formula, worked out again as the others change. */
	void bindFormula(Supplier<BigDecimal> formula, DecimalField[] fields) {
		// Listeners go only on fields[1] onward, so setting fields[0] never calls this formula
		// again. A formula that also reads fields outside the array is not recomputed when those
		// change.
		for (int i = 1; i < fields.length; i++)
			fields[i].addChangeListener(advance -> { fields[0].setDecimal(formula.get()); return true; });
		// The first result is worked out now, so the target is right before any edit. An empty
		// array throws ArrayIndexOutOfBoundsException here.
		fields[0].setDecimal(formula.get());
	}

	@Override
	PageSource createPage(Rectangle area, Connection con, FieldMap params) {
		// The lines are collected once, when the page source is made, so later edits to the fields
		// do not reach pages already produced by this source.
		List<String[]> lines = new ArrayList<>();
		for (NoteSection note : notes) {
			// Each note gives its title line, then its collected lines, then one empty line as a
			// separator. The second slot of each entry is always null, and only the first slot is
			// read when paging.
			lines.add(new String[] { note.title, null });
			collect(note, lines);
			lines.add(new String[] { "", null });
		}
		ReportTable template = new ReportTable(new java.awt.Dimension(area.width, area.height), FontStyle.NORMAL);
		// One column named TEXTO carries every printed line; wrapText and set below both refer to
		// it by that name.
		template.addColumn("TEXTO", FontStyle.NORMAL, null, -1);
		return new PageSource(area) {
			// next is shared across calls and moves forward only, so pageAt ignores its page
			// argument. Pages must be asked for in order and once each, and after the last line
			// every call returns null.
			int next;
			@Override public PageBox pageAt(int page) {
				if (next >= lines.size()) return null;
				PageBox box = toPageBox();
				ReportTable table = new ReportTable(template);
				box.add(table);
				// Free space is checked only before each entry, so all the wrapped pieces of one
				// entry are emitted together into the same table.
				while (next < lines.size() && table.remainingLines() > 0) {
					String text = lines.get(next++)[0];
					// An empty entry is printed as one blank line instead of being passed to
					// wrapText, which keeps the separator between notes.
					for (Object l : text.isEmpty() ? java.util.List.of("") : table.wrapText("TEXTO", text)) {
						table.set("TEXTO", l).emit();
					}
				}
				return box;
			}
		};
	}

	/** The texts of a note's parts: a text whole, and each row of a table as a line. */
	private static void collect(Container c, List<String[]> lines) {
		// One buffer holds the row being built; a label with text or a nested container starts a
		// new row, and each text component's value joins the current row.
		StringBuilder row = new StringBuilder();
		for (Component k : c.getComponents()) {
			// The order of these checks matters: JLabel and JTextComponent are themselves Swing
			// Containers, so the Container branch must come last, or they would be walked into
			// instead of read.
			if (k instanceof TextSection) {
				flush(row, lines);
				TextSection t = (TextSection) k;
				if (t.getContent() != null) lines.add(new String[] { t.getContent(), null });
			} else if (k instanceof JLabel) {
				// A label with text closes the row before it, so each table row begins at its
				// label. For example, the components "Capital", 1000.00, 900.00, "Reservas" give
				// the line "Capital 1000.00  900.00" and then start a new row. A label with empty
				// text adds only a space and never splits the row.
				if (row.length() > 0 && !((JLabel) k).getText().isEmpty()) flush(row, lines);
				row.append(((JLabel) k).getText()).append(' ');
			} else if (k instanceof JTextComponent) {
				// Values are separated by two spaces, so the columns of a row stay apart after
				// trimming.
				row.append(((JTextComponent) k).getText()).append("  ");
			} else if (k instanceof Container) {
				// The pending row is flushed before the walk goes down, so a nested panel's lines
				// never merge with the row above it.
				flush(row, lines);
				collect((Container) k, lines);
			}
		}
		// The last row of this container is written once all its components have been seen.
		flush(row, lines);
	}

	private static void flush(StringBuilder row, List<String[]> lines) {
		// Rows that are blank or only spaces are dropped. Either way the buffer is cleared, so no
		// text carries into the next row.
		if (row.toString().trim().length() > 0) lines.add(new String[] { row.toString().trim(), null });
		row.setLength(0);
	}

	/** The window of the notes: one tab for each, and the destination. */
	@SuppressWarnings("serial")
	private class Options extends FilterDialog {
		/**
		 * The outer report is passed to FilterDialog as this dialog's report.
		 */
		Options() {
			super(AnnualReport.this);
			setResizable(true);
			TabbedPane tabs = new TabbedPane();
			// Each note becomes the view of its own scroll pane, and Swing gives a component only
			// one parent, so each note can sit in only one tab at a time.
			for (NoteSection note : notes) tabs.addTab(note.title, new JScrollPane(note));
			java.awt.Dimension size = new java.awt.Dimension(800, 600);
			// The tabs ask for 800 by 600 pixels, and because the dialog is resizable the user can
			// change that size.
			tabs.setPreferredSize(size);
			getContentPane().add(tabs);
		}
	}
}
