package org.selnetia.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.Before;

/**
 * Runs the jobs as users do: HTTP against the running webapp (Cocoon and Slide on port 8888),
 * each test on a collection of its own, filled with MKCOL, PUT and PROPPATCH first.
 * The property "selnetia.variant" says which webapp runs: "newer" (002/003 over 001) or "v1".
 */
public abstract class WebappTestBase {

	static final String SITE = "http://localhost:8888/";
	static final String DAV = SITE + "slide/files/";
	/**
	 * Any value other than "v1", or none, means the newer webapp.
	 */
	static final boolean V1 = "v1".equals(System.getProperty("selnetia.variant"));
	static final String PAGE = "<?xml version=\"1.0\"?>\n<page>root page</page>\n";

	/**
	 * JUnit makes a new instance for each test, so the counter is static to tell apart tests that
	 * start in the same millisecond.
	 */
	private static int count = 0;

	// one client a test: its own cookies, so its own Cocoon session
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();

	protected String space;

	@Before
	public void makeSpace() throws Exception {
		// For example "t" + millis + "-3" for the fourth test of the run.
		space = "t" + System.currentTimeMillis() + "-" + (count++);
		// A collection already there fails the test, since only 201 is accepted.
		mkcol(space);
	}

	protected HttpResponse<String> send(String method, String url, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
				.header("Content-Type", "text/xml")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	protected void mkcol(String path) throws Exception {
		assertEquals(201, send("MKCOL", DAV + path, null).statusCode());
	}

	protected void put(String path, String content) throws Exception {
		// Only 201 passes, so a PUT over an existing resource, which HTTP answers with 200 or 204,
		// fails.
		assertEquals(201, send("PUT", DAV + path, content).statusCode());
	}

	// sets properties given as elements, e.g. d("document-state", "published")
	protected void props(String path, String... elements) throws Exception {
		HttpResponse<String> response = send("PROPPATCH", DAV + path,
				"<D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop>" + String.join("", elements) + "</D:prop></D:set></D:propertyupdate>");
		assertEquals(207, response.statusCode());
		// PROPPATCH answers 207 even when a property is refused; each failure shows in the body as
		// a status line such as "HTTP/1.1 403".
		assertFalse(response.body(), response.body().contains("HTTP/1.1 4"));
	}

	// a property in namespace "D:" (DisplayFileAction's names, publication)
	static String d(String name, String value) {
		return "<" + name + " xmlns=\"D:\">" + value + "</" + name + ">";
	}

	// a property in namespace "SELNETIA:" (MetaAction's names)
	static String s(String name, String value) {
		return "<" + name + " xmlns=\"SELNETIA:\">" + value + "</" + name + ">";
	}

	protected HttpResponse<String> get(String path) throws Exception {
		return send("GET", SITE + path, null);
	}

	// body of a pipeline that must answer 200
	protected String body(String path) throws Exception {
		HttpResponse<String> response = get(path);
		// The body is the failure message, so a server error page shows in the test report.
		assertEquals(response.body(), 200, response.statusCode());
		return response.body();
	}

	// a space whose root document doc1 is published, with root file main.xml
	protected void spaceWithRootDoc() throws Exception {
		props(space, d("selnetia-type", "space"), d("root-doc-name", "doc1"));
		mkcol(space + "/doc1");
		props(space + "/doc1", d("selnetia-type", "document"), d("root-file-name", "main.xml"), d("document-state", "published"));
		put(space + "/doc1/main.xml", PAGE);
	}
}
