/*
 * Builds a modal dialog with a message, an optional title and up to three buttons. Each button
 * calls the matching DialogListener method and then closes the dialog. The constructor inflates
 * the layout, picks which button rows are visible from dialogType and sizes the window. Callers
 * then set the button texts and the listener and call showMessage, which sets the text and
 * displays the dialog. Because the back key and outside touches cannot cancel it, the buttons are
 * the only way the user can close it.
 */
package app.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.quote4.AppLogger;

/*
* Dialog with text message and multi-Buttons
*/

public class TradeMultiMsgDialog extends Dialog {

    private Context context;

    private DialogListener listener;

    /**
     * Containers of the negative and neutral buttons; their visibility depends on dialogType.
     */
    private LinearLayout negativeLayout, neutralLayout;

    private int textSize = 14;

    TextView titleView, infoView;

    TransTextView positiveButton, negativeButton, neutralButton;

    public TradeMultiMsgDialog(Context context, int dialogType) {
        super(context);
        this.context = context;
        setupView(dialogType);
    }

    private void setupView(int dialogType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.pwd_msg_multidialog, null);
        titleView = (TextView) view.findViewById(R.id.title);
        // The title stays hidden until showTitle makes it visible.
        titleView.setVisibility(View.GONE);
        infoView = (TextView) view.findViewById(R.id.info);
        negativeLayout = (LinearLayout) view.findViewById(R.id.negative_ll);
        neutralLayout = (LinearLayout) view.findViewById(R.id.neutral_ll);

        // Type 0 shows the negative row only, and type 1 shows both the negative and the neutral
        // row. Any other value keeps whatever visibility the layout declares. The positive button
        // is never toggled here.
        if (dialogType == 0) {
            negativeLayout.setVisibility(View.VISIBLE);
            neutralLayout.setVisibility(View.GONE);
        } else if (dialogType == 1) {
            negativeLayout.setVisibility(View.VISIBLE);
            neutralLayout.setVisibility(View.VISIBLE);
        }
        positiveButton = (TransTextView) view.findViewById(R.id.positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is optional; without it the button still closes the dialog.
                if (listener != null) {
                    listener.onPositiveClick();
                }
                dismiss();
            }
        });
        negativeButton = (TransTextView) view.findViewById(R.id.negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNegativeClick();
                }
                dismiss();
            }
        });
        neutralButton = (TransTextView) view.findViewById(R.id.neutral);
        neutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNeutralClick();
                }
                dismiss();
            }
        });
        setContentView(view);
        // The division happens first and drops the remainder: a width of 1080 gives 216 * 4 = 864
        // pixels, and 1083 also gives 864.
        int dialogWidth = MQS.screenWidth / 5 * 4;

        Window dialogWindow = getWindow();
        // A transparent window background leaves only the layout's own drawing visible, while
        // dimAmount darkens the screen behind it.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = dialogWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.6f;
        dialogWindow.setAttributes(params);
        // Neither outside touches nor the back key close the dialog, so a button press is
        // required.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setNegativeText(String text) {
        if (negativeButton != null)
            negativeButton.setText(text);
    }

    public void setNeutralText(String text) {
        if (neutralButton != null)
            neutralButton.setText(text);
    }

    public void setPositiveText(String text) {
        if (positiveButton != null)
            positiveButton.setText(text);
    }

    public void showTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * When the dialog is already showing, dismissing it first makes a new message re-show the
     * dialog instead of calling show on a visible window.
     */
    public void showMessage(CharSequence message) {
        infoView.setText(message);
        if (isShowing()) {
            dismiss();
        }
        show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        // Any exception from show is logged rather than thrown, so the caller carries on with the
        // dialog not shown.
        try {
            super.show();
        } catch (Exception e) {
            AppLogger.log("TradeMultiMsgDialog", "show() fail : " + e);
        }
    }

    public interface DialogListener {
        public void onPositiveClick();

        public void onNegativeClick();

        public void onNeutralClick();
    }
}
