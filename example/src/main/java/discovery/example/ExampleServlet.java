package discovery.example;

import discovery.common.Messages;
import discovery.common.http.ServletBase;

import java.io.IOException;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The example: a ServletBase subclass served by embedded Jetty at /msg.
 * Started from the repository's root, its context's resource folder is example/web.
 */
public class ExampleServlet extends ServletBase {
	private static final long serialVersionUID = 1L;

	public ExampleServlet() {
		// Replies are forwarded to /result, where ResultPage prints them.
		forwardMapPut(Messages.MAIN, "/result");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST are handled alike, and multipart uploads come in by POST.
		execute(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		execute(request, response);
	}

	@Override
	public String executeMessage(Messages msg, Map<String, String> args) throws IOException {
		if (msg == Messages.FIND_DS) {
			// The tests show the relayed QUERY_DS gathering replies from every server under
			// "register" in the config.
			return sendMessage(Messages.QUERY_DS, args);
		}
		// Every other message echoes its name and arguments, which the tests read back.
		return msg + " " + args;
	}

	/**
	 * The page every message is forwarded to: it prints the request attribute "result".
	 */
	public static class ResultPage extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain; charset=UTF-8");
			response.getWriter().println(request.getAttribute("result"));
		}
	}

	/**
	 * Starts Jetty on the port (0 takes a free one) with the servlet at /msg.
	 * @param resourceBase the context's resource folder, which holds WEB-INF/web.ini
	 */
	public static Server start(int port, String resourceBase) throws Exception {
		return start(port, resourceBase, ExampleServlet.class);
	}

	public static Server start(int port, String resourceBase, Class<? extends ServletBase> servlet) throws Exception {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// This folder must hold WEB-INF/web.ini before the first request.
		context.setResourceBase(resourceBase);
		// The servlet class is a parameter so that tests can serve a subclass.
		ServletHolder holder = context.addServlet(servlet, "/msg");
		// @MultipartConfig on ServletBase is not inherited, so the container is told here.
		holder.getRegistration().setMultipartConfig(
			new MultipartConfigElement(ServletBase.class.getAnnotation(MultipartConfig.class)));
		context.addServlet(ResultPage.class, "/result");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		// The default port is 8080, and an argument that is not a number throws
		// NumberFormatException.
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		// The relative folder resolves from the working directory, and join blocks until the
		// server stops.
		start(port, "example/web").join();
	}
}
