/*
 * Checks that ArtifactSvnMapper maps by filename first, else by an artifactId prefix plus the
 * version, and returns null otherwise.
 */
package org.quarorio.escrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ArtifactSvnMapperTest {

  @Test
  public void mapsFilenameThenArtifactIdPrefixPlusVersion() {
    ArtifactSvnMapper mapper = new ArtifactSvnMapper();
    assertEquals("https://svn.example/repo/legacy/tags/1.0", mapper.mapArtifact(Kits.artifact("escrow-legacy-1.0.jar", "escrow-legacy", "1.0")));
    // Version 4.0 ends this tag as server-4.0.
    assertEquals("https://svn.example/repo/server/tags/server-4.0", mapper.mapArtifact(Kits.artifact("quarorio-server-4.0.jar", "quarorio-server", "4.0")));
    assertNull(mapper.mapArtifact(Kits.artifact("unmapped-1.0.jar", "unmapped", "1.0")));
  }
}
