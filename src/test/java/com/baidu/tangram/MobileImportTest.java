package com.baidu.tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MobileImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;

    /** a imports lib.b and the virtual $x, which the real x replaces. */
    @Before
    public void layout() throws IOException {
        base = tmp.getRoot();
        new File(base, "release").mkdirs();
        AntBuild.write(new File(base, "src/a.js"), "///import lib.b;\n///import $x;\nvar A;\n");
        AntBuild.write(new File(base, "src/lib/b.js"), "var B;\n");
        AntBuild.write(new File(base, "src/$x.js"), "var VirtualX;\n");
        AntBuild.write(new File(base, "src/x.js"), "var X;\n");
    }

    @Test
    public void bundlesEachFileOnceAfterItsDependenciesWithRealFilesOverVirtual() throws IOException {
        AntBuild.run(base, "MobileImport", "");

        String out = AntBuild.read(new File(base, "release/mobile_release_src.js"));
        assertEquals(1, AntBuild.count(out, "var A;"));
        assertEquals(1, AntBuild.count(out, "var B;"));
        assertEquals(1, AntBuild.count(out, "var X;"));
        assertTrue(out.indexOf("var B;") < out.indexOf("var A;"));
        assertFalse(out.contains("VirtualX"));
    }

    @Test
    public void outputFileNamesTheBundle() throws IOException {
        AntBuild.run(base, "MobileImport", "outputFile=\"other.js\"");

        assertTrue(new File(base, "release/other.js").exists());
        assertFalse(new File(base, "release/mobile_release_src.js").exists());
    }
}
