/*
 * Builds the filter dialog of the stock count listing: article range, family, warehouse, order and
 * flags on one tab and the report's type filter on another. bind registers each control in the
 * dialog's field map under the key the report code reads and links code fields to their name
 * fields; establecer then lays them out. init refreshes the type filter after the base
 * initialization.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

/**
 * Parámetros del listado de recuento de almacén.
 */
class StockCountParams extends FilterDialog
{ private final StockCountReport owner;
  /**
   * Article start and end codes, each paired with a wider field for the article name.
   */
  private TextField fda=new TextField(15);
  private TextField dda=new TextField(45);
  private TextField fdc=new TextField(15);
  private TextField ddc=new TextField(45);
  TextField familyField=new TextField(10);
  TextField familyNameField=new TextField(30);
  private TextField warehouseField=new NumberField(3);
  TextField warehouseNameField=new TextField(40);
  private CheckBox nostock=new CheckBox("Incluir artículos sin stock");
  private CheckBox series=new CheckBox("Detallar series");
  private CheckBox pagpro=new CheckBox("Separar páginas por familia");
  private ChoiceField orden=new ChoiceField(false);
  private ChoiceField sytp=new ChoiceField(false);

  StockCountParams(StockCountReport owner)
  { super(owner);
    this.owner=owner;
    setResizable(true);
    orden.clearOptions();
    orden.addOption("Código","CODIGO");
    orden.addOption("Nombre","NOMBRE");
    orden.addOption("Ubicación","UBICACION");
    // Ordenando por ubicación no se separan páginas por familia
    orden.addChangeHandler(event ->
    { boolean ubic=orden.getObject().equals("UBICACION");
      pagpro.setEnabled(!ubic);
      if (ubic) pagpro.setSelected(false);
    });
    // Yes and No map to Boolean values, which the field map then holds under SERTIP.
    sytp.addOption("Sí",Boolean.valueOf(true));
    sytp.addOption("No",Boolean.valueOf(false));
    bind();
    establecer();
  }

  private void bind()
  { FieldMap filter=getFieldMap();
    filter.addField("ARTINI",fda);
    filter.addField("ARTFIN",fdc);
    filter.addField("FAMILIA",familyField);
    filter.addField("ALMACEN",warehouseField);
    filter.addField("SINSTOCK",nostock);
    filter.addField("SERIE",series);
    filter.addField("SERTIP",sytp);
    filter.addField("ORDEN",orden);
    filter.addField("PAGINA",pagpro);

    bindRange(fda,dda,"ARTICULOS","Artículo inicio");
    bindRange(fdc,ddc,"ARTICULOS","Artículo fin");
    bindRange(familyField,familyNameField,"FAMILIAS","Familia");
    bindRange(warehouseField,warehouseNameField,"ALMACENES","Almacén");
    setDefault(warehouseField,Integer.valueOf(1));
    bindFlag(nostock,Boolean.TRUE);
    bindFlag(series,Boolean.TRUE);
  }

  /**
   * Componer la pantalla de parámetros del listado.
   */
  private void establecer()
  { FormPanel2 pdat1=new FormPanel2();
    pdat1.setBorder(new FormBorder("Artículos"));

    pdat1.addRow("Inicio:",fda,dda);
    pdat1.addRow("Fin:",fdc,ddc);

    FormPanel2 pdat2=new FormPanel2();
    pdat2.setBorder(new FormBorder());
    pdat2.addRow("Familia:",familyField,familyNameField);
    pdat2.addRow("Almacén:",warehouseField,warehouseNameField);
    pdat2.addField("Ordenación:",orden);
    pdat2.addField("",nostock);
    pdat2.addField("",series);
    pdat2.addField("Control por series:",sytp);
    pdat2.addField("",pagpro);

    JPanel panel=new JPanel(new BorderLayout());
    panel.add(pdat1,BorderLayout.NORTH);
    panel.add(pdat2,BorderLayout.CENTER);
    // The report's button panel sits under the fields; the report's type filter gets its own tab.
    panel.add(owner.createButtonPanel(true),BorderLayout.SOUTH);

    TabbedPane tpanel=new TabbedPane();
    tpanel.addTab("Datos",panel);
    tpanel.addTab("Clasificación",owner.parameters);
    getContentPane().add(tpanel);
  }

  @Override
  public void init() throws ValidationException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException
  { super.init();
    // Refreshes the type filter tab every time the dialog is initialized, after the base class.
    owner.parameters.refresh();
  }
}
