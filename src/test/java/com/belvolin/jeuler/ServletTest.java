/*
 * Copies src/main/webapp into a class-wide temporary folder, leaving out files inside any
 * equations directory, and serves it through Jetty on a free loopback port. Tests fetch .jxl URLs
 * over HTTP with get and build source documents with write. All tests share one server and one
 * folder, so files written by one test stay in place for later tests. The tests cover the bundled
 * example, error replies, external entities and concurrent requests.
 */
package com.belvolin.jeuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Serves a temporary copy of src/main/webapp, with its web.xml, through Jetty.
 */
public class ServletTest {

	/**
	 * Has no templates, so the built-in rules output only the document's text content.
	 */
	private static final String textStylesheet = "<xsl:stylesheet version=\"1.0\" "
			+ "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/></xsl:stylesheet>";
	private static final String header =
			"<?xml version=\"1.0\"?>\n<?xml-stylesheet href=\"%s\"?>\n<d xmlns:j=\"http://www.belvolin.com/jeuler\">\n";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static Path webapp;
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		webapp = folder.newFolder("webapp").toPath();
		Path source = Paths.get("src/main/webapp");
		// Whatever an earlier run generated beside the example stays behind.
		for (Path path : (Iterable<Path>) Files.walk(source)::iterator) {
			Path target = webapp.resolve(source.relativize(path).toString());
			if (Files.isDirectory(path))
				Files.createDirectories(target);
			else if (!path.getParent().endsWith("equations"))
				Files.copy(path, target);
		}
		// Port 0 lets the system pick a free port, and the real port is read back from the first
		// connector below.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext(webapp.toString(), "/"));
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String get(String path) throws Exception {
		try (InputStream in = new URL(base + path).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// Using the start-of-input anchor as the delimiter reads the whole response as one
			// token, and an empty response gives "".
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	private static void write(String path, String stylesheet, String body) throws Exception {
		Path file = webapp.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, (String.format(header, stylesheet) + body + "</d>\n").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void servesTheExampleWithItsRenderedEquations() throws Exception {
		String page = get("/example/index.jxl");
		assertTrue(page, page.contains("<h1>Euler's identity</h1>"));
		assertTrue(page, page.contains("href=\"equations/index.css\""));
		// (?s) lets the dots match across the page's newlines.
		assertTrue(page, page.matches("(?s).*<img class=\"j_001\" alt=\"x\" src=\"equations/index_001.png\">.*"));
		assertTrue(page, page.contains("class=\"j_010\""));
		Path equations = webapp.resolve("example/equations");
		for (int i = 1; i <= 10; i++)
			assertTrue(i + ".png", Files.exists(equations.resolve(String.format("index_%03d.png", i))));
		assertTrue(Files.exists(equations.resolve("index.cache")));
		String css = new String(Files.readAllBytes(equations.resolve("index.css")), StandardCharsets.UTF_8);
		assertTrue(css, css.contains("img.j_010{"));
	}

	@Test
	public void answersErrors() throws Exception {
		write("errors/malformed.xml", "none.xsl", "<p>\n<q>\n</p>\n");
		assertTrue(get("/errors/malformed.jxl").startsWith("Parsing failed at line: 6: "));
		write("errors/nostylesheet.xml", "none.xsl", "<p/>");
		// none.xsl does not exist in errors, so the transformation step fails.
		assertTrue(get("/errors/nostylesheet.jxl").startsWith("Transformation failed"));
		write("errors/size.xml", "none.xsl", "<j:eqn size=\"big\">x</j:eqn>");
		// The size attribute is parsed as a number, and the reply carries the
		// NumberFormatException message.
		assertEquals("Error: For input string: \"big\"", get("/errors/size.jxl").trim());
		// A document without a stylesheet gets none from the document served before it.
		Files.write(webapp.resolve("errors/text.xsl"), textStylesheet.getBytes(StandardCharsets.UTF_8));
		write("errors/styled.xml", "text.xsl", "styled");
		assertEquals("styled", get("/errors/styled.jxl").trim());
		Files.write(webapp.resolve("errors/plain.xml"), "<d>plain</d>".getBytes(StandardCharsets.UTF_8));
		// plain.xml has no stylesheet instruction, and the test expects failure even right after
		// styled.jxl succeeded.
		assertTrue(get("/errors/plain.jxl").startsWith("Transformation failed"));
	}

	@Test
	public void readsNoExternalEntity() throws Exception {
		Path note = Files.write(webapp.resolve("note.txt"), "noted".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(webapp.resolve("entity"));
		Files.write(webapp.resolve("entity/text.xsl"), textStylesheet.getBytes(StandardCharsets.UTF_8));
		// The DOCTYPE declares an external entity pointing at note.txt, and the equation
		// references it between brackets.
		String document = "<?xml-stylesheet href=\"text.xsl\"?><!DOCTYPE d [<!ENTITY note SYSTEM \"" + note.toUri()
				+ "\">]><d xmlns:j=\"http://www.belvolin.com/jeuler\"><j:config prefix=\"eq\"/><j:eqn>[&note;]</j:eqn></d>";
		Files.write(webapp.resolve("entity/index.xml"), document.getBytes(StandardCharsets.UTF_8));
		// The page and the cached expression both expect the entity to expand to nothing, leaving
		// "[]".
		assertEquals("[]", get("/entity/index.jxl").trim());
		String cache = new String(Files.readAllBytes(webapp.resolve("entity/eq.cache")), StandardCharsets.UTF_8);
		assertTrue(cache, cache.contains("<expression>[]</expression>"));
	}

	@Test
	public void servesSimultaneousRequestsEachTheirOwnPage() throws Exception {
		// Each stylesheet outputs only the name it is formatted with, so a page shows which
		// document's stylesheet produced it.
		String stylesheet = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:template match=\"/\">%s</xsl:template></xsl:stylesheet>";
		final String[] names = { "one", "two" };
		for (String name : names) {
			write(name + "/index.xml", name + ".xsl", "<j:config prefix=\"eq\"/><j:eqi>" + name + "</j:eqi>");
			Files.write(webapp.resolve(name + "/" + name + ".xsl"), String.format(stylesheet, name).getBytes(StandardCharsets.UTF_8));
		}
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> pages = new ArrayList<>();
		// Forty requests alternate between the two documents across eight threads. The name at i %
		// 2 is what request i must return.
		for (int i = 0; i < 40; i++) {
			final String name = names[i % 2];
			pages.add(pool.submit(() -> get("/" + name + "/index.jxl")));
		}
		for (int i = 0; i < 40; i++)
			assertEquals(names[i % 2], pages.get(i).get());
		pool.shutdown();
		for (String name : names)
			assertTrue(name, Files.exists(webapp.resolve(name + "/eq_001.png")));
	}

}
