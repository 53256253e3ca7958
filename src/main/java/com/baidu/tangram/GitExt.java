/*
 * Ant task that sets the project property git.user to the owner parsed from the github.com remote
 * url in .git/config. The value is kept only when the base directory's parent folder has that same
 * name; otherwise git.user is set to an empty string.
 */
package com.baidu.tangram;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class GitExt extends Task {

    @Override
    public void execute() throws BuildException {
        String user = this.getGitUserInfo();

        File upath = this.getProject().getBaseDir().getParentFile();
        // For example, a base dir /work/team/proj with remote github.com:team/proj.git yields
        // "team", which matches the parent folder.
        if(upath.getName().equals(user)){
            this.getProject().setProperty("git.user", user);
            System.out.println("set git.user as "+user);
        }else{
            this.getProject().setProperty("git.user", "");
        }
    }

    // Reads the GitHub owner from the remote url in .git/config, falling back to a default
    private String getGitUserInfo() {
        File gitconfig = new File(this.getProject().getBaseDir() + "/.git/config");
        String user = "ExampleOrg";
        BufferedReader reader = null;
        
        if (!gitconfig.exists()) {
            System.out.println("config file not found : "+gitconfig.getAbsolutePath());
            return user;
        }

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(gitconfig)));

            while (reader.ready()) {
                String line = reader.readLine();
                // The whole line must match, and group 1 takes the segment after github.com: or
                // github.com/ up to the next slash; later matching lines overwrite earlier ones.
                Pattern p = Pattern.compile("\\s+url = .*github\\.com[:/]([^/]+)/.*\\.git");
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    user = m.group(1);
                }

            }
        } catch (Exception e) {
            // Read errors are only printed, and the default or the last match found is returned.
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        return user;
    }
}
