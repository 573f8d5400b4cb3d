/*
 * Buffers formatted log records in memory, writes them to time-named .log files in a logs folder
 * under the app's directory on external storage, and later zips them into archives. The error, log
 * and debug methods each build one pipe-separated record and pass it to write, which appends it to
 * the shared buffer. Once the buffer reaches its size limit, flushAsync swaps in a fresh buffer
 * and wakes a background thread that runs flushInner. flushInner writes each handed-over buffer to
 * its own file. After enough files, or when archieve asks for it, it packs all .log files into one
 * .zip and deletes them. flush does the same work on the caller's thread, while clean and
 * getLogsSize act only on .zip files.
 */
package net.obdemex.sg.log;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SGLoggerImpl implements SGLog.SGLogger {

	private final static String DateTimePattern = "HH:mm:ss.SSS dd.MM.yyyy";
	private final static DateFormat DateTimeFormat = new SimpleDateFormat(DateTimePattern);
	private final static String EMPTY_STRING = "".intern();
	/**
	 * Strips semicolons, the field separator, equals signs and line breaks from stack traces, so a
	 * trace fits in the single error= field of one record.
	 */
	private final static Pattern logSymbolRegExp = Pattern.compile(";|( \\| )|=|\\r|\\n");
	/**
	 * Strips line breaks and the field separator from free text, so each record stays on one line
	 * with a fixed set of fields.
	 */
	private final static Pattern NewLineRegExp = Pattern.compile("\\r|\\n|( \\| )");
	private final static String Separator = " | ";	
	/**
	 * Threshold in characters, 122880. The buffer capacity adds 1024 more, so the record that
	 * crosses the threshold usually fits without the buffer growing.
	 */
	private final static int MAX_BUFFER_SIZE = 120 * 1024;	
	private final static String LOG_FILE_EXTENSION = ".log";
	private final static String ARCHIVE_FILE_EXTENSION = ".zip";
	/**
	 * Number of written log files after which flushInner zips them all.
	 */
	private final static int MAX_LOG_FILES_COUNT = 100;
	private StringBuffer buffer = new StringBuffer(MAX_BUFFER_SIZE + 1024);
	/**
	 * Set by archieve so that the next flushInner zips the logs even below MAX_LOG_FILES_COUNT;
	 * flushInner clears it again.
	 */
	private boolean forceArchive = false;
	
	/**
	 * Log files written since the last archive, including .log files found at start-up.
	 */
	private int logFileCount = 0;
	
	/**
	 * Full buffer handed to flushInner, or null when nothing waits to be written; it is set and
	 * cleared under this object's lock.
	 */
	private StringBuffer bufferPreparedToWrite = null;
	
	private final FilenameFilter archiveFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            return filename.endsWith(ARCHIVE_FILE_EXTENSION);
        }
    };
	
	private final FilenameFilter logsFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            return filename.endsWith(LOG_FILE_EXTENSION);
        }
    };
    
   

	private final File logDirectory;
	/**
	 * Target of the next write. flushInner replaces it with a new time-named file after each
	 * write, so every handed-over buffer lands in its own file.
	 */
	private File logFile;
	
	
	/**
	 * Started by the first flushAsync and woken by notify on later ones; it loops forever, writing
	 * each handed-over buffer.
	 */
	private final Thread loggerFlushThread = new Thread("LoggerFileWriter") {
		public void run() {
			for (;;) {
				try {
					flushInner();
					// A buffer handed over since flushInner returned is written at once, as its
					// notify came before this wait.
					synchronized (loggerFlushThread) {
						if (bufferPreparedToWrite == null) {
							wait();
						}
					}
				} catch (Throwable t) {
					// Any failure is printed and the loop goes on, so the thread keeps serving
					// later flushes.
					t.printStackTrace();
				}
			}
		}
	};
	
	public SGLoggerImpl(android.content.Context context) {
		
		final String packageName = context.getPackageName();
		
		final File externalPath = Environment.getExternalStorageDirectory();
		this.logDirectory = new File(externalPath.getAbsolutePath()+"/Android/data/"+packageName+"/logs");
		this.logDirectory.mkdirs();
				
		// Named by the current time in milliseconds plus .log, so names sort by creation time.
		logFile = new File(logDirectory, System.currentTimeMillis() + LOG_FILE_EXTENSION);
		// Counts .log files left from earlier runs, so they also count toward the archive
		// threshold.
		// listFiles gives null when the directory could not be made.
		final File[] logFiles = logDirectory.listFiles(this.logsFilter);
		logFileCount = logFiles == null ? 0 : logFiles.length;
	}
	
	@Override
	public void error(final SGLog.LogGroup group, final String action, final String text, final Throwable tr) {
		
		// Builds the record as timestamp | user key | session id | ERR | group.action | msg=text,
		// and adds ;error= with the cleaned stack trace when tr is given. Here text goes in
		// unchanged, and a null action becomes an empty string.
		final StringBuilder builder = new StringBuilder();
		
		builder
		.append(DateTimeFormat.format(new Date()))
		.append(Separator)
		.append(SGLog.UserKey)
        .append(Separator)
        .append(SGLog.SessionId)
		.append(Separator)
		.append(SGLog.LogLevel.ERR)
		.append(Separator)
		.append(group)
		.append(".")
		.append(action == null ? EMPTY_STRING : action)
		.append(Separator)
		.append("msg=")
		.append(text);
		
		if (tr != null) {
			try {
				
				final StringWriter sw = new StringWriter(512);
				final PrintWriter pw = new PrintWriter(sw);
				tr.printStackTrace(pw);
				builder.append(";error=")
					   .append(logSymbolRegExp.matcher(sw.toString()).replaceAll(EMPTY_STRING));
				pw.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		builder.append("\n");

		write(builder.toString());	
	}

	@Override
	public void log(final SGLog.LogGroup group, final String action, final String text){
					
		final StringBuilder builder = new StringBuilder();
		
		builder
		.append(DateTimeFormat.format(new Date()))
		.append(Separator)
		.append(SGLog.UserKey)
        .append(Separator)
        .append(SGLog.SessionId)
		.append(Separator)
		.append(SGLog.LogLevel.LOG)
		.append(Separator)
		.append(group)
		.append(".")
		.append(action == null ? EMPTY_STRING : action)
		.append(Separator);
		
		// A null text leaves the field empty after the trailing separator.
		if (text != null) {
			
    		builder.append(NewLineRegExp.matcher(text).replaceAll(EMPTY_STRING));
		}
		
		// The newline ends the record, and since it is added after cleaning it is the record's
		// only line break.
		builder.append("\n");

		write(builder.toString());		
	}
	
	@Override
	public void debug(SGLog.LogGroup group, String action, String text) {
		
		// Same layout as log, with level DBG.
		final StringBuilder builder = new StringBuilder();
		
		builder
		.append(DateTimeFormat.format(new Date()))
		.append(Separator)
		.append(SGLog.UserKey)
        .append(Separator)
        .append(SGLog.SessionId)
		.append(Separator)
		.append(SGLog.LogLevel.DBG)
		.append(Separator)
		.append(group)
		.append(".")
		.append(action == null ? EMPTY_STRING : action)
		.append(Separator);
		
		if (text != null) {
    		builder.append(NewLineRegExp.matcher(text).replaceAll(EMPTY_STRING));
		}
		
		builder.append("\n");

		write(builder.toString());	
		
	}
	
	
	/**
	 * Appends one record and checks the threshold afterwards, so a file written by flushAsync
	 * holds at least MAX_BUFFER_SIZE characters.
	 */
	private void write(final String text){		
		 
		buffer.append(text);

		
		if (buffer.length() >= MAX_BUFFER_SIZE) {
			flushAsync();
		}
	}
		
		
	/**
	 * Swaps in a new empty buffer so callers can keep appending while the thread writes the full
	 * one. It locks this object first, then the thread object, which is the monitor the thread
	 * waits on.
	 */
	private synchronized void flushAsync() {
		
		bufferPreparedToWrite = buffer;
		buffer = new StringBuffer(MAX_BUFFER_SIZE + 1024);
		synchronized(loggerFlushThread)
		{
			// The thread never returns from run, so isAlive is false only before the first start.
			// Starting the thread runs flushInner at once, so no notify is needed then.
			if (!loggerFlushThread.isAlive()) {
				loggerFlushThread.start();
			}else{
				loggerFlushThread.notify();
			}
		}
	}
	
	/**
	 * Writes the current buffer on the caller's thread. Even an empty buffer is handed over, so
	 * each call creates a log file, possibly empty, and counts toward the archive threshold.
	 */
	public synchronized void flush() {
		bufferPreparedToWrite = buffer;
		buffer = new StringBuffer(MAX_BUFFER_SIZE + 1024);
		flushInner();	
	}
	
	
	/**
	 * Drains bufferPreparedToWrite: each pass takes and clears it, appends it to logFile, counts
	 * the file and picks a new file name. For example, the 100th write makes logFileCount 100, so
	 * the zip step runs and the count returns to 0.
	 */
	public synchronized void flushInner(){
		
		while(bufferPreparedToWrite != null){
			
			final StringBuffer toWrite = bufferPreparedToWrite;
			bufferPreparedToWrite = null;
			
			if (toWrite == null){
				break;
			}
			
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			try {
				// Opened in append mode, so if two writes fall in the same millisecond and reuse a
				// name, the second adds to the file rather than replacing it.
				final BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				buf.append(toWrite);
				buf.close();
			}
			catch(IOException e){
				e.printStackTrace();
			}
			
			logFileCount++;
			logFile = new File(logDirectory, System.currentTimeMillis() + LOG_FILE_EXTENSION);		
		}
		
		if (this.logFileCount >= MAX_LOG_FILES_COUNT || this.forceArchive) {
			
			this.forceArchive = false;
			// The count is reset even when there were no .log files to zip.
			archieveInner();
			
			logFileCount = 0;
		}
		
	}
	
	/**
	 * Deletes only .zip archives; .log files awaiting archive stay.
	 */
	public void clean() {
		if (this.logDirectory.exists()) {
	        final File[] files = this.logDirectory.listFiles(archiveFilter);
	        for (final File logfile : files) {
	        	try {
	        		logfile.delete();
	        	} catch(Exception ex){
	        		SGLog.error("", ex);
	        	}
	        }
		}
	}
	
	/**
	 * Sets forceArchive before flush, so the flushInner that flush runs zips every .log file,
	 * including the one just written from the current buffer. It returns all .zip files in the
	 * folder.
	 */
	public synchronized File[] archieve(){
		
		this.forceArchive = true;
		flush();
		
		return this.logDirectory.listFiles(archiveFilter);
	}
	
	/**
	 * Packs every .log file in the folder into one new time-named .zip, with one entry per file
	 * under its own name, then deletes the .log files. It returns without creating a zip when
	 * there are no .log files.
	 */
	private synchronized void archieveInner() {
		
		FileOutputStream dest = null;
        CheckedOutputStream checksum = null;
        ZipOutputStream out = null;

		final File zipFile = new File(this.logDirectory, "" + System.currentTimeMillis() + ARCHIVE_FILE_EXTENSION);
		
		
		try {
			
	        final File[] files = this.logDirectory.listFiles(logsFilter);
	        if ( files.length == 0 ) {
	        	return;
	        }
            if(!zipFile.exists()) {
                zipFile.createNewFile();
            }
            
            dest = new FileOutputStream(zipFile, true);
            checksum = new CheckedOutputStream(dest, new Adler32());
            out = new ZipOutputStream(new BufferedOutputStream(checksum));
            
            // Copies each file in 8 KB chunks.
            byte data[] = new byte[8192];
            
            if(this.logDirectory.exists() && this.logDirectory.isDirectory()){
            	 
                for (final File logfile : files) {
                	
                	FileInputStream fi = null;
                	
                	try {

                		fi = new FileInputStream(logfile);
                		
                		final ZipEntry entry = new ZipEntry(logfile.getName());
                		out.putNextEntry(entry);
                		
                		int count;

                		while((count = fi.read(data, 0, data.length)) != -1) {
                			out.write(data, 0, count);
                		}
                	} finally {
                		
                		if (fi != null) {
                			try {
                				fi.close();
                			} catch(IOException e) {
                				e.printStackTrace();
                			}
                		}
                	}

                }
            } 
            	
            out.flush();
            	
            if (out != null) {
            	try {
            		out.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            }

            // Deletion happens only after the zip is closed. An IOException before this point
            // skips it, so the logs stay for a later archive.
            for (final File logfile : files) {
            	logfile.delete();
            }
                    		
		} catch (IOException ex) {
			
			SGLog.error("", ex);
			
		} finally {
			
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (checksum != null) {
				try {
					checksum.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	@Override
	public long getLogsSize() {
		long logsSize = 0;
        final File[] files = this.logDirectory.listFiles(archiveFilter);

        for (final File logfile : files) {
        	logsSize += logfile.length();
        }
        
		return logsSize;
	}

}
