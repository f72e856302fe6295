/*
 * Runs a script that produces rows: run initializes the bridge and calls the script's run, each
 * nextRow calls the script's "next" and casts the result to SQLRow, and close calls the script's
 * close only if the script defines one.
 */
package data.jdbc;

import lib.util.XArray;

class ScriptRowConnection extends TypedConnection
{
	private ScriptBridge bridge;

	ScriptRowConnection( ScriptBridge bridge ) {
		this.bridge = bridge;
	}
	@Override
	public void run( XArray args ) {
		bridge.initialize();
		bridge.call( "run", new Object[] { args } );
	}
	@Override
	public SQLRow nextRow() {
		return (SQLRow)bridge.call( "next", new Object[ 0 ] );
	}
	@Override
	public void close()
	{
		if( bridge.hasFunction( "close" ) ) {
			bridge.call( "close", new Object[ 0 ] );
		}
	}
}
