/*
 * Runs one ServletBase.send to a single server URL as a Callable, so several sends can go out in
 * parallel from a thread pool; the reply text becomes the result.
 */
package discovery.common.http;

import discovery.common.Messages;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

public class MultiSender implements Callable<String> {
	public MultiSender(ServletBase servlet, String url, Messages msg, Map<String, String> args) {
		this.servlet = servlet;
		this.url = url;
		this.msg = msg;
		this.args = args;
	}
	private String url;
	private Messages msg;
	private Map<String, String> args;
	private ServletBase servlet;
	private StringBuffer ret = new StringBuffer();
	@Override
	public String call() throws Exception {
		try {
			String result = servlet.send(url, msg, args);
			ret.append(result);
		} catch (IOException e) {
			e.printStackTrace();
			ServletBase.logger.severe(e.getMessage());
		}
		// On an IOException the buffer stays empty, so an empty string comes back.
		return ret.toString();
	}
}
