// Stand-in for the TV SDK's SkyCmdURI: parses elraro://<package>/<class>?cmd=<command>.
package com.skyworth.framework.skysdk.ipc;

import java.net.URI;
import java.net.URISyntaxException;

public class SkyCmdURI {

	private final String packageName;
	private final String className;
	private final String cmd;

	public SkyCmdURI(String str) throws URISyntaxException, SkyCmdPathErrorException {
		URI uri = new URI(str);
		String path = uri.getPath();
		String query = uri.getQuery();
		if (uri.getHost() == null || path == null || path.length() < 2 || query == null
				|| !query.startsWith("cmd=") || query.length() == 4) {
			throw new SkyCmdPathErrorException(str);
		}
		packageName = uri.getHost();
		className = path.substring(1);
		cmd = query.substring(4);
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}

	public String getCmd() {
		return cmd;
	}

	public static class SkyCmdPathErrorException extends Exception {

		public SkyCmdPathErrorException(String path) {
			super("bad command path: " + path);
		}
	}
}
