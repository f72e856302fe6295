package app.sales;

import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

///<summary> Formulario de la depuracion del registro horario de un operario. </summary>
class TimesheetPurgeDialog extends BaseWindow2 {

  final TimesheetPurgeWindow owner;

  TimesheetPurgeDialog(TimesheetPurgeWindow owner) {
    super(owner);
    this.owner = owner;
    // Enlazar el codigo y el nombre del operario.
    BindingHelper.bindCodeAndName(this, owner.operator, owner.operatorName, "OPERARIOS", "Operario");

    // Asignar una fecha por defecto que se corresponda con 5 anyos atras.
    GregorianCalendar d = new GregorianCalendar();
    d.add(Calendar.YEAR, -5);
    setFieldValue(owner.untilDate, new XDate(d));

    FormPanel2 panel = new FormPanel2();
    panel.addLabel("Operario:", 2);
    panel.addComponent(owner.operator);
    panel.addComponent(owner.operatorName);
    panel.addGap(4);
    // Entries up to this date are purged; the operator is passed as entered, which may be empty.
    panel.addRow("Depurar el registro horario hasta esta fecha:", owner.untilDate);
    getContentPane().add(panel);
  }

  @Override
  public boolean confirmPurge() {
    return Dialogs.confirm(
      this,
      owner.getCaption(),
      "¿Está seguro de que desea realizar la depuración?",
      "Sí", "No",
      Dialogs.QUESTION);
  }

  @Override
  public void accept() {
    // Cerrar el formulario y lanzar la depuracion.
    closeForm();
    new TimesheetPurgeTask(owner);
  }
}
