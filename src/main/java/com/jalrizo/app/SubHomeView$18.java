/*
 * Marks a planned ticket as activated on the picked date (POST /api/subscriptions/{id}/card); SubHomeView$18$1 tells the host to reload.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class SubHomeView$18 implements Runnable {
    final android.app.Activity act;
    final android.content.Context c;
    final JSONObject info;
    final JSONObject ticket;
    /**
     * A one-element array shared with the date picker (SubHomeView$26 writes slot 0), so the date
     * is read when run executes and the latest pick is sent.
     */
    final String[] activate;
    final SubHomeView.Cb cb;

    SubHomeView$18(android.app.Activity act, android.content.Context c, JSONObject info, JSONObject ticket, String[] activate, SubHomeView.Cb cb) {
        this.act = act;
        this.c = c;
        this.info = info;
        this.ticket = ticket;
        this.activate = activate;
        this.cb = cb;
    }

    public void run() {
        JSONObject b = new JSONObject();
        try {
            b.put("activate", activate[0]);
            // optInt yields 0 when the ticket has no "count".
            b.put("count", ticket.optInt("count"));
            b.put("price", ticket.optDouble("price"));
            b.put("label", ticket.optString("label"));
        } catch (Exception ignored) {}
        // SubHomeView$7 is run directly, not on a new thread, so it executes on whatever thread
        // runs this; there is no failure callback (null).
        new SubHomeView$7(act, c, "/api/subscriptions/" + SubHomeView.idOf(info) + "/card", b,
                new SubHomeView$18$1(this), null).run();
    }
}
