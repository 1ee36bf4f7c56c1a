/*
 * Deploys a .war file to a server's manager text API from the command line. main fills the static
 * configFile field through ArgsParser, and deployFromConfigFile loads that file as UTF-8
 * properties and passes them to deployFromProperties. That method checks the required properties
 * and resolves the webapp path to a single .war. It then sends GET /list with Basic authentication
 * and requires an "OK - " answer, and PUTs the file to /deploy while an ASCII progress bar follows
 * the upload. Success is judged from the response text, and any other answer becomes an
 * IOException.
 */
package com.nortetix.deploy;

import com.nortetix.exception.NestedException;
import com.nortetix.format.AsciiProgressBar;
import com.nortetix.format.ByteLengthFormat;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.InputStreamRangeModel;
import com.nortetix.shared.Arg;
import com.nortetix.shared.ArgsParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

public class TomcatDeployer {

	private static final Logger log = Logger.getLogger(TomcatDeployer.class.getName());

	@Arg(helpText = "Relative path to tomcat.properties file")
	public static File configFile;

	public static void main(String[] args) throws IOException, InterruptedException {
		new ArgsParser().parse(TomcatDeployer.class, args);
		deployFromConfigFile(configFile);
	}

	public static void deployFromConfigFile(File configFile) throws IOException, InterruptedException {
		Properties props = new Properties();
		if(!configFile.exists()) {
			throw new IllegalArgumentException("No config file exists at "+configFile.getAbsolutePath());
		}
		// A UTF-8 reader is used instead of Properties.load(InputStream), which would decode the
		// file as ISO-8859-1.
		try(InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
			props.load(reader);
		}
		deployFromProperties(props);
	}

	public static void deployFromProperties(Properties props) throws IOException, InterruptedException {

		// A missing required property throws IllegalArgumentException with guidance. Empty values
		// are accepted as given.
		String contextPath = Optional.ofNullable(props.getProperty("path")).orElseThrow(() -> new IllegalArgumentException("A path property must be set in the config file. This will be the context path, and the name of the uploaded file. Use ROOT to deploy as the default context."));
		String url = Optional.ofNullable(props.getProperty("url")).orElseThrow(() -> new IllegalArgumentException("A url property must be set in the config file. This should point to the manager application text API, e.g. http://myserver:8080/manager/text"));
		String username = Optional.ofNullable(props.getProperty("username")).orElseThrow(() -> new IllegalArgumentException("A username property must be set in the config file for auathenticating to the Tomcat manager application"));
		String password = Optional.ofNullable(props.getProperty("password")).orElseThrow(() -> new IllegalArgumentException("A password property must be set in the config file for auathenticating to the Tomcat manager application"));
		if(props.containsKey("build"))
			log.info("The 'build' property is not used by this deployment utility, and may be removed");

		// Timing starts before the webapp checks and the list request, so the logged duration
		// covers the whole deployment.
		long start = System.currentTimeMillis();

		File webAppPath = Optional.ofNullable(props.getProperty("webapp"))
			.map(File::new)
			.orElseThrow(() -> new IllegalArgumentException("The config file is missing a 'webapp' property with a path to the war file"));
		// A file must end in .war. A directory must hold exactly one entry whose name does not
		// start with a dot, and that entry must be a .war: app.war beside a dotfile resolves to
		// app.war, while two wars are rejected.
		if(webAppPath.isFile()) {
			if(!webAppPath.getName().endsWith(".war"))
				throw new IllegalArgumentException("webapp "+webAppPath.getAbsolutePath()+" points to a file which is not a .war file");
		} else if(webAppPath.isDirectory()) {
			File[] files = webAppPath.listFiles(pathname -> !pathname.getName().startsWith("."));
			if(files == null || files.length != 1 || !files[0].getName().endsWith(".war"))
				throw new IllegalArgumentException("webapp "+webAppPath.getAbsolutePath()+" is pointing to a directory of files. It must either point to a .war file, or a directory containing a single .war file");
			webAppPath = files[0];
		}
		// The lambda below needs an effectively final variable, and webAppPath may have been
		// reassigned.
		final File webAppFile = webAppPath;

		String uri = url + "/list";
		HttpRequest request = HttpRequest.newBuilder(URI.create(uri))
			.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)))
			.GET()
			.build();

		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// The response is checked against text/plain and status 200, and the returned string is
		// used as the list body.
		String appList = HttpClientUtils.validateResponse(response, "text/plain", 200);
		String[] allApps = appList.split("\n");
		// The first line must start with "OK - "; the lines after it describe deployed
		// applications.
		if(allApps[0].startsWith("OK - ")) {
			record WebApp(String path, String status, int sessionCount, String filename) {
			}
			Arrays.stream(allApps)
				.skip(1)
				.map(eachAppString -> {
					// Each line splits on ':' into path, status, session count and filename, as in
					// "/app:running:0:app". A line with fewer than four parts, or a non-numeric
					// count, throws.
					String[] segments = eachAppString.split(":");
					return new WebApp(segments[0], segments[1], Integer.parseInt(segments[2]), segments[3]);
				}).toList();
			// update=true asks the manager to replace an application already deployed at this
			// path.
			String urlPath = "/deploy?update=true&path="+contextPath;
			contextPath.substring(1);
			String deploymentPath = url+urlPath;

			HttpRequest deployRequest = HttpRequest.newBuilder(URI.create(deploymentPath))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)))
				.PUT(HttpRequest.BodyPublishers.ofInputStream(() -> {
					try {
						ByteLengthFormat blf = new ByteLengthFormat();
						InputStreamRangeModel result = new InputStreamRangeModel(new FileInputStream(webAppFile), webAppFile.length());
						AsciiProgressBar ascii = new AsciiProgressBar(result) {
							@Override
							protected String additionalInfo() {
								// Appends the transfer rate, formatted by the same
								// ByteLengthFormat as the bar's numbers.
								return super.additionalInfo()
									+ " at "
									+ blf.format(result.getBytesPerSecond())
									+ "/sec";
							}
						};
						ascii.setNumFormat(blf);
						return result;
					} catch(FileNotFoundException e) {
						// The supplier cannot throw checked exceptions, so FileNotFoundException
						// is wrapped in NestedException.
						throw new NestedException(e);
					}
				}))
				.build();

			HttpResponse<String> deployResponse = HttpClient.newHttpClient().send(deployRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			String stringResponse = HttpClientUtils.validateResponse(deployResponse, "text/plain", 200);
			// Success needs both the deployed-application prefix and the context path somewhere in
			// the text.
			if(stringResponse.startsWith("OK - Deployed application at context path ") && stringResponse.contains(contextPath)) {
				long duration = System.currentTimeMillis() - start;
				log.info("Application '"+contextPath+"' deployed successfully to "+url+" in "+duration+" milliseconds ("+new ByteLengthFormat().format(webAppFile.length())+")");
			} else {
				throw new IOException("Deployment failed with status code "+deployResponse.statusCode()+" and unexpected result: "+stringResponse);
			}
		} else {
			throw new IOException("Getting list of apps failed with status code "+response.statusCode()+" and unexpected result: "+response.body());
		}
	}
}
