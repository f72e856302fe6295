/*
 * Writes article serials. saveSerial reads the requested code: a lone "*" or a prefix of 1 to 10
 * characters followed by "*" inserts a new serial numbered from the insert's result. Any other
 * code updates the existing article serial and inserts it as a manual ("M") serial when no row
 * matched. The save overloads fill in zero prices and null expiry or location. The buffer row is
 * handed out once by nextRow, and insertStmt is prepared again whenever the requested insert kind
 * changes.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

/** Sub-service to write an article serial code.
  * Prefixes longer than ten characters are rejected with
  * an SQLException.
  * OUT: SERIE
  */
public class SerialWriter extends TypedConnection
{
    // statements
    private PreparedStatement updateStmt;
    private PreparedStatement insertStmt;
    private PreparedStatement deleteStmt;
    // work variables
    private String insertKind;
    private boolean written=false;
    // buffer row
    private final SQLRow row = newRowOf(rowType);
    private static final SQLRowType rowType;    

    static
    {
		rowType = new SQLRowType();
        rowType.add("SERIE", Types.CHAR);
    }

    @Override
    public void run(XArray iterator) throws SQLException
    {
        Iterator<Object> it = iterator.iterator();
        String article = (String) it.next();
        Integer serialType = (Integer) it.next();
        String baseSerial = (String) it.next();
        String serial = (String) it.next();
        BigDecimal pcoste = (BigDecimal) it.next();
        BigDecimal pventa = (BigDecimal) it.next();
        BigDecimal pventaiva = (BigDecimal) it.next();
        XDate expiry = XDate.get(it.next());
        String location = (String) it.next();
        assert !it.hasNext();
        
        saveSerial(article,serialType,baseSerial,serial,
			pcoste,pventa,pventaiva,expiry,location);
    }

    public String save(String article, Integer tipo, String baseSerial,
        String serial) throws SQLException
    {
        return saveSerial(article,tipo,baseSerial,serial,
			Numbers.ZERO,Numbers.ZERO,Numbers.ZERO,null,null);
    }

    public String save(String article, Integer tipo, String baseSerial,
        String serial, XDate expiry) throws SQLException
    {
        return saveSerial(article,tipo,baseSerial,serial,
            Numbers.ZERO,Numbers.ZERO,Numbers.ZERO,expiry,null);
    }

    public String save(String article, Integer tipo, String baseSerial,
        String serial, BigDecimal pcoste, XDate expiry, String location)
        throws SQLException
    {
        return saveSerial(article,tipo,baseSerial,serial,
            pcoste,Numbers.ZERO,Numbers.ZERO,expiry,location);
    }

    private String saveSerial(String article, Integer tipo, String baseSerial,
        String serial, BigDecimal pcoste, BigDecimal pventa, BigDecimal pventaiva,
        XDate expiry, String location) throws SQLException
    {
        String prefix = null;
        int starIndex = serial.lastIndexOf('*');
        // For example, "ABCDEFGHIJK*" has its star at index 11 and is rejected. "AB*" yields the
        // prefix "AB". "*" has its star at index 0, so it has no prefix.
        if (starIndex > 10 && serial.endsWith("*"))
            throw new SQLException("El tamaño del prefijo no debe superar los 10 caracteres.");
        if (starIndex >= 1 && starIndex <= 10)
            prefix = serial.substring(0,starIndex); // excluding asterisk
            
        // A star inside the code, as in "A*B", sets prefix to "A" but does not match "A*", so the
        // full code goes through the update path.
        if ("*".equals(serial) || prefix!=null && (prefix+"*").equals(serial))
        {
            serial = insertSerial(article,prefix,tipo,baseSerial,
                pcoste,pventa,pventaiva,expiry,location);
        }
        else
        {
            if (updateStmt == null)
                updateStmt = prepareStatement2(
                    "UPDATE ARTSERIES WHERE ARTICULO=? AND SERIE=?");

            updateStmt.setObject(1, article);
            updateStmt.setObject(2, serial);
            // When the update changes no row, the serial is inserted as kind "M", which returns
            // the code unchanged.
            int n = updateStmt.executeUpdate();
            if (n==0)
            {
                insertSerial(article,serial,tipo,"M",pcoste,pventa,pventaiva,
					expiry,location);
            }
        }

        row.set("SERIE", serial);
        written = true;
        return serial;
    }

    @SneakyThrows
    private String insertSerial(String article,String serial,
        Integer tipo, String baseSerial, BigDecimal pcoste, BigDecimal pventa,
        BigDecimal pventaiva, XDate expiry, String location) throws SQLException
    {
        // The cached statement matches a single kind, so a different baseSerial closes it and
        // builds a new one.
        if (!valuesEqual(insertKind,baseSerial) || insertStmt==null)
        {
            closeResource(insertStmt);
            insertStmt = null;
            insertKind = baseSerial;

			StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ARTSERIES (ARTICULO,SERIE,TIPO,PCOSTE,");
            sb.append("PVENTA,PVENTAIVA,PVENTAPDT,CADUCIDAD,UBICACION) ");
            sb.append("VALUES (?,?,?,?,?,?,?,?,?)");
            // Kinds "A" and "T" add an INDEX clause on article or type. Kind "M" adds none and
            // requires an explicit serial.
            if ("A".equals(baseSerial))
                sb.append(" INDEX (ARTICULO,SERIE)");
            else if ("T".equals(baseSerial))
                sb.append(" INDEX (TIPO,SERIE)");
            else
            {
                assert "M".equals(baseSerial);
                // @SneakyThrows lets this checked exception propagate without a throws
                // declaration.
                if (serial == null)
                    throw new ValidationException("Serie");
            }

            insertStmt = prepareStatement2(sb.toString());
        }

        // Marks the prices as pending when only a cost is known. For example, a cost of 5 with
        // both sale prices at 0 gives true.
        boolean pdt = pcoste.signum()>0 &&
            pventa.signum()==0 && pventaiva.signum()==0;

        int k=1;
        insertStmt.setObject(k++, article);
        insertStmt.setObject(k++, serial);
        insertStmt.setObject(k++, tipo);
        insertStmt.setObject(k++, pcoste);
        insertStmt.setObject(k++, pventa);
        insertStmt.setObject(k++, pventaiva);
        insertStmt.setObject(k++, Boolean.valueOf(pdt));
        insertStmt.setObject(k++, expiry);
        insertStmt.setObject(k++, location);
        int code = insertStmt.executeUpdate();
        // For kinds other than "M", the value returned by executeUpdate is appended to the prefix.
        // For example, prefix "AB" and 37 give "AB37", and a null prefix gives "37".
        if (!"M".equals(baseSerial))
            serial = (serial == null) ? Integer.toString(code) : serial+code;
        // if insertKind=="M", also return serial

        return serial;
    }

    // failures are ignored
    public void delete(String article, String serial)
    {
        try
        {
            if (deleteStmt == null)
                deleteStmt = prepareStatement2(
                    "DELETE FROM ARTSERIES WHERE ARTICULO=? AND SERIE=?");

            deleteStmt.setObject(1, article);
            deleteStmt.setObject(2, serial);
            deleteStmt.executeUpdate();
        }
        catch (SQLException e)
        {
        }
    }

    @Override
    public SQLRow nextRow()
    {
        // Returns the row once per save, and null on the next call.
        boolean b = written;
        written = false;
        return (b) ? row : null;
    }

    @Override
    public void close() throws SQLException
    {
        closeResource(updateStmt);      updateStmt = null;
        closeResource(insertStmt);      insertStmt = null;
        closeResource(deleteStmt);      deleteStmt = null;
    }
}
