/*
 * Click listener that passes outer's act, c, info and cb to SubHomeView.confirmAction, with no
 * ticket argument.
 */
package com.jalrizo.app;

import android.view.View;

class SubHomeView$21$2 implements View.OnClickListener {
  final SubHomeView$21 outer;

  SubHomeView$21$2(SubHomeView$21 outer) {
    this.outer = outer;
  }

  public void onClick(View view) {
    SubHomeView.confirmAction(this.outer.act, this.outer.c, this.outer.info, this.outer.cb);
  }
}
