/*
 * Plain holder for an object's hash, name and path, with no behavior.
 */
package com.sybedor.client.model;

public class ObjectInfo {
  public String hash;
  public String name;
  public String path;
}
