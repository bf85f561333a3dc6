/*
 * Lets a component run a reflected method with fixed arguments when one key code is pressed,
 * ignoring key releases and typed characters.
 */
package com.weltador.pgnj.util;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Method;

/**
 * Invokes a method on a target, with fixed arguments, when one key is pressed.
 */
public class AdvancedKeyListener implements KeyListener {
	private int keyCode;
	private Method method;
	private Object target;
	private Object[] args;

	public AdvancedKeyListener(int keyCode, Method method, Object target, Object[] args) {
		this.keyCode = keyCode;
		this.method = method;
		this.target = target;
		this.args = args;
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == keyCode) {
			try {
				// Any failure, including an exception thrown by the method itself, is printed and
				// not rethrown to the event thread.
				method.invoke(target, args);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
}
