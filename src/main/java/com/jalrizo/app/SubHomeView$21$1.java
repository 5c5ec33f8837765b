/*
 * Click listener bound to one ticket JSON object; a tap passes that ticket, together with outer's
 * act, c, info and cb, to SubHomeView.confirmTicketAction.
 */
package com.jalrizo.app;

import android.view.View;

import org.json.JSONObject;

class SubHomeView$21$1 implements View.OnClickListener {
  final SubHomeView$21 outer;
  final JSONObject ticket;

  SubHomeView$21$1(SubHomeView$21 outer, JSONObject ticket) {
    this.outer = outer;
    this.ticket = ticket;
  }

  public void onClick(View view) {
    SubHomeView.confirmTicketAction(this.outer.act, this.outer.c, this.outer.info, this.ticket, this.outer.cb);
  }
}
