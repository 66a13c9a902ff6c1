/*
 * Handles the add button of one pane by showing one of four non-cancelable dialogs built on
 * MQS.mainActivity. The checks run in order: a code without a valid name, a code already in the
 * watchlist history, room for another entry, and otherwise the limit message. Only the room case
 * offers both Confirm and Cancel, and only its Confirm listener adds the code; the other dialogs
 * close on their single button.
 */
package app.quote2;

import android.app.AlertDialog;
import android.view.View;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

class AddToWatchlistListener implements View.OnClickListener {
    final DualQuoteFragment owner;
    final int index;
    AddToWatchlistListener(DualQuoteFragment owner, int index) {
        this.owner = owner;
        this.index = index;
    }
    @Override
    public void onClick(View view) {
        // Both pane codes must be loaded, because index picks one of the two entries of the
        // owner's updateCodes.
        if (owner.updateCodes.size() != 2) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(MQS.mainActivity);
        if (!owner.validFlags[index]) {
            builder.setTitle(null).setMessage(MQS.appResources.getString(R.string.invalid_cannot_add)).setCancelable(false)
                    .setPositiveButton(MQS.appResources.getString(R.string.confirm), new InvalidCodeOkListener(this));
            builder.create().show();
        } else {
            if (MQS.watchListHistory.contains(owner.updateCodes.get(index))) {
                builder.setTitle(null).setMessage(MQS.appResources.getString(R.string.code_exist)).setCancelable(false)
                        .setPositiveButton(MQS.appResources.getString(R.string.confirm), new CodeExistOkListener(this));
                builder.create().show();
            } else {
                // The limit is 20 entries: with 19 stored the confirm dialog appears, with 20 the
                // limit message appears instead.
                if (MQS.watchListHistory.size() < 20) {
                    builder.setTitle(MQS.appResources.getString(R.string.add)).setMessage(MQS.appResources.getString(R.string.add_confirm))
                            .setCancelable(false).setPositiveButton(MQS.appResources.getString(R.string.confirm), new AddConfirmListener(this))
                            .setNegativeButton(MQS.appResources.getString(R.string.cancel), new AddCancelListener(this));

                    builder.create().show();
                } else {
                    builder.setTitle(null).setMessage(MQS.appResources.getString(R.string.max_code_reach)).setCancelable(false)
                            .setPositiveButton(MQS.appResources.getString(R.string.confirm), new MaxCodeOkListener(this));

                    builder.create().show();
                }
            }
        }
    }
}
