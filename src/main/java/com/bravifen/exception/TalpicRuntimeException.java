/*
 * An unchecked exception that carries only a message string.
 */
package com.bravifen.exception;

public class TalpicRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TalpicRuntimeException(String msg){
		super(msg);
	}
}
