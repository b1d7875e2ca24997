/*
 * Provides a debug screen whose click listener maps button ids to maintenance actions on the app's
 * private data directory and its persistent log. The directory buttons give TraversalFilesAsync an
 * IFileTraversal strategy plus a source and destination root, and the walker runs off the UI
 * thread. The walker calls the strategy's hooks around every entry and builds an indented listing
 * that the strategy may write out, log or ignore. The data directory is found by reflection on the
 * application's base context, and file copies use the framework's hidden copy method reached the
 * same way. Other buttons move the log to external storage, log every known permission or open a
 * web dialog.
 */
package com.torvirix.apprec.activities;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.torvirix.apprec.R;
import com.torvirix.apprec.dialogs.ThirdPartyWebDialog;
import com.torvirix.apprec.model.AnalyticsIds;
import com.torvirix.apprec.msgs.reqs.ReportFacebookInviteRequestMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.TiBaseApplication;
import com.torvirix.common.c2dmlib.C2DMessaging;
import com.torvirix.common.http.HttpGetHelper;
import com.torvirix.common.http.HttpPostHelper;
import com.torvirix.common.util.PersistentLogger;
import com.torvirix.common.util.TiLog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class XXXDebugActivity extends BaseActivity {
  private static final String MODULE_NAME = "XXXDebugActivity";
  private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
  private static final String LOCAL_VERSION_NAME = "apprec_white_v34_signed_vulture";

  
  public XXXDebugActivity() {
    super(MODULE_NAME);
  }
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreateSafe(Bundle savedInstanceState) {
    super.onCreateSafe(savedInstanceState);
  }

  @Override
  protected void processInvocationArguments(String strAction, Bundle bundleArguments) {
    super.processInvocationArguments(strAction, bundleArguments);
  }
  
  @Override
  public void addBroadcastFilters(IntentFilter intentFiltersToRegister) { }
  
  public static void XXXdebug_startActivity(Activity act) {
  }
  
  //
  // Clients may override this to receive broadcasts
  //
  @Override
  public void onReceiveBroadcast(Context context, Intent intent, String strAction, Bundle bundleExtras) {
  }
  
  @Override
  public void onStartSafe() {
    super.onStartSafe();
    AnalyticsIds.sendScreenView(this, null);
  }
  
  @Override
  public String getScreenNameForServerContext() {
    return "ID_SCREEN_DEBUG";
  }

  /**
   * Builds the endpoint from the server name and the current user id. For example, server "S" and
   * user "42" give "S/m/c2dm/messages?uid=42", which is then handed to C2DMessaging. Nothing is
   * fetched when no user id is known.
   */
  private void XXXdebug_fetchC2dmMessages() {
    String strUserId = mUserMe.getUserId();
    if (strUserId != null) {
      String strServerName = HttpPostHelper.getServerName(this);
      String strUrlEndpoint = new StringBuilder(String.valueOf(strServerName)).append("/m/c2dm/messages?uid=").append(strUserId).toString();
      C2DMessaging.fetchMessages(this, strUrlEndpoint);
    }
  }

  private File XXXdebug_getDataDirFile() {
    File fileDataDir = null;
    try {
      // Assumes the application context is a ContextWrapper. A failed cast, a missing method or a
      // failed invoke all land in the catch, so callers get null.
      ContextWrapper ctxWrapper = (ContextWrapper) TiBaseApplication.getApplicationContextStatic();
      Context ctxBase = ctxWrapper.getBaseContext();
      Class<?> clsCtxBase = ctxBase.getClass();
      // getDeclaredMethod finds only methods declared on the base context's own runtime class, not
      // inherited ones, and setAccessible is required because the method is not public.
      Method methodFile = clsCtxBase.getDeclaredMethod("getDataDirFile");
      methodFile.setAccessible(true);
      Object objResult = methodFile.invoke(ctxBase);
      fileDataDir = (File) objResult;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return fileDataDir;
  }

  /**
   * Calls are ordered as preTraversal, then the recursive walk starting at level 1 with an empty
   * relative path, then postTraversal, which receives the finished listing.
   */
  private void XXXdebug_forEachFile(IFileTraversal ift, File fileRootSrc, File fileRootDest) {
    StringBuilder sb = new StringBuilder();
    ift.preTraversal(fileRootSrc, fileRootDest);
    XXXdebug_forEachFile(sb, fileRootSrc, fileRootDest, "", 1, ift);
    ift.postTraversal(sb, fileRootSrc, fileRootDest);
  }

  /**
   * Indents two spaces per level, so a root holding directory "a" with file "b" yields "  a\n
   * b\n". Each entry's line is written before descending, so a directory is listed ahead of its
   * contents. preFileVisit runs before descent and postFileVisit after it. The relative path given
   * to the hooks is the parent's path, "a/" for "b". An exception abandons only the rest of the
   * current directory, because the parent level's loop continues.
   */
  private void XXXdebug_forEachFile(StringBuilder sb, File fileSrc, File fileDest, String strRelativePath, int nLevel, IFileTraversal ift) {
    StringBuilder sbSpace = new StringBuilder();
    for (int i = 0; i < nLevel; ++i) {
      sbSpace.append("  ");
    }
    String strSpace = sbSpace.toString();
    try {
      String[] arFilenames = fileSrc.list();
      // list() returns null when the source is not a readable directory, and the level then adds
      // nothing.
      if (arFilenames != null) {
        for (String strFilename : arFilenames) {
          
          sb.append(strSpace);
          sb.append(strFilename);
          sb.append('\n');

          File fileSrcNew = new File(fileSrc, strFilename);
          File fileDestNew = new File(fileDest, strFilename);
          ift.preFileVisit(fileSrcNew, fileDestNew, strRelativePath);

          if (fileSrcNew.isDirectory()) {
            // descend into the subdirectory
            String strFilenameWithRelativePath = new StringBuilder(strRelativePath).append(strFilename).append(File.separator).toString();
            XXXdebug_forEachFile(sb, fileSrcNew, fileDestNew, strFilenameWithRelativePath, nLevel + 1, ift);
          }

          ift.postFileVisit(fileSrcNew, fileDestNew, strRelativePath);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Overwrites fileRootDest with the whole dump, and the writer is closed in finally even if the
   * append fails.
   */
  private void XXXdebug_writeDumpToSdCard(File fileRootSrc, File fileRootDest, String strDump) {
    try {
      FileWriter out = new FileWriter(fileRootDest);
      try {
        out.append(strDump);
      }
      finally {
        out.close();
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private boolean XXXdebug_copyFile(File srcFile, File destFile) {
    Boolean bResult = false;
    try {
      Class<?> cls = Class.forName("android.os.FileUtils");
      Method methodCopyFile = cls.getMethod("copyFile", File.class, File.class);
      // copyFile is static, so the receiver passed to invoke is ignored. Any reflection failure
      // leaves the result false.
      bResult = (Boolean)methodCopyFile.invoke(cls, srcFile, destFile);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return bResult;
  }
  
  private void XXXdebug_moveLogToSdcard() {
    Toast toast = null;

    // Without the external storage permission, only a warning toast is shown and the log is left
    // in place.
    if (checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      Toast.makeText(this, "Missing WRITE_EXTERNAL_STORAGE permission", Toast.LENGTH_LONG).show();
    }
    else {
      try {
        File fileSource = new File(getFilesDir().getAbsolutePath(), "tpl.txt");
        File fileDest = new File(Environment.getExternalStorageDirectory(), "tpl.txt");

        // Closes the persistent logger before copying its file out of the files directory.
        PersistentLogger.close();

        if (XXXdebug_copyFile(fileSource, fileDest)) {
          // The source log is deleted only after a successful copy. An exception leaves toast
          // null, so no message appears.
          fileSource.delete();
          // toast which operation has completed
          toast = Toast.makeText(this, "DONE COPYING TO SDCARD", Toast.LENGTH_LONG);
        }
        else {
          toast = Toast.makeText(this, "FAILED TO COPY LOG TO SDCARD", Toast.LENGTH_LONG);
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      if (toast != null) {
        toast.show();
      }
    }
  }
  
  /**
   * Logs rows in a comma-separated layout: a group row is name,"label", and each permission row is
   * prefixed with two empty columns. A failure querying one group is caught so the remaining
   * groups still print.
   */
  private void XXXdebug_showAllKnownPermissions() {
    PackageManager pm = getPackageManager();
    List<PermissionGroupInfo> lstGroups = pm.getAllPermissionGroups(0);
    for (PermissionGroupInfo pi : lstGroups) {
      CharSequence csPermissionGroupLabel = pi.loadLabel(pm);
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "%s,\"%s\"", pi.name, csPermissionGroupLabel.toString());

      try {
        List<PermissionInfo> lstPermissions = pm.queryPermissionsByGroup(pi.name, 0);
        for (PermissionInfo pi2 : lstPermissions) {

          CharSequence csPermissionLabel = pi2.loadLabel(pm);
          TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, ",,%s,\"%s\"", pi2.name, csPermissionLabel.toString());
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private void XXXdebug_showWebDialog() {
    ThirdPartyWebDialog dlg = ThirdPartyWebDialog.newInstance(this, "ThirdPartyWebDialog", "http://www.google.com", false, false);
    dlg.showDialog(this);
  }

  private void XXXdebug_testProtocol1() {
    String strUserId = mUserMe.getUserId();
    // Sends a report request built from the current user, two fixed invitee ids and a fixed token,
    // with the inherited empty response handler.
    List<String> lstInvitees = Arrays.asList(new String[] { "12345", "67890" });
    String strActionToken = "3489AERIcA!39";
    ReportFacebookInviteRequestMsg msgRequest = new ReportFacebookInviteRequestMsg(strUserId, lstInvitees, strActionToken);
    GenericController.fetch(this, null, null, msgRequest, sEmptyOnFetchResponse);
  }
  
  private void XXXdebug_testProtocol2() {
    String strUserId = mUserMe.getUserId();
  }
  
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      int nViewId = view.getId();

      // A new task is created on every click because an AsyncTask instance can run only once.
      TraversalFilesAsync task = new TraversalFilesAsync();
      
      if (nViewId == R.id.btn_state_list) {
        File fileSrc = XXXdebug_getDataDirFile();
        File fileDest = new File(Environment.getExternalStorageDirectory(), "apprec_state.txt");
        // Writes the indented listing of the data directory to apprec_state.txt on external
        // storage.
        task.execute(miftStateList, fileSrc, fileDest);
      }
      else if (nViewId == R.id.btn_state_clear) {
        File fileSrc = XXXdebug_getDataDirFile();
        File fileDest = Environment.getExternalStorageDirectory();
        // The delete strategy reads only the source paths, so the destination here does not affect
        // what is removed.
        task.execute(miftStateDelete, fileSrc, fileDest);
      }
      else if (nViewId == R.id.btn_state_download) {
        // copy the app's data directory to sdcard
        File fileSrc = XXXdebug_getDataDirFile();
        String strPath = Environment.getExternalStorageDirectory() + "/apprecdl/";
        File fileDest = new File(strPath);
        // The download copies the data directory tree into apprecdl on external storage, and the
        // upload below copies apprecul back into the data directory.
        task.execute(miftStateCopy, fileSrc, fileDest);
      }
      else if (nViewId == R.id.btn_state_upload) {
        // copy from sdcard into the app's data directory
        File fileSrc = new File(Environment.getExternalStorageDirectory() + "/apprecul/");
        File fileDest = XXXdebug_getDataDirFile();
        task.execute(miftStateCopy, fileSrc, fileDest);
      }
      else if (nViewId == R.id.btn_dump_log) {
        XXXdebug_moveLogToSdcard();
      }
      else if (nViewId == R.id.btn_dump_all_permissions) {
        XXXdebug_showAllKnownPermissions();
      }
      else if (nViewId == R.id.btn_general_purpose1) {
        XXXdebug_showWebDialog();
      }
      else if (nViewId == R.id.btn_general_purpose2) {
        // nothing assigned to this button
      }
    }
  };
  
  /**
   * Base strategy with no-op hooks, so each traversal overrides only the steps it needs.
   */
  private class IFileTraversal {
    public void preTraversal(File fileRootSrc, File fileRootDest) { }
    public void preFileVisit(File fileSrc, File fileDest, String strRelativePath) { };
    public void postFileVisit(File fileSrc, File fileDest, String strRelativePath) { };
    public void postTraversal(StringBuilder sbTree, File fileRootSrc, File fileRootDest) { }
  }
  
  /**
   * The root destination must be a file path here, because the whole listing is written to it.
   */
  private IFileTraversal miftStateList = new IFileTraversal() {
    @Override
    public void postTraversal(StringBuilder sb, File fileRootSrc, File fileRootDest) {
      XXXdebug_writeDumpToSdCard(fileRootSrc, fileRootDest, sb.toString());
    }
  };

  /**
   * Deletes in postFileVisit, after a directory's children have been visited and removed, so
   * File.delete sees an empty directory. The root itself is never visited and stays.
   */
  private IFileTraversal miftStateDelete  = new IFileTraversal() {
    @Override
    public void postFileVisit(File fileSrc, File fileDest, String strRelativePath) {
      String strPath = fileSrc.getAbsolutePath();
      boolean bResult = fileSrc.delete();
      if (!bResult) {
        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "XXX Error deleting: %s", strPath);
      }
      else {
        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "Deleted %s", strPath);
      }
    }

    @Override
    public void postTraversal(StringBuilder sb, File fileRootSrc, File fileRootDest) {
      // dump deleted filelist
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "File dump:");
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, sb.toString());
    }  
  };
  
  /**
   * The root is created first, and each subdirectory is created in preFileVisit before the walker
   * descends into it, so nested files always have a parent to copy into. The copy result is not
   * checked.
   */
  private IFileTraversal miftStateCopy  = new IFileTraversal() {
    @Override
    public void preTraversal(File fileRootSrc, File fileRootDest) {
      // make sure the destination exists
      if (!fileRootDest.exists()) {
        fileRootDest.mkdirs();
      }
    }

    @Override
    public void preFileVisit(File fileSrc, File fileDest, String strRelativePath) {
      if (fileSrc.isDirectory()) {
        // create the directory if it does not exist
        fileDest.mkdirs();
      }
      else {
        // copy the file with the exact same content
        XXXdebug_copyFile(fileSrc, fileDest);
      }
    }
  };

  /**
   * Parameters are positional: strategy, source root, destination root. onPostExecute runs on the
   * UI thread and shows "Done!" whatever the traversal did.
   */
  private class TraversalFilesAsync extends AsyncTask<Object, Void, Void> {
    
    @Override
    protected Void doInBackground(Object... params) {
      IFileTraversal action = (IFileTraversal) params[0];
      File fileSrc = (File) params[1];
      File fileDest = (File) params[2];
      XXXdebug_forEachFile(action, fileSrc, fileDest);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      Toast toast = Toast.makeText(XXXDebugActivity.this, "Done!", Toast.LENGTH_LONG);
      toast.show();
    }
  }
  
  /**
   * Logs a successful body or the redirect target. Error callbacks do nothing.
   */
  private HttpGetHelper.Callback mOnHttpGetResponse = new HttpGetHelper.Callback() {
    @Override
    public void onSuccess(String strContent) {
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "Response: %s", strContent);
    }

    @Override
    public void onRedirect(HttpResponse response) {
      // Uses the last Location header of the redirect response.
      Header header = response.getLastHeader("Location");
      String strRedirectUrl = header.getValue();
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "Redirect to: %s", strRedirectUrl);
    }

    @Override
    public void onError() { }

    @Override
    public void onCommError() { }
  };
  
}
