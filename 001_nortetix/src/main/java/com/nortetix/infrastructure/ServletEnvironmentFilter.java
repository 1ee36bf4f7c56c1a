package com.nortetix.infrastructure;

import com.nortetix.servlet.ServletUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter, when added to your web.xml file, makes it possible for utility functions to obtain references to the
 * {@link ServletRequest} and {@link ServletResponse} object for the current request, and to the
 * {@link ServletContext} of a running web application.
 */
public class ServletEnvironmentFilter implements Filter {

	private static ThreadLocal<ServletRequest> requestField = new ThreadLocal();
	private static ThreadLocal<ServletResponse> responseField = new ThreadLocal();
	private static volatile ServletContext initialContext;
	private static final Map<String, ServletContext> contexts = new HashMap();
	private String contextName;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		initialContext = filterConfig.getServletContext();
		// the context path without its leading slash, the name getContext() looks it up by
		contextName = filterConfig.getServletContext().getContextPath().replaceFirst("^/", "");
		synchronized (contexts) {
			contexts.put(contextName, filterConfig.getServletContext());
		}
	}

	@Override
	public void destroy() {
		synchronized (contexts) {
			contexts.remove(contextName);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		requestField.set(request);
		responseField.set(response);
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		String origin = httpServletRequest.getHeader("origin");
		// only the vendor's own host or its subdomains get the access control headers
		String lowerOrigin = origin == null ? null : origin.toLowerCase();
		if (lowerOrigin != null && (lowerOrigin.endsWith("://vendorsite.example") || lowerOrigin.endsWith(".vendorsite.example")))
			ServletUtil.setAccessControlHeaders(httpServletRequest, (HttpServletResponse) response, origin);
		try {
			chain.doFilter(request, response);
		} finally {
			requestField.remove();
			responseField.remove();
		}
	}

	public static ServletRequest getRequest() {
		return requestField.get();
	}

	/**
	 * Returns null when called outside of a request.
	 */
	public static ServletResponse getResponse() {
		return responseField.get();
	}

	public static javax.servlet.ServletContext getContext() {
		if (getRequest()==null)
			return initialContext;
		else if (getRequest() instanceof javax.servlet.http.HttpServletRequest) {
			String path = ((javax.servlet.http.HttpServletRequest) getRequest()).getContextPath();
			//the context path starts with a slash; remove it to get the context name
			path = path.replaceFirst("^/", "");
			return getContext(path);
		} else
			throw new IllegalStateException("Cannot auto-detect the context name for anything but an HttpServletRequest. Please try again and specify the name of the context.");
	}

	public static javax.servlet.ServletContext getContext(String contextName) {
		ServletContext result;
		synchronized (contexts) {
			result = contexts.get(contextName);
		}
		if (result == null)
			throw new IllegalArgumentException("No such context running with name (" + contextName +"); available names are " + contexts.keySet());
		return result;
	}


}
