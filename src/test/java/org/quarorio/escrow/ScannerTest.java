/*
 * Writes small kits into a temporary folder with Kits.jar, scans them with Scanner and compares
 * each artifact's toString by filename: plain jars, a skipped jetty-distribution folder, the
 * choice among pom.properties, wars opened only for org.quarorio, shade records, and a file given
 * as the kit.
 */
package org.quarorio.escrow;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScannerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsPlainJarsAndSkipsJetty() throws Exception {
    File kit = tmp.newFolder("kit");
    // Nested under lib, so the path reads /lib; a jar at the kit root gets an empty path.
    Kits.jar(new File(kit, "lib/commons-lang-2.6.jar"), "commons-lang:commons-lang:2.6");
    // Without pom.properties the group, artifactId and version all read unknown, while the type is
    // still jar.
    Kits.jar(new File(kit, "nometa.jar"), null, "a.txt", "x");
    // Anything under jetty-distribution is not reported, which leaves two results.
    Kits.jar(new File(kit, "jetty-distribution/lib/jetty-9.jar"), "org.eclipse:jetty:9");

    Map<String, String> found = scan(kit);
    assertEquals(2, found.size());
    assertEquals("commons-lang:commons-lang:jar:2.6 commons-lang-2.6.jar in /lib", found.get("commons-lang-2.6.jar"));
    assertEquals("unknown:unknown:jar:unknown nometa.jar in ", found.get("nometa.jar"));
  }

  @Test
  public void picksThePomPropertiesThatTheFilenameNames() throws Exception {
    File kit = tmp.newFolder("kit");
    // The jar holds pom.properties for dep 2.0 and for own 1.0; own wins because the filename
    // own-1.0.jar names it.
    Kits.jar(new File(kit, "own-1.0.jar"), "org.quarorio:dep:2.0",
        "META-INF/maven/org.quarorio/own/pom.properties", "groupId=org.quarorio\nartifactId=own\nversion=1.0");

    assertEquals("org.quarorio:own:jar:1.0 own-1.0.jar in ", scan(kit).get("own-1.0.jar"));
  }

  @Test
  public void opensOwnWarsOnly() throws Exception {
    File kit = tmp.newFolder("kit");
    byte[] inner = FileUtils.readFileToByteArray(Kits.jar(tmp.newFile("inner.jar"), "org.quarorio:inner:2.0"));
    Kits.jar(new File(kit, "own-web-1.0.war"), "org.quarorio:own-web:1.0", "WEB-INF/lib/inner-2.0.jar", inner);
    Kits.jar(new File(kit, "other-web-1.0.war"), "com.other:other-web:1.0", "WEB-INF/lib/hidden-2.0.jar", inner);

    Map<String, String> found = scan(kit);
    // Both wars plus the inner jar of the own war make three; the other group's war is not opened,
    // so hidden-2.0.jar is missing.
    assertEquals(3, found.size());
    assertEquals("org.quarorio:inner:jar:2.0 inner-2.0.jar in own-web-1.0.war#", found.get("inner-2.0.jar"));
  }

  @Test
  public void readsTheShadeRecordOfOwnShadedJars() throws Exception {
    File kit = tmp.newFolder("kit");
    Kits.jar(new File(kit, "own-bundle-1.0.jar"), "org.quarorio:own-bundle:1.0", "META-INF/shade-record.txt",
        "org.quarorio:hidden-lib:jar:4.0:compile\norg.slf4j:slf4j-api:1.7:runtime\nnot a coordinate\n");

    // The bundle plus two record lines; the non-coordinate line is dropped, and each entry gets an
    // artifactId-version.jar name under the bundle's # path.
    Map<String, String> found = scan(kit);
    assertEquals(3, found.size());
    assertEquals("org.quarorio:hidden-lib:jar:4.0 hidden-lib-4.0.jar in own-bundle-1.0.jar#", found.get("hidden-lib-4.0.jar"));
    assertEquals("org.slf4j:slf4j-api:jar:1.7 slf4j-api-1.7.jar in own-bundle-1.0.jar#", found.get("slf4j-api-1.7.jar"));
  }

  @Test(expected = RuntimeException.class)
  public void kitPathThatIsNotAFolderThrows() throws Exception {
    new Scanner().scan(tmp.newFile("kit.jar").getPath());
  }

  private static Map<String, String> scan(File kit) {
    Map<String, String> found = new HashMap<>();
    for (KitArtifact a : new Scanner().scan(kit.getPath())) {
      found.put(a.getFilename(), a.toString());
    }
    return found;
  }
}
