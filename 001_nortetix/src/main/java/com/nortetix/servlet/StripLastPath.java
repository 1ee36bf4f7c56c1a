package com.nortetix.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

// Forwards to the servlet path without its last segment, exposing that segment as a request attribute
public class StripLastPath implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String result = ((HttpServletRequest) request).getServletPath();
        if (result != null && result.split("/").length > 1) {
            // Example /extmethods/user.json
            int lastSlashSeparator;
            if (result.endsWith("/")) {
                // The last item is a path, look for previous one
                lastSlashSeparator = result.lastIndexOf('/', result.length()-2);
            } else {
                lastSlashSeparator = result.lastIndexOf('/');
            }
            String strippedPortion = result.substring(lastSlashSeparator + 1);
            request.setAttribute("lastPathPortion", strippedPortion);
            result = result.substring(0, lastSlashSeparator+1);
        }
        request.getRequestDispatcher(result).forward(request, response);
    }
}
