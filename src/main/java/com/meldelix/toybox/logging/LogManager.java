package com.meldelix.toybox.logging;

import java.util.List;

/**
 * Tracks file logs and aggregates debug information over their execution flows
 */
public interface LogManager {

    /**
     * Adds a file log message to the log.
     *
     * @param    logMsg            Message to add.
     */
    public void add(String logMsg);

    /**
     * Adds a file log message including the stack trace.
     *
     * @param    logMsg            Message to add.
     */
    public void addWithStackTrace(String logMsg);

    /**
     * Gets the number of logs available.
     *
     * @return    Number of logs available.
     */
    public int logCount();

    /**
     * Gets a list of the logs currently available.
     *
     * @return    List of logs.
     */
    public List<String> getLogs();

    /**
     * Add a native assert argument.
     *
     * @param    expression        Expression to evaluate - if this is false,
     *        log is output.
     * @param    func            Native function name calling the assert.
     * @param    msg                Debug message associated with the assert.
     */
    public void ntAddAssertEntryFromFile(boolean expression, String func, String msg);

    /**
     * Add a native assert argument, with an optional message.
     *
     * @param    expression        Expression to evaluate - if this is false,
     *                             log is output.
     * @param    func              Native function name calling the assert.
     * @param    msg               Debug message associated with the assert.
     * @param    optMsg            Optional message (if available).
     */
    public void ntAddAssertEntryFromFile(boolean expression, String func, String msg, String optMsg);

    /**
     * Add a native "soft-assert" argument.
     *
     * @param    expression        Expression to evaluate - if this is false,
     *        log is output.
     * @param    func            Native function name calling the soft assert.
     * @param    msg                Debug message associated with the assert.
     */
    public void ntAddSoftAssertEntryFromFile(boolean expression, String func, String msg);

    /**
     * Add a native "soft-assert" argument, with an optional message.
     *
     * @param    expression        Expression to evaluate - if this is false,
     *        log is output.
     * @param    func            Native function name calling the soft assert.
     * @param    msg                Debug message associated with the assert.
     * @param    optMsg            Optional message (if available).
     */
    public void ntAddSoftAssertEntryFromFile(boolean expression, String func, String msg, String optMsg);

    /**
     * Log useful things we might want to know about a device.
     */
    public void logUsefulDeviceInfo();

    /**
     * Creates a sideboard log
     * @param sbLogName the name to associate with the sideboard log
     */
    public void createSideboardLog(String sbLogName);

    /**
     * Adds the named sideboard log to the main log
     * @param sbLogName a name associated with the sideboard log
     */
    public void addSideboardToLog(String sbLogName);
    /**
     * Adds a message to the named sideboard log
     * @param sbLogName a name associated with the sideboard log
     * @param logMsg the message to add to the sideboard log
     */
    public void addToSideboardLog(String sbLogName, String logMsg);

    /**
     * return the sideboard log
     * @param sbLogName a name associated with the sideboard log
     */
    public String getSideboardLog(String sbLogName);
    /**
     * remove the sideboard log
     * @param sbLogName a name associated with the sideboard log
     */
    public void removeSideboardLog(String sbLogName);

    /**
     * Writes a message to a file in the sdcard root of the Android device.
     *
     * @param logfile    Name of the file to write.
     * @param message    Text to write to the file.
     */
    public void writeToLogFileonSDCard(String logfile, String message);

}
