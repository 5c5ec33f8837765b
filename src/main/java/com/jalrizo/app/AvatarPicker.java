/*
 * Opens the system image picker for the profile screen (request code 9101, answered in
 * ProfileActivity.onActivityResult) and turns the picked image into a small JPEG data URL.
 */
package com.jalrizo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** 相册选头像。 */
public final class AvatarPicker {
    /**
     * The constructor is private because the class offers only static methods and is never
     * instantiated.
     */
    private AvatarPicker() {}

    /** 长边缩到这个像素数以内再上传。 */
    private static final int MAX = 256;

    /**
     * The result comes back to the given Activity's onActivityResult with request code 9101, and
     * the picked image's Uri is in that result's data.
     */
    public static void open(Activity a) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        a.startActivityForResult(Intent.createChooser(i, "选择头像"), 9101);
    }

    /** 读图、缩小、压成 JPEG，返回 data:image/jpeg;base64,…；读不出图片时抛出带说明的异常。 */
    public static String dataUrl(Context c, Uri uri) throws Exception {
        Bitmap src;
        // The resolver can return a null stream; that case and a failed decode both leave src
        // null. Try-with-resources closes the stream before any scaling starts.
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            src = in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (src == null) throw new Exception("无法读取这张图片");
        // The factor k is capped at 1, so small images are never enlarged. For example, 1024x768
        // gives k = 0.25 and a 256x192 result; 200x100 gives k = 1 and keeps its size.
        float k = Math.min(1f, (float) MAX / Math.max(src.getWidth(), src.getHeight()));
        // Math.max(1, …) keeps each side at least one pixel. A 4000x1 strip scales its height to
        // round(0.064) = 0, which becomes 1.
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * k)),
                Math.max(1, Math.round(src.getHeight() * k)), true);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 85, bo);
        // NO_WRAP keeps the base64 on one line, so the data URL contains no line breaks.
        return "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
    }
}
