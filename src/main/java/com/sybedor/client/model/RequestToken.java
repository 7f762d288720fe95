/*
 * Credentials subtype for a request token and its secret.
 */
package com.sybedor.client.model;

public class RequestToken extends Credentials {
  public RequestToken(String token, String tokenSecret) {
    super(token, tokenSecret);
  }
}
