/*
 * Stand-in for the AR server Java API's ARException: the failure of a call to the server. Here it
 * carries the JDBC error of the H2 database behind the stand-in ARServerUser.
 */
package com.zaldetra.arsys.api;

public class ARException extends Exception {

	public ARException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
