/*
 * Checks the static helpers of BaseUtil, one group per test: file and directory checks, list and
 * JSON array helpers, proxy settings read from system properties, and JSON schema loading and
 * validation. The proxy test restores the system properties it changes, so the tests stay
 * independent.
 */
package org.calterel.rms.rmsdeployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseUtilTest {

  /**
   * Gives each test a fresh directory that is deleted afterwards.
   */
  @Rule
  public TemporaryFolder tmpFolder = new TemporaryFolder();

  @Test
  public void absoluteFileAndDir() throws Exception {
    final File file = this.tmpFolder.newFile("a.json");
    // Both checks need an absolute path to an existing entry of the right kind; a directory is not
    // a file and a file is not a directory.
    assertTrue(BaseUtil.isAbsoluteFile(file.getAbsolutePath()));
    assertFalse(BaseUtil.isAbsoluteDir(file.getAbsolutePath()));
    assertTrue(BaseUtil.isAbsoluteDir(this.tmpFolder.getRoot().getAbsolutePath()));
    assertFalse(BaseUtil.isAbsoluteFile(this.tmpFolder.getRoot().getAbsolutePath()));
    // Relies on running from the project root, so that the false result on the next line comes
    // from the path being relative, not from the file being absent.
    assertTrue(new File("pom.xml").isFile());
    assertFalse(BaseUtil.isAbsoluteFile("pom.xml"));
    assertFalse(BaseUtil.isAbsoluteFile(file.getAbsolutePath() + ".missing"));
    assertFalse(BaseUtil.isAbsoluteDir(file.getAbsolutePath() + ".missing"));
    // Null gives false rather than an exception.
    assertFalse(BaseUtil.isAbsoluteFile(null));
    assertFalse(BaseUtil.isAbsoluteDir(null));
  }

  @Test
  public void listHelpers() {
    // Parts are joined with the platform separator; one part gets no separator and an empty list
    // gives an empty string.
    assertEquals("a" + File.separator + "b" + File.separator + "c", BaseUtil.makePath(Arrays.asList("a", "b", "c")));
    assertEquals("a", BaseUtil.makePath(Collections.singletonList("a")));
    assertEquals("", BaseUtil.makePath(Collections.emptyList()));

    assertTrue(BaseUtil.startsWithAny("java:x.Y", Arrays.asList("maven:", "java:")));
    assertFalse(BaseUtil.startsWithAny("x.Y", Arrays.asList("maven:", "java:")));
    assertFalse(BaseUtil.startsWithAny("x.Y", Collections.emptyList()));

    // Elements of the wrong type become null in place, so the integer at index 1 yields [a, null,
    // c] instead of an error.
    assertEquals(Arrays.asList("a", null, "c"), BaseUtil.jsonArrayToList(new JsonArray().add("a").add(1).add("c"), String.class));
  }

  @Test
  public void proxyFromSystemProps() {
    // A copy of all system properties is restored in finally so the proxy settings do not leak
    // into other tests.
    final Properties saved = (Properties) System.getProperties().clone();
    try {
      System.setProperty("http.proxyHost", "h1");
      System.setProperty("http.proxyPort", "81");
      System.setProperty("http.nonProxyHosts", "localhost|*.local");
      System.setProperty("https.proxyHost", "h2");
      System.setProperty("https.proxyPort", "82");
      System.setProperty("socksProxyHost", "h3");
      System.setProperty("socksProxyPort", "83");
      final JsonObject proxy = BaseUtil.proxyFromSystemProps();
      assertEquals("h1", proxy.getString("httpProxyHost"));
      assertEquals(Integer.valueOf(81), proxy.getInteger("httpProxyPort"));
      assertEquals("http://h1:81", proxy.getString("httpProxyURL"));
      assertEquals("localhost|*.local", proxy.getString("nonProxyHosts"));
      assertEquals("https://h2:82", proxy.getString("httpsProxyURL"));
      assertEquals(Integer.valueOf(82), proxy.getInteger("httpsProxyPort"));
      assertEquals("socks5://h3:83", proxy.getString("socksProxyURL"));
      assertEquals("h3", proxy.getString("socksProxyHost"));

      // A non-numeric port makes the whole call throw.
      System.setProperty("https.proxyPort", "port");
      assertThrows(NumberFormatException.class, BaseUtil::proxyFromSystemProps);
    }
    finally {
      System.setProperties(saved);
    }
  }

  @Test
  public void schemasValidateData() throws Exception {
    final String schemaStr = IOUtils.resourceToString("/test-schema.json", StandardCharsets.UTF_8);
    final String schemaPath = new File(getClass().getResource("/test-schema.json").toURI()).getAbsolutePath();
    // The same schema is loaded from a string, an absolute file path and a classpath resource, and
    // each must behave alike.
    for (final Schema schema : Arrays.asList(BaseUtil.schemaFromString(schemaStr), BaseUtil.schemaFromFile(schemaPath),
        BaseUtil.schemaFromResource("/test-schema.json"))) {
      // Valid data passes without exception; a wrong type gives ValidationException, while
      // unparseable JSON, in data or schema, gives JSONException.
      BaseUtil.validateData(schema, "{\"identifier\": \"x.Y\"}");
      assertThrows(ValidationException.class, () -> BaseUtil.validateData(schema, "{\"identifier\": 1}"));
      assertThrows(JSONException.class, () -> BaseUtil.validateData(schema, "{\"identifier\""));
    }
    assertThrows(JSONException.class, () -> BaseUtil.schemaFromString("{\"type\""));
  }
}
