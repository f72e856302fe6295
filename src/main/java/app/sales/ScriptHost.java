package app.sales;

import java.util.HashMap;
import java.util.function.Function;

/**
 * Host of a script's environment: the functions a script can call by name and the globals it
 * sees. Subclasses add theirs in registerFunctions and registerGlobals; initialize starts the
 * environment again from those.
 */
public abstract class ScriptHost
{
	private final HashMap<String, Function<Object[], Object>> functions = new HashMap<>();
	private final HashMap<String, Object> globals = new HashMap<>();

	protected ScriptHost()
	{
		initialize();
	}

	public void initialize()
	{
		functions.clear();
		globals.clear();
		registerGlobals();
		registerFunctions();
	}

	protected void registerFunctions()
	{
	}

	protected void registerGlobals()
	{
	}

	protected void addFunction(String name, Function<Object[], Object> function)
	{
		functions.put(name, function);
	}

	protected void addGlobal(String name, Object value)
	{
		globals.put(name, value);
	}

	public boolean hasFunction(String name)
	{
		return functions.containsKey(name);
	}

	public Object call(String name, Object[] args)
	{
		Function<Object[], Object> function = functions.get(name);
		if (function == null)
			throw new RuntimeException("No se ha definido la función '" + name + "'.");
		return function.apply(args);
	}
}
