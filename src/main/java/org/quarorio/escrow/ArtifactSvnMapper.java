/*
 * Looks up a URL for a kit artifact in a properties resource read once at construction: an entry
 * keyed by the exact filename wins, else an artifact-id entry gives a prefix that the version
 * completes.
 */
package org.quarorio.escrow;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ArtifactSvnMapper {

    private final Properties mapper = new Properties();

    public ArtifactSvnMapper() {
        // A missing resource or a read error becomes an unchecked exception, so no instance is
        // created with an empty mapping.
        try (InputStream in = ArtifactSvnMapper.class.getResourceAsStream("/artifact-svn-mapping.properties")) {
            if (in == null) {
                throw new FileNotFoundException("couldn't find /artifact-svn-mapping.properties");
            }
            this.mapper.load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String mapArtifact(KitArtifact artifact) {
        final String url = this.mapper.getProperty(artifact.getFilename());
        if (url != null) {
            return url;
        } else {
            // fall back to a URL prefix keyed by artifact id, completed with the version
            final String urlPrefix = this.mapper.getProperty(artifact.getArtifactId());
            if (urlPrefix != null) {
                return urlPrefix + artifact.getVersion();
            }
        }

        // Reached when neither key has an entry.
        return null;
    }

}
