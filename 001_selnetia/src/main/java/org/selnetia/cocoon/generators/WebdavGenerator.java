/*
 * Lists the properties of a WebDAV resource and its members as SAX events for a Cocoon pipeline.
 * setup must run first: it checks src, takes the last path segment as the directory name, reads
 * the depth, login and password parameters and opens the shared webdavConnection. generate then
 * writes an MD:response root carrying that directory name. Inside it, buildResponse fetches the
 * PROPFIND responses and hands each one to addFileProp, which emits one empty MD:resource element
 * whose attributes are the resource's properties. A resource is emitted only when its
 * document-state is published or absent and DateChecker.checkDate accepts its publication dates.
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
import org.apache.webdav.lib.methods.XMLResponseMethodBase.Response;
import org.selnetia.utils.DateChecker;
import org.selnetia.utils.WebdavConnection;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Verison xml metadonnées d'un repertoire webdav
 *
 */
public class WebdavGenerator extends ServiceableGenerator implements Generator {
  
    	protected long refreshDelay;
	/**
	 * Namespace URI that generate binds to PREFIX; every element emitted uses it.
	 */
	protected static final String URI="http://esup-portail.org/selnetia";

  	protected static final String ROOT_NODE_NAME = "response";
	protected static final String PREFIX = "MD";
  
  	static Logger logger = Logger.getLogger(WebdavGenerator.class);

	private WebdavConnection webdavConnection;
	
	private String directory;  
	private String webdavpath;
	/**
	 * Number of levels the request goes down; Integer.MAX_VALUE stands for "infinity".
	 */
	private int depth=1;
	private String reqparams;
	private String login;
	private String password;
  
	private Vector mdVector;
  
  	/**
	 * Setup the generator: parameter will have to contain the Webdav resource
   	 * to be XMLized.
   	 */
  	public void setup(SourceResolver resolver, Map objectModel, String src, Parameters par)
  	    throws ProcessingException, SAXException, IOException {
		// Checked before super.setup, because the substring below would fail on a null src.
		if(src == null)
			throw new ProcessingException("No src attribute pointing to a Webdav resource whom metadas to be XMLized specified.");  
  		super.setup(resolver, objectModel, src, par);
  			
		directory=src.substring(src.lastIndexOf('/')+1);
		logger.debug("directory : "+directory);
		
		webdavpath=src;
  			
		webdavConnection = new WebdavConnection(objectModel);

		String depthValue;
  		try {
  			// A missing parameter makes getParameter throw, so depth falls back to 1. Any value
  			// other than "0", "1" or "infinity", such as "2", leaves depth at its current value.
  			depthValue = par.getParameter("depth");		//0,1,infinity
			if(depthValue.equals("infinity"))
				depth=Integer.MAX_VALUE;
  			if(depthValue.equals("0"))
  				depth=0;
  			if(depthValue.equals("1"))
  				depth=1;
  		} catch (Exception e) { depth=1; }
		logger.debug("DEPTH : "+depth);
		
  		try {
  			// If the password is missing after the login was read, both are reset to null, so
  			// connect uses the anonymous form.
  			login = par.getParameter("login");
  			password = par.getParameter("password");
  		} catch (Exception e) {
  			login = null;
  			password = null;
  		}
		try
  		{
  			// Connection failures are raised here as ProcessingException, so the pipeline stops
  			// before generate writes anything.
  			connect(webdavpath);
			logger.debug("WebdavGenerator::setup : connection ressource : "+webdavpath+" okay");
  		}
  		catch(Exception e)
  		{
			logger.error("WebdavGenerator::setup : Can't establish webdav connection : "+webdavpath+"\nCheck either URI is incorrect or login/password error.\n"+e.getMessage());
			throw new ProcessingException("WebdavGenerator::setup : Can't establish webdav connection : "+webdavpath, e);
  		}  			
	}

	void buildResponse() throws ProcessingException
	{
		logger.info("WebdavGenerator::buildResponse");
		Enumeration md=null;
  		try
  		{
  			// A failure is only logged here; md then stays null and is turned into the exception
  			// below.
  			md = webdavConnection.getResponses(webdavpath,depth);
			logger.info("WebdavGenerator::buildResponse propfindMethod ok");
  		}
  		catch(Exception e)
  		{
			logger.error("WebdavGenerator::buildResponse : propfindMethod error:\npath: "+webdavpath+"\n"+e.getMessage());
  		}
		if(md==null)
			throw new ProcessingException("WebdavGenerator::buildResponse : propfindMethod error:\npath: "+webdavpath);
  			
  		// Errors while walking the responses are logged and not rethrown, so resource elements
  		// already emitted stay and the rest are dropped.
  		try
  		{
			int i=0;
			logger.debug("WebdavGenerator::buildResponse : PropFind methode ok");
			while(md.hasMoreElements())
			{
				Object resp_element=md.nextElement();
				logger.debug("class resp_element "+i+" : "+resp_element.getClass());
				// A non-Response element throws ClassCastException, which ends the loop through
				// the catch below.
				Response resp = (Response)resp_element;
				addFileProp(resp);
				i++;
			}
			logger.info("WebdavGenerator::buildResponse parsing elements("+i+" elements) ok");
		}
		catch(Exception e)
  		{
			logger.error("WebdavGenerator::buildResponse : parsing MD error\n webdavpath :"+webdavpath+"\n"+e.getMessage());
  		}
		
	}
	
	void addFileProp(Response resp)
	{
		logger.debug("WebdavGenerator::addFileProp");
		String tagname;
		String nodeName="resource";
		
		AttributesImpl attributes = new AttributesImpl();

		String href=resp.getHref();
		// A collection href ending in "/" gives an empty name.
		String value=href.substring(href.lastIndexOf("/")+1);

		try
  		{
			attributes.addAttribute("","name", "name", "CDATA", value);			
			attributes.addAttribute("","href", "href", "CDATA", href);			
		}
		catch(Exception e)
  		{
			logger.error("attributes.addAttribute(\"\",\"name\", \"name\", \"CDATA\", "+value+")\n"+e.getMessage());
  		}

  		try
  		{
			Enumeration properties=resp.getProperties();
			
				//decide whether resource published or not (plus date)
			boolean published=true;	//default
			boolean checkdate=true;	//default
			String begin="";
			String end="";
			
			while(properties.hasMoreElements())
			{
				Property prop = (Property)properties.nextElement();
				Element el=prop.getElement();
				tagname=el.getNodeName();
				// Reset for each property, so a property without children gets "".
				value="";
				if(tagname.equals("D:resourcetype"))
				{
					// "D" marks a collection, "F" anything else. The match is on the literal "D:"
					// prefix.
					value=(el.getElementsByTagName("D:collection").getLength()>0)?"D":"F";
					logger.debug("type : "+value);
				}
				else if(el.hasChildNodes())
					value=el.getFirstChild().getNodeValue();				

				// The single-argument decode uses the platform default encoding: "a%20b" and "a+b"
				// both become "a b".
				value=URLDecoder.decode(value);

				String mapname=tagname;
				
				// Drops the namespace prefix: "D:getlastmodified" becomes "getlastmodified".
				if(tagname.indexOf(":")!=-1)
				{
					mapname=tagname.substring(tagname.indexOf(":") + 1);
				}

				// If several document-state properties appear, the last one decides.
				if(mapname.equals("document-state"))				
					published=value.equals("published");

				if(mapname.equals("publication-date-begin")&&(!value.equals("")))			
					begin=value;

				if(mapname.equals("publication-date-end")&&(!value.equals("")))			
					end=value;
					
				// Every property is added, including the three above. Two properties with the same
				// local name in different namespaces yield duplicate attributes.
				attributes.addAttribute("", mapname, mapname, "CDATA", value);
				
				// Values longer than 30 characters are cut to their first 29 for the log.
				String debugvalue=(value.length()>0?(value.length()>30?value.substring(0,29):value):"none");
				logger.debug("tagname : "+tagname+" mapname : "+mapname+" value : "+debugvalue);
					
			}//while(properties.hasMoreElements())
			
			// Absent dates reach checkDate as empty strings.
			checkdate=DateChecker.checkDate(begin,end);
			if(published&&checkdate)
			{				
				// Empty element; all data is in its attributes.
				super.contentHandler.startElement(URI, nodeName, PREFIX+":"+nodeName, attributes);
				super.contentHandler.endElement(URI,nodeName,PREFIX+":"+nodeName);
			}
		}
		catch(Exception se)
		{
			// value here is the last value processed, which may belong to an earlier property.
			logger.error("WebdavGenerator::addFileProp Erreur de parsing element : "+value+"\n"+se.getMessage());
		}
	}//addFileProp()

	public void generate() throws IOException, SAXException, ProcessingException 
  	{
		try {
			contentHandler.startDocument();
			contentHandler.startPrefixMapping(PREFIX,URI);
		
			AttributesImpl attributes = new AttributesImpl();
			attributes.addAttribute("","directory", "directory", "CDATA", directory);			
		
			// buildResponse writes its resource elements between this start and the matching end.
			super.contentHandler.startElement(URI, ROOT_NODE_NAME, PREFIX+":"+ROOT_NODE_NAME, attributes);
			buildResponse();
			super.contentHandler.endElement(URI, ROOT_NODE_NAME, PREFIX+":"+ROOT_NODE_NAME);

			contentHandler.endPrefixMapping(PREFIX);
			contentHandler.endDocument();
		}
		catch (Exception e)
  		{
  			// The stack frames go into the log message before the exception is wrapped and
  			// rethrown.
  			StackTraceElement[] elements=e.getStackTrace();
  			String trace="";
  			for(int i=0;i<elements.length;i++)
  				trace=trace+"\n"+elements[i].getFileName()+" l"+elements[i].getLineNumber()+" : "+elements[i].getClassName()+"\t"+elements[i].getMethodName();
  			trace=trace+"\n\nCause :"+e.getCause();
  			logger.error("WebdavGenerator::generate : Soucis\n"+e.getMessage()+trace);
  			throw new ProcessingException("WebdavGenerator::generate : "+webdavpath, e);
  		}

		logger.debug("WebdavGenerator::generate : query on resource "+webdavpath+" ok.");
  	}//generate

	public void connect(String connexionString) throws Exception
	{
		logger.info("WebdavGenerator::connect try to connect webdavpath : "+webdavpath+"\nlogin : "+login);

		try
  		{
  			// Credentials are used only when both are set.
  			if (login != null && password != null) 
  				webdavConnection.connect(connexionString,login,password);
  		  	else
  			  	webdavConnection.connect(connexionString);
  		}
  		catch(Exception ex)
  		{
			logger.error("error connecting to webdav resource : "+connexionString+"\ncause : "+ex.getCause());
			// The original exception is rethrown unchanged after logging.
			throw ex;
  		} 
		logger.info("WebdavGenerator::connect ---> OK");
	} 
	
}
