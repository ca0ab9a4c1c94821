package com.meldelix.sdk.mobilereporter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobilereporter.model.CrashData;
import com.meldelix.sdk.mobilereporter.net.CrashClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;

/**
 * Integrate an easy crash reporting system into your Android application.
 * 
 * First - capture uncaught exceptions, and persist them to the local file system.
 * Second - recall persisted exceptions each application load, if the user permits, submit logs to remote web service.
 */
public enum MobileReporter implements Thread.UncaughtExceptionHandler {

	// Singleton Pattern: enumeration implementation
	INSTANCE;
	
	public static final int NETWORK_REQUEST_TIMEOUT = 30000;
	private static final String PREFS_FILE = "ZMobileReporterPrefs";
	private static final String PREF_REMEMBER_SELECTION = "prefRemembered";
	private static final String PREF_SUBMIT = "alwaysSubmit";
	private static final String FILE_EXTENSION = ".zcrash";
	private static final String IGNORE_LIST = "ignored_zcrash_files.config";

	private static final String LOG_TAG = "MobileReporter";

	private Context mContext;
	
    private String mServerUrl = "https://crash-reports.example";
	private boolean mIsInitialized = false;
	private Thread.UncaughtExceptionHandler mPreviousHandler;
	
	private CrashClient mServiceClient;
	
	/**
	 * These lists are wrapped for synchronized access because the submit callbacks read
	 * mFilesInFull outside the synchronized methods of this class.
	 */
	private final List<String> mCrashes = Collections.synchronizedList(new ArrayList<String>());
	private final List<File> mFilesNew = Collections.synchronizedList(new ArrayList<File>());
	private final List<File> mFilesInFull = Collections.synchronizedList(new ArrayList<File>());
	
	private SharedPreferences mPrefs;
	private Dialog mDialog;
	
	private String mExternalLog = null;
	
	/**
	 * Set server URL for submit
	 */
	public void setServerUrl(String url) {
		// The URL is read when processCrashFiles submits, so it has to be set before process runs
		// to take effect.
		mServerUrl = url;
	}
	
	/**
	 * Initialize the mobile reporter to capture uncaught exceptions, persist them to file.
	 * @param context Activity for this mobile reporter
	 */
	public void init(final Context context) {
		mContext = context;
		
		// save any previously overridden default handler
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		
		// use this for default handler
		Thread.setDefaultUncaughtExceptionHandler(this);
		mIsInitialized = true;
		
		// instantiate client service once, when initialized
		mServiceClient = new CrashClient(mContext);
		
		// retrieve preferences from settings file
		mPrefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Initialize this instance of the mobile reporter and optionally save
	 * an external log file for submit to the server.
	 * 
	 * Passing in NULL for the externalLog path string, the method
	 * will ignore the log completely.
	 * 
	 * @param context Activity for this mobile reporter
	 * @param externalLog String with full path to a log file you would like to save and send with error report.
	 */
	public void init(final Context context, final String externalLog) {
		init(context);
		mExternalLog = externalLog;
	}
	
	
	@Override
	public synchronized void uncaughtException(Thread thread, Throwable ex) {
		// Before init there is no context to write to, so the crash is only handed on.
		if (mIsInitialized) {
			Log.i(LOG_TAG, "found: uncaught exception");
			
			// persist the exception trace ...
			try {
				
				// trace exception onto error data
				StringBuilder exTraceBuilder = new StringBuilder();
				Writer writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				
				ex.printStackTrace(printWriter);
				exTraceBuilder.append(writer);
				
				// if there was a nested exception, add that too
				Throwable cause = ex.getCause();
				if (cause != null) {
					
					exTraceBuilder.append("\n\ncause:\n");
					exTraceBuilder.append("-----------\n\n");
					
					cause.printStackTrace(printWriter);
					exTraceBuilder.append(writer);
				}
				
				// if there was an external log file saved, add that too
				if(mExternalLog != null) {
					File log = new File(mExternalLog);
					if(log != null && log.exists()) {
						
						exTraceBuilder.append("\n\n");
						exTraceBuilder.append(FileUtils.readTextFile(log));
						
						// The external log is deleted once it has been copied into this crash, so
						// a later crash does not include the same log text again.
						if(log.delete()) {
							Log.i(LOG_TAG, "removed external log on uncaught exception");
						} else {
							Log.i(LOG_TAG, "failed to removed external log on uncaught exception");
						}
					}
				}
				
				// filename: <timeStampMillis>.zcrash  e.g. 16239487.zcrash
				StringBuilder fileName = new StringBuilder();
				fileName.append(String.valueOf(System.currentTimeMillis()));
				fileName.append(FILE_EXTENSION);
				
				// The text saved here is the XML from CrashData, not the raw trace, and
				// processCrashFiles sends that XML as it stands.
				CrashData data = new CrashData(mContext, exTraceBuilder.toString());
				
				// save log to local file system
				FileUtils.saveTextFile(mContext.getCacheDir(), fileName.toString(), data.toXml(), false);
				
			} catch (Exception eInner) {
				Log.e(LOG_TAG, "Failure in catching uncaught exception: " + eInner.getMessage());
			}
		}
		
		if (mPreviousHandler != null) {
			// The crash is always passed on to the handler that was installed before init, even
			// when this reporter is not initialized or saving failed, so the earlier handler still
			// runs its usual handling.
			mPreviousHandler.uncaughtException(thread, ex);
		}
	}

	
	/**
	 * Store preference data to file.
	 * @param isRemembered
	 * @param shouldSubmitLogs
	 */
	private synchronized void rememberPreference(boolean isRemembered, boolean shouldSubmitLogs) {
		if (mIsInitialized)	{
			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(PREF_REMEMBER_SELECTION, isRemembered);
			editor.putBoolean(PREF_SUBMIT, shouldSubmitLogs);
			SharedPreferencesCompat.apply(editor);
		}
	}
	
	
	/**
	 * This method checks for saved crash dumps, and then determines what action to take based on 
	 * persisted user selections.
	 * @param context Used to show the dialog
	 */
	public synchronized void process(final Context context) {		
		// The dialog or automatic action happens only when there is at least one crash file that
		// is not on the ignore list.
		if (mIsInitialized && isFullOfCrash()) {
			
			// if user has already chosen to remember a selection
			if (mPrefs.getBoolean(PREF_REMEMBER_SELECTION, false))
			{
				if (mPrefs.getBoolean(PREF_SUBMIT, false)) {
					processCrashFiles();
				} else {
					// A remembered "no" deletes every crash file and the ignore list. A "no"
					// chosen in the dialog deletes only the new files.
					removeCrashFiles(true);
				}
			} else {
				// With no remembered choice the user is asked every time new crash files exist.
				setupDialog(context);
				mDialog.show();
			}
		}
	}
	
	
	/**
	 * Setup a default dialog to save user preferences
	 * @param context Used to create the dialog
	 */
	private synchronized void setupDialog(final Context context) {
		mDialog = new Dialog(context);
		mDialog.setContentView(R.layout.reporter_dialog);
		mDialog.setTitle(R.string.txt_dialog_title);
		
		final CheckBox remember = (CheckBox) mDialog.findViewById(R.id.dialog_remember_preference);
		final Button yesButton = (Button) mDialog.findViewById(R.id.dialog_yes);
		final Button noButton = (Button) mDialog.findViewById(R.id.dialog_no);
		
		// submit crash files
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clicking yes sends every crash file found in the last scan, including ones on
				// the ignore list.
				processCrashFiles();
				// This saves the checkbox state along with the answer. If the box is unchecked,
				// the remembered flag is false and the dialog appears again on the next process.
				rememberPreference(remember.isChecked(), true);
				mDialog.dismiss();
				Log.i(LOG_TAG, "dialog choices: remember = " + remember.isChecked() + ", button selected = yes");
			}
		});
		
		// do not submit crash files this time
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // Files on the ignore list are kept here, so they are sent again the next time the
                // user clicks yes.
                removeCrashFiles(false);
				rememberPreference(remember.isChecked(), false);
				mDialog.dismiss();
				Log.i(LOG_TAG, "dialog choices: remember = " + remember.isChecked() + ", button selected = no");
			}
		});
	}
	
	
	/**
	 * Get a list of crash files, and alert the user if found. 
	 * @return true if crash files found, otherwise false
	 */
	private synchronized boolean isFullOfCrash()  { 
		
		// open a buffered reader to parse list of prior submits
		BufferedReader reader = null; 
		
		try {
			File[] files = null;
			try {
				files = mContext.getCacheDir().listFiles();
				// The lists are cleared only after listFiles returns. If the cache directory
				// cannot be listed, the lists keep the previous scan and the method returns false.
				mFilesNew.clear();
				mFilesInFull.clear();
			} catch(SecurityException se) {
				Log.e(LOG_TAG, "Security exception in accessing cacheDir() list of files: via isFullOfCrash()");
				return false;
			} catch (NullPointerException e) {
				Log.e(LOG_TAG, "Null pointer assembling crash file lists: " + e.getMessage());
				return false;
			}
			
			// A null listing leaves both lists empty, so the method reports no crashes.
			if (files != null) {
				// ignore list holds one absolute file path per line
				final List<String> filesToIgnore = new ArrayList<String>();		
				try {
					final File file = new File(mContext.getCacheDir(), IGNORE_LIST);
					if (file != null && file.exists()) {
						reader = new BufferedReader(new FileReader(file));
						if (reader != null) {
							String filePath;
						    while ((filePath = reader.readLine()) != null) {
						    	filesToIgnore.add(filePath);
						    }	
						}
					}
				} catch (SecurityException e) {
					Log.e(LOG_TAG, "Security exception in accessing cacheDir() list of files: via isFullOfCrash()");
					return false;
				} catch (FileNotFoundException e) {
					Log.e(LOG_TAG, "File not found: " + e.getMessage());
					return false;
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException: " + e.getMessage());
					return false;
				} catch (NullPointerException e) {
					Log.e(LOG_TAG, "Null pointer assembling crash file lists: " + e.getMessage());
					return false;
				}
				
				try {
					for (File file : files) {
											
						// XML crash file into "all" crash list object
						if(file != null && file.exists() &&
								file.getAbsolutePath().endsWith(FILE_EXTENSION)) {
							// Paths are matched exactly, line by line, against the ignore list, so
							// a file counts as new only if its absolute path is not listed.
							if(!filesToIgnore.contains(file.getAbsolutePath())) {
								mFilesNew.add(file);
							}
							// The full list includes ignored files, so a later submit or cleanup
							// also covers them.
							mFilesInFull.add(file);
						}

						// remove unused trace file
						if(file != null && file.exists() &&
								file.getAbsolutePath().endsWith(".trace")) {
							final String fileName = file.getAbsolutePath();
							if (file.delete()) {
								Log.i(LOG_TAG, "found old trace files, deleted: " + fileName);
							}
						}
					}
						
				} catch (SecurityException e) {
					Log.e(LOG_TAG, "Security exception in accessing cacheDir() list of files: via isFullOfCrash()");
					return false;
				} catch (NullPointerException e) {
					Log.e(LOG_TAG, "Null pointer assembling crash file lists: " + e.getMessage());
					return false;
				}
			}
			
			try {
				return mFilesNew.size() > 0;
			} catch (SecurityException e) {
				Log.e(LOG_TAG, "Security exception in accessing cacheDir() list of files: via isFullOfCrash()");
				return false;
			} catch (NullPointerException e) {
				Log.e(LOG_TAG, "Null pointer assembling crash file lists: " + e.getMessage());
				return false;
			}
		} finally {
			// The reader is closed here so that every early return above still releases the
			// ignore-list file.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Failed to close buffered reader assembling crash file lists");
				}
			}
		}
	}


    private synchronized void removeFiles(List<File> fileList) {
        for (final File file : fileList) {
            if (file != null && file.exists()) {
                final String fileName = file.getAbsolutePath();
                if (file.delete()) {
                    Log.i(LOG_TAG, "deleted: " + fileName);
                }
            }
        }
    }
	
	
	/**
	 * Delete the new crash files, or all crash files together with the ignore list
	 */
	private synchronized void removeCrashFiles(boolean cleanAll) {
		try {

            if(!cleanAll) {
                removeFiles(mFilesNew);
                Log.i(LOG_TAG, "Removing new zcrash files");
            } else {
                File ignoreFile = new File(mContext.getCacheDir(), IGNORE_LIST);
                // The result of the delete is not checked, and a missing ignore list causes no
                // error.
                if(ignoreFile != null) {
                    ignoreFile.delete();
                }
                removeFiles(mFilesInFull);
                Log.i(LOG_TAG, "Removing all zcrash files, and ignore list");
            }
				
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "Security exception in deleting a file: via removeCrashFiles()");
		}
	}
	
	
	/**
	 * Process crash files, and send to service. 
	 */
	private synchronized void processCrashFiles() {
		if (mIsInitialized) {
			// The buffer is cleared first so that each submit carries only the files read in this
			// pass.
			mCrashes.clear();
			
			// obtain crash files
			for (final File file : mFilesInFull) {
				// A file may have been removed since the scan, so only files that still exist are
				// read.
				if (file != null && file.exists()) {
					Log.i(LOG_TAG, "found file: " + file);
					
					// read to buffer
					mCrashes.add(FileUtils.readTextFile(file));	
				}
			}
			
			// shoot logs up to the server
			if(!mCrashes.isEmpty()) {
				mServiceClient.submitCrashLogs(mServerUrl, mCrashes, new ResponseListener<Boolean>() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, Boolean content) {
						// A null or false body counts as failure, and the files stay in place for
						// a later attempt.
						if(content != null && content) {
							Log.i(LOG_TAG, "logs submit successful!");
							// On success, all crash files and the ignore list are removed
							// together, so the next scan starts empty.
							removeCrashFiles(true);
						} else {
							Log.i(LOG_TAG, "logs submit complete, but with errors: " + statusCode);
						}
					}
					
					@Override
					public void onError(int errorCode, String errMsg, Boolean content) {
						Log.e(LOG_TAG, "error submitting crash logs (" + errorCode + "): " + errMsg);
						
						// add all of the files to the ignore list, so that
						// no more processing from this application will occur
						// until they are cleaned.
						if (mIsInitialized) {
							StringBuilder sb = new StringBuilder();
							for (final File file : mFilesInFull) {
								if (file != null && file.exists()) {	
									sb.append(file.getAbsolutePath() + "\n");
								}
							}
							
							// Nothing is written when no crash file remains, so an empty ignore
							// list is never saved.
							if(sb.length() > 0) {
								Log.i(LOG_TAG, "new ignore list: " + sb);
								FileUtils.saveTextFile(mContext.getCacheDir(), 
											IGNORE_LIST, sb, false);
							}
						}
					}
				});
			}
		}	
	}
}
