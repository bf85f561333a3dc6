/*
 * Prints an exception's stack trace unless its message starts with the AWT event-queue prefix.
 */
package com.weltador.pgnj.model;

public class ExceptionLogger {
	
	public ExceptionLogger() {
		
	}
	
	public void append(Exception e) {
		// Print normal debugging information
		if (e.getMessage() == null || !e.getMessage().startsWith("Exception in thread \"AWT-EventQueue-0\""))
			e.printStackTrace();
	}
}
