/*
 * Runs a script that defines no "next" function as a plain procedure: run initializes the bridge
 * and then calls the script's run, and close calls the script's close only if the script defines
 * one.
 */
package data.jdbc;

import lib.util.XArray;

class ScriptConnection extends ConnectionBase
{
	private ScriptBridge bridge;

	ScriptConnection( ScriptBridge bridge ) {
		this.bridge = bridge;
	}
	@Override
	public void run( XArray args ) {
		bridge.initialize();
		bridge.call( "run", new Object[] { args } );
	}
	@Override
	public void close()
	{
		if( bridge.hasFunction( "close" ) ) {
			bridge.call( "close", new Object[ 0 ] );
		}
	}
}
