/*
 * Streams a document through namespace-aware SAX and passes each equation element in the jeuler
 * namespace to the cache when its end tag is reached. startDocument resets the cache and the
 * per-document defaults. A config element then sets the cache prefix and the default size and
 * color, and each eqn or eqi start tag fixes its own size and color. Each end tag passes the
 * trimmed text to Cache.test with an inline flag of "false" or "true", and endDocument calls
 * Cache.update. The href of an xml-stylesheet instruction is kept for the caller.
 */
package com.belvolin.jeuler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.ProcessingInstruction;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class Parser extends DefaultHandler {

	private static final String jeulerNamespace = "http://www.belvolin.com/jeuler";
	private static final String defaultElementSize = "12";
	/**
	 * Hex color text passed to Cache; "0" renders black.
	 */
	private static final String defaultElementColor = "0";
	private SAXParser parser;
	/**
	 * Holds only text read since the most recent start tag, so an equation with a child element
	 * keeps just the text after that child's start.
	 */
	private StringBuffer elementContent;
	private String elementSize;
	private String documentElementSize;
	private String elementColor;
	private String documentElementColor;
	private String stylesheet;
	private Cache cache;
	private Log log = LogFactory.getLog(Parser.class);

	public Parser() {
		elementContent = new StringBuffer();
		cache = new Cache();
		stylesheet = "";
		try {
			parser = newParserFactory().newSAXParser();
			log.trace("Parser creation succeeded");
		} catch (SAXException se) {
			log.error("Parser creation failed: " + se.getMessage());
		} catch (ParserConfigurationException pe) {
			log.error("Parser configuration error: " + pe.getMessage());
		}
	}
	
	// The factory of every reader of a document, here and in the servlet's transformation
	static SAXParserFactory newParserFactory() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// True namespace awareness
		factory.setNamespaceAware(true);
		// External entities and DTDs are neither resolved nor loaded
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	public void setLocation(String path) {
		cache.setLocation(path);
	}

	public String getStylesheet() {
		return stylesheet;
	}
	
	/**
	 * Every handler callback below runs during this call and shares one Cache and its counters, so
	 * calls must not overlap.
	 */
	public void parse(InputStream stream) throws SAXException, IOException {
		try {
			// Parse the document!
			parser.parse(stream, this);
			log.trace("Parsing succeeded");
		} catch (SAXParseException se) {
			// Let the caller report the error
			throw se;
		} catch (SAXException se) {
			// Parse errors pass through unlogged so they keep their line number; other SAX and IO
			// errors are logged and then rethrown.
			log.error("SAX is unhappy about: " + se.getMessage());
			throw se;
		} catch (IOException ie) {
			log.error("Parser cannot read the file: " + ie.getMessage());
			throw ie;
		}
	}

	@Override
	public void processingInstruction(String target, String data) {
		if (target.equals("xml-stylesheet")) {
			ProcessingInstruction pi = new ProcessingInstruction(target, data);
			// JDOM splits the pseudo-attributes, so data type="text/xsl" href="page.xsl" yields
			// "page.xsl".
			stylesheet = pi.getPseudoAttributeValue("href");
			log.trace("Stylesheet: " + stylesheet);
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
			throws SAXException {
		// Clearing at every start tag limits the buffer to the current element's text.
		elementContent.setLength(0);
		if (namespaceURI.equals(jeulerNamespace)) {
			if (localName.equals("eqn") || localName.equals("eqi")) {				
				// An equation's own attribute wins over the config default, which in turn wins
				// over the built-in "12" and "0".
				elementSize = atts.getValue("size");
				if (elementSize == null)
					elementSize = documentElementSize;
				elementColor = atts.getValue("color");
				if (elementColor == null)
					elementColor = documentElementColor;
				log.trace("Size: " + elementSize);
				log.trace("Color: " + elementColor);
			}
			else if (localName.equals("config")) {
				// Without a prefix attribute the cache files become ".cache", ".css" and
				// "_001.png". Config must come before the first equation, because the cache opens
				// its file with the prefix in force at the first test.
				String prefix = atts.getValue("prefix");
				if (prefix == null)
					prefix = "";
				cache.setPrefix(prefix);
				documentElementSize = atts.getValue("size");
				if (documentElementSize == null)
					documentElementSize = defaultElementSize;
				documentElementColor = atts.getValue("color");
				if (documentElementColor == null)
					documentElementColor = defaultElementColor;
				log.trace("Configuration parsed");
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		elementContent.append(new String(ch, start, length));
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		if (namespaceURI.equals(jeulerNamespace)) {
			if (localName.equals("eqn")) {
				// Trimming keeps surrounding whitespace from affecting cache matching.
				String elementExpression = elementContent.toString().trim();
				log.trace("Display expression: " + elementExpression);
				cache.test(elementExpression, elementSize, elementColor, "false");
			}
			else if (localName.equals("eqi")) {
				String elementExpression = elementContent.toString().trim();
				log.trace("Inline expression: " + elementExpression);
				cache.test(elementExpression, elementSize, elementColor, "true");
			}
		}
	}

	@Override
	public void startDocument() {
		log.trace("Start document");
		// Reset here so settings from an earlier document do not carry over when this Parser is
		// reused.
		documentElementSize = defaultElementSize;
		documentElementColor = defaultElementColor;
		stylesheet = "";
		// Restores the default cache prefix before any config element replaces it.
		cache.reset();
	}

	@Override
	public void endDocument() {
		log.trace("End document");
		// Removes stale entries and, if anything changed, rewrites the cache and CSS files.
		cache.update();
	}

}
