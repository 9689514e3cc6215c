package discovery.common.http;

import discovery.common.Config;
import discovery.common.FileUtil;
import discovery.common.Messages;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Parts up to 5 MB stay in memory and larger ones are written to /tmp. A single file may be up to
 * 20 MB and the whole request up to 100 MB.
 */
@MultipartConfig(fileSizeThreshold=5000000, // 5 MB 
maxFileSize=20000000L,      // 20 MB
maxRequestSize=100000000L,   // 100 MB
location = "/tmp")

public abstract class ServletBase extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Maps each message to the view that execute() forwards to. The MAIN entry is the fallback for
	 * any message without its own entry.
	 */
	public Map<Messages, String> forwardMap = new HashMap<Messages, String>();
	protected void forwardMapPut(Messages msg, String url) {
		forwardMap.put(msg, url);
	}
	public static Logger logger = FileUtil.getLogger("discovery.common.http.ServletBase", "servletbase.log", Level.ALL);
	/**
	 * Initialization method which is called just once when this servlet is just call from a client browser.
	 * @throws IOException 
	 */
	public void initialize() throws IOException {
		logger.info("ServletBase initialize START.");
		// initializeStatic returns the path even when reading web.ini fails, so later requests do
		// not retry a failed load.
		if (initialPath != null) {
			return;
		}
		logger.info("ServletBase initializeStatic START.");
		ServletContext context = getServletContext();
		initialPath = initializeStatic(context);
		logger.info("ServletBase initializeStatic END.");
		// setConfig writes into the current request through requestMap, so execute() must set
		// requestMap before calling initialize(). Only the first request receives those attributes
		// here.
		setConfig();
		logger.info("ServletBase initialize END.");
		
	}
	//real path of web.ini; set once initialized.
	private String initialPath = null;
	/**
	 * Set only by the static block. The lock under the web.ini base path is deleted on the first
	 * initializeStatic call per class load only.
	 */
	private static boolean isFirstInit;
	public static String initializeStatic(ServletContext context) {
		
		String initialPath = context.getRealPath("WEB-INF/web.ini");
		//first, load web.ini and read path of text files to be laoded.
		try {
			// The empty base path lets web.ini's real path be read as given. Its content is then
			// pushed as the base path and stays there for all later FileUtil calls. If loadText
			// throws, the empty base path stays pushed.
			FileUtil.pushBasePath("");
			String path = FileUtil.loadText(initialPath, false);
			FileUtil.popBasePath();
			FileUtil.pushBasePath(path);
			if (isFirstInit) {
				FileUtil.deleteLock("./");
				isFirstInit = false;
			}

		} catch (IOException e) {
			logger.log(Level.SEVERE, "ServletBase.load initialPath has error", e);
		}
		return initialPath;
	}
	/**
	 * Servlet main method. can not override.
	 */
	public final void execute(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// These must be set before initialize() and getParams(), which read the request only
		// through these ThreadLocals.
		requestMap.set(request);
		responseObj.set(response);
		initialize();
		Map<String, String> args = new HashMap<String, String>();
		Messages msg = getParams(args);
		String addr = request.getRemoteAddr();
		// This is put after getParams, so a request parameter named CLIENT_ADDR is overwritten.
		args.put("CLIENT_ADDR", addr);
		String contentType = request.getContentType();
		Messages multipartMsg = Messages.MAIN;
		if (request.getMethod().equals("POST") && contentType != null && contentType.startsWith("multipart/form-data")) {
			multipartMsg = getMultipartParams(args);
		}
		// MAIN means no multipart msg was found, so the query-string msg stays in force.
		if (multipartMsg != Messages.MAIN) msg = multipartMsg;
		String userID = getUserID(request, response);
		// The user id is put after all parameters and parts, so none of them can replace it.
		args.put(internalUserID, userID);
		request.setAttribute("args", args);
		request.setAttribute("config", config);
		String result = executeMessage(msg, args);
		request.setAttribute("result", result);
		//without a msg parameter, the request is forwarded for the message it was executed as.
		if (args.get("msg") != null) msg = Messages.valueOf(args.get("msg"));
		String url = forwardMap.get(msg);
		if (url == null) {
			url = forwardMap.get(Messages.MAIN);
		}
		logger.info("ServletBase forward to " + url);
		RequestDispatcher dispatcher = request.getRequestDispatcher(url);
		dispatcher.forward(request, response);
	}
	public static final String internalUserID = "InternalUserID";
	/**
	 * The cookie carries the id across sessions. Without the cookie, the session id becomes the id
	 * and is sent back as a cookie; getSession() creates a session if there is none.
	 */
	private String getUserID(HttpServletRequest request, HttpServletResponse response) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(internalUserID)) {
					return cookie.getValue();
				}
			}
		}
		//No user.
		String sessionID = request.getSession().getId();
		Cookie cookie = new Cookie(internalUserID, sessionID);
		response.addCookie(cookie);
		return sessionID;
	}

	public abstract String executeMessage(Messages msg, Map<String, String> args) throws IOException;
	
	//in order to set values to embedded scripting in JSP  
	//one servlet serves concurrent requests, so each thread holds the request and response it serves.
	public final ThreadLocal<HttpServletRequest> requestMap = new ThreadLocal<HttpServletRequest>();
	public final ThreadLocal<HttpServletResponse> responseObj = new ThreadLocal<HttpServletResponse>();
	public Config config;

	/**
	 * Sends message to all servers registered in the config.
	 * @param msg.
	 * @param args parameter name-values.
	 * @return filtered results those are connected and got results successfully.
	 * @throws IOException
	 */
	public String sendMessage(Messages msg, Map<String, String> args) throws IOException {
		StringBuffer ret = new StringBuffer();
		// Results are joined in registration order, not in completion order.
		String[] register = config.register();
		int regCount = register.length;
		//make workers, submit and get futures.
		//a pool takes one thread at least, even with no server registered.
		ExecutorService service = Executors.newFixedThreadPool(Math.max(regCount, 1));
		List<Future<String>> futures =
			new ArrayList<Future<String>>();
		for (int i = 0; i < regCount; i++) {
			String url = register[i] + "/msg";
			//each sender gets its own args: send() removes SEND_METHOD from them.
			Future<String> future = service.submit(new MultiSender(this, url, msg, new HashMap<String, String>(args)));
			futures.add(future);
		}
		//gather the results from all servers.
		for (Future<String> future : futures) {
			// The separator is added before the filter below, so a dropped result can still leave
			// an empty line.
			if (ret.length() > 0) ret.append("\n");
			try {
				// This has no timeout, so one slow server holds up the whole call.
				String result = future.get();
				//a refused connection reads "Connection refused" (GET) or "ERROR unknown" (POST).
				if (result.startsWith("Connection refused") || result.startsWith("ERROR unknown") ||
						result.startsWith("Server returned HTTP response code: 500")) {
					//discom.
				} else {
					ret.append(result);
				}
			} catch (Exception e) {
				logger.severe(e.getMessage());
				e.printStackTrace();
			}
		}
		service.shutdown();
		return ret.toString();
	}

	/**
	 * Send the HTTP request to a server having url.
	 * @param url URL of target server.
	 * @param msg send msg value.
	 * @param args parameter names and values.
	 * @return the body text of result HTML.
	 * @throws IOException
	 */
	public String send(String url, Messages msg, Map<String, String> args) throws IOException {
		// Returned as is when writing the POST body fails; sendMessage drops results starting with
		// this text.
		String ret = "ERROR unknown";
		String methodStr = args.get("SEND_METHOD");
		args.remove("SEND_METHOD");
		// A missing SEND_METHOD means POST. With msg MAIN and args {a="b c"}, the POST body is
		// "msg=MAIN&a=b+c" and the GET URL is url + "?msg=MAIN&a=b+c".
		boolean isPost = (methodStr == null || methodStr.equals("POST"));
		
		StringBuffer urlSb = new StringBuffer();
		if (!isPost)	urlSb.append(url);
		if (msg != Messages.NONE)
				urlSb.append(isPost ? "msg=" : "?msg=").append(msg.toString());
		//make url string from parameter name-values.
		Iterator<String> itr = args.keySet().iterator();
		String name = null;
		try {
			while (itr.hasNext()) {
				name = itr.next();
				String value = args.get(name);
				value = URLEncoder.encode(value, "UTF-8");
				// Until the first pair is added, urlSb is empty for POST and equals url for GET.
				// This matters when msg is NONE.
				boolean first = (urlSb.length() == 0 || urlSb.toString().equals(url)); 
				if (first) urlSb.append(isPost ? "" : "?");
				else       urlSb.append("&");
				urlSb.append(name).append('=').append(value);
			}
		} catch (Exception e) {
			// A failure ends the loop, so the remaining parameters are not sent.
			logger.warning(e.getMessage() + ":" + name);
		}
		String credential = config.map.get("credential");
		//self-signed certificates are accepted on this message's connection alone, not process-wide.
		SSLSocketFactory selfFactory = null;
		if (credential != null && credential.equals("ALLOW_SELF_CREDENTIAL")) { 
			try {
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, new TrustManager[] { new MyTrustManager()}, new SecureRandom());
				selfFactory = sslContext.getSocketFactory();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
		}
		HttpURLConnection ucon  = null;
		String urlStr = urlSb.toString();
		logger.info(urlStr); //to check executing parameters.
		//push the message to a server.
		if (isPost) {//using POST method.
			URL urlLink = new URL(url);
			ucon = (HttpURLConnection) urlLink.openConnection(); 
			allowSelfCredential(ucon, selfFactory, url);
			ucon.setDoOutput(true);
			ucon.setRequestMethod("POST");
			try {
				PrintWriter pw = new PrintWriter(ucon.getOutputStream());
				pw.print(urlStr);
				pw.close();
			} catch (Exception ex) {
				return ret;
			}
		} else {//using GET method.
			URL urlLink = new URL(urlStr);
			ucon = (HttpURLConnection) urlLink.openConnection();
			allowSelfCredential(ucon, selfFactory, url);
			ucon.setRequestMethod("GET");
		} 
		// Redirects are not followed, so the body of a 3xx response becomes the result.
		ucon.setInstanceFollowRedirects(false);
		try {
			ucon.connect();
			StringBuffer sb = new StringBuffer();
			BufferedReader reader = FileUtil.openReader(ucon.getInputStream());
			 while (true) {
				 String line = reader.readLine();
				 if (line == null) break;
				 sb.append(line).append("\n");
			 }
			 reader.close();
			 ucon.disconnect();
			 ret = sb.toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message becomes the result. sendMessage matches prefixes such as
			// "Connection refused" against it.
			ret = e.getMessage();
		}
		return ret;
	}

	private void allowSelfCredential(HttpURLConnection ucon, SSLSocketFactory selfFactory, String url) {
		if (selfFactory != null && ucon instanceof HttpsURLConnection) {
			((HttpsURLConnection) ucon).setSSLSocketFactory(selfFactory);
			((HttpsURLConnection) ucon).setHostnameVerifier(new MyHostnameVerifier(url));
		}
	}

	/**
	 * Saves a file part under /tmp with the name reduced by FileUtil.getFileName, then maps the
	 * part name to that file name in args. A null body skips both the save and the mapping.
	 */
	public void fileUpload(Part part, Map<String, String> args) throws IOException {
		OutputStream os = null;
		try {
			String partName = part.getName();
			String fname = getFilename(part);
			// Backslashes become '/' so paths sent with either separator are handled alike.
			fname = fname.replace('\\', '/');
			fname = FileUtil.getFileName(fname, true);
			byte[] bytes = FileUtil.loadByteAll(part.getInputStream());
			if (bytes == null) return;
			os = new FileOutputStream ("/tmp/" + fname);
			os.write(bytes);
			args.put(partName,  fname);
		} finally {
			if (os != null) os.close();
		}
	}
	/**
	 * For example, 'form-data; name="f"; filename="a.txt"' gives a.txt. Returns null when there is
	 * no filename entry.
	 */
	protected String getFilename(Part part) {
		for (String cd : part.getHeader("Content-Disposition").split(";")) {
			if (cd.trim().startsWith("filename")) {
				return cd.substring(cd.indexOf('=') + 1).trim().replace("\"", "");
			}
		}
		return null;
	}
	/**
	 * Config entries are also copied to the current request as attributes so JSPs can read them.
	 */
	protected void setConfig() throws IOException {
		logger.info("config base path = " + FileUtil.BasePath);
		config = Config.load();
		Iterator<String> itr = config.map.keySet().iterator();
		while (itr.hasNext()) {
			String name = itr.next();
			String value = config.map.get(name);
			requestMap.get().setAttribute(name, value);
		}
	}
	private Messages getParams(Map<String, String> args) {
		Messages msg = Messages.MAIN;
		String name = null;
		//avoid null pointer exception.
		if (requestMap.get() == null) return msg;
		try {
			Enumeration<String> names = requestMap.get().getParameterNames();
			while (names.hasMoreElements()) {
				name = names.nextElement();
				String value = requestMap.get().getParameter(name);
				// valueOf throws on an unknown name before the put, so that msg and every
				// parameter after it are left out of args.
				if (name.equals("msg")) msg = Messages.valueOf(value);
				args.put(name, value);
			}
			names = requestMap.get().getAttributeNames();
			while (names.hasMoreElements()) {
				name = names.nextElement();
				// A request parameter wins over an attribute with the same name.
				if (args.containsKey(name)) continue;
				String value = requestMap.get().getAttribute(name).toString();
				args.put(name, value);
			}
		} catch (IllegalArgumentException ex) {
			logger.severe(ex.getMessage() + " param name=" + name);
		} catch (Exception ex) {
			logger.severe(ex.getMessage() + " param name=" + name);
			ex.printStackTrace();
		}
		return msg;
	}
	/**
	 * get parameter names and values of POST method with multipart/form-data Content-Type.
	 * If the part is uploaded file, save the name of file into argument map.
	 * @param args parameter name-value map.
	 * @return message.
	 * @throws IOException
	 * @throws ServletException
	 */
	private Messages getMultipartParams(Map<String, String> args) throws IOException, ServletException {
		// A part with a content type is treated as a file; other parts are form fields read as
		// text.
		Messages msg = Messages.MAIN;
		Iterator<Part> parts = requestMap.get().getParts().iterator();
		while (parts.hasNext()) {
			Part part = parts.next();
			String type = part.getContentType();
			if (type != null) {
				fileUpload(part, args);
			} else {
				String name = part.getName();
				BufferedReader reader = FileUtil.openReader(part.getInputStream());
				String value = FileUtil.loadString(reader, true);
				args.put(name, value);
				if (name.equals("msg")) msg = Messages.valueOf(value);
			}
		}
		return msg;
	}
	public void forward(String url) throws ServletException, IOException {
		// This only works on the thread running execute(), since the request and response come
		// from its ThreadLocals.
		RequestDispatcher dispatcher = requestMap.get().getRequestDispatcher(url);
		dispatcher.forward(requestMap.get(), responseObj.get());
	}
	public void redirect(String url) throws ServletException, IOException {
		responseObj.get().sendRedirect(url);
	}
	// SSL用TrustManager
	public class MyTrustManager implements X509TrustManager {
			
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		
		public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		}

		
		public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		}
	}
		
	// SSL用HostNameVerifier
	public class MyHostnameVerifier implements HostnameVerifier {
			
		public MyHostnameVerifier(String hostName) {
		}
			
		
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
	static {
		// Runs once per class load, before any request. It calls deleteLock under /tmp and sets
		// isFirstInit for the first initializeStatic.
		logger.info("ServletBase static init.");
		FileUtil.pushBasePath("/");
		FileUtil.deleteLock("tmp/");
		FileUtil.popBasePath();
		isFirstInit = true;
	}
	
}
