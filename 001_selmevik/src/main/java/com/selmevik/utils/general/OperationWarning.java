/*
 * A checked throwable that carries only a message and extends Throwable directly.
 */
package com.selmevik.utils.general;

public class OperationWarning extends Throwable {

	public OperationWarning(String message) {
		super(message);
	}

}
