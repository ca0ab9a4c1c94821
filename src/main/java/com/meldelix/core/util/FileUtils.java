package com.meldelix.core.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static file helpers. Failures are logged and reported through the return value rather than
 * thrown.
 */
public class FileUtils {
	private final static String LOG_TAG = "FileUtils";
	
	/**    
	 * Saves a text file to a specified directory
	 * 
	 * @param dir      our @File directory where to save the file.
	 * @param filename the @String name of the file, without a full path. 
	 * @param data     actual @CharSequence to write
	 * @param append   whether to append to an existing file with the same filename, or to overwrite
	 * 
	 * @return true on success, false otherwise
	 * 
	 */
	public static boolean saveTextFile(File dir, String filename, CharSequence data, boolean append) {
		if (data != null) {
			return saveToFile(dir, filename, data.toString().getBytes(), append);
		}
		return false;
	}

	/**    
	 * Saves a blob file to a specified directory
	 * 
	 * @param dir      our @File directory where to save the file.
	 * @param filename the @String name of the file, without a full path. 
	 * @param data     actual bytes to write
	 * @param append   whether to append to an existing file with the same filename, or to overwrite
	 * 
	 * @return true on success, false otherwise
	 * 
	 */
	public static boolean saveToFile(File dir, String filename, byte[] data, boolean append) {
		// The file is opened before the data check. Null or empty data still returns false, but
		// with append false it leaves an existing file truncated to zero length.
		BufferedOutputStream out = null;
		boolean result = true;
		File file = new File(dir, filename);
		
		try {
			out = new BufferedOutputStream(new FileOutputStream(file, append));
			if (out != null && data != null && data.length > 0) {
				out.write(data);
			}
			else {
				result = false;
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + e.getMessage());
			result = false;
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "error writing file: " + file.getAbsolutePath() + ", " + e.getMessage());
			result = false;
		}
		finally
		{
			// Runs after success or failure. Closing also flushes the buffered bytes, and an error
			// here is only logged and leaves result unchanged.
			try
			{
				if (out != null) {
					out.close();
				}
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "error closing output stream: " + e.getMessage());
			}
		}
		return result;
	}

	/**    
	 * Saves a stream to a specified directory
	 * 
	 * @param dir      our @File directory where to save the file.
	 * @param filename the @String name of the file, without a full path. 
	 * @param data     @InputStream to save
	 * @param append   whether to append to an existing file with the same filename, or to overwrite
	 * 
	 * @return true on success, false otherwise
	 * 
	 */
	public static boolean saveToFile(File dir, String filename, InputStream data, boolean append) {
		BufferedOutputStream out = null;
		// Stays false unless the stream is read to its end. A null stream returns false after the
		// file was already opened, which truncates it when append is false. The input stream is
		// never closed here, so the caller owns it.
		boolean result = false;
		File file = new File(dir, filename);
		
		try {
			out = new BufferedOutputStream(new FileOutputStream(file, append));
			if (out != null && data != null)
			{
				// Copies in 1 KB chunks, so the whole stream is never held in memory.
				byte[] buf = new byte[1024];  
				int len;  
				while((len = data.read(buf)) != -1){  
					out.write(buf, 0, len);  
				}  
				result = true;
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "error writing file: " + file.getAbsolutePath() + ", " + e.getMessage());
		}
		finally
		{
			try
			{
				if (out != null) {
					out.close();
				}
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "error closing output stream: " + e.getMessage());
			}
		}
		return result;
	}	

	/**    
	 * Create directories
	 * 
	 * @param dir   our @File directory where to save the file.
	 * @param path 	the @String, representing a  path, (without a filename) such as "/images/path"
	 * 
	 * @return  true if at the end, path exists. It might with success create the dirs, or they could had had been pre-existing. 
	 * 			false otherwise.
	 * 
	 */	
	public static boolean createDirectories (File dir, String path) {
		boolean success = false;
		File file = new File(dir, path);
		try {
			// An existing directory counts as success without calling mkdirs. If the path exists
			// as a regular file, mkdirs returns false.
			if (file.exists() && file.isDirectory()) {
				success = true;
			}
			else {
				success = file.mkdirs();
			}
		} catch (SecurityException se) {
			Log.e(LOG_TAG, "Security exception in FileUtils: via createDirectories()");
		}
		return success;
	}
	
	/**    
	 * Reads a text file
	 * 
	 * @param file   our @File, representing a full path to the file
	 * 
	 * @return the complete @String that was read from the file, or null if error.
	 * 
	 */	
	public static String readTextFile(File file) {
		byte[] data = readFromFile(file);
		if (data != null) {
			return new String(data);
		}
		return null;
	}

	/**    
	 * Reads a file
	 * 
	 * @param file   our @File, representing the full path to a file
	 * 
	 * @return the complete byte[] that was read from the file, or null if error.
	 * 
	 */	
	public static byte[] readFromFile(File file) {
		BufferedInputStream in = null;
		byte[] result = null;
		
		// A null, missing or zero-length file yields null, never an empty array.
		if (file != null && file.exists() && file.length() > 0) {
			try {
				int len = (int)file.length();
				result = new byte[len];
				in = new BufferedInputStream(new FileInputStream(file));
				in.read(result);
			}
			catch (SecurityException e) {
				Log.e(LOG_TAG, "Security exception in FileUtils: via readFromFile()");
				result = null;
			}
			catch (FileNotFoundException e)
			{
				Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + e.getMessage());
				result = null;
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "error reading file: " + file.getAbsolutePath() + ", " + e.getMessage());
				result = null;
			}
			finally
			{
				try
				{
					if (in != null) {
						in.close();
					}
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, "error closing input stream: " + e.getMessage());
				}
			}
		}
		return result;
	}	
}
