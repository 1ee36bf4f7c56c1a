package com.nortetix.deployment;

import com.nortetix.format.FlexibleDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * A set of code for pulling in information that is detailed on a per-deployment basis, such as the site name, version, etc
 * <p/>
 * In creating a new website, you need a file, included in your WEB-INF/classes directory (we recommend your src/main/resoures directory) entitled deployment.properties.  The contents of the properties file should look something like the following:
 * <p/>
 * name = The Name of Your Website
 * shortName = Short Name of Site
 * majorVersion = 2 (this is an optional parameter)
 * version = 2.05 (what version is this site on)
 * majorReleaseDate = 04/01/2015 (what date was the major version of the site released) (MM/dd/yyyy)
 * commitDate = (what date was the last version checked in by) (yyyy-MM-dd) or ANY SVN Date formatted string
 * productCode = the product code this deployment is for
 * revision = (this should be set automatically by SVN as $Revision$ as long as SVN keywords are set to Date and Revision)
 * showOldStoreLinks = true if this site should show links with old store names
 * maintenance = true if a maintenance version
 * forgotPasswordPageTitle(optional) = Forgot Password title for this site
 * <p/>
 */
@SuppressWarnings({"UtilityClass"})
public class DeploymentInfo implements Serializable {
   // Serialized form is just the loaded Properties; the logger and the shared instance are static,
   // so they are not part of it.
   private static final long serialVersionUID = 1L;

   private static final Logger log =
      Logger.getLogger(DeploymentInfo.class.getName());

   private final Properties props;
   // Created lazily by the first getApplicationInstance call and then returned to every later
   // caller for as long as this class stays loaded.
   private static DeploymentInfo appInstance = null;

   /**
    * Configures the info for the application based on the information found in the props file
    * @throws IllegalStateException if this is called and no deployment information exists for the current
    * application
    */
   private DeploymentInfo() throws IllegalStateException {
      this(DeploymentInfo.class.getClassLoader());
   }

   // Looks at the loader root first, then under WEB-INF/classes, so one file serves both a plain
   // classpath and a loader that sees the web-app layout. Read failures are rethrown unchecked so
   // callers need not handle IOException.
   private DeploymentInfo(final ClassLoader classLoader) throws IllegalStateException {
      try {
         props = new Properties();
         InputStream propertyStream = classLoader.getResourceAsStream("deployment.properties");
         if (propertyStream == null) {
            // ok, it wasn't in the root directory.  Try again in WEB-INF/classes.
            propertyStream = classLoader.getResourceAsStream("WEB-INF/classes/deployment.properties");
         }
         // Neither location had the file.
         if (propertyStream == null) {
            throw new IllegalStateException("You must have a deployment.properties file at the root" +
                                            " of your class loader in order to use the no-arg constructor");
         }
         loadFromStream(propertyStream);
      } catch (IOException e) {
         throw new RuntimeException("Error while reading deployment.properties", e);
      }

   }

   // Reads the whole stream and always closes it, even when loading fails, so callers must not
   // reuse the stream afterwards.
   public DeploymentInfo(InputStream propertyStream) throws IOException {

      props = new Properties();

      loadFromStream(propertyStream);
   }


   /**
    * Retrieves the deployment info for the application
    * @return the application-specific instance
    * @throws IllegalStateException if this is called and no deployment information exists for the current
    * application
    */
   public static DeploymentInfo getApplicationInstance() throws IllegalStateException {
      return getApplicationInstance(DeploymentInfo.class.getClassLoader());
   }

   // Only the first call's loader is used; later calls return the cached instance whatever loader
   // they pass.
   public static DeploymentInfo getApplicationInstance(ClassLoader classLoader) throws IllegalStateException {
      if (appInstance == null) {
         appInstance = new DeploymentInfo(classLoader);
      }
      return appInstance;
   }


   /**
    * Creates an instance of the deployment info for the specified class.  We expect to find this file
    * at the <b>root</b> of the classpath.
    *
    * @param whichClass - the class used to pull the properties
    * @return deployment file
    */
   public static DeploymentInfo getForClass(final Class<?> whichClass) throws IllegalStateException {
      // The leading slash makes the lookup start at the classpath root instead of the package of
      // whichClass.
      InputStream stream = whichClass.getResourceAsStream("/deployment.properties");
      if (stream == null) {
         throw new IllegalStateException("There is no deployment.properties file at the root of the classpath for "
                                         + whichClass + ". The root URL is " + whichClass.getResource("/"));
      }
      // The constructor already closes the stream; closing it again in the finally has no effect
      // on a closed stream.
      try {
         try {
            return new DeploymentInfo(stream);
         } finally {
            stream.close();
         }
      } catch (IOException e) {
         throw new RuntimeException("Error while reading deployment.properties", e);
      }
   }

   // Closing in the finally means every constructor path releases the stream, whether
   // Properties.load succeeds or throws.
   private void loadFromStream(final InputStream propertyStream) throws IOException {
      try {
         props.load(propertyStream);
      } finally {
         propertyStream.close();
      }
   }

   /**
    * Gets the name for this site
    *
    * @return The name
    */
   public String getName() {
      return props.getProperty("name", null);

   }

   /**
    * Gets the short name for this site
    *
    * @return the short name
    */
   public String getShortName() {
      // Falls back to name, so this is null only when both properties are missing.
      return props.getProperty("shortName", getName());
   }

   /**
    * Gets the version for this site
    *
    * @return The version
    */
   public String getVersion() {
      return props.getProperty("version", "0.00");
   }

   /**
    * Is this a maintenance version or not?
    * @return <code>true</code> if this is a maintenance version of the code; <code>false</code> otherwise (major version)
    */
   public boolean isMaintenance() {
      // Only "true" in any letter case yields true; a misspelt value reads as false.
      return Boolean.parseBoolean(props.getProperty("maintenance", "false"));
   }

   /**
    * What is the native store number of this deployment
    *
    * @return The store number
    */
   public short getStoreNumber() {
      final String storeNumberString = props.getProperty("storeNumber");
      if (storeNumberString == null) {
         throw new IllegalStateException("storeNumber is not set in the deployment.properties file");
      }
      // Values outside -32768..32767 or not numeric throw NumberFormatException.
      return Short.parseShort(storeNumberString);
   }

   /**
    * Gets the actual build number for this deployment
    *
    * @return The deployment build
    */
   public String getBuild() {//we should get the build number from svn
      // Expects an expanded SVN keyword such as "$Revision: 1234 $": dropping the dollars and the
      // prefix leaves "1234". An unexpanded "$Revision$" or a missing property gives "Unknown".
      String revision = props.getProperty("revision");
      if (revision != null && revision.startsWith("$Revision: ")) {
         revision = revision.replace("$", "")
                            .substring("Revision: ".length())
                            .trim();
      } else {
         revision = "Unknown";
      }
      return revision;
   }

   /**
    * Returns the date of the last commit as a <tt>Date</tt> object or <tt>null</tt> if it cannot be determined
    * @return a date object
    */
   public @Nullable Date getCommitDate() {
      // The zoned timestamp pattern is tried first, then the date-only one; whichever parses first
      // wins.
      final DateFormat df = new FlexibleDateFormat("yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd");
      final String commitDateString = getCommitDateString();
      if (commitDateString == null) {
         return null;
      }
      try {
         return df.parse(commitDateString);
      } catch (ParseException e) {
         log.log(Level.WARNING, "Could not parse date format: " + commitDateString, e);
         return null;
      }
   }

   /**
    * Return the date from SVN of the last commit
    *
    * @return The Commit date
    */
   private String getCommitDateString() {
      // A missing property becomes "Unknown", which no pattern parses, so getCommitDate logs a
      // warning and returns null. An expanded keyword keeps only the text before its parenthesised
      // readable part, leaving the zoned timestamp; one without "(" yields null. Any other text is
      // passed through unchanged.
      String dateString = props.getProperty("commitDate");

      if (dateString == null) {
         dateString = "Unknown";
      } else if (dateString.startsWith("$Date: ")) {
         dateString = dateString
            .replace("$", "")
            .substring("Date: ".length());

         int index = dateString.indexOf("(");

         if (index == -1) {
            dateString = null;
         } else {
            dateString = dateString.substring(0, index);
         }
      }
      return dateString;
   }

   /**
    * Gets the release date for this deployment.
    * <b>NOTE:</b> This should be the release date of the major version, in other words the major release date
    * <b>NOT</b> the date that this deployment was created
    * @return the release date
    */
   public Date getMajorReleaseDate() {
      final String dateString =
         props.getProperty("majorReleaseDate", null);
      if (dateString == null) {
         return null;
      }

      // SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls into the
      // next year instead of failing. Unparseable text is logged and yields null.
      final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
      try {
         return df.parse(dateString);
      } catch (ParseException e) {
         log.log(Level.SEVERE, "couldn't parse deployment date string.");
      }
      return null;
   }

   /**
    * Gets the product code of the deployed product.
    *
    * @return The product code
    */
   public String getProductCode() {
      return props.getProperty("productCode", null);
   }

   /**
    * Gets the (fully qualified) name for this site
    *
    * @return the full name
    */
   public String getFullyQualifiedName() {
      return props.getProperty("fullyQualifiedName", null);
   }

   /**
    * Gets the url of the project online.
    *
    * @return The URL
    */
   public String getURL() {
      String url = props.getProperty("url");

      // Same keyword handling as getBuild, for an expanded "$HeadURL: ... $"; anything else gives
      // "Unknown URL".
      if (url != null && url.startsWith("$HeadURL: ")) {
         url = url.replace("$", "")
                  .substring("HeadURL: ".length())
                  .trim();
      } else {
         url = "Unknown URL";
      }

      return url;
   }

   /**
    * Gets the installer image URL for the installer portion of the application.  This is used for multi-page installers.
    * @return a URL to an image or <code>null</code> if there is no image that can be determined
    */
   public URL getInstallerImageURL() {
      // A malformed value is treated as a configuration error and thrown unchecked instead of
      // being reported as null.
      String urlString = props.getProperty("installerImageURL");
      if (urlString == null) {
         return null;
      } else {
         try {
            return new URL(urlString);
         } catch (MalformedURLException e) {
            throw new RuntimeException(urlString + " is not a valid URL. Check the deployment.properties file and correct this.", e);
         }
      }

   }

   /**
    * Returns the major version or <code>null</code> if it isn't set.  Note that the existing application may not return this at all.
    * @return the major version
    */
   public  Byte getMajorVersion() {
      final String majorVersion = props.getProperty("majorVersion", null);
      if (majorVersion == null) {
         return null;
      } else {
         // Values outside -128..127 or not numeric throw NumberFormatException.
         return Byte.valueOf(majorVersion);
      }
   }

   /**
    * Gets the minimum major version of software.  This can default to zero.
    * @return the minimum supported version of the software
    */
   public byte getMinimumMajorVersion() {
      final String minimumMajorVersion = props.getProperty("minimumMajorVersion", null);
      if (minimumMajorVersion == null) {
         return 0;
      } else {
         return Byte.parseByte(minimumMajorVersion);
      }
   }



   /**
    * Obtain some other kind of property
    * @param key - property
    * @param defaultValue - default value for prop
    * @return the property value
    */
   public String getProperty(String key, String defaultValue) {
      return props.getProperty(key, defaultValue);
   }

   /**
    * Obtains a summary of the current deployment.
    * @return the summary
    */
   public String getSummary() {
      final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

      final Date commitDate = getCommitDate();

      return getName() + " " + getVersion() + ", commit date " +
             (commitDate == null ? "" : " (" + df.format(commitDate) + ")");
   }

   /**
    * Gets the date on which we need to check for licensing
    * @return the date
    */
   public Date getLicenseCutoffDate() {
      // Maintenance builds use the commit date; major releases use majorReleaseDate and fall back
      // to the commit date when it is missing or unparseable. The result is null when neither date
      // is available.
      if (isMaintenance()) {
         return getCommitDate();
      } else {
         final Date majorReleaseDate = getMajorReleaseDate();
         if (majorReleaseDate == null) {
            log.log(Level.SEVERE, "Unable to parse major release date, will use commit date instead");
            return getCommitDate();
         } else {
            return majorReleaseDate;
         }
      }
   }
}
