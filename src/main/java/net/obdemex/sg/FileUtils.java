/*
 * Walks a file tree depth first. It either deletes a path and everything below it, or collects the
 * entries below a directory that pass an optional filter.
 */
package net.obdemex.sg;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	public static void deleteRecursive(File fileOrDirectory) {
	    // listFiles gives null for a directory that can't be read.
	    final File[] children = fileOrDirectory.listFiles();
	    // children is null for a plain file or an unreadable directory; then only this entry
	    // itself is deleted.
	    if (fileOrDirectory.isDirectory() && children != null)
	        for (File child : children)
	            deleteRecursive(child);

	    // Children are deleted first, so a directory is already empty by this point. The boolean
	    // result of delete is ignored.
	    fileOrDirectory.delete();
	}
	
	public static int listRecursive(File fileOrDirectory, List<File> output, FileFilter filter) {
	    final File[] children = fileOrDirectory.listFiles();
	    if (fileOrDirectory.isDirectory() && children != null) {
	        for (File child : children) {
	            // A subdirectory's contents are added before the subdirectory itself. Directories
	            // are tested against the filter like files.
	            if (child.isDirectory()) {
            		listRecursive(child, output, filter);
	            }
	            if (filter == null || filter.accept(child)) {
	            	output.add(child);
	            }
	        }
	    }
	    // The count includes any entries that output already held.
	    return output.size();
	}
	
	public static List<File> listRecursive(File fileOrDirectory, FileFilter filter) {
		List<File> result = new ArrayList<File>();
		listRecursive(fileOrDirectory, result, filter);
		return result;
	}
	
}
