/*
 * Routes tagged log messages at six levels to the Android system log, to a java.util.logging file
 * logger, to both, or to neither. Each level method drops messages below the shared logLevel,
 * prefixes the tag, and may encrypt the text before sending it to the outputs chosen by logOutput.
 * initCustomLog must run before custom output writes anything, because customLogger stays null
 * until then. copyLogFileToSD later reads that file back, decrypts the lines it can and writes a
 * readable copy to the public Downloads folder.
 */
package com.oblezo.mvutil;

import android.os.Environment;

import com.oblezo.mvutil.base64.AESUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log {

    /**
     * Log level constant; use Log.d.
     */
    public static final int DEBUG = 3;

    /**
     * Log level constant; use Log.e.
     */
    public static final int ERROR = 6;

    /**
     * Log level constant; use Log.i.
     */
    public static final int INFO = 4;

    /**
     * Log level constant that disables logging.
     */
    public static final int NONE = 100;

    /**
     * Log level constant; use Log.v.
     */
    public static final int VERBOSE = 2;

    /**
     * Log level constant; use Log.w.
     */
    public static final int WARN = 5;

    /**
     * Prepended to every tag before output, so the tag "Net" is logged as "MVNet".
     */
    private static final String TAG_PREFIX = "MV";

    /**
     * Marks where ciphertext starts in a message; the copy routine searches each file line for it
     * to find what to decrypt.
     */
    private static final String ENCRYPTION_DELIMITER = "##MV##";

    /**
     * Minimum level that is written. The default of DEBUG suppresses VERBOSE, and NONE (100) is
     * above every level, so it silences all six methods.
     */
    private static int logLevel = DEBUG;
    /**
     * Stays null until initCustomLog succeeds; until then, custom output is skipped without any
     * error.
     */
    private static Logger customLogger;
    private static boolean encrypt = false;


    /**
     * Defaults to native only. LogOutput.NONE has no case in the level methods, so they log
     * nothing and return 0.
     */
    private static LogOutput logOutput = LogOutput.ONLY_NATIVE;

    /**
     * Kept so that stopCustomLog can flush and close the same handler that initCustomLog attached.
     */
    private static FileHandler handler;

    /**
     * Full path of the custom log file, set by initCustomLog and read by copyLogFile. It is null
     * until initCustomLog runs.
     */
    private static String logfile = null;

    /**
     * Byte limit passed to the FileHandler. It is read only inside initCustomLog, so a change
     * takes effect at the next init.
     */
    private static int maxLogFileSize = 100000;

    public static enum LogOutput {
        ONLY_NATIVE, ONLY_CUSTOM, NATIVE_AND_CUSTOM, NONE
    }

    /**
     * Only the six level constants are accepted; any other value throws and leaves the current
     * level unchanged.
     */
    public static void setLogLevel(int logLevel) {
        switch (logLevel) {
            case VERBOSE:
            case DEBUG:
            case INFO:
            case WARN:
            case ERROR:
            case NONE:
                Log.logLevel = logLevel;
                break;

            default:
                throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + logLevel);
        }
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Sets both the flag and the key. The one-argument overload below changes only the flag and
     * keeps whatever key AESUtil already holds.
     */
    public static void setEncrypt(boolean setEncrypt, byte[] key, String algorithm) {
        Log.encrypt = setEncrypt;
        AESUtil.setKey(key, algorithm);
    }

    public static boolean copyLogFileToSD() {
        return copyLogFile();
    }

    /**
     * Returns false on any exception. This includes a null logfile when initCustomLog never ran,
     * because the FileReader constructor throws.
     */
    private static boolean copyLogFile() {
        boolean res = true;
        try {
            FileReader in1 = new FileReader(logfile);
            // The copy always goes to log.txt in the public Downloads directory, replacing any
            // earlier copy.
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            final String newFile = path + "/log.txt";
            File outFile = new File(newFile);
            try {
                // The result of delete is ignored; FileWriter truncates an existing file anyway.
                outFile.delete();
            } catch (Exception e) {
            }
            FileWriter out1 = new FileWriter(outFile);
            copyEncryptedFile(in1, out1);
            in1.close();
            out1.flush();
            out1.close();
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    /**
     * Custom log lines look like "<date> <level> MV<tag>\t##MV##<ciphertext>". The text before the
     * delimiter is kept, and the delimiter plus ciphertext is replaced by the decrypted message.
     */
    private static void copyEncryptedFile(FileReader in, FileWriter out) throws IOException {
        BufferedReader reader = new BufferedReader(in);
        BufferedWriter writer = new BufferedWriter(out);
        String line = reader.readLine();
        while (line != null) {
            String outputLine = null;
            int index;
            index = line.indexOf(ENCRYPTION_DELIMITER);
            // A line with no delimiter (index -1), or with the delimiter at its very start (index
            // 0), is copied unchanged.
            if (index <= 0) {
                outputLine = line;
            } else {
                // Everything after the delimiter up to the line end is taken as one ciphertext.
                String stringToBeDecrypted = line.substring(index + ENCRYPTION_DELIMITER.length(), line.length());
                try {
                    String newStr = AESUtil.decrypt(stringToBeDecrypted);
                    String preText = line.substring(0, index);
                    // readLine strips line terminators, so "\r\n" is added back when each line is
                    // written.
                    outputLine = preText + newStr;
                } catch (Exception e) {
                    // If decryption fails, the line is copied as it is, so one bad line does not
                    // abort the copy.
                    outputLine = line;
                }
            }
            // readLine strips terminators, so "\r\n" is added back here. This matches the ending
            // that the file formatter writes.
            writer.write(outputLine + "\r\n");
            line = reader.readLine();
        }
        writer.flush();
    }

    public static void setEncrypt(boolean setEncrypt) {
        Log.encrypt = setEncrypt;
    }


    public static boolean isEncrypt() {
        return encrypt;
    }

    public static void setLogOutput(LogOutput logOutput) {
        Log.logOutput = logOutput;
    }

    /**
     * Checks to see whether or not a log for the specified tag is loggable at the specified level.
     */
    public static boolean isLoggable(String tag, int level) {
        // The tag is ignored. With logLevel INFO (4), a DEBUG (3) check returns false and a WARN
        // (5) check returns true.
        return !(level == NONE) && level >= logLevel;
    }

    /**
     * Handy function to get a loggable stack trace from a Throwable
     *
     * @param tr An exception to log
     */
    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Send a DEBUG log message.
     */
    public static int d(String tag, String msg) {
        // Stays 0 unless the native log is written, so ONLY_CUSTOM output and filtered messages
        // both return 0.
        int res = 0;
        if (logLevel <= DEBUG) {
            tag = TAG_PREFIX + tag;
            // Encrypts after the tag prefix is added, so tags always stay readable and only the
            // message is hidden.
            msg = encrypt ? encryptMessage(msg) : msg;

            switch (logOutput) {
                case ONLY_NATIVE:
                    res = android.util.Log.d(tag, msg);
                    break;
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        // The tag and message are joined with a tab into one record. The DEBUG,
                        // INFO and VERBOSE methods all map to the logger's INFO level.
                        customLogger.info(tag + "\t" + msg);
                    }
                    break;
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    // The custom logger is written before the native log, and the returned value
                    // comes only from the native call.
                    res = android.util.Log.d(tag, msg);
                    break;
            }
        }
        return res;
    }

    /**
     * Send a DEBUG log message and log the exception.
     */
    public static int d(String tag, String msg, Throwable tr) {
        int res = 0;
        if (logLevel <= DEBUG) {
            tag = TAG_PREFIX + tag;
            msg = encrypt ? encryptMessage(msg) : msg;

            switch (logOutput) {
                case ONLY_NATIVE:
                    // The Throwable goes only to the native log; the custom file gets just the tag
                    // and message.
                    res = android.util.Log.d(tag, msg, tr);
                    break;
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    break;
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    res = android.util.Log.d(tag, msg, tr);
                    break;
            }
        }
        return res;
    }

    /**
     * Send an ERROR log message.
     */
    public static int e(String tag, String msg) {
        int res = 0;
        // ERROR is the highest real level, so these messages are dropped only when logLevel is
        // NONE.
        if (logLevel <= ERROR) {
            tag = TAG_PREFIX + tag;
            msg = encrypt ? encryptMessage(msg) : msg;

            switch (logOutput) {
                case ONLY_NATIVE:
                    res = android.util.Log.e(tag, msg);
                    break;
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        // Errors map to SEVERE in the custom log file.
                        customLogger.severe(tag + "\t" + msg);
                    }
                    break;
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.severe(tag + "\t" + msg);
                    }
                    res = android.util.Log.e(tag, msg);
                    break;
            }
        }
        return res;
    }

    /**
     * Send an ERROR log message and log the exception.
     */
    public static int e(String tag, String msg, Throwable tr) {
        int res = 0;
        if (logLevel <= ERROR) {
            tag = TAG_PREFIX + tag;
            msg = encrypt ? encryptMessage(msg) : msg;

            switch (logOutput) {
                case ONLY_NATIVE:
                    res = android.util.Log.e(tag, msg, tr);
                    break;
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.severe(tag + "\t" + msg);
                    }
                    break;
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.severe(tag + "\t" + msg);
                    }
                    res = android.util.Log.e(tag, msg, tr);
                    break;
            }
        }
        return res;
    }

    /**
     * Send an INFO log message.
     */
    public static int i(String tag, String msg) {
        int res = 0;
        // INFO messages pass when logLevel is VERBOSE, DEBUG or INFO.
        if (logLevel <= INFO) {
            tag = TAG_PREFIX + tag;
            msg = encrypt ? encryptMessage(msg) : msg;

            switch (logOutput) {
                case ONLY_NATIVE:
                    res = android.util.Log.i(tag, msg);
                    break;
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    break;
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    res = android.util.Log.i(tag, msg);
                    break;
            }
        }
        return res;
    }

    /**
     * Send a INFO log message and log the exception.
     */
    public static int i(String tag, String msg, Throwable tr) {
        int res = 0;
        if (logLevel <= INFO) {
            tag = TAG_PREFIX + tag;
            msg = encrypt ? encryptMessage(msg) : msg;

            switch (logOutput) {
                case ONLY_NATIVE:
                    res = android.util.Log.i(tag, msg, tr);
                    break;
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    break;
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    res = android.util.Log.i(tag, msg, tr);
                    break;
            }
        }
        return res;
    }

    /**
     * Send a VERBOSE log message.
     */
    public static int v(String tag, String msg) {
        int res = 0;
        // VERBOSE is the lowest level, so these messages pass only when logLevel is exactly
        // VERBOSE.
        if (logLevel <= VERBOSE) {
            tag = TAG_PREFIX + tag;
            msg = encrypt ? encryptMessage(msg) : msg;

            switch (logOutput) {
                case ONLY_NATIVE:
                    res = android.util.Log.v(tag, msg);
                    break;
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    break;
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    res = android.util.Log.v(tag, msg);
                    break;
            }
        }
        return res;
    }

    /**
     * Send a VERBOSE log message and log the exception.
     */
    public static int v(String tag, String msg, Throwable tr) {
        int res = 0;
        if (logLevel <= VERBOSE) {
            tag = TAG_PREFIX + tag;
            msg = encrypt ? encryptMessage(msg) : msg;

            switch (logOutput) {
                case ONLY_NATIVE:
                    res = android.util.Log.v(tag, msg, tr);
                    break;
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    break;
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    res = android.util.Log.v(tag, msg, tr);
                    break;
            }
        }
        return res;
    }

    /**
     * Send a WARN log message.
     */
    public static int w(String tag, String msg) {
        int res = 0;
        if (logLevel <= WARN) {
            tag = TAG_PREFIX + tag;
            msg = encrypt ? encryptMessage(msg) : msg;

            switch (logOutput) {
                case ONLY_NATIVE:
                    res = android.util.Log.w(tag, msg);
                    break;
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        // Warnings map to the logger's WARNING level.
                        customLogger.warning(tag + "\t" + msg);
                    }
                    break;
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.warning(tag + "\t" + msg);
                    }
                    res = android.util.Log.w(tag, msg);
                    break;
            }
        }
        return res;
    }

    /**
     * Send a WARN log message and log the exception.
     */
    public static int w(String tag, String msg, Throwable tr) {
        int res = 0;
        if (logLevel <= WARN) {
            tag = TAG_PREFIX + tag;
            msg = encrypt ? encryptMessage(msg) : msg;

            switch (logOutput) {
                case ONLY_NATIVE:
                    res = android.util.Log.w(tag, msg, tr);
                    break;
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.warning(tag + "\t" + msg);
                    }
                    break;
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.warning(tag + "\t" + msg);
                    }
                    res = android.util.Log.w(tag, msg, tr);
                    break;
            }
        }
        return res;
    }

    /**
     * The directory is created if it is missing, and the mkdirs result is not checked. Any
     * IOException is swallowed; since logfile is assigned before the handler is built, logfile can
     * then name the new path while customLogger and handler keep their earlier values.
     */
    public static void initCustomLog(String logFilePath, final String logFileName, String tag) {
        try {
            File file = new File(logFilePath);
            if (!file.exists()) {
                file.mkdirs();
            }

            Logger oldLog = Logger.getLogger(tag);
            Handler[] handlers = oldLog.getHandlers();
            for (int index = 0; index < handlers.length; index++) {
                // Only handlers whose class is exactly FileHandler are removed, flushed and
                // closed, so calling init again does not stack file handlers on the same logger.
                if (handlers[index].getClass().getName().equals("java.util.logging.FileHandler")) {
                    oldLog.removeHandler(handlers[index]);
                    handlers[index].flush();
                    handlers[index].close();
                }
            }

            // Removes only the first handler of the root logger, if it has one. Any remaining root
            // handlers still receive records, because the tag logger passes records to its parents
            // by default.
            Logger rootLogger = Logger.getLogger("");
            Handler[] handlerRoot = rootLogger.getHandlers();
            if (handlerRoot.length > 0) {
                rootLogger.removeHandler(handlerRoot[0]);
            }
            logfile = logFilePath + "/" + logFileName;
            // The limit is maxLogFileSize, with a single generation and append mode. Existing
            // content survives a restart, and reaching the limit starts the one file over.
            handler = new FileHandler(logfile, maxLogFileSize,1,true);
            // Each record becomes one line: the default Date string, the level, then the message,
            // ended with "\r\n". The copy routine relies on this line layout.
            handler.setFormatter(new Formatter() {
                public String format(LogRecord rec) {
                    StringBuffer buf = new StringBuffer(1000);
                    buf.append(new java.util.Date());
                    buf.append(' ');
                    buf.append(rec.getLevel());
                    buf.append(' ');
                    buf.append(formatMessage(rec));
                    buf.append("\r\n");
                    return buf.toString();
                }
            });
            // This is the same Logger instance that was cleaned of file handlers above, since
            // getLogger returns the existing logger for that name.
            customLogger = Logger.getLogger(tag);
            customLogger.addHandler(handler);
        } catch (IOException e) {
        }
    }

    /**
     * Flushes and closes the handler but leaves customLogger and handler assigned. To resume file
     * output, call initCustomLog again.
     */
    public static void stopCustomLog() {
        try {
            if (handler != null) {
                handler.flush();
                handler.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null is returned unchanged. If AESUtil.encrypt throws one of the caught exceptions, the
     * plain message is returned without the delimiter, so the copy routine later treats it as
     * plain text.
     */
    private static String encryptMessage(String message) {
        if (message != null) {
            try {
                message = AESUtil.encrypt(message);
                // The delimiter is put before the ciphertext so that copyEncryptedFile can find
                // where decryption starts.
                message = ENCRYPTION_DELIMITER + message;
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    public static int getMaxLogFileSize() {
        return maxLogFileSize;
    }

    /**
     * No range check is done here, and the new value applies only when initCustomLog next builds a
     * handler.
     */
    public static void setMaxLogFileSize(int maxLogFileSize) {
        Log.maxLogFileSize = maxLogFileSize;
    }
}
