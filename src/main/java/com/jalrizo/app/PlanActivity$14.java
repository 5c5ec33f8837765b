/*
 * Loads the station list from /api/stations off the UI thread; PlanActivity$14$1 keeps the names and then fetches the fare.
 */
package com.jalrizo.app;

class PlanActivity$14 implements Runnable {
    final PlanActivity this$0;
    final boolean val$isFrom;

    PlanActivity$14(PlanActivity this$0, boolean isFrom) {
        this.this$0 = this$0;
        this.val$isFrom = isFrom;
    }

    public void run() {
        Api.Res r = Api.get(this$0, "/api/stations");
        this$0.runOnUiThread(new PlanActivity$14$1(this, r));
    }
}
