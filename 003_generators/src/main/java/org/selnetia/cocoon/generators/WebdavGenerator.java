/*
 * Produces an XML listing of the WebDAV resources under a path, with at most one empty MD:resource
 * element per PROPFIND response, carrying that resource's properties as attributes. setup stores
 * the path, parses depth ("0", "1" or "infinity"), optional credentials and the published flag,
 * and opens the connection. generate opens the document, binds PREFIX to URI, writes an
 * MD:response root with a directory attribute, and calls buildResponse, which runs the PROPFIND
 * through the shared connection and hands each response to addFileProp. addFileProp drops
 * resources that are unpublished or outside their publication dates when publishedOnly is set.
 * setup must precede generate.
 */
package org.selnetia.cocoon.generators;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.cocoon.generation.Generator;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.selnetia.utils.DateChecker;
import org.selnetia.utils.WebdavConnection;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Main class that prepare response a partir d'une requete webdav<br>
 * La commande webdavpath definit le scope des ressources .<br>
 */
public class WebdavGenerator extends ServiceableGenerator implements Generator  {

  //interval de temps entre 2 refresh du systeme
  protected long refreshDelay;

  // PROPFIND depth: 0, 1 or Integer.MAX_VALUE for "infinity"
  private int               depth = 1;
  /**
   * Namespace that PREFIX is bound to in generate; every emitted element belongs to it.
   */
  protected final static String URI = "http://esup-portail.org/selnetia";
  protected final static String ROOT_NODE_NAME = "response";
  protected final static String PREFIX = "MD";
  static Logger logger = Logger.getLogger(WebdavGenerator.class);

  //raw connection
  private  WebdavConnection          webdavConnection;
  private String directory;
  private String webdavpath;
  private String reqparams;
  private String            login;
  private String            password;
  private boolean publishedOnly;
  private Vector mdVector;

	/**
	 * Setup.
	 */
	public void setup(SourceResolver resolver, Map objectModel, String src, Parameters par)
		throws ProcessingException, SAXException, IOException
	{

		if (src == null) {
				throw new ProcessingException("No src attribute pointing to a Webdav resource whom metadas to be XMLized specified.");
		}
		super.setup(resolver, objectModel, src, par);

    directory = src.substring(src.lastIndexOf('/')+1);
    logger.debug("directory : " + directory);
		webdavpath = src;
		webdavConnection = new WebdavConnection(objectModel);
		try {
      // A missing parameter sets depth to 1; any value other than the three recognised ones leaves
      // depth unchanged (1 on a fresh instance).
      String depthValue = par.getParameter("depth");
      if (depthValue.equals("infinity"))
        depth = Integer.MAX_VALUE;
      if (depthValue.equals("0"))
        depth = 0;
      if (depthValue.equals("1"))
        depth = 1;
    }
    catch (Exception e) {
      depth = 1;
    }
    logger.debug("DEPTH : " + depth);
		
    try {
      // If either parameter is missing both are cleared, so credentials are only used as a pair.
      login = par.getParameter("login");
      password = par.getParameter("password");
    } catch (Exception e) {
      login = null;
      password = null;
    }
    
    try {
        // A missing or unparsable "published" parameter defaults to true.
        publishedOnly = par.getParameterAsBoolean("published");
    } catch (Exception e) {
        publishedOnly = true;
    }

		try {
			// Connection failures become a ProcessingException, so the pipeline stops in setup
			// before any output.
			connect(webdavpath);
			logger.debug("WebdavGenerator::setup : connection ressource : " + webdavpath + " okay");
		} 
		catch (Exception e) {
			logger.error("WebdavGenerator::setup : Can't establish webdav connection : " +
				webdavpath +
				"\n" +
				"Check either URI is incorrect or login/password error." +
				"\n" +
				e.getMessage());
			throw new ProcessingException("WebdavGenerator::setup : Can't establish webdav connection : " + webdavpath, e);
		}
	}

	// runs a PROPFIND on webdavpath and emits one element per response
  void buildResponse() throws ProcessingException {
	  logger.info("WebdavGenerator::buildResponse");
		Enumeration md = null;

		try {
      // A failure here is only logged and leaves md null, so the check below turns both a failed
      // and a null result into a ProcessingException.
      md = webdavConnection.getResponses(webdavpath, depth);
			logger.info("WebdavGenerator::buildResponse propfindMethod ok");
    }
    catch(Exception e) {
      logger.error("WebdavGenerator::buildResponse : propfindMethod error:\npath: " + webdavpath + "\n" + e.getMessage());
    }
    if (md == null)
      throw new ProcessingException("WebdavGenerator::buildResponse : propfindMethod error:\npath: " + webdavpath);

    try {
      int i = 0;
      Object respElement;

      logger.debug("WebdavGenerator::buildResponse : PropFind methode ok");

      // Any error inside the loop, such as a failed cast, ends it and is logged but not rethrown;
      // elements already emitted stay, and generate still closes the root.
      while (md.hasMoreElements()) {
        respElement = md.nextElement();
        logger.debug("class resp_element " + i + " : " + respElement.getClass());
        XMLResponseMethodBase.Response resp = (XMLResponseMethodBase.Response) respElement;
        addFileProp(resp);
        i++;
      }
      logger.info("WebdavGenerator::buildResponse parsing elements(" + i + " elements) ok");
    }
    catch (Exception e) {
      logger.error("WebdavGenerator::buildResponse : parsing MD error\n webdavpath :" + webdavpath + "\n" +e.getMessage());
    }
  }

  // emits an MD:resource element carrying the resource's properties as attributes,
  // skipped when unpublished or out of its publication dates unless publishedOnly is false
  void addFileProp(XMLResponseMethodBase.Response resp) {
    logger.debug("WebdavGenerator::addFileProp");
    String nodeName="resource";
		AttributesImpl attributes = new AttributesImpl();
		String href = "";
    String value = "";

    try {
			// The last href segment gives encname as sent and name URL-decoded, e.g.
			// "…/docs/my%20file.xml" gives "my%20file.xml" and "my file.xml"; a failure here is
			// logged and processing continues with the attributes added so far.
			href = resp.getHref();
			value = href.substring(href.lastIndexOf("/")+1);
      attributes.addAttribute("", "encname", "encname", "CDATA", value);
			value = URLDecoder.decode(value, "UTF-8");
      attributes.addAttribute("", "name", "name", "CDATA", value);
      attributes.addAttribute("", "href", "href", "CDATA",href);
    }
		catch(Exception e) {
      logger.error("attributes.addAttribute(\"\",\"name\", \"name\", \"CDATA\", " + value + ")\n" + e.getMessage());
		}
    try {
      Enumeration properties = resp.getProperties();
      Property  prop;
      Element   el;
      String    tagname;
      String    mapname;
      String begin = "";
      String end = "";
      // Starts true, so a resource without a document-state property passes the state check,
      // unlike WebdavFileGenerator where absence means unpublished.
      boolean published = true;
      boolean checkdate = true;
      while (properties.hasMoreElements()) {
          prop =  (Property) properties.nextElement();
          el   =  prop.getElement();
          tagname = el.getNodeName(); //like env:sub_element
          value = "";
          // The resource type becomes "D" when it contains a D:collection child, otherwise "F";
          // only the literal "D:" prefix is recognised.
          if ("D:resourcetype".equals(tagname))
              value = 
                      (el.getElementsByTagName("D:collection").getLength() > 0) ? "D" :
                      "F";
          else {
              // Only the first child's node value is taken; a property with no children keeps "".
              if (el.hasChildNodes())
                  value = el.getFirstChild().getNodeValue();
          }
		  // Every value is URL-decoded, so "+" becomes a space and "%2F" a slash.
		  value = URLDecoder.decode(value, "UTF-8");
          mapname = tagname;
          // The prefix is dropped, e.g. "D:getcontentlength" becomes the attribute
          // "getcontentlength".
          if (tagname.indexOf(":") != -1) {
              mapname = tagname.substring(tagname.indexOf(":")+1);
          }
          if (mapname.equals("document-state"))
              published = value.equals("published");
          // Empty dates are ignored, so begin and end stay "" when a date is absent or blank.
          if (mapname.equals("publication-date-begin") && !value.equals(""))
              begin = value;
          if (mapname.equals("publication-date-end") && !value.equals(""))
              end = value;
          attributes.addAttribute("", mapname, mapname, "CDATA",value);
          // Values longer than 30 characters are cut to their first 29 for the log.
          String debugvalue = value.length() <= 0 ? "none" : value.length() > 30 ? value.substring(0,29) : value;
          logger.debug("tagname : " + tagname + " mapname : " + mapname + " value : " + debugvalue);
      }
          
      // Dates are checked even when filtering is off; the element is written when the resource is
      // published and within its dates, or whenever publishedOnly is false.
      checkdate = DateChecker.checkDate(begin, end);
      if ((published && checkdate) || !publishedOnly) {
          super.contentHandler.startElement(URI, nodeName, PREFIX +":" + nodeName, attributes);
          super.contentHandler.endElement(URI, nodeName,  PREFIX +":" + nodeName);
      }
    }
    catch(Exception se) {
      // Any failure drops only this resource, because the exception stops here and buildResponse
      // moves on to the next response.
      logger.error("WebdavGenerator::addFileProp Erreur de parsing element : " + value + "\n" + se.getMessage());
    }
	}

	/**
	 * Generate the content.
	 */
	public void generate() throws IOException, SAXException, ProcessingException {
	try {
		// Document, prefix mapping and root element are opened here and closed in reverse order
		// after buildResponse.
		contentHandler.startDocument();
		contentHandler.startPrefixMapping(PREFIX , URI);

        AttributesImpl attributes = new AttributesImpl();
        attributes.addAttribute("", "directory", "directory", "CDATA", directory);
        super.contentHandler.startElement(URI, ROOT_NODE_NAME, PREFIX + ":" + ROOT_NODE_NAME , attributes);

		// A ProcessingException from buildResponse skips the closing calls and is rethrown below
		// wrapped with the path.
		buildResponse();

        super.contentHandler.endElement(URI, ROOT_NODE_NAME,  PREFIX + ":" + ROOT_NODE_NAME);
		contentHandler.endPrefixMapping(PREFIX);
		contentHandler.endDocument();

	} 
	catch (Exception e) {
		StackTraceElement[] elements = e.getStackTrace();
		int i = 0;
		String trace = "";
		for (i=0;i<elements.length;i++) {
			trace += "\n" + elements[i].getFileName() + " l" + elements[i].getLineNumber() + " : " + elements[i].getClassName() + "\t" + elements[i].getMethodName();
        }
		trace += "\n\nCause :" + e.getCause();
		logger.error("WebdavGenerator::generate : Soucis\n" + e.getMessage() + trace);
		throw new ProcessingException("WebdavGenerator::generate : " + webdavpath, e);
	}
	logger.debug("WebdavGenerator::generate : query on resource " + webdavpath + " ok.");
	}

  /**
   * Same credential choice and rethrow as in setup's caller: authenticated only when both login
   * and password were given.
   */
  public void connect(String connexionString) throws Exception {
    logger.info("WebdavGenerator::connect try to connect webdavpath : " + webdavpath + "\nlogin : " + login);

    try {
        if ((login != null) && (password != null)) {
            webdavConnection.connect(connexionString,login,password);
        } else {
            webdavConnection.connect(connexionString);
        }
    }
    catch (Exception ex) {
        logger.error("error connecting to webdav resource : " + connexionString + "\ncause : " + ex.getCause());
        throw ex;
    }
    logger.info("WebdavGenerator::connect ---> OK");
  }
 }
