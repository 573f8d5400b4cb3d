/*
 * Extracts every entry of a zip archive into a target directory and reports success as a boolean
 * instead of throwing. The File overload opens the archive and hands it to the stream overload,
 * which writes each entry to disk and rejects any entry whose resolved path falls outside the
 * target directory. Any failure is logged and yields false, and entries already written are left
 * in place.
 */
package net.obdemex.sg.data;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.obdemex.sg.log.SGLog;

public class ZipDecompressor {
	
	private static final int BUFFER_SIZE = 8192;

	/**
	 * A missing or unreadable archive is logged and returns false before anything is created.
	 */
	public static boolean unzip(File zipFile, File targetDir) {
		try {
			return unzip(new FileInputStream(zipFile), targetDir);
		} catch (FileNotFoundException e) {
			SGLog.e(ZipDecompressor.class.getName(), "Unzip exception", e);
            return false;
		}
	}
	
	public static boolean unzip(InputStream inputStream, File targetDir) {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
        	// Only the final directory level is created here, and the result of mkdir is not
        	// checked.
        	if (!targetDir.isDirectory()) {
        		targetDir.mkdir();
        	}
            ZipInputStream zin = new ZipInputStream(inputStream);
            try {
	            // Canonical form resolves .. segments and links, so the containment test compares
	            // real locations.
	            String targetRoot = targetDir.getCanonicalPath();
	            ZipEntry ze = null;
	            
	            while ((ze = zin.getNextEntry()) != null) {
	                String path = targetDir.getAbsolutePath() + File.separatorChar + ze.getName();
	                // reject entries that would be written outside the target directory
	                String canonicalPath = new File(path).getCanonicalPath();
	                // Example: with root /data/x, an entry ../y resolves to /data/y and is
	                // rejected; /data/xy is also rejected because the test needs the root plus a
	                // separator. The IOException ends extraction with false.
	                if (!canonicalPath.equals(targetRoot) && !canonicalPath.startsWith(targetRoot + File.separator)) {
	                	throw new IOException("Zip entry outside target directory: " + ze.getName());
	                }
	                if(ze.isDirectory()) {
	                    File unzipFile = new File(path);
	                    if(!unzipFile.isDirectory()) {
	                        unzipFile.mkdirs();
	                    }
	                }
	                else {
	                	// Overwrites any existing file at the same path.
	                	FileOutputStream fout = new FileOutputStream(path, false);
	                	BufferedOutputStream bufferOut = new BufferedOutputStream(fout, BUFFER_SIZE);
	                	try {
	                		int size;
	                		// read returns -1 at the end of the current entry, not of the whole
	                		// archive, so this loop copies exactly one entry.
	                		while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
	                			bufferOut.write(buffer, 0, size);
	                		}
	                		zin.closeEntry();
	                	} finally {
	                		try {
	                			bufferOut.flush();
	                		} finally {
	                			bufferOut.close();
	                		}
	                	}
	                }
	             }
            }
            finally {
            	// Closes both the zip stream and the caller's stream on every path, including
            	// after a rejected entry.
            	zin.close();
            	inputStream.close();
            }
            
            return true;
        } catch (Exception e) {
            SGLog.e(ZipDecompressor.class.getName(), "Unzip exception", e);
        }
        
        return false;
    }
	
}
