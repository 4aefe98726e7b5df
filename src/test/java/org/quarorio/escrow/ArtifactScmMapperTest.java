/*
 * Checks how ArtifactScmMapper picks a url: filename before artifactId, a version-prefix entry
 * before the current url, and null when nothing matches.
 */
package org.quarorio.escrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ArtifactScmMapperTest {

  @Test
  public void mapsFilenameBeforeArtifactIdThenVersionPrefixThenCurrent() {
    ArtifactScmMapper mapper = new ArtifactScmMapper();
    // The artifactId maps to git below, so getting the svn tag proves the filename is looked up
    // first.
    KitArtifact byFilename = Kits.artifact("escrow-legacy-1.0.jar", "quarorio-common", "1.2");
    assertEquals("https://svn.example/repo/legacy/tags/1.0", mapper.mapArtifact(byFilename));
    assertNull(byFilename.getGitUrl());
    KitArtifact git = Kits.artifact("quarorio-common-1.2.jar", "quarorio-common", "1.2");
    assertEquals("https://git.example/quarorio/common.git", mapper.mapArtifact(git));
    assertNull(git.getSvnUrl());
    // The same artifactId gives a svn tag at 3.9.1 and the current git url at 4.0.
    assertEquals("https://svn.example/repo/server/tags/3.9.1", mapper.mapArtifact(Kits.artifact("quarorio-server-3.9.1.jar", "quarorio-server", "3.9.1")));
    assertEquals("https://git.example/quarorio/server.git", mapper.mapArtifact(Kits.artifact("quarorio-server-4.0.jar", "quarorio-server", "4.0")));
    assertNull(mapper.mapArtifact(Kits.artifact("unmapped-1.0.jar", "unmapped", "1.0")));
  }
}
