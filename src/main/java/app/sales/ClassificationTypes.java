package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel que contiene la clasificacion de los contactos.
 */
class ClassificationTypes extends BaseAccessPanel
{
    private TextField typeCode = new TextField (10);
    private TextField typeName = new TextField (39);

    final CreditorsWindow window;

    ClassificationTypes ( CreditorsWindow window )
    {
        // The table name is the first three letters of the contact table plus "TIPOS"; for
        // example, "PROVEEDORES" gives "PROTIPOS".
        super (window, window.tableName.substring (0, 3) + "TIPOS", "Clasificación");

        this.window = window;

        // Without modify rights, both saving and loading are turned off.
        if (!app().rights().canModify (window.tableName))
        {
            // Sin permiso de modificacion.
            setSaveEnabled (false);
            setLoadEnabled (false);
        }

        configure();
    }


    private void configure()
    {
        // The parent key column is the table name without its last two characters; for example,
        // "PROVEEDORES" gives "PROVEEDO".
        String padre = window.tableName.substring (0,
                                                   window.tableName.length() - 2);
        // The lookup table for type names puts "TIPOS" first; for example, this gives "TIPOSPRO".
        String rejilla = "TIPOS" + window.tableName.substring (0, 3);

        // Clave foranea y tipo del contacto.
        FieldMap key = fields();
        key.addColumn (padre);
        key.bind ("TIPO", typeCode);
        // A row is identified by its parent contact and its type code.
        setKeyColumns (padre + ",TIPO");

        // Enlazar con la ficha del contacto.
        setMasterColumn (window.list, "CODIGO");

        // Caja de texto con el nombre del tipo.
        addTitledNameLookup (typeCode, typeName, rejilla,
                            "Tipos");

        // Columnas de la rejilla.
        ColumnSet cn = grid();
        cn.addSortableColumn ("TIPO", "Tipo", 10, padre + ",TIPO");
        cn.addJoinedColumn (columnOf (typeName), "Nombre", 40);
    }


    final JComponent buildPanel()
    {
        // Campos del tipo.
        FormPanel2 form = new FormPanel2();
        form.setBorder (new FormBorder());

        // Tipo del contacto.
        form.addField (
            "Tipo:", typeCode);

        form.addIcon (AppIcons.TYPES);
        // Registers the type code field with the window.
        window.registerFields (new JComponent[] { typeCode });

        // Nombre del tipo.
        form.addField (
            "  Nombre:", typeName);

        // Ensamblar paneles.
        JPanel root = new JPanel (new BorderLayout());
        root.add (grid(), BorderLayout.CENTER);
        root.add (form, BorderLayout.SOUTH);
        return root;
    }
}
