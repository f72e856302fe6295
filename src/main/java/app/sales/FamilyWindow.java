/*
 * Builds a window for the FAMILIAS table: a list panel supplies a search bar at the top and a data
 * tab, and a rates panel supplies a second tab. The constructor creates both panels before laying
 * them out, and buildTable gives a static two-column descriptor for the same table.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Container;

public class FamilyWindow extends BaseWindow {
	protected FamilyPanel2 listPanel;
	private FamilyTariffPanel ratesPanel;
	ManagementParams owner;
	
	public FamilyWindow(AppContext ac, ManagementParams owner) {
		this(ac, owner, true);
	}
	
	/**
	 * With setupPanels false neither panels nor tabs are built, so a caller must run initPanels
	 * before buildTabs, which reads both panel fields.
	 */
	public FamilyWindow(AppContext ac, ManagementParams owner, boolean setupPanels) {
		super(ac);
		this.setResizable(true);
		this.owner = owner;
		if (setupPanels) {
			this.initPanels();
			this.buildTabs();
		}
	}
	
	protected void initPanels() {
		this.listPanel = this.createList();
		this.ratesPanel = new FamilyTariffPanel(this);
		this.listPanel.setMaster((RecordLink) null);
	}
	
	public static FormDescriptor buildTable(AppContext context) {
		final FormDescriptor d = new FormDescriptor(context, "Familias", "FAMILIAS", "CODIGO", 0, true);
		d.addCodeColumn("CODIGO", "Código", 10, "CODIGO");
		d.addNameColumn("NOMBRE", "Nombre", 30, "NOMBRE,CODIGO");
		return d;
	}
	
	final TextField createData() {
		return new AccountField(owner.getGeneralParams());
	}

	protected FamilyPanel2 createList() {
		return new FamilyPanel2(this, true);
	}

	protected void buildTabs() {
		final TabbedPane tabs = new TabbedPane();
		// --- Datos
		tabs.addTab(" Datos ", this.listPanel.buildFullPanel());
		tabs.addTab("Tarifas", this.ratesPanel.buildPanel());
		// --- Formulario
		final Container c = this.getContentPane();
		c.add(this.listPanel.buildSearchPanel(), BorderLayout.NORTH);
		c.add(tabs, BorderLayout.CENTER);
	}
}
