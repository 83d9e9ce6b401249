/*
 * Cocoon action that reads WebDAV properties of a path and publishes each one, under its local
 * name, both as a sitemap parameter and as a request attribute. act parses the parameters into
 * fields and connects. buildResponse then runs one depth-0 PROPFIND for the requested names, title
 * and CSSFile by default, passing each value through parseProperty. A requested skin comes from
 * the skin parameter, or else from the path, or from its parent when the path is a document. The
 * request field is set in act and used by parseProperty, so act must run first.
 */
package org.selnetia.cocoon.actions;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.avalon.framework.parameters.ParameterException;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.XMLResponseMethodBase.Response;
import org.selnetia.utils.WebdavConnection;
import org.w3c.dom.Element;

/**
 * cet objet peut être appelé avec le paramètre 'reqparams' particulier
 * afin de récupérer des paramètres non standards.
 */
public class MetaAction extends SelnetiaAction{
	static final Logger logger = Logger.getLogger( MetaAction.class);
	private String path;
	private String rootpath;
	private String login;
	private String password;
	/**
	 * Property names to fetch, taken from the space-separated reqparams or the two defaults.
	 */
	private Vector mdVector;
	/**
	 * Skin from the sitemap parameter; when non-empty it replaces the one stored on the resource.
	 */
	private String forceskin;
	private WebdavConnection webdavConnection;
	private Request request;
	
	/**
	 * l'unique constructeur
	 */
	public MetaAction(){	
	}

	public Map act(Redirector redirector, SourceResolver resolver, Map objectModel,
                   String source, Parameters params)
        throws Exception {
		request = ObjectModelHelper.getRequest( objectModel );
		mdVector = new Vector();
		webdavConnection = new WebdavConnection(objectModel);
		Map sitemapParams = new HashMap();
		try{
			//les segments '..' du path sont refusés par checkRootInPath
			webdavpath = params.getParameter("webdav-path");
			path = params.getParameter("path");
			int index = webdavpath.indexOf("/slide/");
			if(index == -1)
				index = webdavpath.indexOf("/files");
			rootpath = webdavpath.substring(index);
			// An empty path makes every PROPFIND target rootpath itself.
			if(path== null || path.equals(""))path="";
			
			path = checkRootInPath(path);
			try{
				String reqparams = params.getParameter("reqparams");
				logger.debug("reqparams: "+ reqparams);
				if(!reqparams.equals("")){
					StringTokenizer st = new StringTokenizer(reqparams, " ");	
					while (st.hasMoreTokens())
						mdVector.add(st.nextToken());
				}else{
					logger.debug("reqparams: vide");
					mdVector.add("SELNETIA:title");
					mdVector.add("SELNETIA:CSSFile");
				}
			}catch(ParameterException pe){
				logger.debug("reqparams: null");
				mdVector.add("SELNETIA:title");
				mdVector.add("SELNETIA:CSSFile");
			}
			
			// If either login or password is missing, both are cleared and connect opens the
			// connection without credentials.
			try{
				login = params.getParameter("login");
				password = params.getParameter("password");
			}catch(Exception e){
				login = null;
				password = null;
			}
			
			try{
				forceskin = params.getParameter("skin");
				logger.debug("forceskin : "+forceskin);
			}catch(Exception e){
				forceskin = null;
					logger.debug("no forceskin");
			}
			
			if(webdavpath == null){
				String msg = "MetaAction::act : no path as argument.\n missing parameter : webdav-path";
				logger.error(msg);
				throw new Exception(msg);
			}
		logger.debug("connecting to webdav-path : "+webdavpath+"\npath : "+path);
		connect(webdavpath);
		logger.debug("MetaAction::Act : connection ressource okay");
		}catch(Exception e){
			throw new Exception("MetaAction::act : problème de paramètres.\n webdavpath :" +
								webdavpath+"\nlogin: "+ login, e);
		}
		logger.debug("MetaAction::Act : path for properties :"+this.path);
		buildResponse(sitemapParams);
		logger.debug("MetaAction::Act : build response for "+this.webdavpath+" ok"+ "\nresult : "+ sitemapParams);
		// The map is returned even when empty.
		return sitemapParams;
	}
	
	/**
	 * True only when the type property reads exactly "document"; no property, or any failure,
	 * gives false.
	 */
	private boolean isDoc(){
		Vector mdType = new Vector();
	    mdType.add("SELNETIA:selnetia-type");
	    try{
	    Enumeration md = getProperties(mdType);
		if(md.hasMoreElements()){
			Property prop = (Property)md.nextElement();
			if(prop.getPropertyAsString().equals("document")) 
				return true;
			else return false;
		}else return false;
	    }catch(Exception e){
	    	return false;
	    }
	}
	
	/**
	 * Queries this.path, or its parent when it is a document ("/news/intro" gives "/news");
	 * returns "" when no skin is found or the lookup fails.
	 */
	private String getSkin(){
		String skinpath = this.path;
		//si c'est un document, il faut monter d'un niveau
		if(isDoc()){
			skinpath= this.path.substring(0,this.path.lastIndexOf('/'));
		}
		Vector mdType = new Vector();
	    mdType.add("SELNETIA:skin");
	    try{
	    Enumeration md = getProperties(skinpath, mdType);
		if(md.hasMoreElements()){
			Property prop = (Property)md.nextElement();
			return prop.getPropertyAsString();
			}
	    }catch(Exception e){
	    	logger.error(e.getClass().getName() + " : " +
	    				 e.getLocalizedMessage());
	    }
	    return "";
	}
	
	/**
	 * Decodes the value as UTF-8 URL text, keeping it undecoded if that fails, then drops
	 * everything up to the first "}" when a "{" is present. E.g. "%7Bx%7Dred" decodes to "{x}red"
	 * and becomes "red"; the result goes into both the map and the request.
	 */
	private void parseProperty(Property prop,Map sitemapParams) {
		Element el = prop.getElement();
		String tagname = el.getNodeName();
		String value = "";
		if (el.hasChildNodes()) {
			value = el.getFirstChild().getNodeValue();
		}
		try{
			value = URLDecoder.decode(value, "UTF-8");
		}catch(Exception e){
		}
		int acc = value.indexOf("{");
		if(acc != -1){
				value = value.substring(value.indexOf("}")+1);
		}
		String mapname = tagname.substring(tagname.indexOf(":") + 1);
		sitemapParams.put(mapname, value);
		request.setAttribute(mapname, value);
		logger.debug("tagname : " + tagname + " mapname : " + mapname + " value : " + value);
	}

	public void buildResponse(Map sitemapParams) throws Exception {

		Enumeration md = getProperties(this.mdVector);
		int i=0;
		
		try {
			logger.debug("MetaAction::buildResponse : PropFind methode ok");
			while (md.hasMoreElements()) {
				Object resp_element = md.nextElement();
				logger.debug("class resp_element : "+resp_element.getClass()+ " " +
						 	"resp_element.toString : " + resp_element.toString());
				// Bare properties are parsed directly; any other element is treated as a
				// multistatus Response whose properties are parsed, except skin, which is set
				// below.
				if (resp_element.getClass().getName().equals("org.apache.webdav.lib.BaseProperty")) {
					logger.debug("property : ");
					BaseProperty prop = (BaseProperty)resp_element;
					logger.debug("--> : " + prop);
					parseProperty(prop, sitemapParams);
					logger.debug("parseProperty ok");
					i = 1;
				} else {
				   Response resp = (Response)resp_element;
				   Enumeration properties = resp.getProperties();
				   while (properties.hasMoreElements()) {
				    Property prop = (Property)properties.nextElement();
				   if(!prop.getName().equals("skin"))parseProperty(prop, sitemapParams);
				   }
				   i++;
				   }
			}
			
			//there is always a skin property
			//even if it's void
		if(mdVector.contains("SELNETIA:skin")){
					String skin;
				    if(!(forceskin == null || forceskin.equals("")))
				    	skin = forceskin;
				    else
				    	skin = getSkin();
					logger.debug("buildresponse : adding skin : "+skin);
					sitemapParams.put("skin", skin);
					request.setAttribute("skin", skin);
			}
			
			logger.debug("first level enum count  : "+i);
		}catch(Exception e){
			logger.error("MetaAction::buildResponse : "+e.getMessage());
			throw new Exception("MetaAction::buildResponse : impossible de retrouver les " +
						"métadonnées.\n webdavpath :" + this.webdavpath, e);
		}	
	}

	private void connect(String connexionString)
	    throws Exception {
		logger.debug("ConnexionString : " + connexionString);

		try {
		  // Credentials are used only when both login and password are set.
		  if(this.login != null && this.password!= null)
			webdavConnection.connect(connexionString, this.login, this.password);
		  else
			webdavConnection.connect(connexionString);
		} catch (Exception ex) {

		  logger.error("error connecting to webdav resource : " + connexionString +
					   "\ncause : " + ex.getCause());
		  throw ex;
		}

		logger.debug("Connect : end");
  	}
	
	private String GetProxyTicket(){
		return null;
	}
	
	/**
	 * Depth-0 PROPFIND of rootpath+subpath, limited to the named properties.
	 */
	private Enumeration getProperties(String subpath,Vector properties) throws URIException, IOException{
		logger.debug("properties :"+properties);
		logger.debug("PROPFIND webdavpath :"+this.webdavpath);
		logger.debug("PROPFIND rootpath :"+this.rootpath);
		logger.debug("PROPFIND subpath :"+subpath);
		logger.debug("PROPFIND propfindpath :"+this.rootpath+subpath);
		return webdavConnection.getProperties(this.rootpath+subpath,0,properties);
	}
		
	private Enumeration getProperties(Vector properties) throws URIException, IOException{
		// Defaults to the current path.
		return getProperties(this.path,properties);	
	}	
}
