/*
 * Implements a Maven goal that can run without a project. It scans the kit directory given by
 * kitPath and maps each Terracotta artifact to an svn or git URL. It then prints the artifacts to
 * standard output, optionally rejects SNAPSHOT artifacts in a release, and writes one line per
 * mapped artifact to outputFileName. outputSVNCommandFile reads the URLs that retrieveScmUrl
 * stores on each artifact, so mapping must come first. Artifacts left without a URL fail the goal
 * unless failOnMissingMappings is false; the pom lookup made for them only adds a hint to the log.
 */
package org.quarorio.maven.plugins;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.model.Model;
import org.apache.maven.model.Scm;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.apache.maven.repository.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.quarorio.escrow.ArtifactScmMapper;
import org.quarorio.escrow.KitArtifact;
import org.quarorio.escrow.Scanner;

/**
 * Scan a Terracotta kit for its artifacts and map the Terracotta ones
 * to their SCM urls
 */
@Mojo(name = "scan", requiresProject = false)
public class EscrowMojo extends AbstractMojo {

    @Component
    private MavenProjectBuilder projectBuilder;

    @Component
    private MavenProject project;

    @Parameter(required = true, readonly = true, defaultValue = "${localRepository}")
    private ArtifactRepository localRepository;

    @Parameter(required = true, readonly = true, defaultValue = "${repositorySystemSession}")
    private RepositorySystemSession session;

    @Component
    private RepositorySystem system;

    @Parameter(defaultValue = "${project.remoteArtifactRepositories}")
    private List<ArtifactRepository> remoteRepositories;

    @Parameter(required = true, property = "kitPath")
    private String kitPath;

    @Parameter(required = true, property = "outputFileName", defaultValue = "terracotta-artifacts-scm-urls.txt")
    private String outputFileName = "terracotta-artifacts-scm-urls.txt";

    /**
     * Has no user property, so it can only be switched on in plugin configuration.
     */
    @Parameter(required = false, defaultValue = "false")
    private boolean checkSnapshot;

    @Parameter(required = false, defaultValue = "false", property = "skipEscrowScan")
    private boolean skipEscrowScan;

    /**
     * The initializer matches the default, so the field is true even when nothing injects it.
     */
    @Parameter(required = false, defaultValue = "true", property = "failOnMissingMappings")
    private boolean failOnMissingMappings = true;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // Returning here happens before the kit is scanned, so no output file is written.
        if (skipEscrowScan) {
            getLog().info("skipEscrowScan is true, skipping");
            return;
        }

        Scanner scanner = new Scanner();
        Set<KitArtifact> result = scanner.scan(kitPath);
        retrieveScmUrl(result);
        print(result);
        verifyNoSnapshot(result);

        // The file is written even when some mappings are missing; only afterwards does a false
        // result fail the goal, and only when failOnMissingMappings is true.
        boolean success = outputSVNCommandFile(result);
        if (!success && failOnMissingMappings) {
            throw new MojoFailureException("Unknown artifacts found in path, please update this plugin with new mappings, see https://svn.example/repo/internal/infrastructure/escrow-maven-plugin/");
        }
    }

    /**
     * THIS METHOD SHOULD BE RUN AFTER THE KIT HAS BEEN GENERATED
     * <p/>
     * For Terracotta artifacts, we need to identify the SCM info (svn or git url)
     *
     * @param result list of artifacts
     */
    private void retrieveScmUrl(Set<KitArtifact> result) {
        // One mapper serves the whole set, so the YAML resource is loaded once; a missing resource
        // throws unchecked out of execute.
        ArtifactScmMapper mapper = new ArtifactScmMapper();
        for (KitArtifact jar : result) {
            // Third-party artifacts are left unmapped.
            if (jar.isTerracottaArtifact()) {
                mapper.mapArtifact(jar);
            }
        }
    }

    /**
     * Look at the pom.xml of this artifact and see if the SCM info exists
     */
    protected String getSvnUrlFromMavenPom(Artifact a) {

        try {
            // Resolves the artifact's pom through the remote and local repositories so its
            // developerConnection can be read.
            MavenProject mavenProject = projectBuilder.buildFromRepository(a, remoteRepositories, localRepository);

            Model pom = mavenProject.getModel();
            Scm scm = pom.getScm();
            if (scm == null) {
                return null;
            }

            String devUrl = scm.getDeveloperConnection();
            if (devUrl == null) {
                return null;
            }

            // Only the svn prefix is stripped: scm:svn:x gives x, while a git or other connection
            // string comes back unchanged.
            if (!devUrl.startsWith("scm:svn:")) {
                return devUrl;
            }

            return devUrl.substring("scm:svn:".length());

        } catch (ProjectBuildingException e) {
            // A pom that cannot be built is logged and treated like one without SCM info.
            getLog().error("Failed to parse scm from artifact " + a, e);
        }

        return null;
    }

    private static void print(Set<KitArtifact> list) {
        // Writes straight to standard output, not the Maven log, listing third-party artifacts
        // before Terracotta ones.
        System.out.println("\n** Third party artifacts:");
        for (KitArtifact a : list) {
            if (!a.isTerracottaArtifact()) {
                System.out.println(a.toString());
            }
        }
        System.out.println("\n** Terracotta artifacts:");
        for (KitArtifact a : list) {
            if (a.isTerracottaArtifact()) {
                System.out.println(a.toString());
            }
        }
    }

    private void verifyNoSnapshot(Set<KitArtifact> list) throws MojoExecutionException {
        // The check runs only when it is enabled, a project is present, and that project's own
        // version is not a SNAPSHOT.
        if (!checkSnapshot || project == null || project.getVersion().contains("SNAPSHOT")) {
            return;
        }

        getLog().info("Checking for SNAPSHOTs in release kit...");
        for (KitArtifact a : list) {
            // Only Terracotta artifacts are checked, by filename; the first hit throws, stopping
            // the goal before the output file is written.
            if (a.isTerracottaArtifact() && (a.getFilename().contains("SNAPSHOT"))) {
                throw new MojoExecutionException("SNAPSHOT found in release kit: " + a.getFilename() + " found in " + a.getRelativePath());
            }
        }
        getLog().info("No SNAPSHOT found!");
    }

    /**
     * Writes one line per mapped artifact: "gitUrl version" for git, or "svnUrl name-tag" for svn
     * tags. The HashSet drops duplicate lines and gives no line order. Returns false if any
     * artifact had no URL, and throws if the file cannot be written.
     */
    private boolean outputSVNCommandFile(Set<KitArtifact> list) throws MojoExecutionException {
        boolean success = true;
        // Greedy matching makes group 1 the path segment just before the last /tags/ and group 2
        // everything after it, e.g. repo/proj/tags/1.0 gives proj and 1.0, written as proj-1.0.
        Pattern patternForTag = Pattern.compile(".+/(.+)/tags/(.+)");
        Set<String> urls = new HashSet<>();
        for (KitArtifact a : list) {
            if (a.isTerracottaArtifact()) {
                String url = null;
                if (a.getSvnUrl() != null) {
                    url = a.getScmUrl();
                } else if (a.getGitUrl() != null) {
                    // Git entries need no tag parsing; the artifact's version is written next to
                    // the URL.
                    urls.add(a.getScmUrl() + " " + a.getVersion());
                    continue;
                } else {
                    // An artifact with neither URL marks the run unsuccessful; the pom lookup only
                    // adds a hint to the log, and nothing is written for it.
                    success = false;
                    url = getSvnUrlFromMavenPom(toMavenArtifact(a));
                    if (url != null) {
                        getLog().warn("Found possible scm info from maven pom of " + a.getFilename() + ", please add the correct entry to the map: " + url);
                    } else {
                        getLog().error("Failed to find scm url for " + a.getFilename() + ", located in " + a.getRelativePath());
                    }
                    continue;
                }

                // IGNORE as a mapped value keeps the artifact out of the file without counting as
                // a failure.
                if ("IGNORE".equals(url)) {
                    getLog().debug("Ignoring artifact: " + a);
                    continue;
                }

                Matcher matcher = patternForTag.matcher(url);
                if (matcher.matches()) {
                    urls.add(a.getScmUrl() + " " + (matcher.group(1) + "-" + matcher.group(2)));
                } else {
                    // An svn URL with no tags path is logged and left out, but success is not
                    // changed.
                    getLog().error("Couldn't create SVN command from this url " + url);
                }
            }
        }

        // print to file
        PrintWriter writer = null;
        try {
            File output = new File(outputFileName);
            // A relative outputFileName resolves against the working directory, and an existing
            // file is overwritten. A write failure fails the goal.
            writer = new PrintWriter(output);
            for (String url : urls) {
                writer.println(url);
            }
            getLog().info(output.getAbsolutePath() + " is created");
        } catch (FileNotFoundException e) {
            throw new MojoExecutionException("Failed to write " + outputFileName, e);
        } finally {
            // closeQuietly also handles a writer that was never created because the constructor
            // threw.
            IOUtils.closeQuietly(writer);
        }

        return success;
    }

    private Artifact toMavenArtifact(KitArtifact jar) {
        // The kit type, such as jar or war, is passed as the artifact type.
        return system.createArtifact(jar.getGroupId(), jar.getArtifactId(), jar.getVersion(), jar.getType());
    }

}
