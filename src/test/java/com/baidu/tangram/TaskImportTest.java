/*
 * Checks the TaskImport task, which resolves dotted module names from ///import lines under
 * base/src and writes bundles into base/release. The all bundle holds every module once, after its
 * imports, with the import lines stripped. A core file in release limits a second bundle to the
 * modules it imports and their dependencies. A sibling ui folder yields a bundle that extends the
 * all bundle. The exclude attribute removes the named modules from every bundle.
 */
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

public class TaskImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;
    private File release;

    /** baidu.a imports baidu.dom.b and a missing module; baidu.c imports baidu.dom.b too. */
    @Before
    public void layout() throws IOException {
        // base sits one level under the temporary root, so the ui test can place its folder beside
        // base and pass just the name ui.
        base = new File(tmp.getRoot(), "base");
        release = new File(base, "release");
        release.mkdirs();
        // baidu.missing has no file under src; the all-bundle test still expects the run to
        // finish.
        AntBuild.write(new File(base, "src/baidu/a.js"), "///import baidu.dom.b;\n///import baidu.missing;\nvar A;\n");
        AntBuild.write(new File(base, "src/baidu/dom/b.js"), "var B;\n");
        AntBuild.write(new File(base, "src/baidu/c.js"), "///import baidu.dom.b;\nvar C;\n");
    }

    private String bundle(String name) throws IOException {
        return AntBuild.read(new File(release, name));
    }

    @Test
    public void allBundleWritesEachModuleOnceAfterItsDependencies() throws IOException {
        AntBuild.run(base, "TaskImport", "");

        String all = bundle("all_release_src.js");
        assertEquals(1, AntBuild.count(all, "var A;"));
        assertEquals(1, AntBuild.count(all, "var B;"));
        assertEquals(1, AntBuild.count(all, "var C;"));
        assertTrue(all.indexOf("var B;") < all.indexOf("var A;"));
        assertTrue(all.indexOf("var B;") < all.indexOf("var C;"));
        // Import lines are stripped, so only module bodies reach the output.
        assertFalse(all.contains("///import"));
    }

    @Test
    public void coreBundleHoldsOnlyTheCoreModulesAndTheirDependencies() throws IOException {
        // The core file is written into release, and the core attribute gives only its name.
        AntBuild.write(new File(release, "core.txt"), "///import baidu.a;\n");
        AntBuild.run(base, "TaskImport", "core=\"core.txt\"");

        // Dropping blank CRLF lines leaves the bodies joined with CRLF: b, then a. Because
        // core.txt imports only baidu.a, c is absent.
        assertEquals("var B;\r\nvar A;\r\n", bundle("core_release_src.js").replaceAll("(?m)^\r\n", ""));
    }

    @Test
    public void coreFileWithoutImportsWritesNoCoreBundle() throws IOException {
        // A bare module name without ///import gives the core file no imports, so only the all
        // bundle is expected.
        AntBuild.write(new File(release, "core.txt"), "baidu.a\n");
        AntBuild.run(base, "TaskImport", "core=\"core.txt\"");

        assertTrue(new File(release, "all_release_src.js").exists());
        assertFalse(new File(release, "core_release_src.js").exists());
    }

    /** The ui folder holds its own copy of baidu.dom.b, which the base already holds. */
    @Test
    public void uiBundleAppendsSiblingModulesNotInTheBase() throws IOException {
        // u imports b, which base already holds, and v, which only ui holds.
        AntBuild.write(new File(tmp.getRoot(), "ui/src/baidu/ui/u.js"),
                "///import baidu.dom.b;\n///import baidu.ui.v;\nvar U;\n");
        AntBuild.write(new File(tmp.getRoot(), "ui/src/baidu/ui/v.js"), "var V;\n");
        AntBuild.write(new File(tmp.getRoot(), "ui/src/baidu/dom/b.js"), "var B;\n");
        AntBuild.run(base, "TaskImport", "ui=\"ui\"");

        String all = bundle("all_release_src.js");
        String ui = bundle("tangram_all_src.js");
        // The ui bundle repeats the all bundle text first, so only the tail after it is compared.
        assertTrue(ui.startsWith(all));
        // Once blank lines are dropped, the tail is v then u. The ui copy of b is not added again,
        // because the base part already carries b.
        assertEquals("var V;\r\nvar U;\r\n", ui.substring(all.length()).replaceAll("(?m)^\r\n", ""));
    }

    @Test
    public void excludedModulesAreInNoBundle() throws IOException {
        AntBuild.write(new File(release, "core.txt"), "///import baidu.a;\n///import baidu.c;\n");
        // exclude takes comma-separated dotted names. It removes c even though core.txt imports
        // it, and b even though a imports it.
        AntBuild.run(base, "TaskImport", "core=\"core.txt\" exclude=\"baidu.dom.b,baidu.c\"");

        // Both bundles must still carry a, the only module not excluded.
        for (String name : new String[] {"all_release_src.js", "core_release_src.js"}) {
            String text = bundle(name);
            assertTrue(name, text.contains("var A;"));
            assertFalse(name, text.contains("var B;"));
            assertFalse(name, text.contains("var C;"));
        }
    }
}
