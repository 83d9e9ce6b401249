/*
 * Base sitemap action whose subclasses set webdavpath before calling checkRootInPath, which trims
 * a request path after the last segment of that URL and rejects ".." segments.
 */
package org.selnetia.cocoon.actions;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

public class SelnetiaAction extends AbstractAction{
	protected String webdavpath;
	
	public SelnetiaAction() {
		super();
	}
	public Map act(Redirector redirector, SourceResolver resolver,
			Map objectModel, String source, Parameters parameters)
			throws Exception {
		return null;
	}
	protected String checkRootInPath(String path){
		
		// The segment keeps its leading slash: a webdavpath ending in "/site" turns path
		// "/site/news" into "/news".
		String upnode = webdavpath.substring(webdavpath.lastIndexOf('/'));
		if(!upnode.equals("")){
	
			int index = path.indexOf(upnode);
			if(index !=  -1)
				path = path.substring(index + upnode.length());
		}
		if(hasParentSegment(path))
			throw new IllegalArgumentException("path invalide : " + path);
		return path;
	}

	private static boolean hasParentSegment(String path){
		// Both slash kinds separate segments, so "a\..\b" is rejected too.
		StringTokenizer st = new StringTokenizer(path, "/\\");
		while(st.hasMoreTokens()){
			if(st.nextToken().equals(".."))
				return true;
		}
		return false;
	}

}
