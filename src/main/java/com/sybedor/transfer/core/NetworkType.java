/*
 * Network kinds that are passed to Uploader.start.
 */
package com.sybedor.transfer.core;

public enum NetworkType {
    Wifi,
    MN3G,
    MN2G;
}
