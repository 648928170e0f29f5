/*
 * Stands in for ksoap2's Transport, which no registry here serves: writes and reads one SOAP 1.2
 * envelope with kxml2, only what SoapSend uses.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class Transport {

	public abstract void call(String soapAction, SoapEnvelope envelope)
			throws IOException, XmlPullParserException;

	protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer xw = new KXmlSerializer();
		xw.setOutput(bos, "UTF-8");
		xw.startDocument("UTF-8", null);
		// Always SOAP 1.2 with the prefix soap, whatever version the envelope was built with;
		// ksoap2 writes the namespaces its envelope holds for that version.
		xw.setPrefix("soap", SoapEnvelope.ENV);
		xw.startTag(SoapEnvelope.ENV, "Envelope");
		xw.startTag(SoapEnvelope.ENV, "Header");
		if (envelope.headerOut != null) {
			for (Element e : envelope.headerOut) {
				if (e != null)
					e.write(xw);
			}
		}
		xw.endTag(SoapEnvelope.ENV, "Header");
		xw.startTag(SoapEnvelope.ENV, "Body");
		SoapObject body = (SoapObject) envelope.bodyOut;
		if (body != null)
			writeObject(xw, body.getNamespace(), body.getName(), body);
		xw.endTag(SoapEnvelope.ENV, "Body");
		xw.endTag(SoapEnvelope.ENV, "Envelope");
		xw.endDocument();
		return bos.toByteArray();
	}

	private void writeObject(XmlSerializer xw, String namespace, String name, SoapObject obj)
			throws IOException {
		xw.startTag(namespace, name);
		PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			obj.getPropertyInfo(i, info);
			Object value = obj.getProperty(i);
			if (value instanceof SoapObject) {
				SoapObject child = (SoapObject) value;
				writeObject(xw, info.namespace != null ? info.namespace : child.getNamespace(),
						info.name, child);
			} else {
				String ns = info.namespace != null ? info.namespace : namespace;
				xw.startTag(ns, info.name);
				if (value != null)
					xw.text(value.toString());
				xw.endTag(ns, info.name);
			}
		}
		xw.endTag(namespace, name);
	}

	/** Reads one envelope and stops at its end tag; whatever follows it is never read. */
	protected void parseResponse(SoapEnvelope envelope, InputStream is)
			throws XmlPullParserException, IOException {
		XmlPullParser xp = new KXmlParser();
		xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		xp.setInput(is, null);
		xp.nextTag();
		xp.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Envelope");
		xp.nextTag();
		ArrayList<Element> header = new ArrayList<Element>();
		if (xp.getName().equals("Header")) {
			while (xp.nextTag() == XmlPullParser.START_TAG)
				header.add(readElement(xp));
			xp.require(XmlPullParser.END_TAG, SoapEnvelope.ENV, "Header");
			xp.nextTag();
		}
		envelope.headerIn = header.toArray(new Element[header.size()]);
		xp.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Body");
		xp.nextTag();
		xp.require(XmlPullParser.START_TAG, null, null);
		// A Fault body is read here as a plain SoapObject; ksoap2 turns it into a SoapFault.
		envelope.bodyIn = toSoapObject(readElement(xp));
		xp.nextTag();
		xp.require(XmlPullParser.END_TAG, SoapEnvelope.ENV, "Body");
		xp.nextTag();
		xp.require(XmlPullParser.END_TAG, SoapEnvelope.ENV, "Envelope");
	}

	/** Reads the element at the parser's start tag, with attributes and text, up to its end tag. */
	private Element readElement(XmlPullParser xp) throws XmlPullParserException, IOException {
		Element e = new Element().createElement(xp.getNamespace(), xp.getName());
		for (int i = 0; i < xp.getAttributeCount(); i++)
			e.setAttribute(xp.getAttributeNamespace(i), xp.getAttributeName(i), xp.getAttributeValue(i));
		while (xp.next() != XmlPullParser.END_TAG) {
			if (xp.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document in " + e.getName());
			if (xp.getEventType() == XmlPullParser.START_TAG)
				e.addChild(Node.ELEMENT, readElement(xp));
			else if (xp.getEventType() == XmlPullParser.TEXT)
				e.addChild(Node.TEXT, xp.getText());
		}
		return e;
	}

	/** Child elements with elements of their own nest as SoapObjects; the others are text leaves. */
	private SoapObject toSoapObject(Element e) {
		SoapObject obj = new SoapObject(e.getNamespace(), e.getName());
		for (int i = 0; i < e.getChildCount(); i++) {
			Element child = e.getElement(i);
			if (child == null)
				continue;
			PropertyInfo info = new PropertyInfo();
			info.name = child.getName();
			info.namespace = child.getNamespace();
			SoapObject value = toSoapObject(child);
			// Each leaf's text becomes a SoapPrimitive from its text children alone, without the
			// namespace and name that ksoap2's SoapPrimitive keeps.
			obj.addProperty(info, value.getPropertyCount() > 0 ? value : new SoapPrimitive(textOf(child)));
		}
		return obj;
	}

	private String textOf(Element e) {
		String text = "";
		for (int i = 0; i < e.getChildCount(); i++) {
			if (e.isText(i))
				text += e.getText(i);
		}
		return text;
	}
}
