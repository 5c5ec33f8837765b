/*
 * Runnable that branches on result.ok: on success it runs outer.ok if set, and on failure it
 * toasts an error and then runs outer.fail if set.
 */
package com.jalrizo.app;

class SubHomeView$30$1 implements Runnable {
  final SubHomeView$30 outer;
  final Api.Res result;

  SubHomeView$30$1(SubHomeView$30 outer, Api.Res result) {
    this.outer = outer;
    this.result = result;
  }

  public void run() {
    if (this.result.ok) {
      if (this.outer.ok != null)
        this.outer.ok.run();
      return;
    }
    // An empty error string falls back to the generic "请求失败" text.
    SubHomeView.showToast(this.outer.c, this.result.error.length() > 0 ? this.result.error : "请求失败");
    if (this.outer.fail != null)
      this.outer.fail.run();
  }
}
