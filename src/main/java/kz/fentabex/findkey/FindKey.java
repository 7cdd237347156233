/*
 * Lists PFX and P12 key files and subfolders under a fixed root folder, chosen by OS name, and
 * returns names relative to the listed folder. getFilesIn and getDirsIn store the segment array in
 * the shared path field and build the folder text from filePrefix plus getPath(true). Inside a
 * privileged action, they return nothing for folders outside the root and otherwise return sorted
 * results. init must run first because it sets filePrefix and pathSeparator. findKeys walks the
 * whole tree instead and returns paths relative to the root.
 */
package kz.fentabex.findkey;

import java.applet.Applet;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class FindKey extends Applet {
    private String filePrefix;
    private String pathSeparator = "/";
    public static final String LINUXFILEPREFIX = "/home/user/TumarCSP";
    public static final String WINDOWSFILEPERFIX = "c:\\TumarCSP";
    private String[] path;
    
    public static void main(String[] args){
        FindKey findKey = new FindKey();
        findKey.init();
        System.out.println(Arrays.toString(findKey.getFilesIn(new String[]{"TumarCSP"})));
        System.out.println(Arrays.toString(findKey.getDirsIn(new String[]{})));
    }

    @Override
    public void init() {
        super.init();
        // The platform separator replaces the "/" default, so folder text and the stripped
        // prefixes match the absolute paths File reports.
        pathSeparator = System.getProperty("file.separator");
        // Any OS name other than "Linux", ignoring case, gets the Windows root.
        if ("Linux".equalsIgnoreCase(System.getProperty("os.name")))
            filePrefix = LINUXFILEPREFIX;
        else
            filePrefix = WINDOWSFILEPERFIX;
    }
    
    
    
    public String[] getFilesIn(String[] path) {
        // Each call overwrites the field that getPath(boolean) reads inside run.
        this.path = path;
        return AccessController.doPrivileged(new PrivilegedAction<String[]>() {
            public String[] run() {
                File f = new File(filePrefix + getPath(true));
                ArrayList<String> retVal = new ArrayList<String>();
                // Segments such as ".." could climb above the root, so such folders yield an empty
                // array.
                if (!isInsidePrefix(f))
                    return new String[0];
                // listFiles gives null for a missing folder or a plain file.
                File[] files = f.listFiles();
                if (files == null)
                    return new String[0];
                for (File file : files) {
                    if(file.isFile() && 
                            (file.getAbsolutePath().toUpperCase().endsWith("PFX") || file.getAbsolutePath().toUpperCase().endsWith("P12")))
                    {
                        // With root "/home/user/TumarCSP", path {"a"} and "/", the file
                        // "/home/user/TumarCSP/a/k.p12" becomes "k.p12".
                        retVal.add(file.getAbsolutePath().replace(filePrefix + getPath(true), ""));
                    }                        
                }
                Collections.sort(retVal);
                return retVal.toArray(new String[retVal.size()]);
            }
        });
    }
    
    public String[] getDirsIn(String[] path) {
        this.path = path;
        return AccessController.doPrivileged(new PrivilegedAction<String[]>() {
            public String[] run() {
                File f = new File(filePrefix + getPath(true));
                ArrayList<String> retVal = new ArrayList<String>();
                if (!isInsidePrefix(f))
                    return new String[0];
                File[] files = f.listFiles();
                if (files == null)
                    return new String[0];
                for (File file : files) {
                    if(file.isDirectory())
                        retVal.add(file.getAbsolutePath().replace(filePrefix + getPath(true), ""));
                }
                Collections.sort(retVal);
                return retVal.toArray(new String[retVal.size()]);
            }
        });        
    }
    
    private boolean isInsidePrefix(File f) {
        try {
            // Both sides are normalized so ".." is resolved before comparing, and Path.startsWith
            // matches whole name elements, so a sibling like "TumarCSPx" fails.
            Path base = new File(filePrefix).toPath().toAbsolutePath().normalize();
            Path target = f.toPath().toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            // A string the platform cannot parse as a path counts as outside.
            return false;
        }
    }

    /**
     * Each segment gets a leading separator, so {"a","b"} with "/" gives "/a/b", or "/a/b/" with
     * the flag set; an empty array gives "" or "/".
     */
    private String getPath(boolean appendSeparator){
        StringBuffer retVal = new StringBuffer();
        for (String segment : path) {
            retVal.append(pathSeparator).append(segment);
        }
        if(appendSeparator)
            retVal.append(pathSeparator);        
        return retVal.toString();
    }

    public String getPath(String[] path){
        this.path = path;
        return getPath(false);
    }    
    
    /**
     * No separator is inserted, so the argument must start with one, as findFirstKey's result
     * does.
     */
    public String getFullPath(String path){
        return filePrefix + path;
    }
    
    public String findFirstKey(){
        String[] keys = getFilesIn(new String[]{});
        // The first name in sorted order is chosen, and the separator is prepended so getFullPath
        // can rebuild the full path.
        if(keys.length>0)
            return pathSeparator + keys[0];
        else
            return "";
    }
    public String[] findKeys(){
        ArrayList<String> retVal = new ArrayList<String>();
        // Unlike the listing methods, this walk runs without a privileged action or a root check.
        File f = new File(filePrefix);
        findInDir(f, retVal);
        return retVal.toArray(new String[retVal.size()]);
    }

    private void findInDir(File f, ArrayList<String> retVal) {
        // A null listing ends that branch of the recursion.
        File[] files = f.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if(file.isDirectory())
                findInDir(file, retVal);
            else if(file.getAbsolutePath().toUpperCase().endsWith("PFX") || file.getAbsolutePath().toUpperCase().endsWith("P12"))
                        retVal.add(file.getAbsolutePath().replace(filePrefix, ""));
        }
    }


}
