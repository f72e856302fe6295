/*
 * Runs a database procedure that sets up a company, then reports the rows it returns while running
 * as a background task owned by a company-creation dialog. executeProcedure first works out the
 * period dates. It then binds the dialog's field values in a fixed order and runs the call. The
 * first returned row is stored back on the dialog, and any later rows are streamed out as results
 * until the task stops running.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

class BudgetProcedureCall extends BackgroundTask
{
  final CompanyCreateDialog2 owner;

  BudgetProcedureCall(CompanyCreateDialog2 owner)
  {
    super(owner.owner);
    this.owner=owner;
  }

  @Override
  public void executeProcedure() throws SQLException
  {
    XDate startDate, endDate;
    
    // With defaults on, the period comes straight from the dialog's opening and maximum date
    // fields; otherwise it is derived from the chosen year.
    if (owner.owner.withDefaults)
    { startDate=owner.openDate.getValue(); endDate=owner.maxDate.getValue(); }
    else
    {
      // from January 1 of the year to the day before 16 months later
      GregorianCalendar c=new GregorianCalendar();
      // clear() zeroes the time fields so both dates fall at midnight rather than at the current
      // time; month 0 is January.
      c.clear(); c.set(owner.year.getValue(), 0, 1);
      startDate=new XDate(c); c.add(Calendar.MONTH, 16);
      // For year Y the range runs from January 1 of Y to April 30 of Y+1: adding 16 months gives
      // May 1 of Y+1, and stepping back one day gives April 30.
      c.add(Calendar.DAY_OF_MONTH, -1); endDate=new XDate(c);
    }
    
    StringBuilder voidCall=new StringBuilder("CALL ");
    // The procedure name is the owner's companyName, and it must accept exactly 13 parameters.
    voidCall.append(owner.owner.companyName).append(" (?,?,?,?,?,?,?,?,?,?,?,?,?)");
    
    try (PreparedStatement st=getConnection().prepareStatement(voidCall.toString()))
    {
      // The binding order below must match the procedure's parameter positions one for one; p is
      // incremented after each bind.
      int p=1;
      st.setObject(p++, owner.companyName.getObject());
      st.setObject(p++, owner.dniField.getObject());
      st.setObject(p++, owner.countryCode.getObject());
      st.setObject(p++, owner.address.getObject());
      st.setObject(p++, owner.address2.getObject());
      st.setObject(p++, owner.postalCode.getObject());
      st.setObject(p++, owner.city.getObject());
      st.setObject(p++, owner.province.getObject());
      st.setObject(p++, owner.phones.getObject());
      st.setObject(p++, owner.movementLevel.getObject());
      st.setObject(p++, startDate);
      st.setObject(p++, endDate);
      // The demo check is passed as a Boolean in the last position.
      st.setObject(p++, owner.demoCheck.isSelected());
      
      ResultSet rs=st.executeQuery();
      // Only the first row's first column goes to pendingName; if no row comes back, pendingName
      // keeps its earlier value.
      if (rs.next())
      owner.pendingName=rs.getString(1);
      
      // Further rows are added as results while the task runs.
      while (isRunning() && rs.next())
      addResult(rs.getString(1));
      
      // The message is skipped once the task has stopped, but it is still shown when the procedure
      // returned no rows.
      if (isRunning())
      Dialogs.showMessage(owner.owner, owner.owner.getTitle(), owner.pendingName, "Aceptar", Dialogs.INFO);
    }
  }
}
