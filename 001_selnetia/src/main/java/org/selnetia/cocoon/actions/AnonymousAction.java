/*
 * Marks the current visitor as a guest by storing a login name in the HTTP session, under the same
 * session key that CASUserAction reads back. The name comes from the sitemap parameter
 * "anon-login" and defaults to "guest". The action returns null, so Cocoon does not run the
 * statements nested inside it.
 */
package org.selnetia.cocoon.actions;

import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.log4j.Logger;

public class AnonymousAction extends AbstractAction {
	static Logger logger =Logger.getLogger(AnonymousAction.class);
	/* (non-Javadoc)
	 * @see org.apache.cocoon.acting.AbstractAction#act(org.apache.cocoon.environment.Redirector, org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
	 */
	public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters params) throws Exception {
		Request request =ObjectModelHelper.getRequest(objectModel);
		//guest login from the sitemap parameters, stored as the session user
		String guestLogin=params.getParameter("anon-login");
		logger.info("AnonymousAction:act guestLogin : "+guestLogin);
		// An empty parameter value falls back to the default name "guest".
		if(guestLogin==null || guestLogin.equals("")) guestLogin="guest";
		if(request !=null) {
			// Passing true creates a session when none exists yet, so the guest name can always be
			// stored.
			Session session = request.getSession(true);
			if(session!=null) {
				session.setAttribute("edu.yale.its.tp.cas.client.filter.user", guestLogin);
			}
		}
		// Returning null gives the sitemap no parameters and skips the nested statements.
		return null;
	}
}
