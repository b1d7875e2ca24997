/*
 * Lets the user choose a server during the login flow. When the list reports a selection, the
 * chosen string is kept in mstrServer and shown in the tv_server text view; clearing the selection
 * empties both. The done handler acts only on a non-empty selection. It shows a wait toast, stores
 * the choice in the default shared preferences under "text_server" and then steps the login state
 * machine taken from SplashActivity.
 */
package com.torvirix.apprec.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.model.BaseLoginStateMachine;

public class PickServerFragment extends BaseFragment {

	private static final String MODULE_NAME = "PickServerFragment";

	private BaseLoginStateMachine msmLogin;
	/**
	 * The selected server string, null after onNothingSelected; the done handler needs it
	 * non-empty.
	 */
	private String mstrServer;

	public static PickServerFragment newInstance(String strModuleId) {
		PickServerFragment this_ = new PickServerFragment();
		Bundle bundleArguments = new Bundle();
		bundleArguments.putString("_module_id", strModuleId);
		this_.setArguments(bundleArguments);
		return this_;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			                 ViewGroup container,
			                 Bundle savedInstanceState) {
		View view = null;
		if (container != null) {
			view = inflater.inflate(R.layout.nui_pick_server, container, false);
		}
		return view;
	}

	@Override
	protected void setupWidgets(Bundle savedInstanceState) {
		Context context = mContext;

	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void processInvocationArguments(Bundle bundleArguments) {
		super.processInvocationArguments(bundleArguments);
		msmLogin = ((SplashActivity)mActivity).getLoginStateMachine();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			final int nViewId = view.getId();
			Context context = mContext;

			if (nViewId == R.id.btn_done) {
				// A tap with a null or empty selection does nothing.
				if (!TextUtils.isEmpty(mstrServer)) {
					Toast toast = Toast.makeText(context, "Please wait...", Toast.LENGTH_LONG);
					toast.show();
					saveServerSelection();
					onDone();
				}
			}
		}
	};

	private AdapterView.OnItemSelectedListener mOnItemSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The adapter is expected to hold strings, and the item at pos is the server itself.
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) parent.getAdapter();
			mstrServer = adapter.getItem(pos);
			TextView tvServer = (TextView)findViewById(R.id.tv_server);
			tvServer.setText(mstrServer);
		}
		public void onNothingSelected(AdapterView<?> parent) {
			mstrServer = null;
			((TextView)findViewById(R.id.tv_server)).setText("");
		}
	};

	private void saveServerSelection() {
		// Persist the chosen server.
		Context context = mContext;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("text_server", mstrServer);
		// commit writes synchronously, so the choice is stored before onDone advances the login
		// flow.
		editor.commit();
	}

	private void onDone() {
		if (msmLogin == null) {
			msmLogin = ((SplashActivity)mActivity).getLoginStateMachine();
		}
		// Like the profile screen, this reports success and keeps the current state, leaving the
		// transition to the state machine.
		msmLogin.step(BaseLoginStateMachine.State.STATE_KEEP_CURRENT,
			BaseLoginStateMachine.InputCode.INPUT_SUCCESS);
	}
}
