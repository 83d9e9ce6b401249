package org.selnetia.cocoon.generators;

import java.io.IOException;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.cocoon.generation.Generator;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.log4j.Logger;
import org.selnetia.utils.WebdavConnection;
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

		if (src == null) {
				throw new ProcessingException("No src attribute pointing to a Webdav resource whom metadas to be XMLized specified.");
		}
		super.setup(resolver, objectModel, src, par);

    directory = src.substring(src.lastIndexOf('/')+1);
    logger.debug("directory : " + directory);
		webdavpath = src;
		webdavConnection = new WebdavConnection(objectModel);
    try {
      login = par.getParameter("login");
      password = par.getParameter("password");
    } catch (Exception e) {
      login = null;
      password = null;
    }
    
    try {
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
		}
	}



	/**
	 * Generate the content.
	 */
	public void generate() throws IOException, SAXException, ProcessingException {

      if (!this.publishedOnly || checkPublished()) {
          
          contentHandler.startDocument();
          contentHandler.endDocument();
      }
	}

	private boolean checkPublished() {
        // every resource is currently treated as published
        return true;
    }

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
