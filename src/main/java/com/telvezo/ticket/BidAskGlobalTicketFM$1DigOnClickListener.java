/*
 * Drives a custom keypad for an order ticket and applies each tap to whichever of the price,
 * quantity or stock-code inputs has focus. Close hides the keyboard, delete removes one character
 * or the selection, and the dot key adds a single decimal point to the price input only. Return
 * steps focus from stock code to price to quantity, and every other key inserts its label text.
 * Quantity edits are reformatted through Util, and the cursor is moved by however much the text
 * grew or shrank. The ticket must be assigned before any tap, and the row, label and spinner are
 * needed by the return key.
 */
package com.telvezo.ticket;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

class BidAskGlobalTicketFM$1DigOnClickListener implements View.OnClickListener
{
  Spinner spinner;
  TextView textView;
  TableRow tableRow;
  BidAskGlobalTicketFM ticket;

  @Override
  public void onClick(View view)
  {
    EditText nextInput = null;
    EditText focusedInput;
    if (this.ticket.priceInput.isFocused())
      focusedInput = this.ticket.priceInput;
    else if (this.ticket.qtyInput.isFocused())
      focusedInput = this.ticket.qtyInput;
    else if (this.ticket.stockCodeInput.isFocused())
      focusedInput = this.ticket.stockCodeInput;
    else
      focusedInput = null;
    // When none of the three inputs has focus, every key, close included, is ignored.
    if (focusedInput == null)
      return;
    if (view.getId() == R.id.bt_close)
    {
      this.ticket.hideKeyboard();
    }
    else if (view.getId() == R.id.bt_del)
    {
      int oldLength = focusedInput.getText().toString().length();
      int selStart = focusedInput.getSelectionStart();
      int selEnd = focusedInput.getSelectionEnd();
      if (selStart == selEnd)
      {
        // Nothing precedes a cursor at position 0, so delete has no effect there.
        if (selStart > 0)
        {
          String prevChar = String.valueOf(focusedInput.getText().charAt(selStart - 1));
          // a thousands separator is deleted together with the digit before it
          if ((prevChar != null) && (!prevChar.equals("")) && (prevChar.equals(",")))
            focusedInput.getText().delete(selStart - 2, selEnd);
          else
            focusedInput.getText().delete(selStart - 1, selEnd);
        }
      }
      else
        focusedInput.getText().delete(selStart, selEnd);
      // A quantity input that still holds text is rebuilt: commas are stripped, the digits are
      // parsed as a long and formatted by Util.formatLongText.
      if ((this.ticket.qtyInput.isFocused()) && (this.ticket.qtyInput.getText() != null) && (!this.ticket.qtyInput.getText().toString().equals("")))
      {
        String digits = focusedInput.getText().toString().replaceAll(",", "");
        this.ticket.qtyInput.setText(Util.formatLongText(Long.valueOf(digits).longValue()));
        // The cursor is the old selection end plus the length change. For example, "1,234" with
        // the cursor at 5 that shrinks to a 3-character result gives 5 + (3 - 5) = 3, the end of
        // the text.
        int cursor = selEnd + (focusedInput.getText().toString().length() - oldLength);
        EditText qtyInput = this.ticket.qtyInput;
        if (cursor >= 0)
          qtyInput.setSelection(cursor);
        else
          qtyInput.setSelection(0);
      }
    }
    else if (view.getId() == R.id.bt_dot)
    {
      String dot = (String)((TextView)view).getText();
      // 46 is the code of '.', so the price input gets a point only while it has none.
      if ((this.ticket.priceInput == focusedInput) && (focusedInput.getText().toString().indexOf(46) < 0))
      {
        int selStart = focusedInput.getSelectionStart();
        int selEnd = focusedInput.getSelectionEnd();
        if (selEnd != selStart)
          focusedInput.getText().delete(selStart, selEnd);
        // Removing the selection before inserting at its start makes the point replace the
        // selected text.
        focusedInput.getText().insert(selStart, dot);
      }
    }
    else if (view.getId() == R.id.keyreturn)
    {
      BidAskGlobalTicketFM ticket = this.ticket;
      if (focusedInput == ticket.stockCodeInput)
      {
        ticket.priceInput.requestFocus();
        nextInput = this.ticket.priceInput;
      }
      else if (focusedInput == ticket.priceInput)
      {
        ticket.qtyInput.requestFocus();
        nextInput = this.ticket.qtyInput;
      }
      else if (focusedInput == ticket.qtyInput)
      {
        ticket.hideKeyboard();
      }
      // Visibility 8 is View.GONE and 0 is View.VISIBLE. The row is hidden only after return on
      // the quantity input, because no next input is chosen there.
      View row = this.tableRow;
      if (nextInput == null)
      {
        row.setVisibility(8);
      }
      else
      {
        row.setVisibility(0);
        // The ticket's bindSpinnerOptions receives the label, spinner and newly focused input.
        this.ticket.bindSpinnerOptions(this.textView, this.spinner, nextInput);
      }
    }
    else
    {
      int oldLength = focusedInput.getText().toString().length();
      // Keys that are not close, delete, dot or return insert their label text in place of any
      // selection.
      String digit = (String)((TextView)view).getText();
      int selStart = focusedInput.getSelectionStart();
      int selEnd = focusedInput.getSelectionEnd();
      if (selEnd != selStart)
        focusedInput.getText().delete(selStart, selEnd);
      focusedInput.getText().insert(selStart, digit);
      if (this.ticket.qtyInput.isFocused())
      {
        // getQty rereads the full quantity and formatIntText rewrites it, which restores the
        // separators after each key.
        int qty = this.ticket.getQty();
        this.ticket.qtyInput.setText(Util.formatIntText(qty));
        int cursor = selEnd + (focusedInput.getText().toString().length() - oldLength);
        EditText qtyInput = this.ticket.qtyInput;
        // A non-positive result sets the cursor to 1 rather than 0, unlike the delete path.
        if (cursor > 0)
          qtyInput.setSelection(cursor);
        else
          qtyInput.setSelection(1);
      }
    }
  }
}
