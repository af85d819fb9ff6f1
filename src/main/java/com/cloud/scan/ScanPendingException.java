/*
 * Thrown by checkErrorMessage when the message id is msg_201 or msg_202.
 */
package com.cloud.scan;

public class ScanPendingException extends Exception{

}
