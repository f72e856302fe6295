/*
 * Application entry point: main builds the environment with one registered module, then start
 * turns session logging off before the base start runs.
 */
package app.sales;

import java.io.IOException;
import java.sql.SQLException;

public class Fact extends AppEnvironment {

private Fact()
{
	super("FACT", "Facturación");
	addModule("fact", "Facturación");
}

public static void main(String[] args)
{
	new Fact().run(args);
}

@Override
protected void start(String name, String[] args) throws IOException, SQLException
{
	Session.setLogEnabled(false);
	super.start(name, args);
}
}
