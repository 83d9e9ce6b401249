/*
 * Keeps one WebdavResource per HTTP session under a fixed session attribute and runs WebDAV
 * requests through it. The constructor gets or creates the session, and connect reuses the stored
 * resource or replaces it when the login or host differ. After connect, the PROPFIND helpers run
 * through the resource's HttpClient, and getMethodData fetches content. Calls must follow that
 * order: construct, connect, then query.
 */
package org.selnetia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropFindMethod;

public class WebdavConnection {
    
    static Logger logger = Logger.getLogger(WebdavConnection.class);

    /**
     * Every instance in the same session reads and writes this one attribute, so they share a
     * single resource.
     */
    private static final String SESSION_ATTR_NAME = "webdavresource";

    private WebdavResource webdavResource;

    private String webdavpath;

    private String login;

    private String password;

    /**
     * Set only at the end of connect. Until then the property and response methods return null.
     */
    private boolean connected = false;

    private Session session = null;

    public WebdavConnection(Map objectModel) {

	Request request = ObjectModelHelper.getRequest(objectModel);
	if (request != null) {
	    // getSession(true) creates a session if needed. With no request, session stays null and
	    // connect fails when it reads the attribute.
	    session = request.getSession(true);
	}
    }

    public void connect(String connexionString) throws Exception {

	connect(connexionString, null, null);
    }

    public void connect(String connexionString, String login, String password) throws Exception {

	logger.debug(new StringBuffer("ConnexionString : ").append(connexionString).append("\nlogin : ").append(
		this.login).toString());
	this.webdavResource = (WebdavResource) this.session.getAttribute(SESSION_ATTR_NAME);
	if (this.webdavResource == null) {
	    logger.debug("WebdavConnection:connect : no webdavresource in session.");
	    this.createNewInstance(connexionString, login, password);
	} else {
	    HttpURL httpUrl = this.webdavResource.getHttpURL();
	    boolean change = false;
	    String user = httpUrl.getUser();
	    String host = httpUrl.getHost();

	    String reqhost = new HttpURL(connexionString).getHost();
	    // A login change is detected only when a login is supplied. With a null login, the stored
	    // resource is kept whatever user it carries.
	    if ((login != null) && (!login.equals(user))) {
		change = true;
	    }
	    // Only the host is compared, so a different path or port on the same host reuses the
	    // stored resource.
	    if (!reqhost.equals(host)) {
		change = true;
	    }
	    if (change) {
		// The old resource is closed before a new one replaces it in the session.
		this.webdavResource.close();
		this.webdavResource = null;
		this.createNewInstance(connexionString, login, password);

		httpUrl = this.webdavResource.getHttpURL();
		user = httpUrl.getUser();
		String sessionpath = httpUrl.getPath();
		logger.debug(new StringBuffer("modifying session instance of webdavresource \npath : ").append(
			sessionpath).append("\nlogin").append(user).toString());
	    }
	    logger.debug("WebdavConnection:connect : webdavresource found in session.");
	}
	this.connected = (this.webdavResource != null);

    }

    private void createNewInstance(String connexionString, String login, String password) throws Exception {

	// These fields are set only here, so they stay null on an instance whose connect reused a
	// resource from the session.
	this.webdavpath = connexionString;
	this.login = login;
	this.password = password;
	logger.debug("WebdavConnection:createNewInstance.");
	HttpURL httpUrl = null;

	try {
	    if ((this.login != null) && (this.password != null)) {
		httpUrl = new HttpURL(this.webdavpath);
		// The credentials go into the URL's user info, which connect later reads back through
		// getUser.
		httpUrl.setUserinfo(this.login, this.password);

	    } else {
		httpUrl = new HttpURL(this.webdavpath);
		logger.debug(new StringBuffer("Connexion String :").append(this.webdavpath).toString());
	    }
	    this.webdavResource = new WebdavResource(httpUrl);
	    this.session.setAttribute(SESSION_ATTR_NAME, this.webdavResource);
	    logger.debug("WebdavConnection:connect : new webdavresource created in session.");
	} catch (HttpException ex) {
	    if (httpUrl != null) {
		logger.error(new StringBuffer("WebdavConnection:connect httpUrl path : ").append(httpUrl.getPath())
			.append("\n").append(ex.getMessage()).toString());
	    }
	    throw new Exception();
	} catch (IOException ex) {
	    if (httpUrl != null) {
		logger.error(new StringBuffer("WebdavConnection:connect httpUrl path : ").append(httpUrl.getPath())
			.append("\n").append(ex.getMessage()).toString());
	    }
	    throw new Exception("WebdavConnection:connect", ex);
	}
    }

    /**
     * Sends a PROPFIND for the property names in properties at the given depth. It returns null
     * when not connected, and any failure becomes an IOException naming both paths.
     */
    public Enumeration getProperties(String path, int depth, Vector properties) throws URIException, IOException {
	if (!this.connected) {
	    return null;
	}
	Enumeration result = null;
	try {
	    PropFindMethod method = new PropFindMethod(path, depth, properties.elements());
	    HttpClient internalSession = this.webdavResource.retrieveSessionInstance();
	    internalSession.executeMethod(method);
	    // Returns only the properties reported for the href equal to path.
	    result = method.getResponseProperties(path);
	} catch (Exception e) {
	    logger.error(new StringBuffer("WebdavConnection::getProperties : propfindMethod error: \npath: ").append(
		    this.webdavpath).append("\tpath : ").append(path).toString());
	    throw new IOException(new StringBuffer(
		    "WebdavConnection::getProperties : propfindMethod error :\nwebdavpath: ").append(this.webdavpath)
		    .append("\tpath : ").append(path).toString());
	}
	return result;
    }

    public Enumeration getProperties(String path, int depth) throws URIException, IOException {
	if (!this.connected) {
	    return null;
	}
	Enumeration result = null;
	try {
	    PropFindMethod method = new PropFindMethod(path, depth);
	    HttpClient internalSession = this.webdavResource.retrieveSessionInstance();
	    internalSession.executeMethod(method);
	    result = method.getResponseProperties(path);
	} catch (Exception e) {
	    logger.error(new StringBuffer("WebdavGenerator::buildResponse : propfindMethod error: \nwebdavpath: ")
		    .append(this.webdavpath).append("\tpath : ").append(path).toString());
	    throw new IOException(new StringBuffer("WebdavGenerator::buildResponse : propfindMethod error :\npath: ")
		    .append(this.webdavpath).append("\tpath : ").append(path).toString());
	}
	return result;
    }

    /**
     * Unlike getProperties, failures are only logged, and the caller receives null.
     */
    public Enumeration getResponses(String path, int depth) {
	if (!this.connected) {
	    return null;
	}
	Enumeration result = null;
	try {
	    PropFindMethod method = new PropFindMethod(path, depth);
	    HttpClient internalSession = this.webdavResource.retrieveSessionInstance();
	    internalSession.executeMethod(method);
	    result = method.getResponses();
	    logger.info("WebdavGenerator::buildResponse getResponses ok");
	} catch (Exception e) {

	    logger.error(new StringBuffer("WebdavGenerator::buildResponse : getResponses error:\npath: ").append(path)
		    .append("\n").append(e.getMessage()).toString());
	}
	return result;
    }

    public Enumeration getResponses(int depth) {
	// Uses the path stored by createNewInstance. With a src ending in ".../slide/docs", it queries
	// "/slide/docs".
	String path = this.webdavpath.substring(this.webdavpath.indexOf("/slide"));
	return this.getResponses(path, depth);
    }

    /**
     * Synchronized on this instance. A recoverable HTTP error, or any other failure, yields null;
     * WebdavReader.generate turns that null into a ProcessingException.
     */
    public synchronized InputStream getMethodData(String path) {
	InputStream result = null;
	try {
	    result = this.webdavResource.getMethodData(path);
	} catch (HttpRecoverableException hre) {
	    logger.debug("parsing recoverableException form getMethodData.");
	} catch (Exception e) {
	    logger.error(new StringBuffer("WebdavConnection::getMethodData : path=").append(path).append("\n").append(
		    e.getMessage()).toString());
	}
	return result;
    }
}
