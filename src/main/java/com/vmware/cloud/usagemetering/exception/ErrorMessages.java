/*
 * Fixed user-facing texts for a failed unzip and an upload containing no data.
 */
package com.vmware.cloud.usagemetering.exception;

public class ErrorMessages {
  public static final String UNZIP_FAILURE_MESSAGE = "Unable to unzip the uploaded file.";
  public static final String EMPTY_UPLOADED_FILE = "Uploaded file does not contain any data.";
}
