/*
 * A checked exception that carries its own message text and an integer error code. The shorter
 * constructors all chain to the three-argument one. They fall back to a generic message and code
 * -1 when either is left out.
 */
package com.vmware.cloud.usgmtr.commons;

public class UmException extends Exception {

  private static final long serialVersionUID = 1L;

  private static final String DEFAULT_ERROR_MESSAGE =
      "An internal error occurred. For details, please see the log.";
  
  private static final int INTERNAL_ERROR_CODE = -1;
  
  protected String message;
  
  protected int errorCode;
  
  public UmException(Throwable e) {
    this(DEFAULT_ERROR_MESSAGE, e, INTERNAL_ERROR_CODE);
  }
  
  public UmException(String message, int errorCode) {
    this(message, null, errorCode);
  }
  
  public UmException(String message) {
    this(message, null, INTERNAL_ERROR_CODE);
  }

  public UmException(String message, Throwable e, int errorCode) {
    // The cause goes to the superclass, but the message is kept in a field. That way getMessage
    // returns this text instead of the cause's description. A null cause is allowed.
    super(e);
    this.errorCode = errorCode;
    this.message = message;
  }
  
  @Override
  public String getMessage() {
    return this.message;
  }
}
