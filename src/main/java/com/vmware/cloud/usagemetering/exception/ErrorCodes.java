/*
 * Integer error codes for upload failures and connection failures.
 */
package com.vmware.cloud.usagemetering.exception;

public class ErrorCodes {
  public static final int UM_ERR_UPLOAD_FAILURE = 104;
  public static final int UM_ERR_VC_CONNECTION_FAILURE = 105;
}
