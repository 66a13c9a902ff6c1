/*
 * A dialog button listener that calls LogoutDialogs.finishLogout on any click, whichever button
 * was pressed.
 */
package com.telvezo.ticket;

import android.content.DialogInterface;

import app.info.LogoutDialogs;

class BidAskChinaTicketFM$36
  implements DialogInterface.OnClickListener
{
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    LogoutDialogs.finishLogout();
  }
}
