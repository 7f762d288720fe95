package com.sybedor.client.error;

/**
 * An error with a numeric code. SybedorException, thrown by every API call, is one.
 */
public class ApiException extends Exception {
  private int errorCode;

  public ApiException(int code, String message) {
    super(message);
    errorCode = code;
  }

  ApiException(String message) {
    super(message);
  }

  ApiException(String message, Throwable cause) {
    super(message, cause);
  }

  public int getErrorCode() {
    return errorCode;
  }
}
