/*
 * Turns an XML string into an ObjectInfo by encoding it as UTF-8 and running it through
 * DeviceInfoHandler. It returns null for null or empty input. Any parser setup or parse failure is
 * printed and also gives null, so callers must handle a null result.
 */
package com.sybedor.net.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import com.sybedor.kss.transfer.util.IoUtils;
import com.sybedor.client.model.ObjectInfo;

public class DeviceInfoParser {

    public static ObjectInfo parseDeviceInfo(String xmlData) {
        ObjectInfo info = null;
        // With null or "" input the parser is never created and info stays null.
        if(xmlData != null && !"".equals(xmlData)){
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = null;
            BufferedInputStream in = null;
            try {
                parser = factory.newSAXParser();
                in = new BufferedInputStream(new ByteArrayInputStream(xmlData.getBytes("utf-8")));
                DeviceInfoHandler handler = new DeviceInfoHandler();
                parser.parse(in, handler);
                // Reached only when parsing succeeds. On an exception info keeps its null value.
                info = handler.info;
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                // The in-memory stream is closed on both paths; it stays null if newSAXParser()
                // threw first.
                IoUtils.closeQuietly(in);
            }
        }
        return info;
    }
}
