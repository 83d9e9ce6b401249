/*
 * Stand-in (stubs/): source factory for the webdav:// scheme, in place of Cocoon's webdav block
 * (WebDAVSourceFactory), which no registry serves. webdav://[login:password@]host/path is read
 * over HTTP by Excalibur's URL source, which sends the user info as Basic authentication.
 * Registered under the name "webdav" in cocoon.xconf.
 */
package org.selnetia.stubs;

import java.io.IOException;
import java.util.Map;

import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.impl.URLSourceFactory;

public class WebdavSourceFactory extends URLSourceFactory {

	public Source getSource(String location, Map parameters) throws IOException {
		// Only reads over HTTP, unlike Cocoon's WebDAV source, which also writes and lists
		// collections.
		return super.getSource("http" + location.substring(location.indexOf(':')), parameters);
	}
}
