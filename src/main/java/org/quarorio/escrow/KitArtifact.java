package org.quarorio.escrow;

/**
 * A jar or war found in a kit, with its Maven coordinates and, for the project's own artifacts,
 * the SCM url the mapper found (git or svn, only one is set).
 */
public class KitArtifact {

  private static final String OWN_GROUP = "org.quarorio";

  private String filename;
  private String groupId;
  private String artifactId;
  private String version;
  private String type;
  private String relativePath;
  private String svnUrl;
  private String gitUrl;
  private boolean shaded;

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public void setArtifactId(String artifactId) {
    this.artifactId = artifactId;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getRelativePath() {
    return relativePath;
  }

  public void setRelativePath(String relativePath) {
    this.relativePath = relativePath;
  }

  public String getSvnUrl() {
    return svnUrl;
  }

  public void setSvnUrl(String svnUrl) {
    this.svnUrl = svnUrl;
  }

  public String getGitUrl() {
    return gitUrl;
  }

  public void setGitUrl(String gitUrl) {
    this.gitUrl = gitUrl;
  }

  public boolean isShaded() {
    return shaded;
  }

  public void setShaded(boolean shaded) {
    this.shaded = shaded;
  }

  /**
   * The url the mapper set, git or svn, or null when the artifact is unmapped.
   */
  public String getScmUrl() {
    return gitUrl != null ? gitUrl : svnUrl;
  }

  /**
   * The project's own artifacts are those of the org.quarorio group; an "unknown" group is third
   * party.
   */
  public boolean isTerracottaArtifact() {
    return groupId != null && groupId.startsWith(OWN_GROUP);
  }

  @Override
  public String toString() {
    String line = groupId + ":" + artifactId + ":" + type + ":" + version + " " + filename + " in " + relativePath;
    return getScmUrl() == null ? line : line + " -> " + getScmUrl();
  }

  public static class Builder {

    private final KitArtifact artifact = new KitArtifact();

    public Builder artifactId(String artifactId) {
      artifact.setArtifactId(artifactId);
      return this;
    }

    public Builder groupId(String groupId) {
      artifact.setGroupId(groupId);
      return this;
    }

    public Builder version(String version) {
      artifact.setVersion(version);
      return this;
    }

    public Builder type(String type) {
      artifact.setType(type);
      return this;
    }

    public Builder relativePath(String relativePath) {
      artifact.setRelativePath(relativePath);
      return this;
    }

    public Builder filename(String filename) {
      artifact.setFilename(filename);
      return this;
    }

    public KitArtifact build() {
      return artifact;
    }
  }
}
