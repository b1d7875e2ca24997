/*
 * Appends log records to a file in the app's private files directory, switched on or off by a
 * boolean kept in the default shared preferences. Every println overload ends in the string
 * version. That version reads the preference on first use, opens the writer in append mode if
 * needed, and writes one tab-separated line of priority letter, timestamp, tag and message,
 * flushing each time. The writer is shared static state: close drops it so the next println
 * reopens the file, and delete closes it before removing the file. All public methods are
 * synchronized on the class, so records from different threads do not interleave.
 */
package com.torvirix.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.torvirix.common.TiBaseApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class PersistentLogger
{
    public static final String LOG_FILENAME = "tpl.txt";
    
    private static final char LEVEL_VERBOSE = 'V';
    private static final char LEVEL_DEBUG   = 'D';
    private static final char LEVEL_INFO    = 'I';
    private static final char LEVEL_WARN    = 'W';
    private static final char LEVEL_ERROR   = 'E';
    private static final char LEVEL_ASSERT  = 'A';
    
    private static final String MODULE_NAME = "PersistentLogger";

    private static final String PREF_KEY_ENABLE_PERSISTENT_LOG = "enable_persistent_log";
    
    /**
     * Shared append writer; null until an enabled println opens it, and null again after close or
     * a failed open.
     */
    private static PrintWriter  spw;
    
    /**
     * Set only by initialize, so the preference is read once per process.
     */
    private static boolean      sbInitialized;
    /**
     * The true from the static block holds only until initialize replaces it with the stored
     * preference.
     */
    private static boolean      sbEnablePersistentLog;
    
    static
    {
        spw             = null;
        sbInitialized   = false;
        sbEnablePersistentLog = true;        
    }
    
    public synchronized static void println(
            int nPriority, String strTag, String strFormat, Object... varglist)
    {
        // Formats first so every overload ends in the single string-writing path; a format string
        // that doesn't fit its arguments throws here, before anything is written.
        String strMessage = String.format(strFormat, varglist);
        
        println(nPriority, strTag, strMessage);
    }
    
    public synchronized static void println(int nPriority, String strTag, String strMessage)
    {
        // A value written to the preference store by other code is not seen after this first read;
        // setEnabledPersistentLog is the only later way to change the flag.
        if (!sbInitialized)
        {
            initialize();
        }
        
        if (!sbEnablePersistentLog)
        {
            // Not enabled; do nothing
            return;
        }
        
        // A failed open leaves the writer null, so every later call retries the open and skips
        // writing if it fails again.
        if (spw == null)
        {
            open();            
        }
            
        if (spw != null)
        {
            Date           date              = new Date();
            char           chPriorityLevel   = getPriorityIndicator(nPriority);
            CharSequence   strDateTime       = DateFormat.format("yyyy-MM-dd HH:mm:ss", date);
                        
            // The tag is padded or cut to exactly 11 characters, e.g. "PersistentLogger" becomes
            // "PersistentL", which keeps the columns aligned.
            spw.printf("%c\t%s\t%-11.11s\t%s\n", chPriorityLevel, strDateTime, strTag, strMessage);
            // Flushing after each record keeps the file complete if the process dies, at the cost
            // of one write per call.
            spw.flush();
        }
    }

    public synchronized static void println(
            int nPriority, String strTag, String stringMessage, Throwable throwable)
    {
        // Puts the stack trace on the lines after the message, so the whole trace lands in one
        // record's message column.
        PersistentLogger.println(
                nPriority,
                strTag,
                stringMessage + '\n' + Log.getStackTraceString(throwable));
    }

    private synchronized static void open()
    {
        String strFilename = getFilename();
        
        try
        {
            // The true argument opens in append mode, so records from earlier sessions stay until
            // delete is called.
            FileWriter fw   = new FileWriter(strFilename, true);
            spw             = new PrintWriter(fw);
        }
        catch (IOException e)
        {            
            // Failed to open the file.
        }
    }

    public synchronized static void close()
    {
        if (spw != null)
        {
            spw.close();
            spw = null;
        }
    }
    
    public synchronized static void delete()
    {
        // Closing first drops the writer, so the next println opens a new file instead of writing
        // through the old handle.
        close();
        
        String      strFilename     = getFilename();
        File        fileLogFile     = new File(strFilename);
        
        if (fileLogFile.exists())
        {
            fileLogFile.delete();
        }
    }
    
    private static String getFilename()
    {
        // Needs the application context to be available; every file operation in this class gets
        // its path from here.
        Context     context     = TiBaseApplication.getApplicationContextStatic();
        String      strFilename =
            context.getFilesDir().getAbsolutePath()
                + File.separatorChar
                + LOG_FILENAME;
        
        return strFilename;
    }
    
    public synchronized static String dump()
    {
        String  strFilename = getFilename();        
        File    file        = new File(strFilename);

        String  strRetVal = null;

        try
        {
            // The null return stands when reading throws, for example when nothing has been logged
            // yet.
            strRetVal = FileUtils.readTextFile(file, 0, null);
        }
        catch (Exception e)
        {
            // Failed to dump the log file; perhaps it does not exist.
        }
        
        return strRetVal;
    }
    
    private static char getPriorityIndicator(int nPriority)
    {
        // Any value other than the six single-bit priorities gives a blank indicator, e.g. 3
        // prints as a space.
        char    chPriorityLevel = ' ';
        
        // Priorities are single bits.
        switch (nPriority)
        {
            case 1:     chPriorityLevel = LEVEL_VERBOSE;    break;
            case 2:     chPriorityLevel = LEVEL_DEBUG;      break;
            case 4:     chPriorityLevel = LEVEL_INFO;       break;
            case 8:     chPriorityLevel = LEVEL_WARN;       break;
            case 16:    chPriorityLevel = LEVEL_ERROR;      break;
            case 32:    chPriorityLevel = LEVEL_ASSERT;     break;            
        }

        return chPriorityLevel;
    }
    
    private static void initialize()
    {
        Context context = TiBaseApplication.getApplicationContextStatic();
        
        SharedPreferences sharedPreferences =   
            PreferenceManager.getDefaultSharedPreferences(context);
        
        // Defaults to enabled when the key has never been written.
        sbEnablePersistentLog =
            sharedPreferences.getBoolean(PREF_KEY_ENABLE_PERSISTENT_LOG, true);
        
        sbInitialized = true;
    }
    
    public synchronized static void setEnabledPersistentLog(boolean bEnablePersistentLog)
    {
        // Updates the in-memory flag and the stored preference together; commit writes
        // synchronously, so the setting survives a restart.
        sbEnablePersistentLog = bEnablePersistentLog;
        
        Context context = TiBaseApplication.getApplicationContextStatic();
        SharedPreferences 
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREF_KEY_ENABLE_PERSISTENT_LOG, bEnablePersistentLog);
        editor.commit();
    }
}
