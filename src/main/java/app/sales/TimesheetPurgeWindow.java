package app.sales;

///<summary> Depuracion del registro horario de los operarios. </summary>
public class TimesheetPurgeWindow extends BaseDialog3 {

  NumberField operator; // Operario.
  TextField operatorName = new TextField(40); // Nombre del operario.
  DateField untilDate = new DateField(); // Hasta esta fecha.

  public TimesheetPurgeWindow(AppContext c, Session s) {
    super(c, "Depuración del registro horario");
    // Code width comes from the session, so the window is built per session.
    operator = new NumberField(s.getCodeLength());

    new TimesheetPurgeDialog(this);
  }
}
