/*
 * Switch listener that posts the new state to /api/subscriptions/{id}/notify; on failure the switch flips back.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class SubHomeView$6 implements ToggleSwitch.OnToggle {
    final android.app.Activity act;
    final android.content.Context c;
    final JSONObject sub;
    final String key;
    final ToggleSwitch sw;

    SubHomeView$6(android.app.Activity act, android.content.Context c, JSONObject sub, String key, ToggleSwitch sw) {
        this.act = act;
        this.c = c;
        this.sub = sub;
        this.key = key;
        this.sw = sw;
    }

    /**
     * true is returned straight away, before the request has even started. Success and failure are
     * settled later by $6$1 and $6$2, which both capture next so they know which state was asked
     * for.
     */
    public boolean onToggle(final boolean next) {
        JSONObject b = new JSONObject();
        try { b.put("enabled", next); } catch (Exception ignored) {}
        // SubHomeView$7 makes the post on this new thread and, through SubHomeView$7$1, runs one
        // of the two runnables on the UI thread afterwards.
        new Thread(new SubHomeView$7(act, c, "/api/subscriptions/" + sub.optString("id") + "/notify", b,
                new SubHomeView$6$1(this, next), new SubHomeView$6$2(this, next))).start();
        return true;
    }
}
