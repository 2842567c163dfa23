/*
 * Tests one Parser over several in-memory documents in a temporary folder, checking the PNG
 * images, cache XML and CSS it leaves behind. setUp creates the equations folder and points the
 * parser at the folder root. parse wraps each body in a root element that binds the j prefix. age
 * backdates files so that any later write shows as a new modification time. entries reads the
 * cache back as one string per equation.
 */
package com.belvolin.jeuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cache rules, through one Parser serving document after document as the servlet uses it.
 */
public class ParserTest {

	/**
	 * Fixed modification time in milliseconds, set by age; a file rewritten during the test gets a
	 * later time, so comparing against this tells rewritten files from untouched ones.
	 */
	private static final long OLD = 1000000000000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Parser parser;

	@Before
	public void setUp() throws Exception {
		folder.newFolder("equations");
		parser = new Parser();
		parser.setLocation(folder.getRoot().getPath());
	}

	private void parse(String body) throws Exception {
		// Wrapping lets the body hold several sibling equations and still form one well-formed
		// document with the j namespace declared.
		String document = "<d xmlns:j=\"http://www.belvolin.com/jeuler\">" + body + "</d>";
		parser.parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
	}

	private File file(String name) {
		return new File(folder.getRoot(), name);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}

	// Dates every file back, so that a file written later shows a new date.
	private void age(String... names) {
		for (String name : names)
			assertTrue(name, file(name).setLastModified(OLD));
	}

	private List<String> entries(String cacheName) throws Exception {
		List<String> entries = new ArrayList<>();
		// getChildren returns a raw List here, hence the Object loop variable and the cast to
		// Element below.
		for (Object latex : new SAXBuilder().build(file(cacheName)).getRootElement().getChildren("latex")) {
			Element element = (Element) latex;
			// Each entry reads as "expression size color filename", for example "a 12 0
			// equations/index_001.png".
			entries.add(element.getChildText("expression") + " " + element.getChildText("size") + " "
					+ element.getChildText("color") + " " + element.getChildText("filename"));
		}
		return entries;
	}

	@Test
	public void reusesRerendersAndDeletesByPosition() throws Exception {
		String[] files = { "equations/index_001.png", "equations/index_002.png", "equations/index_003.png",
				"equations/index.cache", "equations/index.css" };
		parse("<j:eqi>a</j:eqi><j:eqn>b</j:eqn><j:eqn>c</j:eqn>");
		age(files);
		// The only change from the first document is whitespace around a, and the test expects
		// none of the five files to be rewritten.
		parse("<j:eqi> a </j:eqi><j:eqn>b</j:eqn><j:eqn>c</j:eqn>");
		for (String name : files)
			assertEquals("unchanged: " + name, OLD, file(name).lastModified());

		// Position 1 keeps its expression, position 2 changes to b+1 and position 3 disappears, so
		// image 1 stays untouched, image 2 is rewritten, image 3 is deleted, and the cache and CSS
		// shrink to two equations.
		parse("<j:eqi>a</j:eqi><j:eqn>b+1</j:eqn>");
		assertEquals(OLD, file(files[0]).lastModified());
		assertNotEquals("changed", OLD, file(files[1]).lastModified());
		assertFalse("removed", file(files[2]).exists());
		assertEquals(Arrays.asList("a 12 0 equations/index_001.png", "b+1 12 0 equations/index_002.png"),
				entries("equations/index.cache"));
		String css = read("equations/index.css");
		assertTrue(css, css.contains("img.j_002") && !css.contains("img.j_003"));
	}

	@Test
	public void recordsNoEquationWhoseImageCannotBeWritten() throws Exception {
		// A folder where the image belongs makes the PNG unwritable, even for root.
		folder.newFolder("equations", "index_001.png");
		try {
			parse("<j:eqn>a</j:eqn>");
			fail("parsed");
		} catch (UncheckedIOException e) {
			// The message names the image path relative to the parser's location.
			assertEquals("Cannot create image file: equations/index_001.png", e.getMessage());
		}
		// The failure happens before any cache is written.
		assertFalse(file("equations/index.cache").exists());
	}

	@Test
	public void configSetsDefaultsForTheEquationsAfterIt() throws Exception {
		// a comes before the config and keeps size 12, color 0 and the equations/index prefix. b
		// takes the config's size 20, color ff0000 and prefix p. c overrides size and color
		// itself. Numbering runs on as 002 and 003 across the prefix change.
		parse("<j:eqn>a</j:eqn><j:config prefix=\"p\" size=\"20\" color=\"ff0000\"/>"
				+ "<j:eqn>b</j:eqn><j:eqn size=\"30\" color=\"ff\">c</j:eqn>");
		assertEquals(Arrays.asList("a 12 0 equations/index_001.png", "b 20 ff0000 p_002.png", "c 30 ff p_003.png"),
				entries("equations/index.cache"));
		assertTrue(file("p_003.png").exists());
		assertTrue(file("p.css").exists());
	}

	@Test
	public void offsetsInlineEquationsOnly() throws Exception {
		parse("<j:eqn>y_i</j:eqn><j:eqi>y_i</j:eqi>");
		// Captures the class number, the top offset and the margin-top of each image rule.
		Matcher rule = Pattern.compile("img.j_(\\d+)\\{ position: relative; top: *(-?\\d+)px; margin-top: *(-?\\d+)px\\}")
				.matcher(read("equations/index.css"));
		assertTrue(rule.find());
		// The displayed equation comes first and gets no offset.
		assertEquals("001 0 0", rule.group(1) + " " + rule.group(2) + " " + rule.group(3));
		assertTrue(rule.find());
		int offset = Integer.parseInt(rule.group(2));
		assertTrue("offset " + offset, offset > 0);
		// The inline y_i gets a positive top and an equal negative margin-top.
		assertEquals(-offset, Integer.parseInt(rule.group(3)));
	}

}
