package com.nortetix.mirror.config.client;

import com.nortetix.bugreport.BugReport;
import com.nortetix.shared.LaunchBrowser;

import java.awt.Component;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runtime exceptions always go to the local Swing reporter. Other throwables first try opening the
 * server's web problem-report page, resolved against the server URL.
 */
public class ConfigClientBugReport extends BugReport
{
    private static final Logger log = Logger.getLogger(ConfigClientBugReport.class.getName());

    @Override
    protected void reportBug(Component c, Throwable e)
    {
        // Try to redirect the user to the web-based problem report page. But if that fails, default to the
        // local bug reporter.
        if (!(e instanceof RuntimeException))
        {
            try
            {
                new LaunchBrowser(false).launch(new URL(LoginFrame.getServerUrl(), "bugreport.jsp"));
                // Returning here keeps the user from getting both the browser page and the local
                // reporter.
                return;
            }
            catch (Exception ex)
            {
                // Falls through to the local reporter below.
                log.log(Level.WARNING, "Could not redirect user to problem report page on MirrorSync, will use local Swing bug reporter instead");
            }
        }

        super.reportBug(c, e);
    }


}
