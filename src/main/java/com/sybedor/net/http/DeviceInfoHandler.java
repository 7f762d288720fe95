/*
 * Reads device details out of an XML document with SAX. The handler remembers which known element
 * is open and copies that element's text into an ObjectInfo. It maps deviceId to path, shareVer to
 * name and opVer to hash. Any end tag resets the tracked element, so whitespace and text outside
 * these three elements are ignored.
 */
package com.sybedor.net.http;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.sybedor.client.model.ObjectInfo;

public class DeviceInfoHandler extends DefaultHandler{
    
    /**
     * Filled in while parsing and read by DeviceInfoParser after parse() returns; fields stay null
     * for elements that never appear.
     */
    ObjectInfo info;
    
    /**
     * Element whose text is being collected; stays other outside the three known elements.
     */
    XmlTag currentTag;
    
    public DeviceInfoHandler() {
        super();
        info = new ObjectInfo();
        currentTag = XmlTag.other;
    }
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        String data =new String(ch,start,length);
        // A later characters() call for the same element overwrites the earlier value instead of
        // appending to it.
        if(currentTag == XmlTag.deviceId){
            info.path = data;
        }
        else if(currentTag == XmlTag.shareVer){
            info.name = data;
        }else if(currentTag == XmlTag.opVer){
            info.hash = data;
        }
        super.characters(ch, start, length);
    }
    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        // Matched on the qualified name. An unknown element leaves currentTag unchanged, but its
        // end tag resets it to other.
        if(name.equals("deviceId")){
            currentTag = XmlTag.deviceId;
        }
        else if(name.equals("shareVer")){
            currentTag = XmlTag.shareVer;
        }else if(name.equals("opVer")){
            currentTag = XmlTag.opVer;
        }
        super.startElement(uri, localName, name, attributes);
    }
    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        // Resetting on every end tag stops text between elements, such as the newline after
        // </deviceId>, from overwriting path.
        currentTag = XmlTag.other;
        super.endElement(uri, localName, name);
    }
    /**
     * Any external entity reference resolves to an empty document, so the parser reads nothing
     * from outside the given string.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
            throws IOException, SAXException {
        // External entities are never loaded
        return new InputSource(new StringReader(""));
    }
}
