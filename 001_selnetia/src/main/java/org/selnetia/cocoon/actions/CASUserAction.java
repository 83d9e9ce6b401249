/*
 * Reads the user name kept in the existing session and hands it to the sitemap as the parameter
 * "user". The action never creates a session and always returns a map, so its nested sitemap
 * statements always run.
 */
package org.selnetia.cocoon.actions;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.environment.SourceResolver;

public class CASUserAction extends AbstractAction {
	/* (non-Javadoc)
	 * @see org.apache.cocoon.acting.AbstractAction#act(org.apache.cocoon.environment.Redirector, org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
	 */
	public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception {
		Request request =ObjectModelHelper.getRequest(objectModel);
		//getting session attribute
		String user="";
		if(request !=null) {
			// Passing false means no session is created; without a session the user stays the
			// empty string.
			Session session = request.getSession(false);
			// If the session lacks the attribute, the map holds null for "user" instead of "".
			if(session!=null) user=(String)session.getAttribute ("edu.yale.its.tp.cas.client.filter.user");
		}
		Map sitemapParams =new HashMap();
		sitemapParams.put("user",user);
		return sitemapParams;
	}
}
