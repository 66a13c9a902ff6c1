/*
 * Handles the Confirm button of the add dialog. It reads the pane's code from the owner fragment's
 * updateCodes at click time and adds it through MQS.addWatchListEntry with false.
 */
package app.quote2;

import android.content.DialogInterface;

import com.talrotia.global.MQS;

class AddConfirmListener implements DialogInterface.OnClickListener {
    final AddToWatchlistListener parent;
    AddConfirmListener(AddToWatchlistListener parent) {
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Add code to watchlist
        MQS.addWatchListEntry(parent.owner.updateCodes.get(parent.index), false);
    }
}
