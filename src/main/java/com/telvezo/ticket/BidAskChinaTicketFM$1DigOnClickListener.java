/*
 * Handles taps on a custom keypad for an order ticket, editing whichever of the ticket's price,
 * quantity or stock-code fields has focus. The close key hides the keyboard, and delete removes
 * one character or the selection. The dot key puts a single decimal point into the price field
 * only. The return key moves focus from stock code to price to quantity, and any other key inserts
 * its own label. After an edit in the quantity field, the text is reformatted through Util and the
 * cursor is moved by the change in length. The ticket must be set before any tap, and the row,
 * label and spinner are used by the return key.
 */
package com.telvezo.ticket;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

class BidAskChinaTicketFM$1DigOnClickListener implements View.OnClickListener
{
  Spinner spinner;
  TextView textView;
  TableRow tableRow;
  BidAskChinaTicketFM ticket;

  @Override
  public void onClick(View view)
  {
    EditText nextEdit = null;
    EditText focusedEdit;
    if (this.ticket.priceEdit.isFocused())
      focusedEdit = this.ticket.priceEdit;
    else if (this.ticket.qtyEdit.isFocused())
      focusedEdit = this.ticket.qtyEdit;
    else if (this.ticket.stockCodeEdit.isFocused())
      focusedEdit = this.ticket.stockCodeEdit;
    else
      focusedEdit = null;
    // With no focused field the tap does nothing at all, and that includes the close key.
    if (focusedEdit == null)
      return;
    if (view.getId() == R.id.bt_close)
    {
      this.ticket.dismissKeyboard();
    }
    else if (view.getId() == R.id.bt_del)
    {
      int oldLength = focusedEdit.getText().toString().length();
      int selStart = focusedEdit.getSelectionStart();
      int selEnd = focusedEdit.getSelectionEnd();
      if (selStart == selEnd)
      {
        // A cursor at position 0 has nothing before it, so the key is ignored.
        if (selStart > 0)
        {
          String prevChar = String.valueOf(focusedEdit.getText().charAt(selStart - 1));
          // a thousands separator is deleted together with the digit before it
          if ((prevChar != null) && (!prevChar.equals("")) && (prevChar.equals(",")))
            focusedEdit.getText().delete(selStart - 2, selEnd);
          else
            focusedEdit.getText().delete(selStart - 1, selEnd);
        }
      }
      else
        focusedEdit.getText().delete(selStart, selEnd);
      // Only a non-empty quantity field is reformatted: its commas are removed, the digits are
      // parsed as a long and passed to Util.formatLongText.
      if ((this.ticket.qtyEdit.isFocused()) && (this.ticket.qtyEdit.getText() != null) && (!this.ticket.qtyEdit.getText().toString().equals("")))
      {
        String digits = focusedEdit.getText().toString().replaceAll(",", "");
        this.ticket.qtyEdit.setText(Util.formatLongText(Long.valueOf(digits).longValue()));
        // The cursor becomes the old selection end plus the change in length. For example, with
        // "1,234" and the cursor at 5, deleting the 4 and getting 3 characters back gives 5 + (3 -
        // 5) = 3, the end of the new text.
        int cursor = selEnd + (focusedEdit.getText().toString().length() - oldLength);
        EditText qtyEdit = this.ticket.qtyEdit;
        if (cursor >= 0)
          qtyEdit.setSelection(cursor);
        else
          qtyEdit.setSelection(0);
      }
    }
    else if (view.getId() == R.id.bt_dot)
    {
      String dot = (String)((TextView)view).getText();
      // Character code 46 is '.', so a point is added only to the price field and only if it has
      // none yet.
      if ((this.ticket.priceEdit == focusedEdit) && (focusedEdit.getText().toString().indexOf(46) < 0))
      {
        int selStart = focusedEdit.getSelectionStart();
        int selEnd = focusedEdit.getSelectionEnd();
        if (selEnd != selStart)
          focusedEdit.getText().delete(selStart, selEnd);
        // Deleting the selection first and then inserting at its start replaces the selected text
        // with the point.
        focusedEdit.getText().insert(selStart, dot);
      }
    }
    else if (view.getId() == R.id.keyreturn)
    {
      BidAskChinaTicketFM ticket = this.ticket;
      if (focusedEdit == ticket.stockCodeEdit)
      {
        ticket.priceEdit.requestFocus();
        nextEdit = this.ticket.priceEdit;
      }
      else if (focusedEdit == ticket.priceEdit)
      {
        ticket.qtyEdit.requestFocus();
        nextEdit = this.ticket.qtyEdit;
      }
      else if (focusedEdit == ticket.qtyEdit)
      {
        ticket.dismissKeyboard();
      }
      // Visibility 8 is View.GONE and 0 is View.VISIBLE. The row is hidden only when focus left
      // the quantity field, because then no next field was chosen.
      View row = this.tableRow;
      if (nextEdit == null)
      {
        row.setVisibility(8);
      }
      else
      {
        row.setVisibility(0);
        // The label, spinner and newly focused field are handed to the ticket's bindSpinnerField.
        this.ticket.bindSpinnerField(this.textView, this.spinner, nextEdit);
      }
    }
    else
    {
      int oldLength = focusedEdit.getText().toString().length();
      // Any key other than close, delete, dot and return inserts its label text, replacing any
      // selection.
      String digit = (String)((TextView)view).getText();
      int selStart = focusedEdit.getSelectionStart();
      int selEnd = focusedEdit.getSelectionEnd();
      if (selEnd != selStart)
        focusedEdit.getText().delete(selStart, selEnd);
      focusedEdit.getText().insert(selStart, digit);
      if (this.ticket.qtyEdit.isFocused())
      {
        // The whole quantity is read back through getQuantity and rewritten with formatIntText, so
        // the separators are rebuilt after each key.
        int quantity = this.ticket.getQuantity();
        this.ticket.qtyEdit.setText(Util.formatIntText(quantity));
        int cursor = selEnd + (focusedEdit.getText().toString().length() - oldLength);
        EditText qtyEdit = this.ticket.qtyEdit;
        // A result that is zero or negative puts the cursor at 1, not 0, which is unlike the
        // delete branch.
        if (cursor > 0)
          qtyEdit.setSelection(cursor);
        else
          qtyEdit.setSelection(1);
      }
    }
  }
}
