/*
 * Thrown by checkErrorMessage when the message id is msg_402.
 */
package com.cloud.scan;

final class QuotaExceededException extends Exception{

	public QuotaExceededException(){
		
	}
}
