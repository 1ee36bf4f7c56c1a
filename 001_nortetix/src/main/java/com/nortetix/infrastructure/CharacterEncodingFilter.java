/*
 * Servlet filter that makes request and response character handling use UTF-8. On the first
 * request it sees, it reaches the Tomcat server through ServletUtil and sets UTF-8 URI decoding on
 * every connector of the server's first service. On each request it then sets UTF-8 on both
 * request and response before passing control down the chain.
 */
package com.nortetix.infrastructure;

import com.nortetix.servlet.ServletUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.catalina.Server;
import org.apache.catalina.connector.Connector;

public class CharacterEncodingFilter implements Filter
{

    private static final Logger log = Logger.getLogger(CharacterEncodingFilter.class.getName());
    /**
     * Set before the attempt, so connector setup is tried at most once per filter instance, even
     * when it fails.
     */
    boolean isConnectorConfigured = false;

    @Override
    public void init(FilterConfig filterConfig) {
        // NOOP
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        if (! isConnectorConfigured) {
            isConnectorConfigured = true;
            try {
                Server tomcat = ServletUtil.getServerFactory();
                Connector[] connectors = tomcat.findServices()[0].findConnectors();
                for (Connector connector : connectors) {
                    connector.setURIEncoding("UTF-8");
                    connector.setUseBodyEncodingForURI(true);
                }
            }
            catch (Throwable t) {
                // Any failure is only logged, including a server with no services, so the request
                // still goes on.
                log.log(Level.WARNING,"Could not set connector URI encoding to true on connector",t);
            }
        }

        // Set before the chain runs, so request parameters are decoded as UTF-8 when code further
        // down reads them.
        request.setCharacterEncoding("utf-8");
        response.setCharacterEncoding("utf-8");
        chain.doFilter(request, response);
        log.finest("Finished processing chain");
    }

    @Override
    public void destroy() {
        // NOOP
    }
}
