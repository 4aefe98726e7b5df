/*
 * Walks a kit directory for jar and war files and turns each into a KitArtifact whose Maven
 * coordinates come from the pom.properties inside its META-INF, defaulting to "unknown". For
 * Terracotta artifacts, wars are unpacked and every nested jar is read the same way. Shaded jars
 * are unpacked so that each line of their shade-record.txt yields one artifact per bundled
 * dependency. Every extracted directory is made by createTempDir and recorded in tempDirs, and
 * scan deletes them all in its finally block, so scan must be the entry point that drives the
 * private helpers.
 */
package org.quarorio.escrow;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipUtil;

public class Scanner {

  private static final String UNKNOWN = "unknown";
  /**
   * Groups: 1 groupId, 2 artifactId, 4 optional and possibly empty extension, 6 optional
   * classifier, 7 version; g:a:jar:1.0 gives g, a, jar and 1.0, while g:a:1.0 leaves group 4 null,
   * and no part may hold a space or colon.
   */
  private static final Pattern MAVEN_COORDS_REGX = Pattern.compile("([^: ]+):([^: ]+)(:([^: ]*)(:([^: ]+))?)?:([^: ]+)");
  private static final Logger LOG = LoggerFactory.getLogger(Scanner.class);

  /**
   * Every temp directory created during a scan, deleted by scan once it finishes.
   */
  private final List<File> tempDirs = new ArrayList<>();

  /**
   * Take a file (jar or war), and parse its META-INF folder
   * to grab the maven coordinates
   *
   * @param zipFile  Jar or War
   */
  private KitArtifact createArtifact(File zipFile, String relativePath) throws Exception {
    // Every coordinate starts as unknown, so callers still get an artifact when META-INF or
    // pom.properties is absent.
    KitArtifact artifact = new KitArtifact();
    artifact.setRelativePath(relativePath);
    artifact.setArtifactId(UNKNOWN);
    artifact.setGroupId(UNKNOWN);
    artifact.setVersion(UNKNOWN);
    artifact.setFilename(zipFile.getName());
    String artifactFilename = zipFile.getName();
    // Type is the text after the last dot, e.g. app.war gives war; a name with no dot gives the
    // whole name, since lastIndexOf returns -1.
    artifact.setType(artifactFilename.substring(artifactFilename.lastIndexOf(".") + 1));

    File metaDir = unpackMetaInfDir(zipFile);
    try {
      if (metaDir == null) {
        LOG.debug("META-INF dir wasn't found in {}", zipFile);
        return artifact;
      }

      // A shade-record.txt at any depth under META-INF marks the artifact as shaded, which later
      // makes scan unpack the whole jar.
      Collection<File> shadeRecords = FileUtils.listFiles(metaDir, new IOFileFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.equals("shade-record.txt");
        }

        @Override
        public boolean accept(File file) {
          return file.getName().equals("shade-record.txt");
        }
      }, TrueFileFilter.INSTANCE);

      if (shadeRecords.size() > 0) {
        artifact.setShaded(true);
      }


      Collection<File> pomPropertiesFiles = FileUtils.listFiles(metaDir, new IOFileFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.equals("pom.properties");
        }

        @Override
        public boolean accept(File file) {
          return file.getName().equals("pom.properties");
        }
      }, TrueFileFilter.INSTANCE);

      if (pomPropertiesFiles.size() == 0) {
        LOG.debug("Couldn't find pom.properties in {}", zipFile);
        return artifact;
      }

      String artifactId = null;
      String version = null;
      String groupId = null;
      Properties pomProps = new Properties();
      File pomPropertiesFile;

      // With a single pom.properties its values are taken as they are, even when a key is missing
      // and getProperty yields null.
      if (pomPropertiesFiles.size() == 1) {
        pomPropertiesFile = pomPropertiesFiles.iterator().next();
        try (FileReader reader = new FileReader(pomPropertiesFile)) {
          pomProps.load(reader);
        }
        artifactId = pomProps.getProperty("artifactId");
        version = pomProps.getProperty("version");
        groupId = pomProps.getProperty("groupId");
        artifact.setArtifactId(artifactId);
        artifact.setGroupId(groupId);
        artifact.setVersion(version);
        return artifact;
      } else {

        // With several pom.properties, the first whose artifactId-version prefixes the filename
        // wins, e.g. foo and 1.2 match foo-1.2.jar; if none match, the coordinates stay unknown.
        for (Iterator<File> pomPropertiesIterator = pomPropertiesFiles.iterator(); pomPropertiesIterator.hasNext(); ) {
          pomPropertiesFile = pomPropertiesIterator.next();
          try (FileReader reader = new FileReader(pomPropertiesFile)) {
            pomProps.load(reader);
          }
          artifactId = pomProps.getProperty("artifactId");
          version = pomProps.getProperty("version");
          groupId = pomProps.getProperty("groupId");
          String guessFilename = artifactId + "-" + version;
          if (artifactFilename.startsWith(guessFilename)) {
            artifact.setArtifactId(artifactId);
            artifact.setGroupId(groupId);
            artifact.setVersion(version);
            break;
          }
        }
      }

      return artifact;
    } finally {
      // Removes only the extracted META-INF; its parent temp directory is left for scan's cleanup.
      FileUtils.deleteQuietly(metaDir);
    }
  }

  private File unpackMetaInfDir(File zipFile) throws IOException {
    String prefix = "META-INF";
    // Returning null before any temp directory is made is how createArtifact learns the archive
    // has no metadata.
    if (!ZipUtil.containsEntry(zipFile, prefix)) {
      LOG.debug("Coudln't find entry META-INF");
      return null;
    }

    File tempDir = createTempDir(zipFile.getName());
    ZipUtil.unpack(zipFile, tempDir, new NameMapper() {
      @Override
      public String map(String name) {
        // A null name makes the unpack skip that entry, so only META-INF content is written to
        // disk.
        return name.startsWith(prefix) ? name : null;
      }
    });

    return new File(tempDir, prefix);
  }

  private File unpackZip(File zipFile) throws IOException {
    File tempDir = createTempDir(zipFile.getName());
    ZipUtil.unpack(zipFile, tempDir);
    return tempDir;
  }

  private File createTempDir(final String tmpName) throws IOException {
    // Reserves a unique name by creating a temp file, then replaces it with a directory of the
    // same name; if mkdirs fails an IOException is raised.
    final File tempDir = File.createTempFile(tmpName, "temp");
    tempDir.delete();
    if(!tempDir.mkdirs()) {
      throw new IOException("Failed to create temp dir: " + tempDir);
    }

    tempDirs.add(tempDir);
    return tempDir;
  }

  private Set<KitArtifact> scanWar(File warFile) throws IOException {
    LOG.info("Scanning {}", warFile);
    Set<KitArtifact> result = new LinkedHashSet<KitArtifact>();
    final File tempDir = unpackZip(warFile);

    Iterator<File> iterator = FileUtils.iterateFiles(tempDir, new String[] {"jar"}, true);
    while (iterator.hasNext()) {
      File jarFile = iterator.next();
      // Every nested jar gets the war's name plus # as its location, not its path inside the war.
      String relativePath = warFile.getName() + "#";
      LOG.debug("Scanning file {}", relativePath);
      try {
        KitArtifact artifact = createArtifact(jarFile, relativePath);
        result.add(artifact);
      } catch (Exception e) {
        LOG.error("Error parsing this file {}", relativePath, e);
      }
    }

    return result;
  }

  /**
   * Shaded jars carry their dependencies inside, we need to unpack the jar and read the shade-record
   * to grab the shaded dependencies
   */
  private Set<KitArtifact> scanShadedJar(File jarFile) throws IOException {
    LOG.info("Scanning {}", jarFile);
    Set<KitArtifact> result = new LinkedHashSet<>();
    final File zipDir = unpackZip(jarFile);

    Collection<File> shadeRecords = FileUtils.listFiles(zipDir, new IOFileFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.equals("shade-record.txt");
      }

      @Override
      public boolean accept(File file) {
        return file.getName().equals("shade-record.txt");
      }
    }, TrueFileFilter.INSTANCE);

    // Records are read from the fully unpacked jar, and the jar's own name plus # becomes each
    // dependency's location.
    for (File shadeRecord : shadeRecords) {
      result.addAll(createArtifactsFromShadeRecord(shadeRecord, jarFile.getName()));
    }

    return result;
  }

  private Set<KitArtifact> createArtifactsFromShadeRecord(File shadeRecord, String relativePath) throws IOException {
    Set<KitArtifact> result = new LinkedHashSet<>();
    List<String> lines = FileUtils.readLines(shadeRecord);
    String groupId;
    String artifactId;
    String extension;
    String version;

    for (String line: lines) {

      // A trailing compile, runtime or provided scope is removed from each trimmed line before
      // matching, and lines that still don't match are skipped.
      Matcher m = MAVEN_COORDS_REGX.matcher(removeScope(line.trim()));
      if (m.matches()) {
        groupId = m.group(1);
        artifactId = m.group(2);
        extension = valueOrDefault(m.group(4), "jar");
        version = m.group(7);

        // The filename is rebuilt as artifactId-version.extension, e.g. lib-1.0.jar, so a
        // classifier in group 6 is not part of it.
        result.add(new KitArtifact.Builder().artifactId(artifactId).groupId(groupId).version(version).type(extension)
                .relativePath(relativePath + "#").filename(artifactId + "-" + version + "." + extension).build());

      }

    }
    return result;

  }

  private static String valueOrDefault(String value, String defaultValue) {
    // An empty string yields the default as well as null, which covers an extension group that
    // matched nothing.
    return (value != null && value.length() > 0) ? value : defaultValue;
  }

  /**
   * Removes the scope of the maven coordinate format, for examples it transforms org.quarorio:hibernate-common:jar:2.5.1:compile into: org.quarorio:hibernate-common:jar:2.5.1
   */
  private static String removeScope(String coords) {
    if (coords.endsWith(":compile")) {
      return coords.substring(0, coords.length() - ":compile".length());
    } else if (coords.endsWith(":runtime")) {
      return coords.substring(0, coords.length() - ":runtime".length());
    } else if (coords.endsWith(":provided")) {
      return coords.substring(0, coords.length() - ":provided".length());
    }
    return coords;
  }

  /**
   * Scan a directory (Terracotta kit) for its artifacts
   */
  public Set<KitArtifact> scan(String kitPath) {

    try {
      Set<KitArtifact> result = new LinkedHashSet<>();
      File kitFile = new File(kitPath);

      LOG.info("Scanning {}", kitPath);
      if (!kitFile.isDirectory()) {
        throw new RuntimeException(kitPath + " is not a directory");
      }

      // Recurses into all subdirectories and picks files by the jar and war extensions only.
      Iterator<File> iterator = FileUtils.iterateFiles(kitFile, new String[]{"jar", "war"}, true);
      while (iterator.hasNext()) {
        File file = iterator.next();
        //do not scan Jetty files
        if (file.getAbsolutePath().contains("jetty-distribution")) {
          continue;
        }

        LOG.debug("Scanning file {}", file);
        // The location is the parent directory with the kit path removed, e.g. kit /k and file
        // /k/lib/x.jar give /lib; a file directly in the kit gives an empty string.
        String relativePath = file.getParentFile().getAbsolutePath().replace(kitFile.getAbsolutePath(), "");
        try {
          KitArtifact artifact = createArtifact(file, relativePath);
          result.add(artifact);

          // Only Terracotta artifacts are opened further, and the war check comes first, so a
          // shaded war is handled as a war.
          if (artifact.isTerracottaArtifact()) {
            if (artifact.getType().equals("war")) {
              //war artifacts are a little special, as they have jars inside
              result.addAll(scanWar(file));
            } else if (artifact.isShaded()) {
              //shaded jars carry their dependencies inside
              result.addAll(scanShadedJar(file));
            }
          }

        } catch (Exception e) {
          // One unreadable file is logged and the loop moves on, so the remaining files still
          // reach the result.
          LOG.error("Error parsing this file {}", file, e);
        }

        LOG.debug("Result is now " + result);
      }
      return result;
    } finally {

      // Runs even when scan throws, e.g. for a path that is not a directory, so extracted
      // directories are removed in every case.
      for (File tempDir: tempDirs) {
        FileUtils.deleteQuietly(tempDir);
      }

    }
  }

}
