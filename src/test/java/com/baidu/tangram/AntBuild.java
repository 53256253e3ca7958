package com.baidu.tangram;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/** Test helper: runs one task as a user's build.xml does, through taskdef and a target in a real Ant project. */
final class AntBuild {

    private AntBuild() {
    }

    /** Writes base/build.xml with {@code <task attributes/>} for the named class, runs it and returns the project. */
    static Project run(File base, String className, String attributes) throws IOException {
        File buildFile = new File(base, "build.xml");
        // attributes is pasted into the XML as is, so quotes inside values must already be
        // escaped.
        write(buildFile, "<project default=\"t\"><taskdef name=\"task\" classname=\"com.baidu.tangram." + className
                + "\"/><target name=\"t\"><task " + attributes + "/></target></project>");
        Project project = new Project();
        // init loads Ant's built-in tasks and types before the build file is parsed.
        project.init();
        // Surefire's basedir system property would win over the build file's folder, as it never does under ant.
        project.setBaseDir(base);
        ProjectHelper.configureProject(project, buildFile);
        // A BuildException thrown by the task comes out of this call.
        project.executeTarget("t");
        return project;
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** How many times part stands in text. */
    static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end is counted. "abab"
        // split on "b" gives ["a","a",""], so the count is 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
