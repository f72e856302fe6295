/*
 * Callback pair for changes in visibility and selection, each receiving the new state.
 */
package app.sales;

public interface StateListener
{ 	void onVisibilityChanged(boolean visible); 
	void onSelectionChanged(boolean selected); 
}
