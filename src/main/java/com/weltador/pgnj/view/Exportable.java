package com.weltador.pgnj.view;

/**
 * The <code>Exportable</code> interface is used by components that can be
 * exported.
 * 
 */
public interface Exportable 
{
	/**
	 * Sets the wait state for the export destination.
	 * 
	 * @param bool if <code>true</code>, the wait state should be active, else it should not.
	 */
	public void setBusy (boolean bool);
}
