/*
 * Runs file downloads through a process-wide singleton. Each download is keyed by destination
 * folder plus filename, and at most MAX_TASKS run at once, each on its own HttpDownloadThread.
 * request merges duplicates: a new key is queued (urgent ones at the front), a pending key gains
 * another listener, and a completed key gets its listener called at once. runNextTask takes the
 * head of the queue and calls itself again while under the limit. Each thread's completion
 * callback decrements the running count, notifies listeners and starts the next download. The
 * map's monitor guards the map, the queue and the running count. pause, resume and destroy act on
 * the current instance.
 */
package com.torvirix.common.http;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class HttpDownloadManager {

	/**
	 * Concurrency cap. runNextTask checks it after incrementing the count; request and resume
	 * check it before starting.
	 */
	private static final int MAX_TASKS = 5;

	/**
	 * The download key is strDestinationFolder + strFilename joined with no separator, so "/c/" +
	 * "a.png" gives "/c/a.png". bIsUrgent puts the request at the head of the queue.
	 */
	public static class Params {
		public String strUrl;
		public String strDestinationFolder;
		public String strFilename;
		public boolean bIsUrgent;
	}
	
	public interface OnResultListener {
		public void onResult(String strDownloadedFilename);
	}

	/**
	 * result turns true after a successful download. listeners holds callers still waiting; after
	 * notification it is replaced by an empty list.
	 */
	class Request {
		Params params;
		boolean result;
		ArrayList<OnResultListener> listeners;
	}
	
	private static HttpDownloadManager mInstance = null;

	/**
	 * Entries stay after a success, so later requests for the same key are answered at once. The
	 * failure path removes its entry, so the key can be requested again. This map is also the lock
	 * object for mRequestQueue and mRunningTasks.
	 */
	private Hashtable<String, Request> mmapFilenameToRequest = new Hashtable<String, Request>();
	// List of download requests.
	private LinkedList<Params> mRequestQueue = new LinkedList<Params>();
	// While paused, no new downloads are started.
	private boolean mPaused;
	/**
	 * Set by destroy. Completion callbacks then return early, without notifying listeners or
	 * starting more downloads.
	 */
	private boolean mDestroyed;
	/**
	 * Threads started and not yet reported back through their callback.
	 */
	private int mRunningTasks = 0;
	
	/**
	 * Starts one queued download and, while below MAX_TASKS, calls itself for the next one. For
	 * example, resuming with 0 running and 7 queued starts 5 threads: the fifth brings the count
	 * to 5, so the recursion stops and 2 wait for completions. Nothing starts while paused.
	 */
	private void runNextTask() {
		if (mPaused) {
			return;
		}
		Params p = null;
		synchronized (mmapFilenameToRequest) {
			if (!mRequestQueue.isEmpty()) {
				p = mRequestQueue.removeFirst();
			}
		}
		if (p != null) {
			new HttpDownloadTask(); 
			HttpDownloadThread.Params extParams = new HttpDownloadThread.Params();
			extParams.destinationFolder = p.strDestinationFolder;
			extParams.filename = p.strFilename;
			extParams.url = p.strUrl;
			// Built the same way as the key in request, so the failure path can remove its entry.
			final String strRequestKey = p.strDestinationFolder + p.strFilename;
			extParams.listener = new HttpDownloadThread.OnResultListener() {
				@Override
				public void onResult(String strFilename) {
					synchronized (mmapFilenameToRequest) {
						// Decremented before the mDestroyed check, so the count stays balanced
						// even on a destroyed instance.
						mRunningTasks--;
					}
					if (mDestroyed) {
						return;
					}
					// A non-null value is the final path returned by the thread. The lookup uses
					// that path as the key.
					if (strFilename != null) {
						ArrayList<OnResultListener> listeners = null;
						synchronized (mmapFilenameToRequest) {
							Request r = mmapFilenameToRequest.get(strFilename);
							if (r != null) {
								r.result = true;
								listeners = r.listeners;
								// The listeners are swapped for an empty list under the lock and
								// called after it is released. Callbacks therefore run without
								// holding the lock, and each waiting listener is notified once.
								r.listeners = new ArrayList<OnResultListener>();
								mmapFilenameToRequest.put(strFilename, r);
							}
						}
						if (listeners != null) {
							for (OnResultListener l : listeners) {
								l.onResult(strFilename);
							}
						}
					} else {
						ArrayList<OnResultListener> listeners = null;
						synchronized (mmapFilenameToRequest) {
							// On failure the entry is removed and every waiting listener gets
							// null.
							Request r = mmapFilenameToRequest.remove(strRequestKey);
							if (r != null) {
								listeners = r.listeners;
							}
						}
						if (listeners != null) {
							for (OnResultListener l : listeners) {
								l.onResult(null);
							}
						}
					}
					// Each completion frees one slot, and this call lets the freed slot start
					// another queued download.
					runNextTask();
				}
			};

			boolean runAgain = false;
			synchronized (mmapFilenameToRequest) {
				// The count is raised before the thread starts, so the callback's decrement always
				// follows this increment. runAgain is decided from the updated count.
				mRunningTasks++;
				if (mRunningTasks < MAX_TASKS) {
					runAgain = true;
				}
			}
			new HttpDownloadThread(extParams).start();
			if (runAgain) {
				runNextTask();
			}
			
		}
		
	}
	
	/**
	 * Listener that ignores the filename and only advances the queue.
	 */
	class InternalOnResultListener implements OnResultListener {
		@Override
		public void onResult(String filename) {
			runNextTask();
		}
	}

	
    /**
     * True only if the key has an entry that still has waiting listeners. After a success the list
     * is emptied, so a finished download reports false.
     */
    public boolean isRequestPending1(String strFilename) {
    	boolean res = false;
    	synchronized (mmapFilenameToRequest) {
	    	Request q = mmapFilenameToRequest.get(strFilename);
	    	if (q != null) {
	    		if (q.listeners != null) {
		    		if (!q.listeners.isEmpty()) {
		    			res = true;
		    		}
	    		}
	    	}
	    	return res;
    	}
	}

	/**
	 * Matches only the last path component of each key against the prefixes and removes the entry
	 * on the first match. For example, key "/c/img_12.png" with prefix "img_" is removed. Removing
	 * through the keySet iterator removes the entry from the Hashtable; only map entries are
	 * touched.
	 */
	public void removeAllMatchingPrefix(String[] arFilenamePrefixes) {
		synchronized (mmapFilenameToRequest) {
			Set<String> setFilenames = mmapFilenameToRequest.keySet();
			for (Iterator<String> iterator = setFilenames.iterator() ; iterator.hasNext() ;) {
				String strPath = iterator.next();
				File file = new File(strPath);
				String strFilename = file.getName();
			    for (String strFilenamePrefix : arFilenamePrefixes) {
			        if (strFilename.startsWith(strFilenamePrefix)) {
			            iterator.remove();
			            break;
			        }
			    }
			}
		}
	}

    /**
     * Returns true only when the file was already downloaded and the listener has just been called
     * on the caller's thread. It calls runNextTask only for a new key when below the cap. The
     * listener and runNextTask both run while the lock is held.
     */
    public boolean request(Params params, OnResultListener listener) {
		boolean callListener = false;
		boolean addedRequest = false;
		String strFilename = params.strDestinationFolder+params.strFilename;
		synchronized (mmapFilenameToRequest) {
			Request pendingReq = mmapFilenameToRequest.get(strFilename);
			if (pendingReq == null) {
				Request r = new Request();
				r.params = params;
				r.listeners = new ArrayList<OnResultListener>();
				r.listeners.add(listener);
				// Urgent requests go to the head of the queue, so they start before requests
				// queued earlier; a queue that is not urgent runs in arrival order.
				if (params.bIsUrgent) {
					mRequestQueue.addFirst(params);
				} else {
					mRequestQueue.add(params);
				}
				mmapFilenameToRequest.put(strFilename, r);
				if (mRunningTasks < MAX_TASKS) {
					addedRequest = true;
				}
			} else if (!pendingReq.result) {
				pendingReq.listeners.add(listener);
				mmapFilenameToRequest.put(strFilename, pendingReq);
			} else {
				callListener = true;
			}
			if (callListener) {
				listener.onResult(strFilename);
			}
			if (addedRequest) {
				runNextTask();
			}
		}
		return callListener;
	}
	
	// 
	// Static methods
	// 
	
	public static void init() {
		// Pauses the previous instance, if any, before replacing it. The new instance starts
		// unpaused and empty.
		pause();
		mInstance = new HttpDownloadManager();
	}
	
	public static void pause() {
		if (mInstance != null) {
			mInstance.mPaused = true;
		}
	}

	/**
	 * Runs until MAX_TASKS simultaneous ongoing requests
	 */
	public static void resume() {
		// Clears the pause and starts a chain of downloads only if a slot is free. runNextTask
		// fills the remaining slots itself.
		if (mInstance != null) {
			mInstance.mPaused = false;
			boolean runAgain = false;
			synchronized (mInstance.mmapFilenameToRequest) {
				if (mInstance.mRunningTasks < MAX_TASKS) {
					runAgain = true;
				}
			}
			if (runAgain) {
				getInstance().runNextTask();
			}
		}
	}
	
	public static void destroy() {
		// Pausing and flagging the old instance stops its running threads' callbacks from
		// notifying or chaining. The next getInstance builds a new instance.
		pause();
		if (mInstance != null) {
			mInstance.mDestroyed = true;
		}
		mInstance = null;
	}
	
	/**
	 * Lazily creates the instance through init on first use or after destroy.
	 */
	public static HttpDownloadManager getInstance() {
		if (mInstance == null) {
			HttpDownloadManager.init();
		}
		return mInstance;
	}

}
