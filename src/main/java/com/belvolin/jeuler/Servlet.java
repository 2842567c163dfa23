package com.belvolin.jeuler;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Serves a ".jxl" path by rendering the equations of the matching ".xml" resource and transforming
 * it with the stylesheet that document names.
 */
public class Servlet extends HttpServlet {
	
	private ServletContext context;
	private String stylesheet;
	private Parser parser;
	private String parentName;
	private Log log = LogFactory.getLog(Servlet.class);
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		log.trace("Initialize the servlet");
		super.init(config);
		context = getServletContext();
		String logConfigFile = context.getInitParameter("log4jConfigLocation");
		// The log configuration must be in place before the Parser and its loggers start logging.
		String logConfigPath = context.getRealPath(logConfigFile);
		DOMConfigurator.configure(logConfigPath);
		parser = new Parser();
	}
	
	// Service support
	void parse(String sourceName) throws Exception {
		InputStream istream = null;
		try {
			istream = context.getResourceAsStream(sourceName);
			// Parse the XML source ...
			// This step extracts the equations from the document
			// and does whatever is necessary to convert the LaTeX
			// expressions to PNG files and the like.
			parser.parse(istream);
			// The stylesheet path from the document is taken as relative to the source's
			// directory.
			stylesheet = parentName + "/" + parser.getStylesheet();
			log.trace("Stylesheet: " + stylesheet);
		}
		finally {
			if (istream != null)
				istream.close();
		}
	}
	
	void transform(String sourceName, PrintWriter ostream) throws Exception {
		InputStream istream = null;
		InputStream tstream = null;
		try {
			// The source is opened a second time because parsing consumed the first stream.
			istream = context.getResourceAsStream(sourceName);
			tstream = context.getResourceAsStream(stylesheet);
			// Source, transformation, and destination
			// The source is read as Parser reads it: external entities and DTDs are neither resolved
			// nor loaded.
			SAXSource src = new SAXSource(Parser.newParserFactory().newSAXParser().getXMLReader(), new InputSource(istream));
			StreamSource xslt = new StreamSource(tstream);
			StreamResult dest = new StreamResult(ostream);
			Transformer trans = TransformerFactory.newInstance().newTransformer(xslt);
			// Tells the stylesheet it is producing output for online viewing.
			trans.setParameter("online", "true");
			trans.transform(src, dest);
		}
		finally {
			if (istream != null)
				istream.close();
			if (tstream != null)
				tstream.close();
		}

	}
	
	@Override
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		
		// Source name can be constructed from the servlet name
		String pathName = request.getServletPath();
		// Assumes the servlet path ends in ".jxl"; "/doc/page.jxl" becomes "/doc/page.xml" with
		// parent "/doc".
		String sourceName = pathName.substring(0, pathName.length() - ".jxl".length()) + ".xml";
		parentName = sourceName.substring(0, sourceName.lastIndexOf("/"));
		// Parser, parentName and stylesheet are shared fields, so doGet is synchronized and serves
		// one request at a time.
		parser.setLocation(context.getRealPath(parentName));
		
		log.trace("Source name: " + sourceName);
		log.trace("Parent name: " + parentName);
		
		response.setContentType("text/html; charset=utf-8");
		PrintWriter out = response.getWriter();
		
		try {
			// Parsing must come first; it sets the stylesheet that transform reads.
			parse(sourceName);
			transform(sourceName, out);
		} catch(SAXParseException se) {
			out.println("Parsing failed at line: " + se.getLineNumber() + ": " + se.getMessage());
		} catch(TransformerException te) {
			out.println("Transformation failed at line: TBD: " + te.getMessage());
		} catch(Exception e) {
			out.println("Error: " + e.getMessage());
		} finally {
			out.flush();
			out.close();
		}
		
	}

}
