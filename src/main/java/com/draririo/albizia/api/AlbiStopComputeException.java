/*
 * Checked exception that stops a calculation; its four constructors pass the message and cause
 * straight to Exception, so callers must declare or catch it.
 */
package com.draririo.albizia.api;

/**
 * Exception levee pour stopper le traitement de calcul.
 */
public class AlbiStopComputeException extends Exception {
  public AlbiStopComputeException() {
    super();
  }

  public AlbiStopComputeException(String msg) {
    super(msg);
  }

  public AlbiStopComputeException(String message, Throwable cause) {
    super(message, cause);
  }

  public AlbiStopComputeException(Throwable cause) {
    super(cause);
  }
}
