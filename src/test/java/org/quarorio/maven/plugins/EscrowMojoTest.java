/*
 * Runs EscrowMojo.execute on a kit written with Kits.jar, with its private fields set by
 * reflection and RepositorySystem and MavenProjectBuilder replaced by proxies that give a fixed
 * answer to every call. The tests check the lines of the output file, the skip flag, failure on
 * unmapped own artifacts, an unwritable output path, the snapshot check in a release kit, and how
 * a pom's developerConnection becomes a svn hint.
 */
package org.quarorio.maven.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.maven.model.Scm;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectBuilder;
import org.apache.maven.repository.RepositorySystem;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarorio.escrow.Kits;

public class EscrowMojoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final EscrowMojo mojo = new EscrowMojo();
    private File kit;
    private File output;

    @Before
    public void setUp() throws Exception {
        kit = tmp.newFolder("kit");
        // Only a path: the file exists after a test just if execute wrote it.
        output = new File(tmp.getRoot(), "urls.txt");
        set("kitPath", kit.getPath());
        set("outputFileName", output.getPath());
        set("system", proxy(RepositorySystem.class, null));
        set("projectBuilder", proxy(MavenProjectBuilder.class, new MavenProject()));
    }

    @Test
    public void writesSvnAndGitLinesAndLeavesIgnoredOut() throws Exception {
        Kits.jar(new File(kit, "lib/escrow-legacy-1.0.jar"), "org.quarorio:escrow-legacy:1.0");
        Kits.jar(new File(kit, "lib/quarorio-common-1.2.jar"), "org.quarorio:quarorio-common:1.2");
        Kits.jar(new File(kit, "lib/quarorio-samples-1.0.jar"), "org.quarorio:quarorio-samples:1.0");
        Kits.jar(new File(kit, "lib/commons-lang-2.6.jar"), "commons-lang:commons-lang:2.6");

        mojo.execute();
        // Compared as sets, so line order is free; each line is url, space, label, and the samples
        // and commons-lang jars give no line.
        assertEquals(new HashSet<>(Arrays.asList("https://svn.example/repo/legacy/tags/1.0 legacy-1.0", "https://git.example/quarorio/common.git 1.2")),
                new HashSet<>(FileUtils.readLines(output, StandardCharsets.UTF_8)));
    }

    @Test
    public void skipEscrowScanWritesNothing() throws Exception {
        set("skipEscrowScan", true);
        mojo.execute();
        // Skipping stops before the output file is created.
        assertFalse(output.exists());
    }

    @Test
    public void unmappedOwnArtifactFailsAfterTheFileIsWrittenUnlessOnlyLogged() throws Exception {
        Kits.jar(new File(kit, "lib/unmapped-1.0.jar"), "org.quarorio:unmapped:1.0");
        try {
            mojo.execute();
            fail("an unmapped own artifact must fail the build");
        } catch (MojoFailureException expected) {
            // The file is written before the failure is raised.
            assertTrue(output.exists());
        }
        set("failOnMissingMappings", false);
        // With failOnMissingMappings false the same unmapped jar no longer throws.
        mojo.execute();
    }

    @Test(expected = MojoExecutionException.class)
    public void outputFileThatCannotBeWrittenFailsTheGoal() throws Exception {
        set("outputFileName", new File(tmp.getRoot(), "missing/urls.txt").getPath());
        // The missing folder is not created, so the write fails.
        mojo.execute();
    }

    @Test(expected = MojoExecutionException.class)
    public void snapshotInAReleaseKitThrows() throws Exception {
        Kits.jar(new File(kit, "lib/quarorio-common-1.3-SNAPSHOT.jar"), "org.quarorio:quarorio-common:1.3-SNAPSHOT");
        MavenProject release = new MavenProject();
        release.setVersion("1.0");
        set("project", release);
        set("checkSnapshot", true);
        // A 1.3-SNAPSHOT jar in a kit whose project version is 1.0 fails when checkSnapshot is on.
        mojo.execute();
    }

    @Test
    public void pomHintStripsOnlyTheSvnScheme() throws Exception {
        assertEquals("https://svn.example/repo/x/tags/1", pomHint("scm:svn:https://svn.example/repo/x/tags/1"));
        assertEquals("scm:git:https://git.example/x.git", pomHint("scm:git:https://git.example/x.git"));
        assertNull(pomHint(null));
    }

    private String pomHint(String developerConnection) throws Exception {
        MavenProject pom = new MavenProject();
        pom.getModel().setScm(new Scm());
        pom.getModel().getScm().setDeveloperConnection(developerConnection);
        set("projectBuilder", proxy(MavenProjectBuilder.class, pom));
        // The proxy ignores its arguments and returns the pom built above for any builder call.
        return mojo.getSvnUrlFromMavenPom(null);
    }

    private void set(String name, Object value) throws Exception {
        // Throws NoSuchFieldException if the mojo's field is renamed, which errors the test.
        Field field = EscrowMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private static <T> T proxy(Class<T> type, Object answer) {
        // Every method of the proxy returns answer whatever its arguments; a method whose return
        // type cannot hold that value throws when called.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> answer));
    }
}
