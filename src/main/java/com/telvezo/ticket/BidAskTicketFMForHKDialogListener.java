/*
 * Implements DialogInterface.OnClickListener with an empty onClick, so clicks routed here take no
 * action of their own.
 */
package com.telvezo.ticket;

import android.content.DialogInterface;

class BidAskTicketFMForHKDialogListener implements DialogInterface.OnClickListener {	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
