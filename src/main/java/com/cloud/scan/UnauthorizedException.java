/*
 * Thrown by checkErrorMessage when the message id is msg_401 or msg_403.
 */
package com.cloud.scan;

final class UnauthorizedException extends Exception{

	public UnauthorizedException(){
		
	}
}
