/*
 * Edits a client's rows in CLIFACEROL, each pairing a Facturae role code with an administrative
 * center's code, name and postal address. The constructor first prepares the components (role
 * choices, length checks, a hook on the client panel's Facturae bank field) and then binds each
 * component to its column, with CLIENTE linked rather than edited. buildPanel is called separately
 * to lay out the row list beside the form.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;
import lombok.Lombok;

/** Facturae: administrative centers of a client, by role.
*/
class ClientAdminCentersPanel extends BaseAccessPanel
{
	private TaxIdTypeField role = new TaxIdTypeField();
	private TextField centerCode = new TextField(10);
	private TextField name = new TextField(40);
	private TextField address = new TextField(45);
	private TextField postalCode = new TextField(8);
	private TextField town = new TextField(45);
	private TextField province = new TextField(20);
	private TextField countryCode = new TextField(2);
	final ClientForm3 owner;

	ClientAdminCentersPanel(ClientForm3 owner)
	{	super
		(	owner,
			"CLIFACEROL",
			"Facturae: centros administrativos"
		);
		// Assigned before setupComponents, which reads owner.clientPanel, so the owner's client
		// panel must already exist when this panel is built.
		this.owner = owner;
		setupComponents();
		buildFields();
	}

	/* Components */
	private void setupComponents()
	{	role.add("", null);
		role.addChoice("Fiscal (oficina contable)",			"01");
		role.addChoice("Receptor (órgano gestor)",			"02");
		role.addChoice("Pagador (unidad tramitadora)",		"03");
		role.addChoice("Comprador (órgano proponente)",		"04");
		role.addChoice("Cobrador",							"05");
		role.addChoice("Vendedor",							"06");
		role.addChoice("Receptor del pago",					"07");
		role.addChoice("Receptor del cobro",				"08");
		role.addChoice("Emisor",							"09");
		limitLength(address, 80, "dirección");
		limitLength(town, 50, "población");
		// Changing the Facturae bank puts the client panel into edit mode if it is not already
		// editing, and shows the owner's admin centers panel. The handler returns true even when
		// starting the edit fails and the error is only shown.
		owner.clientPanel.facturaeBank.setAutoValidate(false);
		owner.clientPanel.facturaeBank.onChange((Boolean checked) ->
		{	try
			{	if (!owner.clientPanel.isEditing())
				{	owner.clientPanel.startEdit();
					owner.showPanel(owner.adminCentersPanel);
				}
			}
			catch (Exception ex)
			{	showError(ex);
			}
			return true;
		});
	}

	/**
	 * Replaces the field's own length limit with a check run on each change. Text longer than
	 * max_len raises an SQLException worded with prompt; for example, 81 characters in the address
	 * exceed its limit of 80.
	 */
	private void limitLength(TextField field, int max_len, String prompt)
	{	field.setLimitLength(false);
		onFieldChange(field, () ->
		{	try
			{	if (field.getText().length()> max_len)
					throw new SQLException(
						"La " +prompt+" no debe superar " +max_len+" caracteres.");
			}
			catch (Throwable ex)
			{	throw Lombok.sneakyThrow(ex);
			}
		});
	}

	private void buildFields()
	{	/* master field */
		FieldMap dr = getFieldMap();
		dr.addLinked("CLIENTE");
		dr.add("ROL",			role);
		dr.add("CENTRO",		centerCode);
		dr.add("NOMBRE",		name);
		dr.add("DOMICILIO",	address);
		dr.add("CPOSTAL",		postalCode);
		dr.add("POBLACION",	town);
		dr.add("PROVINCIA",	province);
		dr.add("CODPAIS",		countryCode);

		e_keys();
	}

	/** The list of the client's centers beside the form of the one chosen. */
	final JComponent buildPanel()
	{	ColumnSet columns = getColumnSet();
		columns.addTextColumn("ROL", "Rol", 2);
		columns.addTextColumn("CENTRO", "Centro", 10);
		columns.addTextColumn("NOMBRE", "Nombre", 30);

		FormPanel panel = new FormPanel();
		panel .addRow("Rol:", role);
		panel .addRow("Centro:", centerCode);
		panel .addRow("Nombre:", name);
		panel .addRow("Domicilio:", address);
		panel .addRow("Cód. postal:", postalCode);
		panel .addRow("Población:", town);
		panel .addRow("Provincia:", province);
		panel .addRow("País:", countryCode);

		SplitPanel sp1 = new SplitPanel(true);
		sp1.add(columns, 1);
		sp1.add(panel);
		return sp1;
	}

	private void e_keys()
	{}
}
