/*
 * Cocoon action that picks which XML file the sitemap should render for a WebDAV folder or
 * document, and returns it as the "file" and "filepath" parameters. act reads the sitemap
 * parameters into fields and opens the connection. buildResponse then fetches the type, root
 * document name and root file name properties of the path in one PROPFIND. For a space it follows
 * the root document; for a document it uses the requested file or the root file name. In both
 * cases a publication check gates the result. The fields carry this state between methods, so act
 * must run first on each call.
 */
package org.selnetia.cocoon.actions;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.avalon.framework.parameters.ParameterException;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.Property;
import org.selnetia.utils.DateChecker;
import org.selnetia.utils.WebdavConnection;
import org.w3c.dom.Element;

public class DisplayFileAction extends SelnetiaAction{
	static final Logger logger = Logger.getLogger( DisplayFileAction.class);
	private WebdavConnection webdavConnection;
	
	private String path;
	private String file;
	private String rootpath;
	
	private String login;
	private String password;
	
	private String selnetiaType = null;
	private String rootdocname = null;
	private String rootfilename = null;
	/**
	 * When true, CheckDocPublished accepts every document without sending any request.
	 */
	private boolean noCheck = false;
	/**
	 * Names of the properties to fetch; parseProperty reads them by position, the first three
	 * standing for type, root document name and root file name.
	 */
	private Vector mdVector;
	
	public DisplayFileAction(){
	}

	public Map act(Redirector redirector, SourceResolver resolver, Map objectModel,
                   String source, Parameters params)
        throws Exception {
		Map sitemapParams = new HashMap();
		mdVector = new Vector();
		webdavConnection = new WebdavConnection(objectModel);
	try{
		webdavpath = params.getParameter("webdav-path");
		int index = webdavpath.indexOf("/slide/");
		if(index == -1)
			index = webdavpath.indexOf("/files");
		// rootpath keeps the URL from the first "/slide/" or else "/files" onward, e.g.
		// ".../slide/files/site" gives "/slide/files/site"; every PROPFIND path is built on it.
		rootpath = webdavpath.substring(index);
		//les segments '..' du path sont refusés par checkRootInPath
		path = params.getParameter("path");
		// A lone "/" becomes empty so later concatenations such as rootpath+path do not produce a
		// double slash.
		if(path.equals("/")) path = "";
		
		path = checkRootInPath(path);
		
		file = params.getParameter("file");
		
		try{
		  String reqparams = params.getParameter("reqparams");
		  logger.debug("reqparams: "+ reqparams);
		  // A non-empty reqparams lists property names separated by spaces and must keep the
		  // default order, since parseProperty matches by position; an empty or missing reqparams
		  // gives the same three defaults.
		  if(!reqparams.equals("")){
		    StringTokenizer st = new StringTokenizer(reqparams, " ");	
		    while (st.hasMoreTokens())
		      mdVector.add(st.nextToken());
		  }else{
		    logger.debug("reqparams: vide");
		    mdVector.add("D:selnetia-type");
		    mdVector.add("D:root-doc-name");
		    mdVector.add("D:root-file-name");
		  }
		}catch(ParameterException pe){
		  logger.debug("reqparams: null");
		  mdVector.add("D:selnetia-type");
		  mdVector.add("D:root-doc-name");
		  mdVector.add("D:root-file-name");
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
		//param supplementaire qui rend CheckDocPublished
		//oisif
		try{
		  String nocheckStr = params.getParameter("nocheck");
		  logger.debug("nocheck :[" + nocheckStr + "]");
		  // Only the exact text "true" turns the publication check off.
		  noCheck = nocheckStr.equals("true");
		}catch(Exception e){
		  //rien a faire, c'est la normalite...
		  noCheck = false;
		}
	    logger.debug("DisplayFileAction::Act params : " +
				     "\t-path : " + path + "\t-file : " + file);
		if(webdavpath == null){
			String msg = "DisplayFileAction::act : pas de chemin passé en argument.\n parma manquant : webdav-path";
			logger.error(msg);
			throw new Exception(msg);
		}
		logger.debug("connecting to webdav-path : "+webdavpath);
		connect(webdavpath);
		logger.debug("DisplayFileAction::Act : connection ressource : " + webdavpath + " okay");
	}catch(Exception e){
		// Every failure above, including a path rejected by checkRootInPath or a failed connect,
		// surfaces as one wrapped exception whose message shows the login but not the password.
		throw new Exception("DisplayFileAction::act : problème de paramètres.\n webdavpath :"+webdavpath+"\nlogin: "+login,e);
	}
	
		buildResponse(sitemapParams);
		logger.debug("DisplayFileAction::Act : connection ressource : " + this.webdavpath + " ok");
		logger.debug("return value :"+ sitemapParams);
		if(sitemapParams.isEmpty())
			return null;
		else
			    return sitemapParams;
	}
	
	/**
	 * Stores a value into selnetiaType, rootdocname or rootfilename when the tag's local name,
	 * after any prefix, matches that of the first, second or third requested name. The value is
	 * the first child's text, or "" when the element is empty; e.g. tag "D:root-doc-name" with
	 * text "intro" sets rootdocname to "intro".
	 */
	void parseProperty(Property prop) {
		Element el = prop.getElement();
		String tagname = el.getNodeName();
		String value = "";
		if (el.hasChildNodes()) {
			value = el.getFirstChild().getNodeValue();
		}

		String mapname = tagname.substring(tagname.indexOf(":") + 1);
		if(mapname.equals(((String) mdVector.elementAt(0)).substring(((String) mdVector.elementAt(0)).indexOf(":")+1)))
			selnetiaType = value;
		if(mapname.equals(((String) mdVector.elementAt(1)).substring(((String) mdVector.elementAt(1)).indexOf(":")+1)))
		  rootdocname = value;
		if(mapname.equals(((String) mdVector.elementAt(2)).substring(((String) mdVector.elementAt(2)).indexOf(":")+1)))
		  rootfilename = value;
		logger.debug("tagname : " + tagname + " mapname : " + mapname + " value : " + value);
	}

	public void buildResponse(Map sitemapParams) throws Exception {

		// Depth-0 PROPFIND on rootpath+path, limited to the requested names.
		Enumeration md = getProperty(this.path,mdVector);
		
		int i=0;
		try {
			logger.debug("DisplayFileAction::buildResponse : PropFind methode ok");
			logger.debug("enum 1 count:" + md.toString());
			while (md.hasMoreElements()) {
				Object resp_element = md.nextElement();
				logger.debug("class resp_element : "+resp_element.getClass()+ " " +
						 	"resp_element.toString : " + resp_element.toString());
				// Only elements whose class is exactly BaseProperty are parsed, since a subclass
				// would not match the name; every element is counted in i.
				if (resp_element.getClass().getName().equals("org.apache.webdav.lib.BaseProperty")) {
					BaseProperty prop = (BaseProperty)resp_element;
					logger.debug("property : " + prop.getName());
					logger.debug("--> : " + prop);
					parseProperty(prop);
					logger.debug("parseProperty ok");
				}
			i++;
			}
			
			//dans tous les cas de figure ( root-doc-name vide ou non)
			//il faut trouver la root-file-name.
			//Sauf cas special des documents.

			logger.debug("DisplayFileAction::buildresponse: selnetiaType : "+selnetiaType+"\nrootdocname :"+rootdocname+
					"\nrootfilename :"+ rootfilename);
			// A space without a root document yields void.xml. Otherwise the root document must
			// pass the publication check, and its root file name is looked up under
			// path/rootdocname.
			if("space".equals(selnetiaType)){
			  if(rootdocname == null || rootdocname.equals("")){
			    sitemapParams.put("file","void.xml");
			    sitemapParams.put("filepath", "");
			  }else{
			    if(CheckDocPublished(rootdocname)){
			      // E.g. path "/news" and rootdocname "intro" give filepath "/news/intro" and
			      // root-doc "/intro".
			      fetchRootFileName(path + "/" + rootdocname);
			      sitemapParams.put("file",rootfilename);
			      sitemapParams.put("filepath", path + "/" + rootdocname);
			      sitemapParams.put("root-doc","/" + rootdocname);
			    }else{
			    	//document non publie
			      sitemapParams.put("file","error-unpublished-doc.xml");
			      sitemapParams.put("filepath", "");
			    }
			  }
			}else if("document".equals(selnetiaType)){
			  // An empty name makes CheckDocPublished test the current path itself.
			  if(CheckDocPublished("")){
			    // A file named in the request takes precedence over the stored root file name.
			    if(file == null || file.equals("")){
			      //on va retrouver la rootfilename
			      fetchRootFileName(path);
			      sitemapParams.put("file",rootfilename);
			      sitemapParams.put("filepath", path);
			    }else{
			      //le nom du fichier est
			      //donné en parametre de requete
			      sitemapParams.put("file",file);
			      sitemapParams.put("filepath", path);
			    }			    
			  }else{
			    sitemapParams.put("file","error-unpublished-doc.xml");
			    sitemapParams.put("filepath", "");
			  }
			}
			// This also covers a missing type or one other than space and document, so after a
			// successful buildResponse act never returns null.
			if(sitemapParams.isEmpty()){
				 //la on s'assure que sitemapparams ne soit jamais vide
				 //car sinon  l'action rend 'null' et le sitemap n'arrive plus a traiter le matcher terminal.
			     sitemapParams.put("file","void.xml");
			     sitemapParams.put("filepath", "");
			}
			logger.debug("DisplayFileAction::buildresponse: sitemapParams : " + sitemapParams);
			logger.debug("nombre d'enum de premier niveau : "+i);
		}catch(Exception e){
			throw new Exception("DisplayFileAction::buildResponse : impossible de retrouver les " +
						"métadonnées.\n webdavpath :" + this.webdavpath, e);
		}	
	}
	
	/**
	 * Requests only the third property name on docpath and stores it through parseProperty; an
	 * empty value, or no property at all, falls back to the last path segment.
	 */
	private void fetchRootFileName(String docpath) throws URIException, IOException{
		Vector rootv = new Vector();
		rootv.add(mdVector.elementAt(2));
		Enumeration md = getProperty(docpath, rootv);
		if(md.hasMoreElements()){
			//juste une property a parser
			BaseProperty prop = (BaseProperty) md.nextElement();
			parseProperty(prop);
			//par defaut
			//root-file-name -> root-doc-name
			if(rootfilename.equals("")) setDefaultRootFileName(docpath);
			logger.debug("DisplayFileAction::fetchRootFileName: root-file-name("+docpath+") :"+rootfilename + "\nprop :"+prop);
		}else{
			//on ne retrouve pas root-file-name
			//on choisit le nom du document comme nom de fichier par défaut.
			logger.debug("DisplayFileAction::fetchRootFileName: no root-file-name for doc :"+docpath +
					"\n--->  taking root-doc-name as file name.");
			setDefaultRootFileName(docpath);
		}
	}
	
	//nom par defaut du fichier, faute d'avoir une root-file-name :
	//le dernier element du chemin du document
	private void setDefaultRootFileName(String docpath){
		//on veut juste le nom du fichier
		int slash = docpath.substring(1).lastIndexOf("/");
		// The leading character is dropped before searching: "/news/intro" becomes "news/intro",
		// the slash is found at 4, and the result is "intro"; "/intro" gives "intro".
		if(slash != -1)
			rootfilename =  docpath.substring(1).substring(slash+1);
		else rootfilename = docpath.substring(1);
		
	}
	
	//TODO : les exception ?
	private boolean CheckDocPublished(String docname){

		// Skipped when nocheck was set. Otherwise a document counts as published only if its
		// document-state is "published" and DateChecker.checkDate accepts the begin and end dates;
		// any exception counts as unpublished.
		if(noCheck)return true;
		
		boolean result = true;
		boolean published = false;
		boolean checkdate = false;
		String begin = "";
		String end = "";
		
		try{
			Enumeration md ;
			logger.debug("CheckDoc : "+rootpath+path+"/"+docname);
			if(docname.equals("")){
			  // Fetches all properties at depth 0: of path itself when docname is empty, else of
			  // its child docname.
			  md = webdavConnection.getProperties(rootpath+path, 0);  
			}else{
			  md = webdavConnection.getProperties(rootpath+path+"/"+docname, 0);  
			}
			
			while (md.hasMoreElements()) {
				BaseProperty prop = (BaseProperty)md.nextElement();
				
						Element el = prop.getElement();
						String tagname = el.getNodeName();
						String value = "";
						if (el.hasChildNodes()) {
							value = el.getFirstChild().getNodeValue();
						}
						// on supprime le namespace par defaut
						String mapname = tagname.substring(tagname.indexOf(":") + 1);
						//attention  il faut aussi tenir compte de l'état et des date de publication
						if(mapname.equals("document-state")){
						  published = value.equals("published");
						  logger.debug("document-state : "+ value);
						}
						if(mapname.equals("publication-date-begin")){
						  // Empty date values are ignored, so DateChecker receives "" for a
						  // missing bound.
						  if(!value.equals("")) begin = value;
						  logger.debug("publication-date-begin : "+value);
						}
						if(mapname.equals("publication-date-end")){
						  if(!value.equals("")) end = value;
						  logger.debug("publication-date-end : "+value);
						}
			}
			
			checkdate = DateChecker.checkDate(begin,end);
			result = published && checkdate;
		  
		}catch(Exception ex){
		  //quel comportement en cas d'exception?
		  result = false;
		}
		
		return result;
	}

	public void connect(String connexionString)
	    throws Exception {
		logger.debug("ConnexionString : " + connexionString);

		try {
			// Credentials are used only when both login and password are set.
			if(this.login != null && this.password!=null)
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
	
	private Enumeration getProperty(Vector properties) throws URIException, IOException{
		return getProperty("", properties);	
	}
	
	/**
	 * Depth-0 PROPFIND of rootpath+subpath, limited to the named properties; subpath is appended
	 * as is.
	 */
	private Enumeration getProperty(String subpath,Vector properties) throws URIException, IOException{
		logger.debug("properties :"+properties);
		logger.debug("PROPFIND webdavpath :"+this.webdavpath);
		logger.debug("PROPFIND path :"+subpath);
		logger.debug("PROPFIND rootpath :"+this.rootpath);
		logger.debug("PROPFIND propfindpath :"+this.rootpath+subpath);
		return webdavConnection.getProperties(rootpath+subpath,0,properties);
	}	
}
