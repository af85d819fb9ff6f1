/*
 * Thrown by checkErrorMessage for any message id it does not recognize.
 */
package com.cloud.scan;

final class InvalidResponseException extends Exception{
	public InvalidResponseException () {
		
	}
}
