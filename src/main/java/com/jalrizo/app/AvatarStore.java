/*
 * Keeps the uploaded avatar photo (a data URL or bare base64 JPEG/PNG) in Store under
 * "avatarImage", and turns it back into a Bitmap.
 */
package com.jalrizo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/** 上传头像的本地缓存。 */
public final class AvatarStore {
    private AvatarStore() {}

    /** 存照片串；null 视作空串（即没有上传头像）。 */
    public static void set(Context c, String data) { Store.set(c, "avatarImage", data == null ? "" : data); }

    public static void clear(Context c) { Store.remove(c, "avatarImage"); }

    /** 已存的照片串，没有时为空串。 */
    public static String data(Context c) { return Store.get(c, "avatarImage", ""); }

    /** 照片串 → 位图；空串、坏数据或不是图片时返回 null。 */
    public static Bitmap decode(String data) {
        if (data == null || data.length() == 0) return null;
        try {
            int comma = data.indexOf(',');
            byte[] b = Base64.decode(data.startsWith("data:") ? data.substring(comma + 1) : data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Throwable e) { return null; }
    }
}
