package com.torvirix.common.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torvirix.common.http.HttpDownloadManager;
import com.torvirix.common.http.HttpPostHelper;
import com.torvirix.common.model.Icon;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteIcon implements Icon
{
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_EXTERNAL_IMAGE = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_AVATAR = 3;
    public static final int TYPE_PACKAGE_MANAGER = 4;
    public static final int TYPE_APP_ICON = 9999;
    public static final int THREAD_POOL_SIZE = 3;
    public static final String URL_PREFIX_HTTP = "http://";
    public static final String URL_PREFIX_HTTPS = "https://";
    public static final String URL_PREFIX_AVATAR_ANY = "avatar";
    public static final String URL_PREFIX_AVATAR = "avatar://";
    public static final String URL_PREFIX_FILE = "file://";
    public static final String URL_PREFIX_PACKAGE_MANAGER = "pm://";
    public static final String URL_PREFIX_RELATIVE_PATH = "/"; // relative to the server name
    public static final String PNG_EXT = ".png";
    /**
     * Indexed by generateAppIconUrl: slot 0 holds the app icon folder and slot 1 the avatar
     * folder.
     */
    private static final String[] SERVER_ICON_PATH = new String[] { "/images/icons/", "/images/avatars/" };

    // ===========================================================================
    // Data Members
    // ---------------------------------------------------------------------------
    private int mnIconType = TYPE_UNKNOWN;
    private Drawable mdrwIcon = null;
    /**
     * Starts as the requested string; for web images it is replaced by the canonized absolute URL,
     * while mstrUrlRequested keeps the caller's string so listeners can match results to their
     * requests.
     */
    private String mstrUrlActual;
    private final String mstrUrlRequested;
    private String mstrCacheFilename;
    private String mstrCacheFilenamePrefix;
    /**
     * Shared by all instances and set only by init.
     */
    private static Context sContext;
    private static String sstrIconCacheFolder;
    private Icon.OnReadyListener mOnReadyListener;
    /**
     * Shared by all instances; only package-manager lookups run on it.
     */
    private static ExecutorService sExecutorService;

    // ===========================================================================
    // Constructor
    // ---------------------------------------------------------------------------
    public RemoteIcon(String strUrlRequested, String strFilenamePrefix, Icon.OnReadyListener onReadyListener)
    {
	mstrUrlRequested = strUrlRequested;
	mstrUrlActual = strUrlRequested;
	mstrCacheFilename = null;
	mstrCacheFilenamePrefix = strFilenamePrefix;
	mOnReadyListener = onReadyListener;

	// Must run before getCacheFilename, which reads both the type and the possibly canonized URL.
	extractIconTypeFromUrl();

	mstrCacheFilename = getCacheFilename(mstrCacheFilenamePrefix,
		mnIconType,
		mstrUrlActual);

	// Loading starts inside the constructor, so a listener must be ready to receive onReady before
	// the new object is handed back to the caller.
	loadRemoteIcon();
    }

    // ===========================================================================
    // <<static>> init() - Application Startup Function
    // ---------------------------------------------------------------------------
    public static void init(Context context)
    {
	sContext = context;
	// The trailing separator lets callers append a bare file name, as loadImageFromUrl does.
	sstrIconCacheFolder = context.getCacheDir().getAbsolutePath() + File.separator;
	sExecutorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    }

    // ===========================================================================
    // extractIconTypeFromUrl()
    // ---------------------------------------------------------------------------
    private void extractIconTypeFromUrl()
    {
	if (mstrUrlActual.startsWith(URL_PREFIX_FILE))
	{
	    mnIconType = TYPE_FILE;
	}
	else if (mstrUrlActual.startsWith(URL_PREFIX_PACKAGE_MANAGER))
	{
	    mnIconType = TYPE_PACKAGE_MANAGER;
	}
	else if (mstrUrlActual.startsWith(URL_PREFIX_AVATAR_ANY))
	{
	    mnIconType = TYPE_AVATAR;
	}
	else
	{
	    mnIconType = TYPE_EXTERNAL_IMAGE;
	    mstrUrlActual = RemoteIcon.canonizeUrlExternalImage(mstrUrlActual);
	}
    }

    // ===========================================================================
    // generateAppIconUrl()
    // ---------------------------------------------------------------------------
    @Deprecated
    public static String generateAppIconUrl(int nIconType, String strServerRecordId)
    {
	// Builds the server name, then an icon folder, then the record id, then ".png". For
	// TYPE_APP_ICON the first two characters of the id also become subfolders, so "ab12" gives
	// "<server>/images/icons/a/b/ab12.png" and the id needs at least two characters; TYPE_AVATAR
	// with "ab12" gives "<server>/images/avatars/ab12.png".
	String strServerName = HttpPostHelper.getServerName(sContext);

	return strServerName +
		SERVER_ICON_PATH[nIconType == RemoteIcon.TYPE_APP_ICON ? 0 :
			(nIconType == RemoteIcon.TYPE_AVATAR ? 1 : nIconType - 1)] +
		(nIconType == RemoteIcon.TYPE_APP_ICON ?
			strServerRecordId.charAt(0) + "/" + strServerRecordId.charAt(1) + "/" :
			"") +
		strServerRecordId +
		PNG_EXT;
    }

    // ===========================================================================
    // canonizeUrlExternalImage()
    // ---------------------------------------------------------------------------
    public static String canonizeUrlExternalImage(String strUrl)
    {
	// A leading "/" marks a path relative to the server, so "/img/x.png" becomes the server name
	// followed by "/img/x.png"; any other string is returned unchanged.
	return (strUrl.startsWith(URL_PREFIX_RELATIVE_PATH)) ?
		HttpPostHelper.getServerName(sContext) + strUrl :
		strUrl;
    }

    // ===========================================================================
    // getCacheFilename()
    // ---------------------------------------------------------------------------
    public static String getCacheFilename(String strCacheFilenamePrefix, int nIconType, String strUrl)
    {
	StringBuilder sb = new StringBuilder();
	sb.append(strCacheFilenamePrefix);
	// Hashing gives web images a fixed-length name without slashes or colons, and the same URL
	// always maps to the same cache file; other types embed their string unchanged.
	sb.append((nIconType == RemoteIcon.TYPE_EXTERNAL_IMAGE) ? RemoteIcon.createFilenameWithHash(strUrl) : strUrl);
	sb.append(PNG_EXT);

	return sb.toString();
    }

    // ===========================================================================
    // loadRemoteIcon()
    // ---------------------------------------------------------------------------
    private void loadRemoteIcon()
    {
	// Dispatches on the type set by extractIconTypeFromUrl; only these three types start a load.
	switch (mnIconType)
	{
	    case TYPE_EXTERNAL_IMAGE:
	    {
		loadImageFromUrl();
	    }
	    break;

	    case TYPE_FILE:
	    {
		loadImageFromLocalFile();
	    }
	    break;

	    case TYPE_PACKAGE_MANAGER:
	    {
		loadImageFromPackageManager();
	    }
	    break;
	}
    }

    // ===========================================================================
    // loadImageFromUrl()
    // ---------------------------------------------------------------------------
    private void loadImageFromUrl()
    {
	boolean bIsInCache;
	String strCacheFilePath;

	// The cache lookup and decode run synchronously on the calling thread, before any network
	// work.
	strCacheFilePath = sstrIconCacheFolder + mstrCacheFilename;
	bIsInCache = tryLoadingFromCache(strCacheFilePath);

	// Without a listener a cached drawable is still kept for getDrawable, but a miss starts no
	// download.
	if (mOnReadyListener != null)
	{
	    if (bIsInCache)
	    {
		mOnReadyListener.onReady(RemoteIcon.this);
	    }
	    else
	    {
		fetchExternalUrl();
	    }
	}
    }

    // ===========================================================================
    // loadImageFromPackageManager()
    // ---------------------------------------------------------------------------
    private void loadImageFromPackageManager()
    {
	final int nIndex = mstrUrlActual.indexOf("://") + 3;
	final String strPackageName = mstrUrlActual.substring(nIndex);
	Runnable runnable = new Runnable()
	{
	    @Override
	    public void run()
	    {
		PackageManager pm = sContext.getPackageManager();
		try
		{
		    // Runs on a pool thread, so onReady arrives off the caller's thread; a failed lookup
		    // prints the stack trace and sends no callback.
		    mdrwIcon = pm.getApplicationIcon(strPackageName);

		    if (mOnReadyListener != null)
		    {
			mOnReadyListener.onReady(RemoteIcon.this);
		    }
		}
		catch (Exception ex)
		{
		    ex.printStackTrace();
		    mdrwIcon = null;
		}
	    }
	};

	sExecutorService.submit(runnable);
    }

    // ===========================================================================
    // loadImageFromAssets()
    // ---------------------------------------------------------------------------
    @Deprecated
    private void loadImageFromAssets()
    {
	final int nAvatarId;

	if (mstrUrlActual.startsWith(URL_PREFIX_AVATAR))
	{
	    nAvatarId = Integer.parseInt(mstrUrlActual.replace(URL_PREFIX_AVATAR, ""));
	}
	else
	{
	    nAvatarId = Integer.parseInt(mstrUrlActual.replace(URL_PREFIX_AVATAR_ANY, ""));
	}

	// Avatar 7 maps to asset "avatar07.png" inside the "avatars" folder; ids of 100 or more keep
	// all their digits.
	String strFilename = String.format("avatars%cavatar%02d%s", File.separatorChar, nAvatarId, PNG_EXT);
	try
	{
	    final AssetManager am = sContext.getAssets();
	    final Resources res = sContext.getResources();
	    final InputStream is = am.open(strFilename);

	    Bitmap bmp = BitmapFactory.decodeStream(is);
	    is.close();

	    if (bmp != null)
	    {
		mdrwIcon = new BitmapDrawable(res, bmp);
		if (mOnReadyListener != null)
		{
		    mOnReadyListener.onReady(RemoteIcon.this);
		}
	    }
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
    }

    // ===========================================================================
    // loadImageFromLocalFile()
    // ---------------------------------------------------------------------------
    private void loadImageFromLocalFile()
    {
	int nIndex = mstrUrlActual.indexOf("://") + 3;
	String strPath = mstrUrlActual.substring(nIndex);

	try
	{
	    final Resources res = sContext.getResources();
	    final InputStream is = sContext.openFileInput(strPath);
	    Bitmap bmp = BitmapFactory.decodeStream(is);
	    is.close();

	    if (bmp != null)
	    {
		mdrwIcon = new BitmapDrawable(res, bmp);

		if (mOnReadyListener != null)
		{
		    mOnReadyListener.onReady(RemoteIcon.this);
		}
	    }
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
    }

    // ===========================================================================
    // fetchExternalUrl()
    // ---------------------------------------------------------------------------
    private void fetchExternalUrl()
    {
	HttpDownloadManager.Params params = new HttpDownloadManager.Params();
	// Saves the download under the same folder and file name that loadImageFromUrl checks, so the
	// next request for this URL is a cache hit.
	params.strUrl = mstrUrlActual;
	params.strFilename = mstrCacheFilename;
	params.strDestinationFolder = sstrIconCacheFolder;

	HttpDownloadManager.OnResultListener listener = new HttpDownloadManager.OnResultListener()
	{

	    @Override
	    public void onResult(String strFilename)
	    {
		// A null name means no file was produced; no callback is sent then, nor when the file does
		// not decode.
		if (strFilename != null)
		{
		    final Resources res = sContext.getResources();
		    final Bitmap bmp = BitmapFactory.decodeFile(strFilename);
		    if (bmp != null)
		    {
			mdrwIcon = new BitmapDrawable(res, bmp);
			// The listener is known to be non-null here, because fetchExternalUrl is only reached
			// from loadImageFromUrl's null check.
			mOnReadyListener.onReady(RemoteIcon.this);
		    }
		}
	    }

	};

	HttpDownloadManager.getInstance().request(params, listener);
    }

    // ===========================================================================
    // tryLoadingFromCache()
    // ---------------------------------------------------------------------------
    private boolean tryLoadingFromCache(String strFilename)
    {
	File cacheFile = new File(strFilename);
	// A missing or unreadable file falls straight through to false.
	if (cacheFile.canRead())
	{
	    try
	    {
		final Resources res = sContext.getResources();
		Bitmap bmp = BitmapFactory.decodeFile(strFilename);
		if (bmp != null)
		{
		    mdrwIcon = new BitmapDrawable(res, bmp);
		    return true;
		}
		else // bad image on disk
		{
		    // Deleting an undecodable file makes the next request download it again instead of
		    // failing on the same file.
		    File file = new File(strFilename);

		    file.delete();
		}
	    }
	    catch (Exception ex)
	    {
		ex.printStackTrace();
	    }
	}

	return false;
    }

    // ===========================================================================
    // createFilenameWithHash()
    // ---------------------------------------------------------------------------
    public static String createFilenameWithHash(String strUrl)
    {
	String strFilename = null;

	try
	{
	    // Returns null when MD5 is unavailable.
	    strFilename = hash(strUrl, "MD5");
	}
	catch (NoSuchAlgorithmException ex)
	{
	    ex.printStackTrace();
	}

	return strFilename;

    }

    // ===========================================================================
    // hash()
    // ---------------------------------------------------------------------------
    private static String hash(String strKey, String strAlgorithm) throws NoSuchAlgorithmException
    {
	// getBytes uses the platform default charset, so one URL gives one hash only under the same
	// default.
	byte[] arHash = MessageDigest.getInstance(strAlgorithm).digest(
		strKey.getBytes());

	// BigInteger drops leading zero digits, and only an odd length is padded: an MD5 with one
	// leading zero nibble comes out as 31 hex digits and becomes 32.
	String result = new BigInteger(1, arHash).toString(16);
	if (result.length() % 2 != 0)
	{
	    return "0" + result;
	}
	else
	{
	    return result;
	}
    }

    // ===========================================================================
    // getUrlRequested()
    // ---------------------------------------------------------------------------
    @Override
    public String getUrlRequested()
    {
	return mstrUrlRequested;
    }

    // ===========================================================================
    // getDrawable()
    // ---------------------------------------------------------------------------
    @Override
    public Drawable getDrawable()
    {
	// Null until a load succeeds; callers normally read it from onReady.
	return (mdrwIcon);
    }
}
