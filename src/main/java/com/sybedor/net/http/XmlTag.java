/*
 * Element names DeviceInfoHandler copies text from; other marks any element not being collected.
 */
package com.sybedor.net.http;

enum XmlTag {
    deviceId,
    shareVer,
    opVer,
    other
}
