/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (no registry here serves the library):
 * writes the request SoapObject as a SOAP 1.1 envelope and reads the answer back into SoapObjects
 * with Android's XmlPullParser.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET services want the method's children qualified with the method's namespace. */
    public boolean dotNet;

    private Object bodyOut;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * Names the complex type of a KvmSerializable class. This stand-in writes document/literal
     * requests, whose element names carry the types, so it records nothing.
     */
    public void addMapping(String namespace, String name, Class<?> clazz) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the answer's method element (its Result), or null when there is none. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public void write(OutputStream out) throws IOException {
        SoapObject method = (SoapObject) bodyOut;
        String ns = method.getNamespace();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV);
        xml.setPrefix(dotNet ? "" : "n0", ns);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Body");
        writeElement(xml, ns, method.getName(), method, dotNet ? ns : "");
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.endDocument();
    }

    private static void writeElement(XmlSerializer xml, String ns, String name, Object value, String childNs)
            throws IOException {
        xml.startTag(ns, name);
        if (value instanceof KvmSerializable) {
            KvmSerializable object = (KvmSerializable) value;
            for (int i = 0; i < object.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(i, info);
                writeElement(xml, childNs, info.getName(), object.getProperty(i), childNs);
            }
        } else if (value != null) {
            xml.text(value.toString());
        }
        xml.endTag(ns, name);
    }

    /** Reads an answer; a SOAP Fault becomes an IOException with the fault's content. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName())) {
            readElement(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        parser.nextTag();
        boolean fault = ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
        Object body = readElement(parser);
        if (fault) {
            throw new IOException("SOAP Fault: " + body);
        }
        bodyIn = body;
    }

    /**
     * Reads the element at the parser's start tag: one with child elements becomes a SoapObject
     * of them in order, a text leaf its text, an empty element an empty SoapObject.
     */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(ns, "anyType");
                }
                object.addProperty(parser.getName(), readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        if (object != null) {
            return object;
        }
        return text.length() == 0 ? new SoapObject(ns, "anyType") : text.toString();
    }
}
