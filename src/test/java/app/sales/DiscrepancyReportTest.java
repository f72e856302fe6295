package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

class DiscrepancyReportTest {

    @TempDir
    static Path dir;

    /** Compras > Pedidos > Desfase de unidades: the page reads the lines the first call gathered, with the second call. */
    @Test
    void theUnitDiscrepancyPageReadsTheLinesOfTheFirstCall() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        System.setProperty("bd4.data", dir.resolve("bd4").toString());
        StartTest.create("localhost/desfase");
        try (Connection c = ConnectionBase.openConnection("localhost/desfase_2026_1", "DBA");
             Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',1,'Suministros Norte SL','ES')");
            s.executeUpdate("INSERT INTO COMPEDIDOS (ANYO,SERIE,NUMERO,PROVEEDOR,FPEDIDO) VALUES (2026,'P',1,1,DATE '2026-03-02')");
            s.executeUpdate("INSERT INTO COMPEDLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,UNISERVIDO,SERVIDO) VALUES (2026,'P',1,1,'1',4,5,TRUE)");
        }
        Class.forName("app.sales.Fact").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { "localhost/desfase", "DBA", "" });
        MainFrame2 frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.getTitle().contains("2026")));
        try {
            ReportBase[] report = new ReportBase[1];
            EventQueue.invokeAndWait(() -> report[0] = frame.runReport("ComPedidosDesfaseUnidades"));
            FieldMap options = report[0].getFilterDialog().getFieldMap();
            options.getEntry("DESFASE").setObject(null);
            assertEquals(1, report[0].makePages(options).size());
        } finally {
            EventQueue.invokeAndWait(frame::dispose);
        }
    }
}
