/*
 * Records app log lines, events, errors and exceptions. Each call builds a comma-separated line
 * stamped with the time and writes it to a log file on external storage when a writer is open;
 * otherwise the line is queued in a bounded missed list that is flushed once a file opens. Every
 * line also goes into an in-memory history, and the tail of that history is attached to error and
 * exception reports. Events, errors and exceptions are also assembled into JSON-shaped strings
 * with session, device and account context and passed to the application manager's config manager.
 * initialize must run first, because the permission check and the file naming both use the stored
 * context.
 */
package com.jalnovia.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LAP {

    /**
     * Marker searched for in printed stack traces when exception looks for a root cause.
     */
    private static final String NESTEDEX = "Nested Exception";

    /**
     * Cap on logHistory: appendToHistory drops the oldest line as soon as a 101st is added.
     */
    private static final int DEFAULT_LOG_HISTORY_SIZE = 100;
    /**
     * Number of tail lines attached to error and exception reports, and the number of lines kept
     * after a submitted log.
     */
    private static final int DEFAULT_LOG_RECENT_HISTORY_SIZE = 20;
    /**
     * Cap on missedLog while no file writer is open.
     */
    private static final int DEFAULT_LOG_MISSED_HISTORY_SIZE = 100;

    /**
     * Used only inside the synchronized appendLog, so calls to it from there never overlap.
     */
    private static final SimpleDateFormat mSdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS");

    private static final String TAG = "LAP";
    private static final String LOG_FILE_SUFFIX = "log";
    /**
     * deleteOldLogs keeps deleting while this many or more log files exist, so its loop ends only
     * once fewer than two remain.
     */
    private static final int MAX_OLD_LOG_FILES_TO_KEEP = 2;

    /**
     * Set by initialize; hasWritePermission and the file-naming methods read it, so they fail if
     * it is still null.
     */
    private static Context ctx = null;
    /**
     * Null means no file is open, and lines go to missedLog instead; close and restartLogging
     * toggle it.
     */
    private static BufferedWriter bufferWriter = null;
    private static boolean printLog = true;
    /**
     * Fetched lazily in postLog because the manager instance may not exist yet when logging
     * starts.
     */
    private static ApplicationManager appMgr = null;

    /**
     * Holds the last lines written by appendLog, oldest first; getRecentLogHistory may replace
     * this list with a trimmed copy.
     */
    private static ArrayList<String> logHistory = new ArrayList<>(DEFAULT_LOG_HISTORY_SIZE+1);
    /**
     * Receives file lines written while no writer is open, and report strings when the application
     * manager is unavailable.
     */
    private static ArrayList<String> missedLog = new ArrayList<>();

    private static JSONObject accountContext;
    private static String sessionId;
    private static String logFileName = null;

    private static JSONObject deviceContext;

    private static ArrayList<String> missedPost = new ArrayList<>();

    /**
     * Initialize log analytics
     * @param context application context
     * @param log true prints log on logcat
     */
    public static void initialize(Context context, boolean log, String pSessionId){
        // ctx must be stored before the storage checks below, since hasWritePermission reads it.
        ctx = context;
        printLog = log;
        sessionId = pSessionId;

        // Initialize the log file
        if(isExternalStorageWritable() && hasWritePermission()) {
            // The lines that the two checks log go to missedLog, because no writer exists yet;
            // createLogFile flushes them.
            createLogFile();
        }
    }

    public static void reinitialize(){
        // Acts only when no writer is open, so repeated calls never open a second file.
        if(bufferWriter == null) {
            if (isExternalStorageWritable() && hasWritePermission()) {
                createLogFile();
            }
        }
    }

    public static void setDeviceContext(JSONObject pContext){
        deviceContext = pContext;
    }

    /**
     * Hands a finished report string to the config manager, or keeps it in missedLog when
     * ApplicationManager.getInstance returns null.
     */
    private static void postLog(String error){
        if(appMgr == null){
            appMgr = ApplicationManager.getInstance();
        }

        if(appMgr == null){
            missedLog.add(error);
        }
        else {
            for (String logEntry : missedPost) {
                appMgr.getConfigManager().log(error);
            }
            appMgr.getConfigManager().log(error);
        }
    }

    public static void setAccountContext(JSONObject pAcctContext){
        accountContext = pAcctContext;
    }

    public static JSONObject getAccountContext(){
        return  accountContext;
    }

    /**
     * tag is used as the format string, e.g. tag "result=%b" with argument true gives the message
     * "result=true"; a mismatch between the format and its arguments throws from String.format.
     */
    public static void log(String methodClass, String methodName, String tag, Object... messageArgs) {
        String message = String.format(tag, messageArgs);
        log(methodClass, methodName, message);
    }

    /**
     * A null message skips logcat, but the file line is still written with an empty message
     * column.
     */
    public static void log(String methodClass, String methodName, String message) {

        if(printLog) {
            if (message != null) {
                Log.d(methodClass + ":" + methodName, message);
            }
        }
        // Append to the log file
        appendLog("log", methodClass, methodName, message);
    }

    /**
     * Builds two forms of the event: a plain line for the file and the history, and a JSON-shaped
     * string for postLog.
     */
    public static void event(String methodClass, String methodName, String eventCode, JSONObject parameters){

        // E.g. code "LOGIN" with parameters {"a":1} gives "LOGIN, {"a":1}", which appendLog stores
        // as "LOGIN; {"a":1}".
        String msg = eventCode + ", " + (parameters == null ? "null" : parameters.toString());

        if(printLog) {
            Log.d(methodClass + ":" + methodName, msg);
        }

        // Append to the log file
        appendLog("event", methodClass, methodName, msg);

        StringBuilder eventMsg = new StringBuilder();
        // Values go in through %s, so a null sessionId appears as the text null inside the quotes.
        eventMsg.append(String.format("{\"type\" : \"event\", \"sessionId\" : \"%s\", \"class\" : " +
                        "\"%s\", \"method\" :  \"%s\",  \"event\" :  \"%s\" ", sessionId,
                methodClass, methodName, eventCode));

        // Append event parameters
        if(parameters != null){
            eventMsg.append(", \"params\": ").append(parameters.toString());
        }
        // Append device context
        if(deviceContext != null){
            eventMsg.append(", \"device\": ").append(deviceContext.toString());
        }
        // Append account context
        if(accountContext != null){
            eventMsg.append(", \"account\": ").append(accountContext.toString());
        }
        eventMsg.append(" }");

        postLog(eventMsg.toString());
    }

    /**
     * Shared by error and submitLog. isSubmitLog selects whether the whole history or only its
     * last 20 lines is attached, and whether the history is trimmed afterwards.
     */
    private static void postErrorLog(String className, String method, String code, String description, boolean isSubmitLog){

        String msg = code + ", " + (description == null? "null" : description);

        if(printLog) {
            Log.d(className + ":" + method, msg);
        }

        // Append to the log file
        appendLog("error", className, method, msg);

        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(String.format("{\"type\" : \"error\", \"sessionId\" : \"%s\", \"class\" : " +
                        "\"%s\", \"method\" :  \"%s\",  \"errorCode\" :  \"%s\" ", sessionId,
                className, method, code));
        if(description != null) {
            errorMsg.append(", \"errorDescription\": \"").append(description).append("\"");
        }

        // Append device context
        if(deviceContext != null){
            errorMsg.append(", \"device\": ").append(deviceContext.toString());
        }
        // Append account context
        if(accountContext != null){
            errorMsg.append(", \"account\": ").append(accountContext.toString());
        }

        // Append last n lines of history
        errorMsg.append(", \"history\": ").append(getRecentLogHistory(isSubmitLog).toString());

        errorMsg.append(" }");

        // post error log
        postLog(errorMsg.toString());
    }

    /**
     * Attaches at most the last 20 history lines and leaves the history intact.
     */
    public static void error(String className, String method, String code, String description){
        postErrorLog(className, method, code, description, false);
    }

    /**
     * Attaches the full history, up to 100 lines, and then cuts the history down to its last 20
     * lines.
     */
    public static void submitLog(String className, String method, String code, String description){
        postErrorLog(className, method, code, description, true);
    }

    /**
     * Derives the class, method, thread, crash code and exception name from the printed stack
     * trace, writes them to the file as one line, and posts a report with the recent history
     * attached.
     */
    public static void exception(String className, String method, Throwable ex){

        log(TAG, "exception", "exception=%s", ex);
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        String exceptionAsString = sw.toString();

        JSONObject jExceptionInfo = null;
        try {
            jExceptionInfo = new JSONObject();
            if(className != null){
                jExceptionInfo.put("class", className);
            }
            if(method != null){
                jExceptionInfo.put("method", method);
            }
            jExceptionInfo.put("stackTrace", exceptionAsString);
            jExceptionInfo.put("thread", Thread.currentThread().getName());

            // Extract specific exception information
            String[] segments = exceptionAsString.split("at");
            if(segments.length > 1){
                String crashCode = segments[1].replace("\n", " ").trim();
                jExceptionInfo.put("crashCode", crashCode);
            }

            // get root cause of exception
            try {
                // For a first line such as "java.lang.RuntimeException: boom", exceptionMsg is
                // "java.lang.RuntimeException"; because it holds no space, that name is stored
                // unchanged.
                String firstLine = exceptionAsString.split("\n")[0];
                final String exceptionMsg = firstLine.split(":")[0];
                // A space before the first colon means the first line is not a plain class name,
                // so the name is taken from the cause, from a nested-exception marker, or from the
                // first word.
                if (exceptionMsg.contains(" ")) {
                    if (ex.getCause() != null) {
                        StringWriter ex2 = new StringWriter();
                        ex.getCause().printStackTrace(new PrintWriter(ex2));
                        firstLine = ex2.toString().split("\n")[0];
                    } else {
                        if (exceptionAsString.contains(NESTEDEX)) {
                            int nestedIndex = exceptionAsString.indexOf(NESTEDEX)
                                    + NESTEDEX.length();
                            // Skips a colon directly after the marker; if the marker ends the
                            // text, charAt throws and the inner catch leaves the exception field
                            // unset.
                            nestedIndex = exceptionAsString.charAt(nestedIndex) == ':'
                                    ? nestedIndex + 1 : nestedIndex;
                            firstLine = exceptionAsString.substring(nestedIndex);
                            String[] firstLines = firstLine.split("\n");
                            // When the marker ends its line, the name is on the following line
                            // instead.
                            if (firstLines[0].trim().length() == 0) {
                                firstLine = firstLines[1];
                            } else {
                                firstLine = firstLines[0];
                            }
                        } else {
                            firstLine = exceptionMsg.split(" ")[0];
                        }
                    }
                }
                jExceptionInfo.put("exception", firstLine.split(":")[0]);

            } catch(Exception e){
                // ignored
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Append to the log file
        appendLog("exception", className, method, jExceptionInfo.toString());

        StringBuilder exceptionMsg = new StringBuilder();
        exceptionMsg.append(String.format("{\"type\" : \"exception\", \"sessionId\" : \"%s\"",
                sessionId));
        if(className != null) {
            exceptionMsg.append(", \"class\": \"").append(className).append("\"");
        }
        if(method != null) {
            exceptionMsg.append(", \"method\": \"").append(method).append("\"");
        }
        if(jExceptionInfo != null){
            exceptionMsg.append(", \"exceptionInfo\": ").append(jExceptionInfo.toString());
        }

        // Append device context
        if(deviceContext != null){
            exceptionMsg.append(", \"device\": ").append(deviceContext.toString());
        }
        // Append account context
        if(accountContext != null){
            exceptionMsg.append(", \"account\": ").append(accountContext.toString());
        }

        // Append last n lines of history
        exceptionMsg.append(", \"history\": ").append(getRecentLogHistory(false).toString());

        exceptionMsg.append(" }");

        // post exception
        postLog(exceptionMsg.toString());
    }

    /**
     * checkSelfPermission reads ctx, so this must not run before initialize.
     */
    private static boolean hasWritePermission(){
        boolean result = ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        log(TAG, "hasWritePermission", "result="+result);
        return result;
    }

    /**
     * Builds "time, type, class, method, message". Commas in the message become ';' and newlines
     * become " <CRLF> ", so each entry stays on one line with five columns. E.g. message "a,b\nc"
     * is stored as "a;b <CRLF> c".
     */
    private static synchronized String appendLog(String type, String methodClass, String methodName, String message) {

        StringBuilder sb = new StringBuilder();
        sb.append(mSdf.format(new Date())).append(", ");
        sb.append(type).append(", ");

        if (methodClass == null){
            sb.append("null, ");
        }
        else{
            sb.append(methodClass).append(", ");
        }

        if (methodName == null){
            sb.append("null, ");
        }
        else{
            sb.append(methodName).append(", ");
        }

        if (message != null && message.length() > 0) {
            message = message.replace(',', ';');
            message = message.replaceAll("\n", " <CRLF> ");
            sb.append(message);
        }

        String log = sb.toString();
        // Lines are routed to the file or to missedLog, but history receives them in both cases.
        if(bufferWriter == null) {
            // Append to missed log
            appendToMissedHistory(log);
        }
        else {
            // Write to the log file
            appendLog(log);
        }

        // Append to history
        appendToHistory(log);

        return log;
    }

    /**
     * Writes queued lines in arrival order, then empties the queue even if a write failed partway.
     */
    private static synchronized void appendMissedLog() {
        if(bufferWriter == null) {
            return;
        }
        int size = missedLog.size();
        String log = "";
        try {
            for (int i = 0; i < size; i++) {
                log = missedLog.get(i);
                bufferWriter.append(log);
                bufferWriter.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        missedLog.clear();
    }

    /**
     * Callers ensure bufferWriter is non-null. The text stays in the buffer until the buffer fills
     * or close runs.
     */
    private static void appendLog(String log){
        try {
            bufferWriter.append(log);
            bufferWriter.append("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing index 0 keeps the list at 100 lines or fewer, oldest first.
     */
    private static void appendToHistory(String log){
        logHistory.add(log);
        if(logHistory.size() > DEFAULT_LOG_HISTORY_SIZE){
            logHistory.remove(0);
        }
    }

    /**
     * Same trimming as the history, so only the newest 100 lines written before the file opens
     * survive.
     */
    private static void appendToMissedHistory(String log){
        missedLog.add(log);
        if(missedLog.size() > DEFAULT_LOG_MISSED_HISTORY_SIZE){
            missedLog.remove(0);
        }
    }

    private static synchronized JSONArray getRecentLogHistory(boolean isSubmitLog){
        JSONArray jLogHistory = new JSONArray();
        int i = 0;
        int size = logHistory.size();
        if((isSubmitLog == false) && (size > DEFAULT_LOG_RECENT_HISTORY_SIZE)){
            i = size - DEFAULT_LOG_RECENT_HISTORY_SIZE;
        }

        for(;i<size; i++){
            jLogHistory.put(logHistory.get(i));
        }

        // After a submit, the next report carries only the 20 lines that came before it, plus new
        // ones, instead of repeating the whole submitted history.
        if(isSubmitLog == true){
            // Keep the log history after submitting log (only the most recent 20 lines)
            i = 0;
            if(size > DEFAULT_LOG_RECENT_HISTORY_SIZE){
                i = size - DEFAULT_LOG_RECENT_HISTORY_SIZE;
            }
            // A fresh list is made, because subList is a view backed by the old list.
            ArrayList<String> recentLogs = new ArrayList<>(DEFAULT_LOG_HISTORY_SIZE + 1);
            recentLogs.addAll(logHistory.subList(i, size));
            logHistory = recentLogs;
        }

        return jLogHistory;
    }

    /**
     * Order matters: the folder and name come first, then the writer; lines logged before the
     * writer existed, including the "Log file created." line just below, are written after the
     * header and the "initialized" line. If a file with this name already exists, no writer is
     * opened.
     */
    private static void createLogFile(){
        createLogFolder();
        generateLogFileName();
        File myFile = new File(logFileName);
        if (!myFile.exists()) {
            try {
                myFile.createNewFile();
                log(TAG, "createLogFile", "Log file created.");
                // false opens the file for overwriting, unlike restartLogging, which appends.
                bufferWriter = new BufferedWriter(new FileWriter(myFile, false));
                log(TAG, "createLogFile", "buffer started");
                bufferWriter.append("DateTime, Type, ClassName, MethodName, Message").append("\n");

                appendLog("log", TAG, "createLogFile", "initialized");
                // Check if there are any missed log
                appendMissedLog();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Produces "<external storage>/<app_name>/<app_name>_yyyyMMddHHmmss.log"; the timestamp has
     * one-second resolution.
     */
    private static void generateLogFileName(){
        String appName = ctx.getResources().getString(R.string.app_name);
        StringBuilder fileName = new StringBuilder();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        fileName.append(appName);
        fileName.append("_").append(formatter.format(new Date()));
        fileName.append(".").append(LOG_FILE_SUFFIX);

        StringBuilder filePath = new StringBuilder();

        filePath.append(Environment.getExternalStorageDirectory())
                .append("/").append(appName)
                .append("/").append(fileName);

        logFileName = filePath.toString();

    }

    /**
     * A newly made folder has nothing to prune; an existing one is cut down before the new file is
     * added.
     */
    private static void createLogFolder(){
        File file = new File(Environment.getExternalStorageDirectory() + "/" +
                ctx.getResources().getString(R.string.app_name));
        if(!createLogFolder(file)){
            // Keep only the fewest logs on the device
            deleteOldLogs(file);
        }
    }

    /**
     * The return value reflects only that the folder was absent, not whether mkdir succeeded.
     */
    private static boolean createLogFolder(File folder){
        if (!folder.exists()) {
            folder.mkdir();
            return true;
        }
        return false;
    }

    /**
     * Counts files whose names end in "log" and removes the older of the first two listed until
     * fewer than two remain.
     */
    private static void deleteOldLogs(File logFolder){
        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(LOG_FILE_SUFFIX);
            }
        };

        File[] files = logFolder.listFiles(fileFilter);
        if(files == null){
            return;
        }
        int totalFiles = files.length;

        while(totalFiles >= MAX_OLD_LOG_FILES_TO_KEEP){
            Log.i(TAG, "infinite delete");
            deleteOldestLogFile(logFolder.listFiles(fileFilter));
            // update count
            totalFiles = logFolder.listFiles(fileFilter).length;
        }
    }

    /**
     * Compares only the first two entries of the listing; on equal modification times the second
     * one is deleted.
     */
    private static void deleteOldestLogFile(File[] files){
        if(files[0].lastModified() < files[1].lastModified()){
            // Delete the old one
            files[0].delete();
        } else{
            files[1].delete();
        }
    }

    private static boolean isExternalStorageWritable() {
        // MEDIA_MOUNTED means the storage is mounted for both reading and writing.
        boolean result = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        log(TAG, "isExternalStorageWritable", "result=%b", result);
        return result;
    }

    /**
     * Closing flushes buffered lines to the file. The writer is then nulled, so later lines go to
     * missedLog and restartLogging can reopen the file.
     */
    public static void close() {
        try {
            if(bufferWriter != null) {
                bufferWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        bufferWriter = null;
    }

    public static void pauseLogging(){
        close();
    }

    /**
     * Reopens the same file in append mode when a name is known; otherwise it creates a new file.
     */
    public static void restartLogging(){

        if(bufferWriter != null){
            // No need to restart logging
            return;
        }

        if(isExternalStorageWritable() && hasWritePermission()) {
            if(logFileName == null){
                // Create log file
                createLogFile();
            }
            else{
                File myFile = new File(logFileName);
                try {
                    if (!myFile.exists()) {
                        myFile.createNewFile();
                    }
                    bufferWriter = new BufferedWriter(new FileWriter(myFile, true));
                } catch (IOException e) {
                    // bufferWriter is still null here, so the file line for this exception goes to
                    // missedLog.
                    exception(TAG, "restartLogging", e);
                    e.printStackTrace();
                }
            }// end of else

            // Check if there are any missed log
            appendMissedLog();

        }//end of if
    }
}
