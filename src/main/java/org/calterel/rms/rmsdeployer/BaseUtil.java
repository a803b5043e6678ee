/*
 * Static helpers with no shared state: checks that a path is an existing absolute file or
 * directory, joins path parts, tests string prefixes, turns a Vert.x JsonArray into a typed list,
 * builds a proxy-settings JsonObject from JVM system properties, and loads JSON schemas with the
 * everit library and validates data against them. Schema loading goes from a string, a file or a
 * classpath resource through an org.json JSONObject, and validateData then applies the result.
 */
package org.calterel.rms.rmsdeployer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;

public final class BaseUtil {

  /**
   * Method determines whether {@link String} is path to actual file in filesystem by using checks of
   * {@link File#exists()}, {@link File#isFile()} and @{link {@link File#isAbsolute()}} value.
   *
   * @param srcStr - {@link String} to be verified
   *
   * @return {@link Boolean} stating whether or not {@link String} is absolute path to actual file in filesystem
   */
  public static Boolean isAbsoluteFile(final String srcStr) {
    // A null path returns false instead of reaching the File constructor, which would throw
    // NullPointerException.
    if (null == srcStr) {
      return false;
    }

    final File tmpFile = new File(srcStr);
    if (tmpFile.exists() == false) {
      return false;
    }
    // A relative path that exists, such as "conf/app.json" under the working directory, still
    // yields false.
    return tmpFile.isFile() && tmpFile.isAbsolute();
  }

  /**
   * Method determines whether {@link String} is path to actual directory in filesystem by using checks of
   * {@link File#exists()}, {@link File#isDirectory()} and @{link {@link File#isAbsolute()}} value.
   *
   * @param srcStr - {@link String} to be verified
   *
   * @return {@link Boolean} stating whether or not {@link String} is absolute path to actual directory in filesystem
   */
  public static Boolean isAbsoluteDir(final String srcStr) {
    if (null == srcStr) {
      return false;
    }

    final File tmpFile = new File(srcStr);
    if (tmpFile.exists() == false) {
      return false;
    }
    // Same rule as for files: an existing relative directory yields false.
    return tmpFile.isDirectory() && tmpFile.isAbsolute();
  }

  /**
   * Joins entries with the platform separator and adds none at the start or end, so
   * ["opt","rms","app.jar"] on Unix gives "opt/rms/app.jar" and an empty list gives "". Entries
   * are not normalised, so one already ending in a separator produces a doubled separator.
   */
  public static String makePath(final List<String> pathEntries) {
    final StringBuilder pathBuilder = new StringBuilder();
    final int listLen = pathEntries.size();
    for (int idx = 0; idx < listLen; idx++) {
      if (listLen - 1 == idx) {
        //last element, no separator
        pathBuilder.append(pathEntries.get(idx));
      }
      else {
        pathBuilder.append(pathEntries.get(idx)).append(File.separator);
      }
    }
    return pathBuilder.toString();
  }

  /**
   * Stops at the first matching prefix. An empty list gives false, and an empty prefix matches any
   * source.
   */
  public static Boolean startsWithAny(final String srcString, final List<String> pfxStrEntries) {
    for (Iterator<String> iter = pfxStrEntries.iterator(); iter.hasNext();) {
      if (srcString.startsWith(iter.next())) {
        return true;
      }
    }
    return false;
  }

  public static <T> List<T> jsonArrayToList(final JsonArray jsonArray, final Class<T> cls) {
    final List<T> outList = new ArrayList<>();
    for (final Iterator<Object> iter = jsonArray.iterator(); iter.hasNext();) {
      final Object obj = iter.next();
      // Elements of another type become null placeholders instead of being dropped, so output
      // indexes match input: [1,"a"] with String.class gives [null,"a"].
      outList.add(cls.isInstance(obj) ? cls.cast(obj) : null);
    }
    return outList;
  }

  public static JsonObject proxyFromSystemProps() {
    final JsonObject proxyObject = new JsonObject();
    final Properties sysProps = System.getProperties();

    // Keys for each scheme are added only when both its host and port properties are present. With
    // none set, the result is an empty object.
    if (sysProps.containsKey("http.proxyHost") && sysProps.containsKey("http.proxyPort")) {
      final String proxyHost = sysProps.getProperty("http.proxyHost");
      final String proxyPort = sysProps.getProperty("http.proxyPort");
      final String proxyUrl = "http://" + proxyHost + ":" + proxyPort;

      proxyObject.put("httpProxyHost", proxyHost);
      // A non-numeric port throws NumberFormatException, which aborts the whole method.
      proxyObject.put("httpProxyPort", Integer.valueOf(proxyPort));
      proxyObject.put("httpProxyURL", proxyUrl);
    }

    // Copied as the raw property string, whether or not an HTTP proxy host is set.
    if (sysProps.containsKey("http.nonProxyHosts")) {
      final String nonProxyHosts = sysProps.getProperty("http.nonProxyHosts");
      proxyObject.put("nonProxyHosts", nonProxyHosts);
    }

    if (sysProps.containsKey("https.proxyHost") && sysProps.containsKey("https.proxyPort")) {
      final String proxyHost = sysProps.getProperty("https.proxyHost");
      final String proxyPort = sysProps.getProperty("https.proxyPort");
      final String proxyUrl = "https://" + proxyHost + ":" + proxyPort;

      proxyObject.put("httpsProxyHost", proxyHost);
      proxyObject.put("httpsProxyPort", Integer.valueOf(proxyPort));
      proxyObject.put("httpsProxyURL", proxyUrl);
    }

    if (sysProps.containsKey("socksProxyHost") && sysProps.containsKey("socksProxyPort")) {
      final String proxyHost = sysProps.getProperty("socksProxyHost");
      final String proxyPort = sysProps.getProperty("socksProxyPort");
      final String proxyUrl = "socks5://" + proxyHost + ":" + proxyPort;

      proxyObject.put("socksProxyHost", proxyHost);
      proxyObject.put("socksProxyPort", Integer.valueOf(proxyPort));
      proxyObject.put("socksProxyURL", proxyUrl);
    }

    return proxyObject;
  }

  public static Schema schemaFromString(final String jsonStr) {
    // Input that is not a valid JSON object makes the JSONObject constructor throw JSONException
    // before any schema is loaded.
    final JSONObject schemaObject = new JSONObject(jsonStr);
    return SchemaLoader.load(schemaObject);
  }

  public static Schema schemaFromFile(final String jsonFile) throws IOException {
    final File file = new File(jsonFile);
    // Reads with the JVM default charset, so non-ASCII schema text depends on platform encoding.
    final String jsonStr = FileUtils.readFileToString(file, Charset.defaultCharset());
    final JSONObject schemaObject = new JSONObject(jsonStr);
    return SchemaLoader.load(schemaObject);
  }

  public static Schema schemaFromResource(final String resource) throws IOException {
    // A resource that cannot be found raises IOException.
    final String jsonStr = IOUtils.resourceToString(resource, Charset.defaultCharset());
    final JSONObject schemaObject = new JSONObject(jsonStr);
    return SchemaLoader.load(schemaObject);
  }

  /**
   * Returns normally when the data conforms, and otherwise throws everit's ValidationException.
   * Text that is not a JSON object fails earlier, with JSONException.
   */
  public static void validateData(final Schema jsonSchema, final String jsonStr) throws ValidationException {
    final JSONObject jsonObject = new JSONObject(jsonStr);
    jsonSchema.validate(jsonObject);
  }
}
