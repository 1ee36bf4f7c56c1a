package com.nortetix.infrastructure;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Use this servlet to test how long requests may take before timing out. It simply
 * sleeps a certain number of seconds.
 *
 * @see #doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
 */
public class TimeoutTestServlet extends HttpServlet {

    private static final Logger log = Logger
            .getLogger(TimeoutTestServlet.class.getName());

    /**
     * You may invoke this servlet with a parameter named <code>duration</code> that indicates the
     * number of seconds to sleep before returning. For example, to sleep for three
     * minutes, use <code>?duration=180</code>.
     * <p>
     * General process:
     * <ul>
     * <li>Start the processing
     * <li>Determine how many seconds that you will sleep (using the {@code duration}
     * parameter).
     * <li>Sleep, and return to the client with a message when you are finished.
     * </ul>
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        Date startDate = new Date();
        String durationString = req.getParameter("duration");
        log.info("Starting TimeoutTest with duration " + durationString + " at "
                + startDate);
        if (durationString == null)
            throw new ServletException(
                    "You must specify a duration parameter for how long to wait before "
                            + "returning. For example, use ?duration=180 to wait for three minutes.");
        int durationSeconds;
        try {
            durationSeconds = Integer.parseInt(durationString);
        } catch (NumberFormatException e) {
            durationSeconds = -1;
        }
        if (durationSeconds < 0)
            throw new ServletException(
                    "The duration parameter must be a non-negative whole number of seconds. "
                            + "For example, use ?duration=180 to wait for three minutes.");
        String msg;
        try {
            Thread.sleep(durationSeconds * 1000L);
            Date endDate = new Date();
            msg = "TimeoutTest was successful; waited " + durationSeconds
                    + " seconds. Started at " + startDate + " and stopped at "
                    + endDate;
            resp.getWriter().write(msg);
        } catch (InterruptedException e) {
            msg = "TimeoutTest was interrupted; this probably means that somebody stopped the Tomcat process.";
            resp.getWriter().write(msg);
        }
        log.info(msg);
    }
}
