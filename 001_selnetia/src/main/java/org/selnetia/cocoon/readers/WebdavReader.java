/*
 * Streams a WebDAV resource to the response as a cacheable Cocoon reader. Settings from
 * parameterize serve as defaults, and setup lets sitemap parameters override them. setup also
 * resolves src, reads optional login and password parameters and opens a WebdavConnection.
 * generate cuts the path down from "/slide" on, fetches the content stream through that connection
 * and copies it to the output. getKey and getValidity use webdavpath, login, password and
 * inputSource, so they depend on setup having run.
 */
package org.selnetia.cocoon.readers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.avalon.framework.parameters.ParameterException;
import org.apache.avalon.framework.parameters.Parameterizable;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.caching.CacheableProcessingComponent;
import org.apache.cocoon.components.source.SourceUtil;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Response;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.cocoon.environment.http.HttpResponse;
import org.apache.cocoon.reading.AbstractReader;
import org.apache.cocoon.util.ByteRange;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceException;
import org.apache.excalibur.source.SourceValidity;
import org.apache.log4j.Logger;
import org.selnetia.utils.WebdavConnection;
import org.xml.sax.SAXException;

/**
 * This Reader streams a given WebDAV resource to the response. It is cacheable, keyed on the resource path, the
 * login and the password.
 */
public class WebdavReader extends AbstractReader implements CacheableProcessingComponent, Parameterizable {

    /**
     * Shared by every instance in the JVM: maps a request URI to the resolved source URI. It is
     * written only at the end of a generate call that runs with quick test off.
     */
    private static final Map documents = new HashMap();

    protected Source inputSource;

    protected InputStream inputStream;

    protected boolean quickTest;

    protected boolean byteRanges;

    protected Response response;

    protected Request request;

    protected long expires;

    protected int bufferSize;

    protected long configuredExpires;

    protected boolean configuredQuickTest;

    protected int configuredBufferSize;

    protected boolean configuredByteRanges;

    protected long refreshDelay;

    private WebdavConnection webdavConnection;

    private String login = null;

    private String password = null;

    private String webdavpath;

    static Logger logger = Logger.getLogger(WebdavReader.class);

    /**
     * Set the configuration
     */
    public void parameterize(Parameters parameters) throws ParameterException {
	// Defaults when the sitemap gives no value: expires -1, quick test off, 8192-byte buffer and
	// byte ranges on. setup falls back to these for each request.
	this.configuredExpires = parameters.getParameterAsLong("expires", -1);
	this.configuredQuickTest = parameters.getParameterAsBoolean("quick-modified-test", false);
	this.configuredBufferSize = parameters.getParameterAsInteger("buffer-size", 8192);
	this.configuredByteRanges = parameters.getParameterAsBoolean("byte-ranges", true);
    }

    public void generate() throws IOException, SAXException, ProcessingException {

	logger.info(new StringBuffer("WebdavReader::generate : ").append(webdavpath).toString());
	// Keeps everything from the first "/slide" on, so a src ending in ".../slide/files/a.pdf"
	// gives "/slide/files/a.pdf". If src has no "/slide", indexOf returns -1 and substring throws
	// StringIndexOutOfBoundsException.
	String path = webdavpath.substring(webdavpath.indexOf("/slide"));

	// getMethodData returns null on any fetch error, and that null takes the else branch, which
	// throws ProcessingException.
	InputStream str = webdavConnection.getMethodData(path);

	if (str != null) {

	    inputStream = new BufferedInputStream(str);

	    try {

		// Copies the whole body with "Accept-Ranges: none" and no Content-Length. Byte ranges are
		// not honoured on this path.
		this.processStream2();

	    } finally {
		// Closes the stream even when copying throws. In that case the map update below is
		// skipped.
		if (this.inputStream != null) {
		    this.inputStream.close();
		}
	    }

	    // record latest document
	    if (!this.quickTest) {
		WebdavReader.documents.put(this.request.getRequestURI(), this.inputSource.getURI());
	    }
	    logger.debug("WebdavReader::generate : end");
	} else {
	    String msg = new StringBuffer("WebdavReader::generate : no stream for ").append(webdavpath).toString();
	    logger.error(msg);
	    throw new ProcessingException(msg);
	}
    }

    /**
     * Generate the unique key. This key must be unique inside the space of this component.
     * 
     * @return The generated key, made of the src followed by the login and the password if any
     */
    public Serializable getKey() {
	// With login "u" and password "p", a webdavpath of "/x/a.pdf" gives the key "/x/a.pdfu:p".
	// Cached output is therefore kept apart per credential pair.
	if (this.login != null) {
	    return new StringBuffer().append(this.webdavpath).append(this.login).append(':').append(this.password).toString();
	}
	return this.webdavpath;
    }

    /**
     * Generate the validity object.
     * 
     * @return The validity object of the input source
     */
    public SourceValidity getValidity() {
	// inputSource is set in setup, so this must not be called before setup.
	return this.inputSource.getValidity();
    }

    public void setup(SourceResolver resolver, Map objectModel, String src, Parameters par) throws ProcessingException,
	    SAXException, IOException {
	super.setup(resolver, objectModel, src, par);

	this.request = ObjectModelHelper.getRequest(objectModel);
	this.response = ObjectModelHelper.getResponse(objectModel);

	// Get parameters or use configuration settings
	this.expires = par.getParameterAsLong("expires", this.configuredExpires);
	this.bufferSize = par.getParameterAsInteger("buffer-size", this.configuredBufferSize);
	this.byteRanges = par.getParameterAsBoolean("byte-ranges", this.configuredByteRanges);
	this.quickTest = par.getParameterAsBoolean("quick-modified-test", configuredQuickTest);

	try {
	    this.inputSource = resolver.resolveURI(src);
	} catch (SourceException se) {
	    throw SourceUtil.handle("Error during resolving of '" + src + "'.", se);
	}

	if (src == null)
	    throw new ProcessingException(
		    "No src attribute pointing to a Webdav resource whom metadas to be XMLized specified.");

	// Text after the last '/' ("a.pdf" for ".../files/a.pdf"); it is only logged.
	String resource = src.substring(src.lastIndexOf('/') + 1);

	logger.debug(new StringBuffer("\n\n WebdavReader : resource : ").append(resource).append("\n\n").toString());

	// connect
	this.webdavpath = src;
	this.webdavConnection = new WebdavConnection(objectModel);
	// getParameter throws when a parameter is absent. If login is present but password is not, the
	// catch resets both to null, so the connection is anonymous.
	try {
	    this.login = par.getParameter("login");
	    this.password = par.getParameter("password");
	} catch (Exception e) {
	    this.login = null;
	    this.password = null;
	}
	try {
	    logger.debug(new StringBuffer("WebdavReader::setup webdavpath : ").append(this.webdavpath).toString());
	    // Any connection failure is logged and rethrown as ProcessingException, which aborts the
	    // pipeline before generate.
	    this.connect(this.webdavpath);
	    logger.debug(new StringBuffer("WebdavReader::setup : connection ressource : ").append(this.webdavpath)
		    .append(" okay").toString());
	} catch (Exception e) {
	    logger.error(new StringBuffer("WebdavReader::setup : Can't connect to webdav source : ").append(
		    this.webdavpath).append("\nCheck either URI is incorrect or login/password error.\n").append(
		    e.getMessage()).toString());
	    throw new ProcessingException("WebdavReader::setup : Can't connect to webdav source : " + this.webdavpath, e);
	}
    }

    public void connect(String connexionString) throws Exception {
	try {
	    // Credentials are used only when both are present; otherwise an anonymous connect is made.
	    if ((this.login != null) && (this.password != null)) {
		this.webdavConnection.connect(connexionString, this.login, this.password);
	    } else {
		this.webdavConnection.connect(connexionString);
	    }
	} catch (Exception ex) {
	    logger.error(new StringBuffer("error connecting to webdav resource : ").append(connexionString).append(
		    "\ncause : ").append(ex.getCause()).toString());
	    throw ex;
	}
    }

    // Streams the whole resource, without byte range support
    protected void processStream2() throws IOException {
	final byte[] buffer = new byte[this.bufferSize];
	int length = -1;
	// The header must be set before the first write, because once output is committed the response
	// headers can no longer change.
	this.response.setHeader("Accept-Ranges", "none");
	while ((length = this.inputStream.read(buffer)) > -1) {
	    this.out.write(buffer, 0, length);
	}
	this.out.flush();
    }

    /**
     * Copies the stream while honouring a byte-range request header when byte ranges are enabled.
     * The response gets 206 and Content-Range for a valid range, or the full body with
     * Content-Length when there is no range.
     */
    protected void processStream() throws IOException, ProcessingException {
	final byte[] buffer = new byte[this.bufferSize];
	int length = -1;
	// Parse the HTTP request for byte range and modify the response if
	// necessay
	ByteRange range = null;
	String rangesHeader = this.request.getHeader("Ranges");
	if ((rangesHeader != null) && (this.byteRanges)) {
	    try {
		// Drops the unit prefix, so "bytes=0-99" becomes "0-99".
		rangesHeader = rangesHeader.substring(rangesHeader.indexOf('=') + 1);
		range = new ByteRange(rangesHeader);
	    } catch (NumberFormatException e) {
		// A malformed header sets status 416 on HTTP responses. Because range is null, the full
		// body is then streamed by the else branch.
		range = null;
		if (this.response instanceof HttpResponse) {
		    ((HttpResponse) this.response).setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
		    if (getLogger().isDebugEnabled()) {
			getLogger().debug("malformed byte range header [" + rangesHeader + "]");
		    }
		}
	    }
	}
	// Get the content length from the source
	long contentLength = this.inputSource.getContentLength();
	// Send the data from the input stream
	if (range != null) {
	    // Test if the output stream is an http response. Return a partial
	    // response if desired.
	    String entityLength = "*";
	    String entityRange;
	    // A content length of -1 means unknown, so the entity length stays "*".
	    if (contentLength != -1) {
		entityLength = String.valueOf(contentLength);
		// Clips the request to the real size: a range of 0-99 on a 50-byte source yields the
		// header "0-49/50".
		entityRange = range.intersection(new ByteRange(0, contentLength)).toString();
	    } else {
		entityRange = range.toString();
	    }
	    this.response.setHeader("Content-Range", entityRange + "/" + entityLength);
	    if (this.response instanceof HttpResponse) {
		((HttpResponse) this.response).setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
	    }
	    this.response.setHeader("Accept-Ranges", "bytes");
	    // pos is the absolute offset of the buffer's first byte. For a buffer at pos 8192 holding
	    // 8192 bytes and a range of 10000-10099, the intersection starts at buffer offset 1808.
	    // Buffers outside the range give a null intersection and are skipped.
	    int pos = 0;
	    while ((length = this.inputStream.read(buffer)) > -1) {
		int posEnd = pos + length - 1;
		ByteRange buffArea = new ByteRange(pos, posEnd);
		ByteRange intersectArea = range.intersection(buffArea);
		if (intersectArea != null) {
		    this.out.write(buffer, (int) intersectArea.getStart() - pos, (int) intersectArea.length());
		}
		pos += length;
	    }
	} else {
	    // Content-Length is sent only when the source knows its size.
	    if (contentLength != -1) {
		this.response.setHeader("Content-Length", Long.toString(contentLength));
	    }
	    this.response.setHeader("Accept-Ranges", "none");
	    while ((length = this.inputStream.read(buffer)) > -1) {
		this.out.write(buffer, 0, length);
	    }
	}
	this.out.flush();
    }

}
