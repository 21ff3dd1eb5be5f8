/*
 * A checked exception that carries only a message string.
 */
package com.bravifen.exception;

public class TalpicException extends Exception {
	private static final long serialVersionUID = -256408359247340211L;
	
	public TalpicException(String msg) {
		super(msg);
	}
	
}
