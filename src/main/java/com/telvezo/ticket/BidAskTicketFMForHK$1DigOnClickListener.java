/*
 * Handles keys of an on-screen keypad by editing whichever of the owner's price, quantity or
 * stock-code fields has focus. Close clears focus, delete removes a character or the selection,
 * and dot adds one decimal point to price only. Return moves focus from code to price to quantity
 * and shows the row with its spinner bound to the next field, and any other key inserts its label
 * at the cursor. After quantity edits, the text is reformatted with thousands separators and the
 * cursor is shifted by the change in length.
 */
package com.telvezo.ticket;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

class BidAskTicketFMForHK$1DigOnClickListener implements View.OnClickListener {
	
	TableRow row;
	TextView display;
	Spinner spinner;
	BidAskTicketFMForHK owner;
	
	public BidAskTicketFMForHK$1DigOnClickListener(BidAskTicketFMForHK owner,TextView display,Spinner spinner,TableRow row){	
		this.display=display;
		this.spinner=spinner;
		this.row=row;
		this.owner=owner;
	}

	@Override
	public void onClick(View v) {
		EditText editText=null;
		if(this.owner.priceEdit.isFocused()){
			editText=this.owner.priceEdit;
		}else if (this.owner.qtyEdit.isFocused()){
			editText=this.owner.qtyEdit;
		}else if(this.owner.stockCodeEdit.isFocused()){
			editText=this.owner.stockCodeEdit;
		}
		// A key press with none of the three fields focused is ignored.
		if (editText == null) return;
											
		int x, y;
		if (v.getId() == R.id.bt_close) {
			this.owner.clearKeyboardFocus();					
		} else if (v.getId() == R.id.bt_del) {

			int beginLength = editText.getText().toString().length();
			x = editText.getSelectionStart();
			y = editText.getSelectionEnd();
			if (x == y) {
				if (x > 0){
					// a thousands separator before the cursor is deleted together with the digit
					String lastC = String.valueOf(editText.getText().charAt(x-1));
					if(lastC!=null&&!lastC.equals("")&&lastC.equals(",")){
						editText.getText().delete(x-2, y);
					}
					else{
						editText.getText().delete(x-1, y);
					}
				}
			}					
			else{
				// With a selection, the whole selected range is deleted and no separator handling
				// applies.
				editText.getText().delete(x, y);
			}	
			

				// Quantity is reformatted after deleting and the selection end y, taken before the
				// deletion, shifts by the length change: at 5 with text shrinking from 5 to 3
				// characters it lands at 3; below 0 it clamps to 0.
				if(this.owner.qtyEdit.isFocused()&&owner.qtyEdit.getText()!=null&&(!owner.qtyEdit.getText().toString().equals("")))	{
					String tempStr = editText.getText().toString().replaceAll(",","");
					// Commas are stripped before parsing, so the formatted text parses back to the
					// plain number.
					long tempLong = Long.valueOf(tempStr);
					
					
					this.owner.qtyEdit.setText(Util.formatWithCommas(tempLong));
					int tmpPos = y + (editText.getText().toString().length() - beginLength);		
					if(tmpPos>=0)
						owner.qtyEdit.setSelection(tmpPos);
					else
						owner.qtyEdit.setSelection(0);
				}
		} else if (v.getId() == R.id.bt_dot) {
			String value = (String)((TextView)v).getText();	
		// The dot goes only into the price field and only while that field has no '.' yet. Any
		// selection is replaced by it.
		if(this.owner.priceEdit==editText&&editText.getText().toString().indexOf('.')<0) {
				x = editText.getSelectionStart();
				y = editText.getSelectionEnd();
				if (y != x){
					editText.getText().delete(x, y);
				}
				editText.getText().insert(x, value);				
			}
		} else if (v.getId() == R.id.keyreturn) {
			boolean success = true;
			EditText next = null;
			// Focus moves from code to price and from price to quantity. Leaving quantity clears
			// keyboard focus, and with no next field the row is hidden.
			if (editText==this.owner.stockCodeEdit) {						
				next = owner.priceEdit; 
				this.owner.priceEdit.requestFocus();
			} else if (editText==this.owner.priceEdit){
				next = owner.qtyEdit; 
				this.owner.qtyEdit.requestFocus();
			} else if (editText==this.owner.qtyEdit){							
				this.owner.clearKeyboardFocus();							
			}							
			if (!success) {
				this.row.setVisibility(View.GONE);
			} else if (next != null) {
				this.row.setVisibility(View.VISIBLE);
				// The spinner is rebound to the newly focused field so it edits that field from
				// now on.
				this.owner.bindSpinner(display, spinner, next);									
			} else
				this.row.setVisibility(View.GONE);											
		} else {
			int beginLength = editText.getText().toString().length();
			String value = (String)((TextView)v).getText();											
			x = editText.getSelectionStart();
			y = editText.getSelectionEnd();
													
			if (y != x){
				editText.getText().delete(x, y);
			}
			editText.getText().insert(x, value);	
			
			// The quantity is read back through getQtyValue and reformatted. The cursor then moves
			// from y by the length change: if formatting turns 3 characters into 5, a cursor at 3
			// lands at 5. A result of 0 or less falls back to position 1.
			if(this.owner.qtyEdit.isFocused()){
				
				int value1 = this.owner.getQtyValue();
				
				String outstr = Util.formatQuantity(value1);
				
				this.owner.qtyEdit.setText(outstr);
				
				int tmpPos = y+ (editText.getText().toString().length() - beginLength);
				if(tmpPos>0)
					owner.qtyEdit.setSelection(tmpPos);
				else
					owner.qtyEdit.setSelection(1);
			}
		
		}
		
	}
}
