/*
 * Ant task that concatenates JavaScript module sources into bundles under release/, resolving
 * "///import name;" lines so each dependency is emitted before its user and each module appears
 * once. execute builds all_release_src.js from every .js under src/. It can also build
 * core_release_src.js from the imports listed in a core file, and tangram_all_src.js by appending
 * a sibling ui project to the base bundle. getCnt recurses through dependencies, sharing an
 * imported list that exclude names are added to first.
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
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * 整理打包模块文件
 * ant 版本
 *
 */
public class TaskImport extends Task{
    
    /**
     * Name of a sibling of the base dir whose src/ is bundled after the base modules; null skips
     * that step.
     */
    private String ui = null;
    private boolean debug = false;
    /**
     * File under release/ whose ///import lines list the modules for the core bundle.
     */
    private String core = null;
    /**
     * Comma-separated module names treated as already imported, so they are never emitted.
     */
    private String exclude = null;
    
    public TaskImport() {
    }
 
    /* (non-Javadoc)
     * @see org.apache.tools.ant.Task#execute()
     */
    @Override
    public void execute() throws BuildException {

        try {
            File p = this.getProject().getBaseDir();
            
            String pr = p + "/release/";
            
            System.out.println(" === all start ===");
            
            ArrayList<String> baseList = this.listUIFile(p + "/src/", null, "baidu");
            
            StringBuffer baseCnt = this.getCnts(baseList, p + "/src/");

            this.writeFile(pr + "all_release_src.js", baseCnt);

            System.out.println(" === all end ===");
            
            if(this.core != null){
                File f = new File(pr+this.core);
                if(f.exists()){
                    System.out.println(" === core start ===");                    
                    ArrayList<String> core_list = this.listDep(this.readFile(pr + this.core));
                    // An empty list means the core file had no ///import lines, so no core bundle
                    // is written.
                    if(core_list.size() == 0){
                        System.out.println(" === core list empty! ===");
                    }else{
                        this.writeFile(pr + "core_release_src.js", this.getCnts(core_list, p + "/src/"));
                    }
                    System.out.println(" === core end ===");
                }else if(this.debug){
                    System.err.println("need core, core dep file not exist : ["+this.core+"]");                    
                }
            }

            if (this.ui != null) {
                System.out.println(" === ui start ===");

                String uipath = p.getParent() + "/"+this.ui+"/src/";
                
                ArrayList<String> uiList = this.listUIFile(uipath, null, "baidu");
                // baseCnt is appended in place, so this bundle is the base text followed by ui
                // modules. Passing baseList as imported makes ui modules skip any dependency
                // already in the base bundle.
                this.writeFile(pr + "tangram_all_src.js", baseCnt.append(this.getCnts(uiList, uipath, baseList)));

                System.out.println(" === ui end ===");
            }else{
                System.out.println("ignore ui");                
            }

        } catch (Exception e) {            
            throw new BuildException(e);
        }

    }

    public void setUi(String ui) {
        this.ui = ui;
    }

    public void setCore(String core) {
        this.core = core;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    private static String readFile(String file) throws IOException{
        BufferedReader br = null;
        try{
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuffer sb = new StringBuffer();
            while (br.ready()) {                
                // Every line is re-terminated with \r\n, whatever the source line endings were.
                sb.append(br.readLine()).append("\r\n");
            }            
            return sb.toString();
        }finally{
            if(br != null){
                try{
                    br.close();
                }catch(Exception e){                   
                }
            }
        }
    }
    
    private static void writeFile(String file, StringBuffer cnt) throws UnsupportedEncodingException,
            IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));        
        bos.write(cnt.toString().getBytes("UTF-8"));            
        bos.flush();
        bos.close();
    }

    private static ArrayList<String> listDep(String fileContent) {

        ArrayList<String> deps = new ArrayList<String>();

        // Captures the text between "///import " and the next semicolon. For example, "///import
        // x.y.Z;" yields x.y.Z, which d2f maps to src/x/y/Z.js.
        Pattern p = Pattern.compile("///import ([^;]+);");
        Matcher m = p.matcher(fileContent);
        while (m.find()) {
            deps.add(m.group(1));
        }
       
        return deps;
    }

    // 根据包名获取 路径 baidu.basic.String >> src/ + baidu/basic/String.js
    private static String d2f(String d, String path) {

        return path + d.replaceAll("\\.", "/") + ".js";
    }

    // 去掉文件名的 .js 后缀
    private static String f2d(String p) {

        if (!p.endsWith(".js")) {
            return p;
        }

        return p.substring(0, p.length() - 3);
    }

    // 列出module 下所有文件
    private ArrayList<String> listUIFile(String uisrc, ArrayList<String> list, String pdomain) {
        // 初始化容器
        if (list == null) {
            list = new ArrayList<String>();
        }

        // pdomain is dot-separated and is resolved to a directory under uisrc. Each entry's domain
        // is pdomain plus its name without .js, so with pdomain x, src/x/y/Z.js yields x.y.Z.
        File f = new File(uisrc + pdomain.replace('.', '/'));

        if (!f.exists()) {
            if (this.debug) {
                System.err.println("src not exist : [" + uisrc + "] - parent domain [" + pdomain
                        + "]");
            }
            return list;
        }

        // File.listFiles gives no guaranteed order, so module order within a directory follows the
        // file system.
        for (File fi : f.listFiles()) {

            String d = pdomain + "." + f2d(fi.getName());
            if (fi.isFile() && fi.getName().endsWith(".js")) {

                list.add(d);

            } else if (fi.isDirectory()) {
                this.listUIFile(uisrc, list, d);

            } else {
                System.out.println(" debug : ignore file ["+fi.getAbsolutePath()+"]");
            }

        }

        return list;
    }


    /**
     * Returns module d's text preceded by the text of its unimported dependencies, depth-first. d
     * is marked imported before recursing, so a cycle back to d yields an empty buffer instead of
     * looping.
     */
    public StringBuffer getCnt(String d, String srcpath, List<String> imported) throws IOException {

        StringBuffer sb = new StringBuffer();

        if (imported == null) {
            imported = new ArrayList<String>();
        }

        if (imported.contains(d)) {
            return sb;
        }
        imported.add(d);

        // d itself is not checked for existence; a missing file throws IOException, which execute
        // wraps in BuildException.
        String cnt = this.readFile(d2f(d, srcpath));

        // 检查依赖
        ArrayList<String> deps = this.listDep(cnt);

        for (String di : deps) {
            if (!imported.contains(di)) {
                // A missing dependency is reported and skipped, and the bundle is still built
                // without it.
                if (!new File(d2f(di, srcpath)).exists()) {
                    System.err.println("import error : [domain]" + d + " -- [depends]" + di
                            + " \n---- " + d2f(di, srcpath));
                    continue;
                }

                sb.append(this.getCnt(di, srcpath, imported));
            }
        }

        System.out.println("import ok : [domain]" + d);

        // The import directives, semicolons included, are stripped from the emitted text.
        sb.append(cnt.replaceAll("///import[^;]+;", ""));

        return sb;
    }

    public StringBuffer getCnts(ArrayList<String> ds, String srcpath) throws IOException{
        // Each call starts a fresh imported list, so the all and core bundles each carry their
        // full dependency sets.
        return this.getCnts(ds, srcpath, new ArrayList<String>());
    }
    
    public StringBuffer getCnts(ArrayList<String> ds, String srcpath, List<String> imported) throws IOException {

        if(this.exclude !=null && this.exclude.length()>0){            
            // Excluded names are pre-marked as imported, whether listed directly or reached as
            // dependencies. The passed list is modified, so in the ui step baseList gains these
            // names.
            imported.addAll(Arrays.asList(this.exclude.split(",")));
            System.out.println(" === exclude : [" +this.exclude+"-"+imported+ "]===");
        }
        
        StringBuffer sb = new StringBuffer();
        for (String d : ds) {
            sb.append(this.getCnt(d, srcpath, imported));
        }
        return sb;
    }
    
}
