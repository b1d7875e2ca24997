/*
 * Hosts a web page under a search field and runs searches in it. onTextChanged pushes typed text
 * of three or more characters into the page through document.injectSearchQuery. performQuery,
 * reached from the search button, the keyboard or onQuery, either hands the query to the loaded
 * page through document.injectSearch or reloads a search URL built from mstrInitialUrl. The choice
 * depends on the pane state kept in mpsvWeb. mstrCurrentQuery records a pending full-page search
 * so that loadData() knows whether to show the loading state.
 */
package com.torvirix.apprec.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.NativeBridgeWebViewClient;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.view.GenericDataPaneStateView;
import com.torvirix.apprec.view.WebViewPaneStateView;
import com.torvirix.common.util.SafeWebView;
import com.torvirix.common.util.ViewUtils;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.widgets.PanoramaBaseFragment;

/**
 * <p>
 * Description: Web view fragment with a search bar.
 * </p>
 */
public class SearchWebFragment extends PanoramaBaseFragment
{
   /**
    * Tag string for this class; it is declared but not read by any code in this class.
    */
   private static final String MODULE_NAME = "GenericWebFragment";

   /**
    * Pane wrapper around the web view whose state decides how performQuery() runs a search.
    */
   protected GenericDataPaneStateView mpsvWeb;

   private NativeBridgeWebViewClient mWebViewClient;
   protected SafeWebView mWebView;
   /**
    * An empty value means no full-page search is pending. loadData() reads it to choose between
    * showing the pane in the loading state and only hiding the progress bar.
    */
   private String mstrCurrentQuery = "";

   private String mstrInitialUrl;
   private String mstrServerContext;
   /**
    * Set by onQuery() so that the text change caused by its own setText() is not pushed into the
    * page; the TextWatcher clears it on that first change.
    */
   private boolean mDontAutocomplete;

   /**
    * Packs the module id, server context and start URL into the fragment arguments, which
    * processInvocationArguments() reads back under the same keys.
    */
   public static SearchWebFragment newInstance(String strModuleId,
                                               String strServerContext,
                                               String strInitialUrl)
   {
      SearchWebFragment fragment = new SearchWebFragment();
      Bundle bundleArguments = new Bundle();
      bundleArguments.putString("_module_id", strModuleId);
      bundleArguments.putString("_scontext", strServerContext);
      bundleArguments.putString("_url", strInitialUrl);
      fragment.setArguments(bundleArguments);
      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState)
   {
      // With no container no view is inflated and null is returned, so the fragment has no UI of
      // its own.
      super.onCreateView(inflater, container, savedInstanceState);
      View view = null;
      if(container != null)
      {
         // Inflate the layout for this fragment
         view = inflater.inflate(R.layout.nui_include_search_webview, container, false);
      }
      return view;
   }

   @Override
   protected void processInvocationArguments(Bundle bundleArguments)
   {
      super.processInvocationArguments(bundleArguments);
      if(bundleArguments != null)
      {
         // Either value is left null when its key is absent; loadData() then loads nothing for a
         // null URL, and a null context adds no context parameter.
         mstrServerContext = bundleArguments.getString("_scontext");
         mstrInitialUrl = bundleArguments.getString("_url");
      }
   }

   @Override
   protected void setupWidgets(Bundle savedInstanceState)
   {
      // initWebView() has to run before initSearchBar(), because the search listeners use mWebView
      // and mpsvWeb, which initWebView() creates.
      mbJustCreated = true;

      initCache();
      initWebView();
      initSearchBar();
   }

   /**
    * Empty hook that runs before the web view is set up; subclasses can override it.
    */
   protected void initCache()
   {
   }

   private void initSearchBar()
   {
      // The progress bar is looked up in the fragment's own view, but the query field and search
      // button are looked up in the activity, so they have to exist in the activity layout.
      View panel = getView();

      /*
       * Hide progress bar
       */
      View pbar = panel.findViewById(R.id.pbar);
      if(pbar != null)
      {
         pbar.setVisibility (View.INVISIBLE);
      }

      Activity activity = getActivity();
      EditText tv = (EditText)activity.findViewById(R.id.text_query);
      tv.addTextChangedListener(mTextWatcher);
      tv.setOnEditorActionListener(mOnEditorActionListener);
      View btnSearch = activity.findViewById(R.id.btn_search);
      btnSearch.setOnClickListener(mOnClickListener);
   }

   private TextView.OnEditorActionListener mOnEditorActionListener =
   new TextView.OnEditorActionListener() {

      // Returning true consumes the action; any action not listed falls through to false so the
      // system handles it normally.
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
         boolean bHandled = true;
         switch(actionId)
         {
            // A hardware Enter arrives as IME_NULL with a key event; acting only on ACTION_UP runs
            // the query once per key press, not once for the down event and again for the up
            // event.
            case EditorInfo.IME_NULL:
            {
               // Hardware keyboard enter key
               if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                  && event.getAction() == KeyEvent.ACTION_UP)
               {
                  performQuery(mstrServerContext);
               }
               break;
            }

            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            {
               performQuery(mstrServerContext);
               break;
            }

            default:
            {
               bHandled = false;
               break;
            }
         }

         return bHandled;
      }
   };

   /**
    * Shared by the search button and the communication-error panel, which initWebView() registers;
    * a tap on the error panel retries by calling loadData().
    */
   private View.OnClickListener mOnClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View view)
      {
         int nViewId = view.getId();
         if(nViewId == R.id.btn_search)
         {
            performQuery(mstrServerContext);
         }
         else if(nViewId == R.id.panel_comm_error)
         {
            loadData ();
         }
      }
   };

   private TextWatcher mTextWatcher = new TextWatcher()
   {
      // Compared against the new text, but it is never assigned after it is set to the empty
      // string here.
      private String mPrevText = "";
      @Override
      public void onTextChanged(CharSequence s,
                                int start,
                                int before,
                                int count)
      {
         if(mDontAutocomplete)
         {
            mDontAutocomplete = false;
         }
         else
         {
            String q = s.toString();
            // Short text is ignored: "ab" does nothing, while "abc" is sent to the page as
            // document.injectSearchQuery('abc').
            if(!q.equals(mPrevText) && q.length() >= 3)
            {
               final String strJavascript =
                  String.format("document.injectSearchQuery('%s');", escapeJsString(q));
               final String strCode =
                  String.format("javascript:(function() { %s })()", strJavascript);

               mWebView.loadUrl(strCode);
               // Clearing the pending query makes a later loadData() hide the progress bar instead
               // of setting the loading state.
               mstrCurrentQuery = "";
            }
         }
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }
      
      @Override
      public void afterTextChanged(Editable s)
      {
      }
   };

   // Escapes text for use inside a single-quoted JavaScript string literal
   private static String escapeJsString(String strText)
   {
      // Backslashes are doubled first so that the backslashes added by later replacements are not
      // doubled again; for example it's becomes it\'s and a newline becomes \n.
      return strText.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");
   }

   private void initWebView ()
   {
      // The pane starts in the loading state, so the first performQuery() does a full-page search
      // until the web view client moves the pane to the data state.
      ViewGroup panel = (ViewGroup)getView();

      /*
       * Set up pane state view and comm error panel
       */
      mpsvWeb = new WebViewPaneStateView(mContext, panel, R.id.webview);
      // The pane starts in the loading state. performQuery() uses in-page search only in the data
      // state.
      mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
      mpsvWeb.hideProgressBar();

      View panelCommError = panel.findViewById(R.id.panel_comm_error);
      panelCommError.setOnClickListener(mOnClickListener);

      BaseActivity activity = (BaseActivity)mActivity;
      // The current user's id from the in-memory store is handed to the bridge client together
      // with the activity, web view and pane.
      final UserMe userMe = (UserMe)MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
      final String strUserId = userMe.getUserId();
      mWebView = (SafeWebView)panel.findViewById(R.id.webview);
      mWebViewClient = new NativeBridgeWebViewClient(activity, strUserId, mWebView, mpsvWeb);
      NativeBridgeWebViewClient.initWebView(mContext, mWebView, mWebViewClient);
   }

   @Override
   protected void loadData ()
   {
      // Always reloads the start URL and never the last search URL; with no start URL nothing is
      // loaded and the pane keeps its state.
      if(!TextUtils.isEmpty(mstrInitialUrl))
      {
         mWebView.loadUrl(mstrInitialUrl);

         if(!TextUtils.isEmpty(mstrCurrentQuery))
         {
            mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
         }
         else
         {
            mpsvWeb.hideProgressBar ();
         }
      }
   }

   /**
    * Fills the query field from outside and searches straight away with the given server context
    * instead of the stored one.
    */
   public void onQuery(String strQuery, String strServerContext)
   {
      mDontAutocomplete = true;
      Activity activity = getActivity();
      EditText tv = (EditText)activity.findViewById(R.id.text_query);
      tv.setText(strQuery);
      performQuery(strServerContext);
   }

   private void performQuery(String strServerContext)
   {
      Activity activity = getActivity();
      EditText tv = (EditText)activity.findViewById(R.id.text_query);
      final String strQuery = tv.getText().toString();
      // An empty field does nothing: no search runs, and focus and the keyboard stay as they are.
      if(!TextUtils.isEmpty(strQuery))
      {
         // In the data state the loaded page receives the query in place through
         // document.injectSearch.
         // In any other state the search URL is reloaded.
         if(mpsvWeb.getState() == TiBaseDataPaneStateView.STATE_DISPLAY_DATA)
         {
            Log.d("Search", "Performing ajax search");
            final String strJavascript =
               String.format("document.injectSearch('%s');", escapeJsString(strQuery));
            final String strCode =
               String.format("javascript:(function() { %s })()", strJavascript);

            mWebView.loadUrl(strCode);
         }
         else
         {
            Log.d("Search", "Performing full refresh web search");
            mstrCurrentQuery = strQuery;
            // The query is appended with "&", so the start URL is expected to carry a query part
            // already; start URL U, query "a b" and context "c" give U&q=a%20b&context=c.
            String strSearchEndpoint = mstrInitialUrl + "&q=" + Uri.encode(strQuery);

            if(!TextUtils.isEmpty(strServerContext))
            {
               strSearchEndpoint += "&context=" + Uri.encode(strServerContext);
            }
            mWebView.loadUrl(strSearchEndpoint);

            // The loading state is posted to the web view's queue, so it is set after this call
            // returns and not while the load is being started.
            mWebView.post(new Runnable () {
   
               @Override
               public void run()
               {
                  mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
               }
   
            });
         }

         // Focus moves to a separate sink view so the query field loses focus before the keyboard
         // is hidden.
         activity.findViewById(R.id.focus_sink).requestFocus();

         // Hide keyboard
         ViewUtils.hideKeyboard(mContext, tv);
      }
   }
}
