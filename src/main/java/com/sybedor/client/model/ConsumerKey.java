package com.sybedor.client.model;

/**
 * Credentials subtype holding the application's public key and private secret.
 */
public class ConsumerKey extends Credentials {
  public ConsumerKey(String publicAppKey, String privateAppSecret) {
    super(publicAppKey, privateAppSecret);
  }
}
