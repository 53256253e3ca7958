/*
 * Ant task that merges a tree of JavaScript sources into one release script. execute sets the
 * source root to the project's src directory, listFile walks that tree, and listDeps follows each
 * ///import line depth first, so a dependency comes before the file that needs it. contains
 * matches files by dotted module name and can reorder the list around $-prefixed counterparts.
 * readFile caches each text during listing, and writeFile joins those cached texts, so listing
 * must run before writing.
 */
package com.baidu.tangram;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class MobileImport extends Task {
    /**
     * When set, an import naming no existing file is reported on standard error, and listing goes
     * on.
     */
    private static boolean debug = true;
    /**
     * execute replaces this with the project's src directory; f2d and d2f measure every module
     * name from this root.
     */
    private String srcPath = "D:\\workspace\\git\\Tangram-mobile-sample\\src";
    private String outputFile;

    /**
     * @see org.apache.tools.ant.Task#execute()
     */
    public void execute() throws BuildException {
        try {
            File basedir = this.getProject().getBaseDir();
            this.srcPath = basedir.getAbsolutePath() + "/src";
            // FileOutputStream fails if the release directory is absent, and the IOException
            // becomes a BuildException.
            writeFile(listFile(null, new File(this.srcPath)), basedir.getAbsolutePath() + "/release/"
                                                                      + (outputFile != null ? outputFile
                                                                              : "mobile_release_src.js"));// 文件合并到本地(Tangram-mobile/release)
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Ant calls this for an outputFile attribute; without one, mobile_release_src.js is written.
     */
    public void setOutputFile(String file) {
        this.outputFile = file;
    }

    /**
     * listFile 遍历src目录下每个js文件，根据 ///import 行获取所依赖的文件，按依赖顺序加入列表
     * 
     * @param rst 已收集的文件列表，为 null 时新建
     * @param file 要遍历的文件或目录，为 null 时使用 src 目录
     * @return 按依赖顺序排列的文件列表
     * @throws IOException
     */
    private ArrayList<File> listFile(ArrayList<File> rst, File file) throws IOException {
        if (rst == null) {
            rst = new ArrayList<File>();
        }

        if (file == null) {
            file = new File(this.srcPath);
        }

        if (file.isFile()) {
            if (file.getName().endsWith(".js")) {
                if (!contains(rst, file)) {
                    try {
                        rst = listDeps(file, rst);
                        if (!contains(rst, file)) {
                            rst.add(file);
                        }
                    } catch (Exception e) {
                        // If listing a file's dependencies fails, the file is left out and the
                        // walk goes on.
                        e.printStackTrace();
                    }
                }
            }
        } else {
            for (File f : file.listFiles()) {
                rst = listFile(rst, f);
            }
        }

        return rst;
    }

    // Files whose dependencies are being listed; an import cycle ends where it meets one of them.
    private ArrayList<File> visiting = new ArrayList<File>();

    private ArrayList<File> listDeps(File srcFile, ArrayList<File> rst) throws IOException {
        if (visiting.contains(srcFile)) {
            return rst;
        }
        visiting.add(srcFile);
        // Each match captures a dotted name up to the semicolon: ///import baidu.dom.g; gives
        // baidu.dom.g.
        Matcher m = Pattern.compile("///import ([^;]+);").matcher(readFile(srcFile));
        while (m.find()) {
            File f = d2f(m.group(1), this.srcPath);
            // contains may already have swapped this file in for a listed $ counterpart, so a true
            // result needs no more work.
            if (contains(rst, f)) {
                continue;
            } else {
                if (f.exists()) {
                    rst = listDeps(f, rst);
                    if (!contains(rst, f)) {
                        rst.add(f);
                    }
                } else {
                    if (debug) {
                        System.err.println("depend miss : [src]" + f2d(srcFile, this.srcPath) + " - [dep]"
                                                   + f2d(f, this.srcPath));
                    }
                }
            }
        }
        // Removed on exit, so a file reached again through another path goes through contains
        // instead of being taken as a cycle.
        visiting.remove(srcFile);
        return rst;
    }

    // 写一个方法判断list中是否存在某个文件（不能直接依赖equals方法），这是因为某些文件是以$开头的虚拟文件
    private boolean contains(ArrayList<File> rst, File file) throws IOException {
        // Example: srcPath/baidu/dom/$g.js gives baidu.dom.$g; only the last term carries the $.
        String str = f2d(file, this.srcPath);
        String[] terms = str.split("\\.");
        String fname = file.getName();

        if (fname.startsWith("$")) {
            terms[terms.length - 1] = terms[terms.length - 1].substring(1);
            // A $ file counts as listed once baidu/dom/g.js is, so the placeholder never follows
            // its real file.
            return rst.contains(d2f(join(terms, "/"), this.srcPath)) || rst.contains(file);
        } else {
            // For a normal file, a listed "$" counterpart is taken out with the files listed after
            // it, the real file's dependencies are collected, the real file follows them, and the
            // files taken out come back after it. A file whose dependencies are being listed is not
            // swapped again, so an import cycle ends.
            terms[terms.length - 1] = "$" + terms[terms.length - 1];
            int index = rst.indexOf(d2f(join(terms, "/"), this.srcPath));
            if (index != -1 && !visiting.contains(file)) {
                ArrayList<File> tail = new ArrayList<File>(rst.subList(index + 1, rst.size()));
                // This clears rst in place from index onward, dropping the $ entry itself because
                // tail starts one past it, and the caller sees the change.
                rst.subList(index, rst.size()).clear();
                rst = listDeps(file, rst);
                if (!rst.contains(file)) {
                    rst.add(file);
                }
                visiting.add(file);
                for (File f : tail) {
                    // The recursive contains also drops a $ entry whose real file is now listed.
                    if (!rst.contains(f) && !contains(rst, f)) {
                        rst.add(f);
                    }
                }
                visiting.remove(file);
            }
            return rst.contains(file);
        }
    }

    /**
     * Puts the delimiter only between items: {"baidu","dom","g"} with "/" gives baidu/dom/g.
     */
    static String join(String[] data, String delim) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(data[i]);
            if (i >= data.length - 1) {
                break;
            }
            sb.append(delim);
        }
        return sb.toString();

    }

    /**
     * Static, so the text is shared by all task instances; writeFile reads each listed file only
     * from here.
     */
    private static HashMap<File, StringBuffer> contents = new HashMap<File, StringBuffer>();

    private static String readFile(File file) throws IOException {
        if (contents.containsKey(file)) {
            return contents.get(file).toString();
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuffer sb = new StringBuffer();
            // readLine strips line endings, so each stored line ends in \r\n whatever the source
            // used.
            while (br.ready()) {
                sb.append(br.readLine());
                sb.append("\r\n");
            }

            contents.put(file, sb);
            return sb.toString();
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (Exception e) {
                }
        }
    }

    private static void writeFile(ArrayList<File> files, String path) throws UnsupportedEncodingException, IOException {
        StringBuffer sb = new StringBuffer();

        for (File f : files) {
            if (contents.get(f) == null)
                System.out.println("file cnt miss : " + f);
            sb.append(contents.get(f));
        }

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
        // Cached texts are joined in list order and written as UTF-8, the encoding used to read
        // them.
        bos.write(sb.toString().getBytes("UTF-8"));
        bos.flush();
        bos.close();
    }

    private static String f2d(File f, String path) {
        String filepath = f.getAbsolutePath();
        // /p/src/baidu/dom/g.js with path /p/src loses /p/src/ and .js, leaving baidu/dom/g, then
        // baidu.dom.g.
        return filepath.substring(path.length() + 1, filepath.length() - 3).replaceAll("[\\\\/]", ".");
    }

    private static File d2f(String d, String path) {
        // Inverse of f2d: baidu.dom.g becomes path/baidu/dom/g.js, whether or not that file
        // exists.
        return new File(path + "/" + d.replaceAll("\\.", "/") + ".js");
    }

}
