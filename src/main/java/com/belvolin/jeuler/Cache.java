/*
 * Keeps rendered equation images in step with a document by comparing each equation, in document
 * order, with the entry at the same position in an XML cache file, and re-rendering only when its
 * expression, size, color or inline flag differ. A caller runs reset, then optionally setPrefix
 * and setLocation, then test once per equation, then update. The cacheIndex counter that test
 * advances tells update where the stale trailing entries begin. The cache document is loaded
 * lazily on first use from location plus prefix plus ".cache".
 */
package com.belvolin.jeuler;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Cache {

	/**
	 * Set when any entry is re-rendered or removed; update writes the cache and CSS files only
	 * when it is set.
	 */
	private boolean cacheMissed;
	private Document cacheDoc;
	/**
	 * Position of the next equation among the cached latex entries, equal to the number of
	 * equations tested since reset.
	 */
	private int cacheIndex;
	private String location;
	private String prefix;
	private String cacheName;
	private Image image;
	private Log log = LogFactory.getLog(Cache.class);

	public Cache() {
		reset();
		image = new Image();
		location = File.separator;
	}
	
	/**
	 * Restores the default prefix, so setPrefix takes effect only when called after reset;
	 * clearing cacheDoc makes the next test or update reload the file.
	 */
	public void reset() {
		cacheIndex = 0;
		cacheMissed = false;
		cacheDoc = null;
		prefix = "equations/index";
	}
	
	public void setPrefix(String path) {
		log.trace("Configure prefix: " + path);
		prefix = path;
	}
	
	public void setLocation(String path) {
		log.trace("Configure location: " + path);
		// Paths are joined by plain concatenation, so location keeps a trailing separator; the
		// image renderer is given the same directory.
		location = path + File.separator;
		image.setLocation(path);
	}
	
	// Open the cache file
	void cacheOpen() {
		// cacheName is set only here, and update calls this first when no document is loaded, so
		// the name exists before the file is written.
		cacheName = prefix + ".cache";
		SAXBuilder saxBuilder = new SAXBuilder();
		try (InputStream csource = new FileInputStream(location + cacheName)) {
			cacheDoc = saxBuilder.build(csource);
			log.trace("Cache open: " + cacheName);
		} catch (Exception e) {
			// Any read or parse failure, such as a missing file, starts an empty cache in which
			// every equation misses.
			cacheDoc = new Document(new Element("equations"));
			log.trace("Cache create: " + cacheName);
		}
	}

	public void test(String strExpression, String strSize, String strColor, String strInline) {
		if (cacheDoc == null)
			cacheOpen();
		Element root = cacheDoc.getRootElement();
		Element cacheElement;
		try {
			// When no entry exists at this position, a blank one is appended for the miss branch
			// below to fill in.
			cacheElement = (Element) root.getChildren("latex").get(cacheIndex);
		} catch (IndexOutOfBoundsException e) {
			cacheElement = new Element("latex");
			cacheElement.addContent(new Element("expression"));
			cacheElement.addContent(new Element("size"));
			cacheElement.addContent(new Element("color"));
			cacheElement.addContent(new Element("offset"));
			cacheElement.addContent(new Element("inline"));
			cacheElement.addContent(new Element("filename"));
			root.addContent(cacheElement);
		}
		if (strExpression.equals(cacheElement.getChild("expression").getText())
				&& strSize.equals(cacheElement.getChild("size").getText())
				&& strColor.equals(cacheElement.getChild("color").getText())
				&& strInline.equals(cacheElement.getChild("inline").getText())) {
			log.trace("Cache hit");
		}
		else {
			log.trace("Cache miss");
			int size = Integer.parseInt(strSize);
			// Construct image file name
			String filename = prefix + "_" + String.format("%03d", 1 + cacheIndex) + ".png";
			// Color is hex text, so "ff0000" gives red and "0" gives black; a null background
			// makes a transparent image.
			int offset = image.create(filename, strExpression, size, null, new Color(Integer.parseInt(strColor, 16)), strInline.equals("true"));
			cacheMissed = true;
			cacheElement.getChild("expression").setText(strExpression);
			cacheElement.getChild("size").setText(strSize);
			cacheElement.getChild("color").setText(strColor);
			cacheElement.getChild("offset").setText(Integer.toString(offset));
			cacheElement.getChild("inline").setText(strInline);
			cacheElement.getChild("filename").setText(filename);
		}
		cacheIndex++;
	}
	
	public void update() {
		if (cacheDoc == null)
			cacheOpen();
		// Delete any residue
		List elements = cacheDoc.getRootElement().getChildren();
		// Entries past the equations tested since reset belong to equations no longer in the
		// document, and their image files are deleted with them.
		while (elements.size() > cacheIndex) {
			Element element = (Element) elements.remove(cacheIndex);
			String filename = element.getChild("filename").getText();
			File f = new File(location + filename);
			f.delete();
			cacheMissed = true;
			log.trace("Delete: " + filename);
		}
		if (cacheMissed) {
			// Update cache file
			Format format = Format.getPrettyFormat().setIndent("\t");
			XMLOutputter xmlout = new XMLOutputter(format);
			try (OutputStream fileStream = new FileOutputStream(location + cacheName)) {
				xmlout.output(cacheDoc, fileStream);
				fileStream.flush();
				log.trace("Cache update succeeded: " + cacheName);
			}
			catch (Exception e) {
				log.error("Cache update failed: " + e.getMessage());
			}
			// Generate css description of image offsets
			cssUpdate();
		}
	}
	
	// Update the CSS file
	void cssUpdate() {
		String cssName = prefix + ".css";
		try {
			PrintWriter cssWriter = new PrintWriter(location + cssName);
			Element root = cacheDoc.getRootElement();
			List elements = root.getChildren("latex");
			// Class numbers come from list position and match the _NNN in the image file names.
			for (int i = 0; i < elements.size(); i++) {
				// Scan all the equations
				Element element = (Element) elements.get(i);
				int offset = Integer.parseInt(element.getChild("offset").getText());
				// Offset 3 gives "img.j_001{ position: relative; top:  3px; margin-top:  -3px}",
				// which moves the image down while its negative margin cancels the layout shift.
				cssWriter.println(
						"img.j_" + String.format("%03d", 1 + i) +
						"{ position: relative; top:" + String.format("%3d", offset) + "px; " +
						"margin-top:" + String.format("%4d", -offset) + "px}");
			}
			cssWriter.flush();
			cssWriter.close();
			log.trace("CSS update succeeded: " + cssName);
		} catch (IOException ie) {
			System.out.println(ie.getMessage());
			log.error("CSS update failed: " + cssName);
		}
	}

}
