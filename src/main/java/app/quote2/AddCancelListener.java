/*
 * Handles the Cancel button of the add-to-watchlist dialog. The dialog closes and the watchlist
 * stays unchanged.
 */
package app.quote2;

import android.content.DialogInterface;

class AddCancelListener implements DialogInterface.OnClickListener {
    final AddToWatchlistListener parent;
    AddCancelListener(AddToWatchlistListener parent) {
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
