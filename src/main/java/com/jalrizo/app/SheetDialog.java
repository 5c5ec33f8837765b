/*
 * Base of the bottom sheets: a full-window dialog whose content card slides in from the bottom;
 * a tap on the dimmed space around the card closes it.
 */
package com.jalrizo.app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/** 底部抽屉对话框基类。 */
public class SheetDialog extends Dialog {

    public SheetDialog(Context c, int theme) { super(c, theme); }

    /** 登记抽屉卡片：卡片上滑入场；点卡片外（外壳）关闭，点卡片本身不关。 */
    protected void registerSheet(View sheet) {
        sheet.setClickable(true);
        if (sheet.getParent() instanceof View) {
            ((View) sheet.getParent()).setOnClickListener(v -> dismiss());
        }
        Anim.sheetIn(sheet);
    }
}
