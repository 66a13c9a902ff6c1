/*
 * A dialog button listener whose onClick calls LogoutDialogs.finishLogout for any button, ignoring
 * which one.
 */
package com.telvezo.ticket;

import android.content.DialogInterface;

import app.info.LogoutDialogs;

class BidAskGlobalTicketFM$25 implements DialogInterface.OnClickListener {
	BidAskGlobalTicketFM$25() {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		LogoutDialogs.finishLogout();
	}
}
