/*
 * Callback an implementer supplies so library code can ask it to show a popup.
 */
package com.torvirix.appreclib;

public interface InviteFbFriendsCallback 
{
	void showPopup();
}
