/*
 * Maps a scanned kit artifact to a source-control URL using a YAML resource that the constructor
 * loads once into the shared mapper field. mapArtifact looks up the artifact's filename first and
 * then its artifactId. An entry's value is either a URL string or a map from version prefixes to
 * URLs with a "current" fallback. The chosen URL is stored on the artifact as a git URL when it
 * ends in ".git" and as an svn URL otherwise.
 */
package org.quarorio.escrow;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class ArtifactScmMapper {

    private Map mapper = null;
    private static final Logger LOG = LoggerFactory.getLogger(ArtifactScmMapper.class);

    /**
     * Fails fast with an unchecked exception when the resource is absent or parses to nothing, so
     * no instance ever holds a null mapper.
     */
    public ArtifactScmMapper() {
        try (InputStream in = getMapping("/artifact-mapping.yaml")) {
            mapper = new Yaml().load(in);
            if (mapper == null) {
                throw new RuntimeException("Unable to load mapping file, got " + mapper);
            }
            LOG.debug("Mapper loaded, keys: " + mapper.size());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private InputStream getMapping(String filename) throws IOException {
        InputStream in = ArtifactScmMapper.class.getResourceAsStream(filename);
        if (in == null) {
            throw new FileNotFoundException("couldn't find " + filename);
        }
        return in;
    }

    public String mapArtifact(KitArtifact a) {
        String url = null;
        // An exact filename key takes precedence over any artifactId entry, and its value is read
        // as a String.
        if (mapper.containsKey(a.getFilename())) {
            LOG.debug(String.format("Mapped file %s to url %s ", a.getFilename(), mapper.get(a.getFilename())));
            url = (String) mapper.get(a.getFilename());
        } else {
            Object node = mapper.get(a.getArtifactId());
            if (node != null) {
                if (node instanceof Map) {
                    Map<String, String> map = (Map<String, String>) node;
                    if (a.getVersion() != null) {
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            // The loop has no break, so every key that prefixes the version
                            // overwrites url and the last match in the map's iteration order wins;
                            // e.g. version 2.5.1 matches both keys 2 and 2.5.
                            if (a.getVersion().startsWith(entry.getKey())) {
                                url = entry.getValue();
                            }
                        }
                    }
                    // Covers a null version as well as a version that no key prefixes.
                    if (url == null) {
                        url = map.get("current");
                    }
                } else {
                    url = (String) node;
                }
            }
        }

        if (url != null) {
            if (url.endsWith(".git")) {
                a.setGitUrl(url);
                LOG.debug(String.format("Mapped artifact %s to git url %s (filename %s)", a.getArtifactId(), a.getGitUrl(), a.getFilename()));
            } else {
                a.setSvnUrl(url);
                LOG.debug(String.format("Mapped artifact %s to svn url %s (filename %s)", a.getArtifactId(), a.getSvnUrl(), a.getFilename()));
            }
        } else {
            LOG.debug(String.format("Mapping FAILED for %s", a.getArtifactId()));
        }
        // The return value is whatever getScmUrl reports after one of the setters above ran, or
        // after neither did when mapping failed.
        return a.getScmUrl();
    }

}
