/*
 * Decides which file the sitemap should display for a WebDAV space and document. act reads the
 * sitemap parameters into fields and connects through WebdavConnection. buildResponse then runs a
 * PROPFIND on the space for three property names, and parseProperty stores the values found in the
 * fields selnetiaType, rootdocname and rootfilename. From those fields and the request parameters
 * it fills "file", "filepath" and "adoc". connect must succeed before buildResponse, because both
 * PROPFIND helpers use the connection and the path fields that act sets.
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

public class DisplayFileAction	extends AbstractAction {
	static Logger logger =Logger.getLogger(DisplayFileAction.class);
	private WebdavConnection webdavConnection;
	private String webdavpath;
	private String space;
	private String doc;
	private String file;
	private String rootpath;
	private String login;
	private String password;
	/**
	 * These three are set only by parseProperty, from the values of the properties named at
	 * positions 0, 1 and 2 of mdVector.
	 */
	private String selnetiaType=null;
	private String rootdocname=null;
	private String rootfilename=null;
	/**
	 * Property names to request; parseProperty and fetchRootFileName read positions 0 to 2 by
	 * index, so the list needs at least three names in that order.
	 */
	private Vector mdVector;
    public Map act(
        Redirector redirector,
        SourceResolver resolver,
        Map objectModel,
        String source,
        Parameters params)
        throws Exception {
    	Map sitemapParams =new HashMap();
    	mdVector=new Vector();
		webdavConnection = new WebdavConnection(objectModel);
		try {
			webdavpath=params.getParameter("webdav-path");
			// Keeps the part of webdav-path from "/slide" onward, e.g. "a/b/slide/files" gives
			// "/slide/files"; when "/slide" is absent, substring(-1) throws and the catch below
			// rewraps it.
			rootpath=webdavpath.substring(webdavpath.indexOf("/slide"));
			space=params.getParameter("space");
			doc=params.getParameter("doc");
			file=params.getParameter("file");
			// Normalizes space so it can be concatenated into PROPFIND paths, e.g. rootpath +
			// space + "/doc".
			if(space==null||space.equals("")) space="";
			try {
				String reqparams=params.getParameter("reqparams");
				logger.debug("reqparams: "+reqparams);
				// A non-empty "reqparams" is split on spaces, e.g. "D:a D:b D:c" adds three names
				// in that order.
				if(!reqparams.equals("")) {
					StringTokenizer st=new StringTokenizer(reqparams," ");
					while(st.hasMoreTokens()) {
						mdVector.add(st.nextToken());
					}
				}
				else {
					logger.debug("reqparams: vide");
					mdVector.add("D:selnetia-type");
					mdVector.add("D:root-doc-name");
					mdVector.add("D:root-file-name");
				}
			}
			catch(ParameterException pe) {
				logger.debug("reqparams: null");
				mdVector.add("D:selnetia-type");
				mdVector.add("D:root-doc-name");
				mdVector.add("D:root-file-name");
			}
			try {
				login=params.getParameter("login");
				password=params.getParameter("password");
			}
			catch(Exception e) {
				login=null;
				password=null;
			}
			logger.debug("DisplayFileAction::Act "+"params : "+
					"\t-space : "+space+
					"\t-doc : "+doc+
					"\t-file : "+file
					);

			if(webdavpath==null) {
				String msg="DisplayFileAction::act : pas de chemin passé en argument."+"\n parma manquant : webdav-path";
				logger.error(msg);
				throw new Exception(msg);
			}
			logger.debug("connecting to webdav-path : "+webdavpath);
			connect(webdavpath);
			logger.debug("DisplayFileAction::Act : connection ressource : "+webdavpath+" okay");
	    }
	    catch (Exception e) {
	    	throw new Exception(
	    			"DisplayFileAction::act : problème de paramètres."+"\n webdavpath :"+webdavpath+"\nlogin: "+login,e);
		}
	    buildResponse(sitemapParams);
	    logger.debug("DisplayFileAction::Act : connection ressource : "+webdavpath+" ok");
		logger.debug("return value :"+sitemapParams);
		if (sitemapParams.isEmpty()) return null;
		return sitemapParams;
    }

    /**
     * Strips the prefix from the returned element name, e.g. "D:root-doc-name" gives
     * "root-doc-name", and compares it with each of the first three requested names, also without
     * prefix. A match stores the element's first child text in the matching field, or "" when the
     * element has no children. Prefixes are ignored, so "X:root-file-name" also matches.
     */
    void parseProperty(Property prop) {
    	Element el=prop.getElement();
		String tagname =el.getNodeName();
		String value="";
		if(el.hasChildNodes()) {
			value=el.getFirstChild().getNodeValue();
		}
		String mapname =tagname.substring(tagname.indexOf(":")+1);
		if(mapname.equals(((String)mdVector.elementAt(0)).substring(((String)mdVector.elementAt(0)).indexOf(":")+1))) {
			selnetiaType=value;
		}
		if(mapname.equals(((String)mdVector.elementAt(1)).substring(((String)mdVector.elementAt(1)).indexOf(":")+1))) {
			rootdocname=value;
		}
		if(mapname.equals(((String)mdVector.elementAt(2)).substring(((String)mdVector.elementAt(2)).indexOf(":")+1))) {
			rootfilename=value;
		}

		logger.debug("tagname : "+tagname+" mapname : "+mapname+" value : "+value);
    }

    /**
     * Queries the space itself and parses each returned property. It then picks the target: the
     * doc parameter first, then the root document, then the root file, then a space typed
     * "document". When nothing matches, it falls back to "void.xml".
     */
    public void buildResponse(Map sitemapParams) throws Exception
    {
		Enumeration md=getProperty(mdVector);
		logger.debug("DisplayFileAction::buildResponse : PropFind methode ok");
    	logger.debug("enum 1 count:"+md.toString());
	 	BaseProperty prop;
	 	try {
			int i=0;
	 		while(md.hasMoreElements()) {
				Object resp_element=md.nextElement();
				logger.debug(
					"class resp_element : "+resp_element.getClass()+
				 	" resp_element.toString : "+resp_element.toString()
				);
				// The exact class name is compared, so only plain BaseProperty elements are parsed
				// and subclasses are skipped.
				if(resp_element.getClass().getName().equals("org.apache.webdav.lib.BaseProperty")) {
					prop=(BaseProperty)resp_element;
					logger.debug("property : "+prop.getName());
					logger.debug("--> : "+prop);
					parseProperty(prop);
					logger.debug("parseProperty ok");
				}
				// Counts every returned element; the count is only logged.
				i++;
		 	}

	 		logger.debug("DisplayFileAction::buildresponse: "+"selnetiaType : "+selnetiaType+
	 				"\n"+"rootdocname :"+rootdocname+"\n"+"rootfilename :"+rootfilename);

	 		if(doc!=null && !doc.equals("")) {
		 		if(file!=null && !file.equals("")) {
		 			sitemapParams.put("file", file);
					sitemapParams.put("filepath", space+doc);
		 		} else {
		 			// Without an explicit file, the root file name is read from the document's own
		 			// property, which overwrites the value found on the space.
		 			fetchRootFileName(doc);
		 			sitemapParams.put("file", rootfilename);
		 			sitemapParams.put("filepath", space+doc);
		 		}
		 		sitemapParams.put("adoc", doc);
			 } else if(rootdocname!=null && !rootdocname.equals("") ) {
				fetchRootFileName("/"+rootdocname);
		 		sitemapParams.put("file", rootfilename);
		 		sitemapParams.put("filepath", space+"/"+rootdocname);
		 		sitemapParams.put("adoc", "/"+rootdocname);
			 } else if(rootfilename!=null && !rootfilename.equals("")) {
				sitemapParams.put("file", rootfilename);
				sitemapParams.put("filepath", space);
			} else if(selnetiaType!=null && selnetiaType.equals("document")) {
				String filename=space.substring(space.lastIndexOf("/")+1);
				sitemapParams.put("file", filename);
				sitemapParams.put("filepath", space);
			}

	 		// None of the cases applied, so the sitemap still gets "void.xml" with an empty path
	 		// and empty adoc.
	 		if(sitemapParams.isEmpty()) {
				sitemapParams.put("file", "void.xml");
				sitemapParams.put("filepath", "");
				sitemapParams.put("adoc", "");
			}

			logger.debug("DisplayFileAction::buildresponse: "+"sitemapParams : "+sitemapParams);
			logger.debug("nombre d'enum de premier niveau : "+i);
	 	}
	 	catch(Exception e) {
			throw new Exception("DisplayFileAction::buildResponse : impossible de retrouver les métadonnées."+"\n webdavpath :"+webdavpath,e);
	 	}
 		 
    }
    
    /**
     * Runs a PROPFIND on rootpath + space + docpath for the root-file-name property alone
     * (mdVector position 2). When that property is empty or not returned, the file name is docpath
     * without its leading slash, e.g. "/chap1" gives "chap1".
     */
    private void fetchRootFileName(String docpath) throws URIException, IOException {
    	Vector rootv=new Vector();
		rootv.add(mdVector.elementAt(2));
		Enumeration md=getProperty(docpath,rootv);
		 
		if(md.hasMoreElements()) {
			BaseProperty prop;
			// Only the first returned element is used, and it is cast directly to BaseProperty.
			prop=(BaseProperty)md.nextElement();
			parseProperty(prop);
			if(rootfilename.equals("")) rootfilename=docpath.substring(1);
			logger.debug("DisplayFileAction::fetchRootFileName: "+"root-file-name("+rootdocname+") :"+rootfilename+"\nprop :"+prop);
		} else {
			logger.debug("DisplayFileAction::fetchRootFileName: "+"no root-file-name for doc :"+rootdocname+"\n--->  taking root-doc-name as file name.");
			rootfilename=docpath.substring(1);
		}
    }
    
	/**
	 * Uses the login and password only when both are set; otherwise it calls the anonymous
	 * connect. Errors are logged and rethrown unchanged.
	 */
	public void connect(String connexionString) throws Exception
	{
		logger.debug("ConnexionString : "+connexionString);
		try {
			if(login!=null && password!=null) {
		 		webdavConnection.connect(connexionString,login,password);
			} else webdavConnection.connect(connexionString);
		} catch(Exception ex) {
			logger.error("error connecting to webdav resource : "+connexionString+"\ncause : "+ex.getCause());
			throw ex;
		}
	 logger.debug("Connect : end");
	}

	private Enumeration getProperty(Vector properties) throws URIException, IOException {
		// An empty subpath queries the space resource itself.
		return getProperty("",properties);
	}
	//propfind with any properties.
	private Enumeration getProperty(String subpath,Vector properties) throws URIException, IOException 
	{   
		logger.debug("properties :"+properties);
		logger.debug("PROPFIND webdavpath :"+webdavpath);
		logger.debug("PROPFIND path :"+space+subpath);
		logger.debug("PROPFIND rootpath :"+rootpath);
		logger.debug("PROPFIND propfindpath :"+rootpath+space+subpath);
		// The queried path is rootpath, then space, then subpath, e.g. "/slide/files" + "/s1" +
		// "/chap1".
		return webdavConnection.getProperties(rootpath+space+subpath, 0, properties);
	}

}
