package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Classification of a possible client of an operator: the client types (TIPOSCLI) it belongs
 * to, kept in OPERCLITIPOS by client and type.
 */
class ClientTypePanel extends BaseAccessPanel
{
    private TextField typeCode = new TextField (10);
    private TextField typeName = new TextField (39);

    final OperatorClientsWindow window;

    ClientTypePanel ( OperatorClientsWindow window )
    {
        super (window, "OPERCLITIPOS", "Clasificación");
        this.window = window;

        FieldMap key = fields();
        key.addColumn ("CLIENTE");
        key.bind ("TIPO", typeCode);
        setKeyColumns ("CLIENTE,TIPO");
        // The client is the record of the window's editor.
        setMasterColumn (window.editor, "CODIGO");
        addTitledNameLookup (typeCode, typeName, "TIPOSCLI", "Tipos");

        ColumnSet cn = grid();
        cn.addSortableColumn ("TIPO", "Tipo", 10, "CLIENTE,TIPO");
        cn.addJoinedColumn (columnOf (typeName), "Nombre", 40);
    }

    final JComponent createEditor()
    {
        FormPanel2 form = new FormPanel2();
        form.setBorder (new FormBorder());
        form.addField ("Tipo:", typeCode);
        form.addField ("  Nombre:", typeName);

        JPanel root = new JPanel (new BorderLayout());
        root.add (grid(), BorderLayout.CENTER);
        root.add (form, BorderLayout.SOUTH);
        return root;
    }
}
