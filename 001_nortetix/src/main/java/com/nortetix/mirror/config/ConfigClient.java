/*
 * Starts the configuration client. It ensures a log file exists, logs one test message per level,
 * and sets RMI and macOS menu-bar system properties. It then logs deployment, classpath and system
 * details and installs a default uncaught-exception handler. Last, it initializes AppSettings and
 * shows the HelpIntro window on the event dispatch thread. It also keeps a static server version
 * that other code sets and reads.
 */
package com.nortetix.mirror.config;

import com.nortetix.bugreport.SwingExceptionHandler;
import com.nortetix.core.AppSettings;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.infrastructure.Platform;
import com.nortetix.mirror.config.client.HelpIntro;

import java.awt.Desktop;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class ConfigClient
{
	private static final Logger log = Logger.getLogger(ConfigClient.class.getName());
	/**
	 * Null until setServerVersion is called.
	 */
	private static DeploymentInfo serverVersion;

	private ConfigClient()
	{
	}

	public static void main(String[] args) throws Exception
	{
		// A temp log file is enabled only when file logging is not already on; if that fails, a
		// warning is logged and startup continues.
		if (!LogUtils.isFileLoggingEnabled())
		{
			try
			{
				LogUtils.enableTempLogging("ConfigClient.log");
			}
			catch (final IOException e)
			{
				log.log(Level.WARNING, "Could not enable file logging", e);
			}
		}

		// One message per level, to show which levels are enabled
		log.warning("warning");
		log.info("info");
		log.config("config");
		log.fine("fine");
		log.finer("finer");
		log.finest("finest");

		final String msVersion = DeploymentInfo.getApplicationInstance().getVersion();

		// These properties are set before any window opens, so RMI connections made from the UI
		// see them.
		System.setProperty("java.rmi.server.disableHttp", "false");
		log.info("https.protocols before any programmatic modifications: " + System.getProperty("https.protocols"));

		System.setProperty("java.rmi.server.useCodebaseOnly", "true");
		if (Platform.isMac())
		{
			Desktop.getDesktop();
			System.setProperty("com.apple.macos.useScreenMenuBar", "true");
			System.setProperty("apple.laf.useScreenMenuBar", "true");
		}

		System.setProperty("sun.rmi.transport.proxy.eagerHttpFallback", "true");

		final DeploymentInfo deploymentInfo = DeploymentInfo.getApplicationInstance();
		log.info(deploymentInfo.getSummary());

		log.info(ClassUtils.dumpAllClassPaths(ConfigClient.class.getClassLoader()));

		final SwingExceptionHandler exceptionHandler = new SwingExceptionHandler();
		// Installed before the UI is built, so uncaught exceptions on any thread, including the
		// event thread, reach the Swing handler.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		log.info("360Works MirrorSync config client version: " + msVersion + "\n\n" + LogUtils.getSystemInfo(false, true, true));

		AppSettings.init();
		// invokeAndWait creates the window on the event dispatch thread and blocks main until it
		// has been shown.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				final HelpIntro help = new HelpIntro();
				help.pack();
				help.setVisible(true);
			}
		});
	}

	public static void setServerVersion(final DeploymentInfo serverVersion)
	{
		ConfigClient.serverVersion = serverVersion;
	}

	public static DeploymentInfo getServerVersion()
	{
		return serverVersion;
	}
}
