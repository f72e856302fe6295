/*
 * Builds the contracts window and its list descriptor. The constructor creates the window's
 * panels, each given this window, links the JobNoticesPanel and ActionBar instances to the
 * contracts or action form, and then has the contracts form build its panel. The other members
 * define the grid, register validators on an AppSession and check session permissions.
 */
package app.sales;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.Function;

import lib.util.ObjectHolder;
import lib.util.XDate;

public class ContractForm extends BaseWindow {

  ManagementParams parameters;
  Session company;

  ContractForm2 contracts;
  ContractLineForm lines;
  ActionForm contacts;
  FollowUpPanel billing;
  DeliveryNoteForm schedule;
  DeliveryNotesPanel startDate;
  PreviousPricesPanel period;

  JobNoticesPanel commissionsA;
  JobNoticesPanel commissionsB;
  ActionBar commissionsList;

  public ContractForm(AppContext appContext, ManagementParams params) {
    super(appContext);
    setResizable(true);

    this.parameters = params;
    this.company = params.getGeneralParams();

    this.contracts = new ContractForm2(this);
    this.lines = new ContractLineForm(this);
    this.contacts = new ActionForm(this);
    this.billing = new FollowUpPanel(this);
    this.schedule = new DeliveryNoteForm(this);
    this.startDate = new DeliveryNotesPanel(this);
    this.period = new PreviousPricesPanel(this);

    this.commissionsA = new JobNoticesPanel(this, contracts);
    this.commissionsB = new JobNoticesPanel(this, contacts);
    this.commissionsList = new ActionBar(this, contracts);

    // Called last, once every panel field of this window has been assigned.
    contracts.buildPanel();
  }

  public static FormDescriptor createContractTable(AppContext appContext, Session session) {
    FormDescriptor form = new FormDescriptor(appContext, "Contratos", "CONTRATOS", "CODIGO");
    form.addSortedNumberColumn("CODIGO", "Código", 8, "CODIGO");
    // Sorting on the client column orders rows by client, then start date, then code.
    form.addSortedNumberColumn("CLIENTE", "", session.getCodeLength(), "CLIENTE,FECHAINI,CODIGO");
    form.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
    // Reaches the contact row through the client's TIPO and code, which supplies the X.NOMBREF
    // name column.
    form.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
    form.addTextColumn("X.NOMBREF", "Cliente", 40);
    form.addTextColumn("VENSERIE", "S", 2);
    form.addDateColumn("FECHAINI", "Inicio");
    form.addDateColumn("FECHABAJ", "Baja");
    form.addFilter("FINALIZADO");
    // Shows Fin. when FINALIZADO is true and Curso otherwise.
    form.addComputedTextColumn("Sit.", 5, (Function<FieldMap, Object>) row -> {
      return (row.getBoolean("FINALIZADO") ? "Fin." : "Curso");
    });

    form.addFilter("C.TIPO");
    // Picking a client fills the type, client code and contact name columns from the CLIENTES
    // descriptor.
    form.addLookup("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF",
        appContext.findDescriptor("CLIENTES"), new Object[0]);

    return form;
  }

  final boolean canChangeSalesConditions() {
    return (getSessionContext().getPermissions().hasPermission("CAMBIAR_CONDICIONES_VENTAS"));
  }

  // Start dates must fall on a day that exists in every month.
  void validateStartDate(AppSession appSession, DateField startDate) {
    // Checked only when a date is entered, so an empty field passes. A start on the 28th passes,
    // while one on the 29th, 30th or 31st is rejected with an SQLException.
    appSession.addValidator(startDate, () -> {
      XDate date = startDate.getDate();
      if (date != null) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        int day = gc.get(Calendar.DAY_OF_MONTH);
        if (day > 28) {
          throw new SQLException("El día de inicio debe ser menor que 29.");
        }
      }
    });
  }

  void validatePeriod(AppSession appSession, ObjectHolder periodCount, String charge) {
    // A missing period raises ValidationException carrying the given charge text, while 0 or a
    // negative count raises an SQLException; 1 is the smallest accepted value.
    appSession.addValidator(periodCount, () -> {
      Integer count = (Integer) periodCount.getObject();
      if (count == null) {
        throw new ValidationException(charge);
      } else if (count <= 0) {
        throw new SQLException("El periodo debe ser mayor que 0.");
      }
    });
  }

  final boolean canViewRepCommissions() {
    return (getSessionContext().getPermissions().hasPermission("VER_COMISIONES_REPRESENTANTES"));
  }

}
