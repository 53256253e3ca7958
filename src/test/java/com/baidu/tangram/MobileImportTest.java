/*
 * Checks the MobileImport task, which joins the scripts under src into one bundle in release,
 * following their ///import lines. A fresh layout is written before each test, and the temporary
 * root serves as the Ant base folder. The tests expect each file to appear once and after what it
 * imports. A real module replaces a virtual $-prefixed one. Files that import each other must not
 * be duplicated. An unwritable output must fail the build, and outputFile must rename the bundle.
 */
package com.baidu.tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MobileImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;

    /** a imports lib.b and the virtual $x, which the real x, importing c, replaces. */
    @Before
    public void layout() throws IOException {
        base = tmp.getRoot();
        // The task writes into release but does not create it, as the failing test below relies
        // on.
        new File(base, "release").mkdirs();
        AntBuild.write(new File(base, "src/a.js"), "///import lib.b;\n///import $x;\nvar A;\n");
        AntBuild.write(new File(base, "src/lib/b.js"), "var B;\n");
        // $x.js is the virtual module; its text must not reach the bundle while x.js exists.
        AntBuild.write(new File(base, "src/$x.js"), "var VirtualX;\n");
        AntBuild.write(new File(base, "src/x.js"), "///import c;\nvar X;\n");
        AntBuild.write(new File(base, "src/c.js"), "var C;\n");
    }

    @Test
    public void bundlesEachFileOnceAfterItsDependenciesWithRealFilesOverVirtual() throws IOException {
        AntBuild.run(base, "MobileImport", "");

        String out = AntBuild.read(new File(base, "release/mobile_release_src.js"));
        // Counting each marker catches a file written twice: b.js is both imported by a.js and a
        // file of its own under src.
        assertEquals(1, AntBuild.count(out, "var A;"));
        assertEquals(1, AntBuild.count(out, "var B;"));
        assertEquals(1, AntBuild.count(out, "var X;"));
        assertTrue(out.indexOf("var B;") < out.indexOf("var A;"));
        // The walk lists $x ahead of c, and swaps in x, when it meets a.js or $x.js before x.js and c.js.
        assertTrue(out.indexOf("var C;") < out.indexOf("var X;"));
        // The virtual file's body is left out entirely, not just moved after the real one.
        assertFalse(out.contains("VirtualX"));
    }

    @Test
    public void filesThatImportEachOtherAreBundledOnce() throws IOException {
        // p and q import each other, so neither can come after the other. Only the count of each
        // is checked, never their order.
        AntBuild.write(new File(base, "src/p.js"), "///import q;\nvar P;\n");
        AntBuild.write(new File(base, "src/q.js"), "///import p;\nvar Q;\n");
        AntBuild.run(base, "MobileImport", "");

        String out = AntBuild.read(new File(base, "release/mobile_release_src.js"));
        assertEquals(1, AntBuild.count(out, "var P;"));
        assertEquals(1, AntBuild.count(out, "var Q;"));
    }

    @Test(expected = BuildException.class)
    public void failsWhenTheBundleCannotBeWritten() throws IOException {
        // With release gone the bundle has nowhere to go, and the task is expected to throw
        // BuildException rather than finish quietly.
        new File(base, "release").delete();
        AntBuild.run(base, "MobileImport", "");
    }

    @Test
    public void outputFileNamesTheBundle() throws IOException {
        // outputFile gives only a name, and the file still lands inside release.
        AntBuild.run(base, "MobileImport", "outputFile=\"other.js\"");

        assertTrue(new File(base, "release/other.js").exists());
        assertFalse(new File(base, "release/mobile_release_src.js").exists());
    }
}
