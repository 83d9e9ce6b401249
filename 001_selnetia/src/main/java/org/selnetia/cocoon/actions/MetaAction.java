/*
 * Fetches WebDAV metadata for one resource and returns it to the sitemap. act reads the parameters
 * into fields, builds the list of property names and connects. buildResponse then runs a PROPFIND
 * on rootpath+path. Every returned property is put into the map under its name without prefix,
 * together with a count "nbmd". parseProperty writes into the map that buildResponse passes down,
 * so the result is filled in place.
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
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.Logger;
import org.apache.webdav.lib.BaseProperty;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.selnetia.utils.WebdavConnection;
import org.w3c.dom.Element;

/** Fetch metadata from webdav server to give them back to the sitemap.
 *	<p><b>Java classes</b><br>
 *	<ul>
 *	<li><code>WebdavConnection</code>, that connect to webdav ressources, and fetch metadata.
 *		use methode PROPFIND and response mapping
 *	</ul>
 *
 */
public class MetaAction extends AbstractAction {
	static Logger logger =Logger.getLogger(MetaAction.class);
	private String webdavpath;
	private String path;
	private String rootpath;
	private String login;
	private String password;
	/**
	 * Property names requested in the PROPFIND; unlike DisplayFileAction, their positions carry no
	 * meaning.
	 */
	private Vector mdVector;
	private WebdavConnection webdavConnection;
	/* (non-Javadoc)
	 * @see org.apache.cocoon.acting.AbstractAction#act(org.apache.cocoon.environment.Redirector, org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
	 */
	public Map act(
		Redirector redirector,
		SourceResolver resolver,
		Map objectModel,
		String source,
		Parameters params)
		throws Exception {

		mdVector=new Vector();
		webdavConnection = new WebdavConnection(objectModel);
		Map sitemapParams =new HashMap();
		try {
			webdavpath=params.getParameter("webdav-path");
			path=params.getParameter("path");
			//recuperation du path racine du connecteur webdav
			rootpath=webdavpath.substring(webdavpath.indexOf("/slide"));

			// Normalizes path so rootpath+path stays a valid concatenation.
			if(path==null||path.equals("")) path="";

			try {
				String reqparams=params.getParameter("reqparams");
				logger.debug("reqparams: "+reqparams);
				// A non-empty "reqparams" is split on spaces into property names, e.g.
				// "SELNETIA:title SELNETIA:author" requests two properties.
				if(!reqparams.equals("")) {
					StringTokenizer st=new StringTokenizer(reqparams," ");
					while(st.hasMoreTokens()) {
						mdVector.add(st.nextToken());
					}
				}
				else {
					logger.debug("reqparams: vide");
					mdVector.add("SELNETIA:title");
					mdVector.add("SELNETIA:CSSFile");
				}
			}
			catch(ParameterException pe) {
				logger.debug("reqparams: null");
				mdVector.add("SELNETIA:title");
				mdVector.add("SELNETIA:CSSFile");
			}
			try {
				login=params.getParameter("login");
				password=params.getParameter("password");
			}
			catch(Exception e) {
				login=null;
				password=null;
			}

			if(webdavpath==null) {
				String msg="MetaAction::act : no path as argument."+"\n missing parameter : webdav-path";
				logger.error(msg);
				throw new Exception(msg);
			}
			logger.debug("connecting to webdav-path : "+webdavpath+"\npath : "+path);
			connect(webdavpath);
			logger.debug("MetaAction::Act : connection ressource okay");
		} catch (Exception e) {
			throw new Exception("MetaAction::act : problème de paramètres."+"\n webdavpath :"+webdavpath+"\nlogin: "+login,e);
		}
		// The map is returned even when empty, so the nested sitemap statements always run, with
		// nbmd present.
		buildResponse(sitemapParams);
		logger.debug("MetaAction::Act : connection ressource "+webdavpath+" ok"+"\nresult : "+sitemapParams);
		return sitemapParams;
	}

	/**
	 * Uses the element name after its prefix as the map key, e.g. "SELNETIA:CSSFile" gives
	 * "CSSFile". The value is the first child's text, or "" without children. A later property
	 * with the same local name overwrites an earlier one.
	 */
	void parseProperty(Property prop, Map sitemapParams) {
		Element el=prop.getElement();
		String tagname =el.getNodeName();
		String value="";
		if(el.hasChildNodes()) value=el.getFirstChild().getNodeValue();
		String mapname =tagname.substring(tagname.indexOf(":")+1);
		
		sitemapParams.put(mapname, value);
		logger.debug("tagname : "+tagname+" mapname : "+mapname+" value : "+value);
	}

	public void buildResponse(Map sitemapParams) throws Exception
	{
		Enumeration md=getProperties(mdVector);
		try {
			//traitement des ressources enumerées par l'url initiale (pas d'profondeur).
			int i=0;
			logger.debug("MetaAction::buildResponse : PropFind methode ok");
			while(md.hasMoreElements()) {
				Object resp_element=md.nextElement();
				logger.debug(
					"class resp_element : "+resp_element.getClass()+
					" resp_element.toString : "+resp_element.toString()
				);
				// A bare property is parsed directly, and i is set to 1 whatever its earlier
				// value, so bare properties count as one.
				if(resp_element.getClass().getName().equals("org.apache.webdav.lib.BaseProperty")) {
					logger.debug("property : ");
					BaseProperty prop=(BaseProperty)resp_element;
					logger.debug("--> : "+prop);
					parseProperty(prop,sitemapParams);
					logger.debug("parseProperty ok");
					i=1;
					continue;
				}
				// Any other element is treated as a multistatus response, and all of its
				// properties go into the map; each response adds one to i.
				XMLResponseMethodBase.Response resp=(XMLResponseMethodBase.Response)resp_element;
				Enumeration properties=resp.getProperties();
				while(properties.hasMoreElements()) {
					Property prop=(Property)properties.nextElement();
					parseProperty(prop,sitemapParams);
				}
				i++;
			}
			// The count is stored as a string, since sitemap parameters are read as text.
			sitemapParams.put("nbmd", i+"");
			logger.debug("first level enum count  : "+i);
		}
		catch(Exception e) {
			logger.error("MetaAction::buildResponse : "+e.getMessage());
			throw new Exception("MetaAction::buildResponse : impossible de retrouver les métadonnées."+"\n webdavpath :"+webdavpath,e);
		}

	}

	/**
	 * Uses credentials only when both login and password are set; connection errors are logged and
	 * rethrown unchanged.
	 */
	private void connect(String connexionString) throws Exception
	{
		logger.debug("ConnexionString : "+connexionString);
		try {
			if(login!=null && password!=null) {
				webdavConnection.connect(connexionString,login,password);
			}
			else webdavConnection.connect(connexionString);
		} catch(Exception ex) {
			logger.error("error connecting to webdav resource : "+connexionString+"\ncause : "+ex.getCause());
			throw ex;
		}
		logger.debug("Connect : end");
	}

	private String GetProxyTicket () {
		return null;
	}

	//propfind with any properties.
	private Enumeration getProperties(Vector properties) throws URIException, IOException 
	{
		logger.debug("properties :"+properties);
		logger.debug("PROPFIND webdavpath :"+webdavpath);
		logger.debug("PROPFIND path :"+path);
		logger.debug("PROPFIND rootpath :"+rootpath);
		logger.debug("PROPFIND propfindpath :"+rootpath+path);
		// The queried path is rootpath followed by path, e.g. "/slide/files" + "/doc1".
		return webdavConnection.getProperties(rootpath+path, 0, properties);
	}

}//end class
