/*
 * Checks the publication, depth, path and error rules that the pipelines apply. Fixtures come from
 * publicationCases and the base class's spaceWithRootDoc. Tests that call assumeFalse(V1) are
 * skipped rather than failed under the V1 webapp. Some asserts look at the status of get, while
 * others look at a 200 body that carries an error element.
 */
package org.selnetia.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.net.http.HttpResponse;

import org.junit.Test;

/** The rules and error paths the jobs rest on. */
public class RulesIT extends WebappTestBase {

	// resources in every publication case: state, begin and end dates (dd/mm/yyyy)
	private void publicationCases() throws Exception {
		// Each row is a file name and its concatenated D: properties, sent in one PROPPATCH.
		// future.xml begins far ahead, past.xml and expired.xml ended long ago, window.xml spans
		// now, and baddate.xml writes its end date with dashes and the year first.
		String[][] cases = {
			{ "pub.xml", d("document-state", "published") },
			{ "draft.xml", d("document-state", "draft") },
			{ "future.xml", d("document-state", "published") + d("publication-date-begin", "01/01/2999") },
			{ "past.xml", d("document-state", "published") + d("publication-date-begin", "01/01/1990") + d("publication-date-end", "01/01/2000") },
			{ "expired.xml", d("document-state", "published") + d("publication-date-end", "01/01/2000") },
			{ "window.xml", d("document-state", "published") + d("publication-date-begin", "01/01/2000") + d("publication-date-end", "01/01/2999") },
			{ "baddate.xml", d("document-state", "published") + d("publication-date-end", "2000-01-01") } };
		// Every file gets the same PAGE, so only the properties decide whether it is shown.
		for (String[] c : cases) {
			put(space + "/" + c[0], PAGE);
			props(space + "/" + c[0], c[1]);
		}
	}

	@Test
	public void listHidesUnpublishedAndOutOfDateResources() throws Exception {
		publicationCases();
		String xml = body("list/" + space);
		// baddate.xml is expected to be listed: an end date that isn't dd/mm/yyyy does not hide
		// the resource.
		for (String shown : new String[] { "pub.xml", "window.xml", "baddate.xml" })
			assertTrue(shown + " in " + xml, xml.contains("name=\"" + shown + "\""));
		// draft.xml is hidden by its state, future.xml by a begin date after now, and past.xml and
		// expired.xml by end dates before now.
		for (String hidden : new String[] { "draft.xml", "future.xml", "past.xml", "expired.xml" })
			assertFalse(hidden + " in " + xml, xml.contains("name=\"" + hidden + "\""));
	}

	@Test
	public void listShowsEverythingWhenPublishedIsFalse() throws Exception {
		assumeFalse(V1);
		publicationCases();
		// published=false lifts both the state check and the date checks.
		String xml = body("list/" + space + "?published=false");
		for (String name : new String[] { "draft.xml", "future.xml", "past.xml" })
			assertTrue(name + " in " + xml, xml.contains("name=\"" + name + "\""));
	}

	@Test
	public void listDepth() throws Exception {
		// depth=0 gives only the collection, depth=1 adds sub but not its children, and
		// depth=infinity reaches sub/deep.xml.
		mkcol(space + "/sub");
		put(space + "/sub/deep.xml", PAGE);
		String zero = body("list/" + space + "?depth=0");
		assertTrue(zero, zero.contains("name=\"" + space + "\""));
		assertFalse(zero, zero.contains("name=\"sub\""));
		String one = body("list/" + space + "?depth=1");
		assertTrue(one, one.contains("name=\"sub\""));
		assertFalse(one, one.contains("deep.xml"));
		String infinity = body("list/" + space + "?depth=infinity");
		assertTrue(infinity, infinity.contains("name=\"deep.xml\""));
	}

	@Test
	public void fileChecksPublicationUnlessPublishedIsFalse() throws Exception {
		assumeFalse(V1);
		publicationCases();
		assertTrue(body("file/" + space + "/window.xml").contains("<page>root page</page>"));
		for (String hidden : new String[] { "draft.xml", "future.xml", "past.xml" })
			assertFalse(hidden, body("file/" + space + "/" + hidden).contains("<page>"));
		assertTrue(body("file/" + space + "/draft.xml?published=false").contains("<page>root page</page>"));
	}

	@Test
	public void parentSegmentsAreRefused() throws Exception {
		assumeFalse(V1);
		for (String pipeline : new String[] { "meta/", "display/" }) {
			// %5C encodes a backslash, so the path holds a parent segment, and both meta and
			// display must fail with the message "path invalide".
			HttpResponse<String> response = get(pipeline + space + "/..%5C" + space);
			assertEquals(500, response.statusCode());
			assertTrue(response.body(), response.body().contains("path invalide"));
		}
	}

	@Test
	public void displayGivesVoidForASpaceWithoutRootDocOrAMissingPath() throws Exception {
		// The space is typed but has no root-doc-name, so display has no document to resolve.
		props(space, d("selnetia-type", "space"));
		// The same void document is expected for the space and for a path under it that doesn't
		// exist.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<void/>\n", body("display/" + space));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<void/>\n", body("display/" + space + "/nowhere"));
	}

	@Test
	public void aMissingResourceIsAnErrorNotAnEmptyAnswer() throws Exception {
		// a new session: the connection to the missing resource fails
		assertEquals(500, get("list/" + space + "/nowhere").statusCode());
		assertEquals(500, get("read/" + space + "/nowhere").statusCode());
		if (!V1)
			assertEquals(500, get("file/" + space + "/nowhere.xml").statusCode());
		// a session already connected: the resource has no content
		body("list/" + space);
		assertEquals(500, get("read/" + space + "/nowhere").statusCode());
		if (!V1)
			assertEquals(500, get("file/" + space + "/nowhere.xml?published=false").statusCode());
	}

	@Test
	public void displayRefusesAnUnpublishedDocumentUnlessNocheck() throws Exception {
		assumeFalse(V1);
		spaceWithRootDoc();
		// This PROPPATCH overrides the published state that spaceWithRootDoc gave doc1.
		props(space + "/doc1", d("document-state", "draft"));
		// The refusal comes back as an error element in a 200 answer, whether doc1 is reached
		// through the space or by its own path.
		assertTrue(body("display/" + space).contains("<error>unpublished document</error>"));
		assertTrue(body("display/" + space + "/doc1").contains("<error>unpublished document</error>"));
		assertEquals(PAGE, body("display/" + space + "?nocheck=true"));
	}

	@Test
	public void displayOfADocumentTakesTheFileParameter() throws Exception {
		spaceWithRootDoc();
		put(space + "/doc1/other.xml", "<other/>");
		// 002 names the document by its path, 001 by the doc parameter
		String doc = V1 ? "display/" + space + "?doc=/doc1" : "display/" + space + "/doc1?";
		assertEquals(PAGE, body(doc));
		// The file parameter picks other.xml instead of the root file main.xml.
		assertEquals("<other/>", body(doc + "&file=other.xml"));
	}

	@Test
	public void metaSkinComesFromTheParentOfADocumentUnlessForced() throws Exception {
		assumeFalse(V1);
		// The skin is set only on the parent space; the doc asks for title and skin through
		// reqparams (two names separated by %20) and inherits bleu, while a skin query parameter
		// forces rouge.
		props(space, s("skin", "bleu"));
		mkcol(space + "/doc");
		props(space + "/doc", s("selnetia-type", "document"));
		String reqparams = "?reqparams=SELNETIA:title%20SELNETIA:skin";
		assertTrue(body("meta/" + space + "/doc" + reqparams).contains("<h:parameter name=\"skin\">bleu</h:parameter>"));
		assertTrue(body("meta/" + space + "/doc" + reqparams + "&skin=rouge").contains("<h:parameter name=\"skin\">rouge</h:parameter>"));
	}

	@Test
	public void loginWithoutANameIsGuest() throws Exception {
		// With no login parameter the session user becomes guest.
		assertTrue(body("login").contains("<h:parameter name=\"user\">guest</h:parameter>"));
	}

	@Test
	public void unknownPathGivesCocoonsErrorPage() throws Exception {
		// No pipeline matches nowhere/, so the answer is a 404 carrying Cocoon's own error page,
		// recognised by its product string.
		HttpResponse<String> response = get("nowhere/" + space);
		assertEquals(404, response.statusCode());
		assertTrue(response.body(), response.body().contains("Apache Cocoon 2.1.11"));
	}
}
