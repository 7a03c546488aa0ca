/*
 * Checks an XML stream against a W3C XML Schema stream: it returns when the document is valid and
 * throws SAXException when it is not; neither stream is closed here.
 */
package com.dc.messageserver.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class SchemaValidation {

	public static void validate(InputStream xml, InputStream xsd) throws SAXException, IOException {
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		factory.newSchema(new StreamSource(xsd)).newValidator().validate(new StreamSource(xml));
	}

}
