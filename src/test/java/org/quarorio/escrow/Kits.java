package org.quarorio.escrow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the small jars and wars the tests scan, and the artifacts they map.
 */
public final class Kits {

  private Kits() {
  }

  /**
   * Writes a zip with a META-INF/ entry and the pom.properties of "groupId:artifactId:version"
   * (none of both when coords is null), then the name and content pairs; a byte[] goes in as it is.
   */
  public static File jar(File file, String coords, Object... entries) throws IOException {
    file.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      if (coords != null) {
        String[] c = coords.split(":");
        out.putNextEntry(new ZipEntry("META-INF/"));
        out.putNextEntry(new ZipEntry("META-INF/maven/" + c[0] + "/" + c[1] + "/pom.properties"));
        out.write(("groupId=" + c[0] + "\nartifactId=" + c[1] + "\nversion=" + c[2] + "\n").getBytes(StandardCharsets.UTF_8));
      }
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry((String) entries[i]));
        Object content = entries[i + 1];
        out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  static KitArtifact artifact(String filename, String artifactId, String version) {
    return new KitArtifact.Builder().filename(filename).artifactId(artifactId).version(version).build();
  }
}
