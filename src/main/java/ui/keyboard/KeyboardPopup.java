/*
 * Shows a numeric keypad popup that edits a given EditText and hands finished codes to a
 * KeyboardListener. The constructor inflates the layout, sizes the window from MQS scale values,
 * wires every button in bindViews and decides whether input is capped at five or six digits. Digit
 * buttons append to the field, back deletes at the cursor, search validates the text and passes it
 * to the listener, and the lock button toggles whether a successful search also asks the listener
 * to dismiss.
 */
package ui.keyboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.quote.MarketCodes;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.quote4.StockFormatter;

public class KeyboardPopup extends PopupWindow {

    LayoutInflater inflater;
    private View contentView;

    EditText input;

    Button button1, button2, button3, button4, button5, button6, button7, button8, button9, button0;
    Button backButton, searchButton;
    ImageView dismissButton, lockButton;

    /**
     * When true, a successful search sends the code but does not call onDismiss, keeping the
     * keypad open for further entries.
     */
    boolean locked = false;
    boolean shortLimit = false;

    KeyboardListener listener;

    public KeyboardPopup(KeyboardListener listener, EditText input, boolean showLockButton, boolean shortCodeEnabled) {
        super(MQS.appContext);
        this.listener = listener;
        this.input = input;

        inflater = (LayoutInflater) MQS.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.keyboard_layout, null);
        setContentView(contentView);

        setInputMethodMode(INPUT_METHOD_FROM_FOCUSABLE);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // The height is 250 scaled by both MQS factors, so with both at 1.0 the popup is 250
        // pixels tall across the full width.
        setHeight((int) (250 * MQS.textScale * MQS.defaultScale));
        setAnimationStyle(1);

        bindViews();
        if (showLockButton == false) {
            lockButton.setVisibility(View.GONE);
        }

        // A 5-digit cap is forced when MQS.loginState is false or the type is ASHARE_NONE;
        // otherwise it follows shortCodeEnabled.
        shortLimit = shortCodeEnabled;
        if (!MQS.loginState)
            shortLimit = true;
        if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_NONE)
            shortLimit = true;
    }

    private void bindViews() {

        button1 = (Button) contentView.findViewById(R.id.keyboard_1);
        button2 = (Button) contentView.findViewById(R.id.keyboard_2);
        button3 = (Button) contentView.findViewById(R.id.keyboard_3);
        button4 = (Button) contentView.findViewById(R.id.keyboard_4);
        button5 = (Button) contentView.findViewById(R.id.keyboard_5);
        button6 = (Button) contentView.findViewById(R.id.keyboard_6);
        button7 = (Button) contentView.findViewById(R.id.keyboard_7);
        button8 = (Button) contentView.findViewById(R.id.keyboard_8);
        button9 = (Button) contentView.findViewById(R.id.keyboard_9);
        button0 = (Button) contentView.findViewById(R.id.keyboard_0);
        backButton = (Button) contentView.findViewById(R.id.keyboard_back);
        searchButton = (Button) contentView.findViewById(R.id.keyboard_search);
        dismissButton = (ImageView) contentView.findViewById(R.id.keyboard_dismiss);
        lockButton = (ImageView) contentView.findViewById(R.id.keyboard_lock);

        // The array index equals the digit, so each listener below appends the number shown on its
        // own key.
        Button[] numButtons = {button0, button1, button2, button3, button4, button5, button6, button7, button8, button9};

        for (int i = 0; i < 10; i++) {
            final int digit = i;
            numButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // shortLimit is read at click time, so the cap is five digits when it is set
                    // and six otherwise; a press at the cap is ignored.
                    boolean needLimit = shortLimit;
                    int limit = 6;

                    if (needLimit)
                        limit = 5;

                    if (input.getText().length() >= limit) {
                        return;
                    }

                    // Digits always go to the end of the text, whatever the cursor position.
                    input.append(String.valueOf(digit));
                }
            });
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int start = input.getSelectionStart();
                int end = input.getSelectionEnd();
                // With no selection, remove the character before the cursor, doing nothing at the
                // start; with a selection, remove the whole range.
                if (start == end) {
                    if (start <= 0) {
                        return;
                    }
                    input.getText().delete(start - 1, end);

                } else {
                    input.getText().delete(start, end);
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.length() <= 0) {
                    Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.keyboard_emptycode), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Text that does not parse as a number, or parses to zero such as "000", is
                // rejected with the error-code message.
                boolean errorCode = false;
                try {
                    long code = Long.parseLong(input.getText().toString());
                    if (code == 0) {
                        errorCode = true;
                    }
                } catch (Exception e) {
                    errorCode = true;
                }

                if (errorCode) {
                    Toast.makeText(MQS.appContext, MQS.appResources.getString(R.string.keyboard_errorcode), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (listener != null) {
                    // Re-parsing drops leading zeros, so "000123" becomes "123"; the digit cap
                    // keeps the value within int range.
                    String inputString = String.valueOf(Integer.parseInt(input.getText().toString()));

                    // Only six-digit codes the market table recognises are sent, prefixed with
                    // "SH."; an unknown six-digit code sends nothing, yet the field is still
                    // cleared below.
                    if (inputString.length() == 6) {
                        if (MarketCodes.isKnownCode(inputString)) {
                            String newCode = "SH." + StockFormatter.padToSixDigits(inputString);
                            listener.onCodeEntered(newCode);
                            if (!locked)
                                listener.onDismiss();
                        }
                    } else {
                        listener.onCodeEntered(inputString);
                        if (!locked)
                            listener.onDismiss();
                    }
                }

                // Cleared on every path that gets past validation, including when no listener is
                // set.
                input.setText("");
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismiss();
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is chosen from the old value before flipping, so it shows the state
                // being entered: unlocking shows keyboard_unlock.
                lockButton.setBackgroundResource(locked ? R.drawable.keyboard_unlock : R.drawable.keyboard_lock);
                locked = !locked;
            }
        });
    }

    /**
     * Receives either a plain number without leading zeros or an "SH."-prefixed six-digit code,
     * and is asked to close the popup after a search while unlocked and from the dismiss button.
     */
    public interface KeyboardListener {
        public void onCodeEntered(String code);

        public void onDismiss();
    }

}
