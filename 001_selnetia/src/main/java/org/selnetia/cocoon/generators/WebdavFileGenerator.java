package org.selnetia.cocoon.generators;

import java.io.IOException;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.components.source.SourceUtil;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.cocoon.generation.FileGenerator;
import org.apache.excalibur.source.SourceException;
import org.apache.log4j.Category;
import org.xml.sax.SAXException;

/**
 * based on cocoon file generator
 * could be use for webdav which supports Basic authentification
 */
public class WebdavFileGenerator extends FileGenerator {
	
		private String showsrc;									//src utilisé pour l'affichage
		private String login;
		private String password;
	
		static Category logger=Category.getInstance(WebdavFileGenerator.class.getName());
  
  
	  	/**
	  	 * Complete the setup by resolving the source.
	  	 * @param par The parameters for this sitemap.
	  	 * @exception ProcessingException if the source cannot be resolved.
	  	 */
	  	public void setup(SourceResolver resolver, Map objectModel, String src, Parameters par)
	  	    throws ProcessingException, SAXException, IOException {
		    
    		super.setup(resolver, objectModel, src, par);
    		logger.debug("connect to src " + src);
    		showsrc=src;
    		String uri = src.substring(9);  //drop the 9-character scheme prefix
    		try {
    			// getParameter throws when a parameter is missing. In that case both fields become
    			// null and src stays as given, with no credentials added.
    			login = par.getParameter("login");
    			password = par.getParameter("password");
    			src="webdav://"+login+":"+password+"@"+uri;
    		} catch (Exception e) {
    			login = null;
    			password = null;
    			src=showsrc;
    		}		
	    	logger.info("SRC = "+showsrc);	    	    	
		    try {
	      		// This replaces the input source that super.setup resolved from the original src.
	      		// The error message quotes showsrc, not the rebuilt value.
	      		super.inputSource = super.resolver.resolveURI(src);
		    } catch (SourceException se) {
	      		throw SourceUtil.handle("Error during resolving of '" + showsrc + "'.", se);
		    }
	  	}
}
