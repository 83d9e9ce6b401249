/*
 * Streams an XML document stored on a WebDAV server into the Cocoon pipeline, optionally only when
 * its metadata marks it as published. setup records the source path, reads optional login/password
 * and the "published" flag, and opens the connection through connect. generate relies on that
 * connection: when publishedOnly is set it first asks checkPublished, then fetches the body and
 * feeds it to a SAX parser from the service manager, which writes directly to the content handler.
 * setup must run before generate, since the connection and path are only set there.
 */
package org.selnetia.cocoon.generators;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.cocoon.generation.Generator;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.excalibur.xml.sax.SAXParser;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.Property;
import org.selnetia.utils.DateChecker;
import org.selnetia.utils.WebdavConnection;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebdavFileGenerator extends ServiceableGenerator implements Generator  {
  static Logger logger = Logger.getLogger(WebdavFileGenerator.class);

  //raw connection
  private  WebdavConnection          webdavConnection;
  private String directory;
  private String webdavpath;
  private String            login;
  private String            password;
  private boolean publishedOnly;

	/**
	 * Setup.
	 */
	public void setup(SourceResolver resolver, Map objectModel, String src, Parameters par)
		throws ProcessingException, SAXException, IOException
	{

		// A missing src is rejected before super.setup, so nothing is stored for it.
		if (src == null) {
				throw new ProcessingException("No src attribute pointing to a Webdav resource whom metadas to be XMLized specified.");
		}
		super.setup(resolver, objectModel, src, par);

    // Last path segment, e.g. "/slide/files/doc.xml" gives "doc.xml"; here it is only logged.
    directory = src.substring(src.lastIndexOf('/')+1);
    logger.debug("directory : " + directory);
		webdavpath = src;
		webdavConnection = new WebdavConnection(objectModel);
    try {
      // If either parameter is missing the catch clears both, so credentials are only ever used as
      // a pair and connect falls back to the anonymous call.
      login = par.getParameter("login");
      password = par.getParameter("password");
    } catch (Exception e) {
      login = null;
      password = null;
    }
    
    try {
        // A missing or unparsable "published" parameter defaults to true, so filtering stays on
        // unless the sitemap passes false.
        publishedOnly = par.getParameterAsBoolean("published");
    } catch (Exception e) {
        publishedOnly = true;
    }

		try {
			connect(webdavpath);
			logger.debug("WebdavFileGenerator::setup : connection ressource : " + webdavpath + " okay");
		} 
		catch (Exception e) {
			logger.error("WebdavFileGenerator::setup : Can't establish webdav connection : " +
				webdavpath +
				"\n" +
				"Check either URI is incorrect or login/password error." +
				"\n" +
				e.getMessage());
			throw new ProcessingException("WebdavFileGenerator::setup : Can't establish webdav connection : " + webdavpath, e);
		}
	}



	/**
	 * Generate the content.
	 */
	public void generate() throws IOException, SAXException, ProcessingException {

      // When publishedOnly is false, checkPublished is skipped and no property request is made;
      // when the check fails, generate returns without emitting any SAX event.
      if (!this.publishedOnly || checkPublished()) {
          // The request path starts at the "/slide" segment of src, e.g. a src ending in
          // "/slide/files/a.xml" yields "/slide/files/a.xml".
          InputStream str = webdavConnection.getMethodData(webdavpath.substring(webdavpath.indexOf("/slide")));
          if (str == null) {
              throw new ProcessingException("WebdavFileGenerator::generate : no stream for " + webdavpath);
          }
          SAXParser parser = null;
          try {
              parser = (SAXParser) this.manager.lookup(SAXParser.ROLE);
              parser.parse(new InputSource(str), contentHandler);
          } catch (ServiceException e) {
              throw new ProcessingException("WebdavFileGenerator::generate : no SAX parser", e);
          } finally {
              // The parser is returned to the manager and the stream closed whether parsing
              // succeeds or throws.
              this.manager.release(parser);
              str.close();
          }
      }
	}

	// published : document-state 'published' et dates de publication valides
	private boolean checkPublished() {
        // Defaults used when a property is absent: not published, and empty date strings passed to
        // DateChecker as they are.
        boolean published = false;
        String begin = "";
        String end = "";
        try {
            // Depth 0 asks only for the resource's own properties, not its children's.
            Enumeration md = webdavConnection.getProperties(webdavpath.substring(webdavpath.indexOf("/slide")), 0);
            while (md.hasMoreElements()) {
                Property prop = (Property) md.nextElement();
                // Matching is on the local name, so the namespace prefix does not matter; a later
                // property with the same name overwrites an earlier one.
                String mapname = prop.getLocalName();
                if (mapname.equals("document-state"))
                    published = prop.getPropertyAsString().equals("published");
                if (mapname.equals("publication-date-begin"))
                    begin = prop.getPropertyAsString();
                if (mapname.equals("publication-date-end"))
                    end = prop.getPropertyAsString();
            }
        } catch (Exception e) {
            logger.error("WebdavFileGenerator::checkPublished : " + webdavpath + "\n" + e.getMessage());
            // Any failure reading properties counts as unpublished, so generate emits nothing
            // instead of failing.
            return false;
        }
        return published && DateChecker.checkDate(begin, end);
    }

  /**
   * Picks the authenticated or anonymous connection from the credential pair stored by setup;
   * failures are logged and rethrown unchanged so setup can wrap them.
   */
  public void connect(String connexionString) throws Exception {
    logger.info("WebdavFileGenerator::connect try to connect webdavpath : " + webdavpath + "\nlogin : " + login);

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
    logger.info("WebdavFileGenerator::connect ---> OK");
  }
}
