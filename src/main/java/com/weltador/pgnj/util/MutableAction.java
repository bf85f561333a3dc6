package com.weltador.pgnj.util;

import com.weltador.pgnj.view.DataBrowser;
import com.weltador.pgnj.view.Interface;
import com.weltador.pgnj.view.QueryEditor;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;

/**
 * 
 * An `Action` subclass for generic actions in the application. This allows 
 * dynamic labels to be assigned for the action and also dynamic method names 
 * that are invoked when the action is performed.
 * 
 **/
public class MutableAction extends AbstractAction {

	private Interface ui;
	private QueryEditor queryEditor;
	private DataBrowser dataBrowser;
	private Method method;
	
	/**
	 * Constructor for MutableAction.
	 * 
	 * @param methodOwner the object owning the `method`; an `Interface`, a `QueryEditor` or a `DataBrowser`
	 * @param method the name of the no-argument method to invoke
	 * @param name the name of the action, used when showing it in the menu
	 **/
	public MutableAction(Object methodOwner, String method, String name) {
		
		// Only the first matching type is stored. An owner of any other type leaves all three
		// fields null, and then the action does nothing.
		if (methodOwner instanceof Interface) {
			this.ui = (Interface) methodOwner;
		} else if (methodOwner instanceof QueryEditor) {
			this.queryEditor = (QueryEditor) methodOwner;
		} else if (methodOwner instanceof DataBrowser) {
			this.dataBrowser = (DataBrowser) methodOwner;
		}
		
		this.putValue(AbstractAction.NAME, name);
		
		try {
			if (this.ui != null) {
				// getMethod finds only public methods with no parameters, inherited ones included,
				// on the owner's runtime class.
				this.method = this.ui.getClass().getMethod(method);
			} else if (this.queryEditor != null) {
				this.method = this.queryEditor.getClass().getMethod(method);
			} else if (this.dataBrowser != null) {
				this.method = this.dataBrowser.getClass().getMethod(method);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * When the action is triggered, we invoke the `method` by reflection; any 
	 * reflection errors are printed.
	 * 
	 * @see AbstractAction#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) {
		
		try {
			// The same null checks as in the constructor pick the target, so the method is invoked
			// on the object it was looked up from.
			if (this.ui != null) {
				this.method.invoke(this.ui);
			} else if (this.queryEditor != null) {
				this.method.invoke(this.queryEditor);
			} else if (this.dataBrowser != null) {
				this.method.invoke(this.dataBrowser);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// Exceptions thrown by the invoked method arrive here wrapped and are only printed.
			e.printStackTrace();
		}
		
	}
	
}
