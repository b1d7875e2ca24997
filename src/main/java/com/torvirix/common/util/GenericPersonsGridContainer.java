/*
 * Keeps a persons grid in step with in-app follow, unfollow and remove-me broadcasts. The static
 * broadcast helpers send an Intent that carries the peer user id. An instance registered through
 * onCreate receives these Intents. For unfollow and remove-me it drops the matching peer from the
 * attached PersonsGridAdapter. It then passes the action to the ContainerBroadcastReceiver as one
 * of the TYPE_ACTION_ bits. The adapter and listener are read from their fields on each receipt,
 * so they can be set before or after onCreate, and onDestroy unregisters what onCreate registered.
 */
package com.torvirix.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.torvirix.apprec.model.adapters.PersonsGridAdapter;

public class GenericPersonsGridContainer
{
	public static final String BUNDLE_KEY_PEER_USER_ID = "peer_uid";
	public static final String ACTION_FOLLOW_PEER = "com.torvirix.apprec.FOLLOW_PEER";
	public static final String ACTION_UNFOLLOW_PEER = "com.torvirix.apprec.UNFOLLOW_PEER";
	public static final String ACTION_REMOVE_ME_FROM_PEER = "com.torvirix.apprec.REMOVE_ME_FROM_PEER";
	/**
	 * Single-bit flags, so they can be ORed into the mask taken by onCreate(Context, byte) and are
	 * also what the listener receives as the action kind.
	 */
	public static final byte TYPE_ACTION_FOLLOW_PEER = 0x01;
	public static final byte TYPE_ACTION_UNFOLLOW_PEER = 0x02;
	public static final byte TYPE_ACTION_REMOVE_ME_FROM_PEER = 0x04;
	/**
	 * Sets the low seven bits, which covers all three flags (0x01 | 0x02 | 0x04 = 0x07), so
	 * passing it to onCreate(Context, byte) registers every action.
	 */
	public static final byte TYPE_ACTION_ALL = 0x7F;

	private PersonsGridAdapter madapterPersons;
	private ContainerBroadcastReceiver mContainerBroadcastReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;

	private TiBroadcastReceiver mBroadcastReceiver =
		new TiBroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			super.onReceive(context, intent);
			String strAction = intent.getAction();
			// Follow only notifies the listener; the grid itself is left unchanged.
			if (ACTION_FOLLOW_PEER.equals(strAction))
			{
				if (mContainerBroadcastReceiver != null)
				{
					mContainerBroadcastReceiver.onBroadcastReceived(
						TYPE_ACTION_FOLLOW_PEER, intent);
				}
			}
			else if (ACTION_UNFOLLOW_PEER.equals(strAction))
			{
				if (madapterPersons != null)
				{
					// The peer id is the extra the broadcast helpers store under
					// BUNDLE_KEY_PEER_USER_ID; a negative index from indexOfPeer means the peer is
					// not in the grid and nothing is removed.
					Bundle bundleExtras = intent.getExtras();
					String strPeerUserId = bundleExtras.getString(
						BUNDLE_KEY_PEER_USER_ID);
					int nIndex = madapterPersons.indexOfPeer(strPeerUserId);
					if (nIndex >= 0)
						madapterPersons.removeItem(nIndex);
				}
				// The listener runs after the adapter removal, so it already sees the updated
				// grid.
				if (mContainerBroadcastReceiver != null)
				{
					mContainerBroadcastReceiver.onBroadcastReceived(
						TYPE_ACTION_UNFOLLOW_PEER, intent);
				}
			}
			else if (ACTION_REMOVE_ME_FROM_PEER.equals(strAction))
			{
				if (madapterPersons != null)
				{
					Bundle bundleExtras = intent.getExtras();
					String strPeerUserId = bundleExtras.getString(
						BUNDLE_KEY_PEER_USER_ID);
					int nIndex = madapterPersons.indexOfPeer(strPeerUserId);
					if (nIndex >= 0)
						madapterPersons.removeItem(nIndex);
				}
				if (mContainerBroadcastReceiver != null)
				{
					mContainerBroadcastReceiver.onBroadcastReceived(
						TYPE_ACTION_REMOVE_ME_FROM_PEER, intent);
				}
			}
		}//onReceive()
	};//mBroadcastReceiver

	public void setAdapter(PersonsGridAdapter adapterPersons)
	{
		madapterPersons = adapterPersons;
	}//setAdapter()

	public void setContainerBroadcastReceiver(ContainerBroadcastReceiver cbr)
	{
		mContainerBroadcastReceiver = cbr;
	}//setContainerBroadcastReceiver()

	public static void broadcastFollowPeer(
		Context context, String strPeerUserId)
	{
		LocalBroadcastManager lbm =
			LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(ACTION_FOLLOW_PEER);
		intent.putExtra(BUNDLE_KEY_PEER_USER_ID, strPeerUserId);
		lbm.sendBroadcast(intent);
	}//broadcastFollowPeer()

	public static void broadcastUnfollowPeer(
		Context context, String strPeerUserId)
	{
		LocalBroadcastManager lbm =
			LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(ACTION_UNFOLLOW_PEER);
		intent.putExtra(BUNDLE_KEY_PEER_USER_ID, strPeerUserId);
		lbm.sendBroadcast(intent);
	}//broadcastUnfollowPeer()

	public static void broadcastRemoveMeFromPeer(
		Context context, String strPeerUserId)
	{
		LocalBroadcastManager lbm =
			LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(ACTION_REMOVE_ME_FROM_PEER);
		intent.putExtra(BUNDLE_KEY_PEER_USER_ID, strPeerUserId);
		lbm.sendBroadcast(intent);
	}//broadcastRemoveMeFromPeer()

	/**
	 * Registers for follow and unfollow only; remove-me broadcasts reach this container only when
	 * it is registered through the bitmask overload.
	 */
	public void onCreate(Context context)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_FOLLOW_PEER);
		filter.addAction(ACTION_UNFOLLOW_PEER);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}//onCreate()

	/**
	 * Each set bit adds its action to the filter; for example 0x05 registers follow and remove-me
	 * but not unfollow, and a mask with none of the three bits gives a filter that matches
	 * nothing.
	 */
	public void onCreate(Context context, byte nBitmask)
	{
		IntentFilter filter = new IntentFilter();
		if ((nBitmask & TYPE_ACTION_FOLLOW_PEER) != 0)
			filter.addAction(ACTION_FOLLOW_PEER);
		if ((nBitmask & TYPE_ACTION_UNFOLLOW_PEER) != 0)
			filter.addAction(ACTION_UNFOLLOW_PEER);
		if ((nBitmask & TYPE_ACTION_REMOVE_ME_FROM_PEER) != 0)
			filter.addAction(ACTION_REMOVE_ME_FROM_PEER);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}//onCreate()

	/**
	 * Clearing the manager turns a repeated call into a no-op.
	 */
	public void onDestroy(Context context)
	{
		if (mLocalBroadcastManager != null)
		{
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
			mLocalBroadcastManager = null;
		}
	}//onDestroy()

	public interface ContainerBroadcastReceiver
	{
		void onBroadcastReceived(int nAction, Intent intent);
	}//ContainerBroadcastReceiver
}//GenericPersonsGridContainer
