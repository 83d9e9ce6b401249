/*
 * Each test fills the collection that makeSpace creates for it, using the WebDAV helpers put,
 * props and mkcol. It then calls one pipeline through body, which fails unless the status is 200,
 * and checks the answer by plain substring tests. When V1 is true, some expectations and one
 * pipeline name change.
 */
package org.selnetia.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test a job of the program, through its pipeline. */
public class JobsIT extends WebappTestBase {

	@Test
	public void listShowsTheCollectionAndItsPublishedResources() throws Exception {
		// shown.xml is marked published and draft.xml draft, with the same content, so only
		// document-state tells them apart in the list.
		put(space + "/shown.xml", PAGE);
		props(space + "/shown.xml", d("document-state", "published"));
		put(space + "/draft.xml", PAGE);
		props(space + "/draft.xml", d("document-state", "draft"));
		String xml = body("list/" + space);
		assertTrue(xml, xml.contains("directory=\"" + space + "\""));
		assertTrue(xml, xml.contains("name=\"shown.xml\" href=\"/slide/files/" + space + "/shown.xml\""));
		assertTrue(xml, xml.contains("document-state=\"published\""));
		assertFalse(xml, xml.contains("draft.xml"));
	}

	@Test
	public void metaGivesTheResourceMetadataToTheSitemap() throws Exception {
		// s puts both properties in the SELNETIA: namespace, which is where meta reads them.
		props(space, s("title", "Mon espace"), s("CSSFile", "style.css"));
		String xml = body("meta/" + space);
		assertTrue(xml, xml.contains("<h:parameter name=\"title\">Mon espace</h:parameter>"));
		assertTrue(xml, xml.contains("<h:parameter name=\"CSSFile\">style.css</h:parameter>"));
		// With V1 an extra parameter nbmd of 1 is expected; otherwise the title must also come
		// back as an h:attribute with an h:value child.
		if (V1)
			assertTrue(xml, xml.contains("<h:parameter name=\"nbmd\">1</h:parameter>"));
		else
			assertTrue(xml, xml.contains("<h:attribute name=\"title\"><h:value>Mon espace</h:value></h:attribute>"));
	}

	@Test
	public void displayServesTheRootFileOfTheRootDocument() throws Exception {
		// The space names doc1 as its root document, and doc1 names main.xml as its root file, so
		// display of the bare space must answer exactly PAGE.
		spaceWithRootDoc();
		assertEquals(PAGE, body("display/" + space));
	}

	@Test
	public void fileGivesTheXmlOfAWebdavFile() throws Exception {
		put(space + "/f.xml", "<doc><p>texte</p></doc>");
		props(space + "/f.xml", d("document-state", "published"));
		// endsWith allows anything, such as an XML declaration, to come before the stored
		// document.
		String xml = body((V1 ? "wfile/" : "file/") + space + "/f.xml");
		assertTrue(xml, xml.endsWith("<doc><p>texte</p></doc>"));
	}

	@Test
	public void readStreamsTheResourceAsIs() throws Exception {
		put(space + "/r.txt", "plain <text> as is\n");
		// The exact match, including the angle brackets and the final newline, shows that read
		// passes the bytes through unparsed.
		assertEquals("plain <text> as is\n", body("read/" + space + "/r.txt"));
	}

	@Test
	public void loginSetsTheSessionUser() throws Exception {
		String xml = body("login?login=alice");
		assertTrue(xml, xml.contains("<h:parameter name=\"user\">alice</h:parameter>"));
	}

	@Test
	public void userAnswersWithoutALogin() throws Exception {
		String xml = body("user");
		// A fresh client has no session cookie, so the user parameter comes back as an empty
		// element.
		assertTrue(xml, xml.contains("<h:parameter name=\"user\"/>"));
	}
}
