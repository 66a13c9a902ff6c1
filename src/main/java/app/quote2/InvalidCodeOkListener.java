/*
 * Handles the OK button of the dialog shown when the pane's code has no valid name; pressing it
 * only closes the dialog.
 */
package app.quote2;

import android.content.DialogInterface;

class InvalidCodeOkListener implements DialogInterface.OnClickListener {
    final AddToWatchlistListener parent;
    InvalidCodeOkListener(AddToWatchlistListener parent) {
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
