package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lib.util.Version;

/**
 * Lista ordenada de los pasos de actualización del esquema, cada uno con la versión que deja la
 * base de datos: la parte del marco que su proceso de actualización ejecuta. Aplica los pasos
 * posteriores a una versión y anota la versión alcanzada en VERSIONBD.
 */
public abstract class UpgraderBase extends ToolbarBase {

	private final ArrayList<String> versions = new ArrayList<>();
	private final ArrayList<MigrationStep> steps = new ArrayList<>();

	public UpgraderBase(AppContext context) {
		super(context);
		addSteps();
	}

	/**
	 * Subclasses add their steps here, after calling super. The base steps (BaseUpgrade, of the
	 * accounting and VAT tables) come first; their own versions are not known, so all of them
	 * record 7.3, which the 7.3.x steps follow. Factura-e comes before the steps that alter what
	 * it creates (CLIFACEROL, the FORIVAREP captions of its IVAREPLIN columns).
	 */
	protected void addSteps() {
		addStep("7.3", new FacturaeSchemaUpgrade());
		addStep("7.3", new AlterCliFaceRolCountry());
		addStep("7.3", new AlterContactCountryAndForiva());
		addStep("7.3", new ArticleUnitsMigration());
		addStep("7.3", new AddTrdudatColumn());
		addStep("7.3", new AddCuentasImputacion());
		addStep("7.3", new CreateMemoriasTable());
	}

	protected void addStep(String version, MigrationStep step) {
		versions.add(version);
		steps.add(step);
	}

	/**
	 * Applies, in order, every step whose version is above {@code fromVersion} (all of them when it
	 * is null), writing each reached version. A failing step stops the run; its message names it.
	 */
	public String upgrade(Connection connection, String fromVersion) throws SQLException {
		String reached = fromVersion;
		for (int i = 0; i < steps.size(); i++) {
			String version = versions.get(i);
			if (fromVersion != null && new Version(version).compareTo(new Version(fromVersion)) <= 0)
				continue;
			MigrationStep step = steps.get(i);
			step.setConnection(connection);
			try {
				step.apply();
			} catch (SQLException | RuntimeException e) {
				throw new SQLException("Error en la actualización " + version + " ("
						+ step.getClass().getSimpleName() + "): " + e.getMessage(), e);
			}
			writeVersion(connection, version);
			reached = version;
		}
		addMenus(connection);
		return reached;
	}

	/**
	 * Adds to MENUS the codes of the entries of the menu tree of these steps (createPanel) that it
	 * lacks, so that the menu permissions can grant them.
	 */
	private void addMenus(Connection connection) throws SQLException {
		PanelBase panel = createPanel();
		if (panel == null)
			return;
		Set<String> known = new HashSet<>();
		try (PreparedStatement st = connection.prepareStatement("SELECT CODIGO FROM MENUS");
				ResultSet rs = st.executeQuery()) {
			while (rs.next())
				known.add(rs.getString(1).trim());
		}
		try (PreparedStatement in = connection.prepareStatement("INSERT INTO MENUS (CODIGO) VALUES (?)")) {
			for (String code : panel.getCodes())
				if (known.add(code)) {
					in.setObject(1, code);
					in.executeUpdate();
				}
		}
	}

	public static String readVersion(Connection connection) throws SQLException {
		try (PreparedStatement st = connection.prepareStatement("SELECT VERSION FROM VERSIONBD WHERE CODIGO=1")) {
			var rs = st.executeQuery();
			return rs.next() ? rs.getString(1).trim() : null;
		}
	}

	public static void writeVersion(Connection connection, String version) throws SQLException {
		try (PreparedStatement up = connection.prepareStatement("UPDATE VERSIONBD SET VERSION=? WHERE CODIGO=1")) {
			up.setObject(1, version);
			if (up.executeUpdate() > 0) return;
		}
		try (PreparedStatement in = connection.prepareStatement("INSERT INTO VERSIONBD (CODIGO,VERSION) VALUES (1,?)")) {
			in.setObject(1, version);
			in.executeUpdate();
		}
	}
}
