/*
 * Runs the GitExt task through a generated build file and checks the git.user property it sets.
 * Each case builds a project folder named proj, with or without a fake .git/config. The folder
 * that holds proj is chosen per case, and the expected value depends on it.
 */
package com.baidu.tangram;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitExtTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sets up parent/proj with two remotes. The last one, origin, has owner acme in its SSH url;
     * the first, upstream, has owner other.
     */
    private File project(String parent) throws IOException {
        File base = new File(tmp.getRoot(), parent + "/proj");
        AntBuild.write(new File(base, ".git/config"), "[remote \"upstream\"]\n"
                + "\turl = https://github.com/other/proj.git\n"
                + "[remote \"origin\"]\n"
                + "\turl = git@github.com:acme/proj.git\n");
        return base;
    }

    /**
     * Project.getProperty returns null for an unset property, so the empty-string case below also
     * proves the property was set.
     */
    private static String gitUser(File base) throws IOException {
        return AntBuild.run(base, "GitExt", "").getProperty("git.user");
    }

    @Test
    public void setsOwnerOfLastRemoteWhenParentCarriesIt() throws IOException {
        assertEquals("acme", gitUser(project("acme")));
    }

    @Test
    public void otherParentGivesEmptyAndMissingConfigFallsBackToDefault() throws IOException {
        // Same config, but the parent folder is not acme, so git.user is expected to be set yet
        // empty.
        assertEquals("", gitUser(project("somebody")));

        // No .git folder at all here, so the expected value is the parent folder's own name.
        File base = new File(tmp.getRoot(), "ExampleOrg/proj");
        base.mkdirs();
        assertEquals("ExampleOrg", gitUser(base));
    }
}
