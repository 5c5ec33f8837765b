/*
 * Round avatar: either an uploaded photo cropped to a circle, or one of the preset avatars, each
 * drawn as a solid circle in its own colour with its number on it.
 */
package com.jalrizo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/** 圆形头像。 */
public class AvatarView extends View {

    /** 预设头像 id。 */
    public static final String[] IDS = {"a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8"};
    /**
     * The colours line up with IDS by index, so COLORS[i] belongs to IDS[i]. Both arrays hold
     * eight entries.
     */
    private static final int[] COLORS = {0xFFD7263D, 0xFF2563EB, 0xFF11875C, 0xFFB45309,
            0xFF7C3AED, 0xFF0E7490, 0xFFBE185D, 0xFF4B5563};

    /**
     * The id field is only ever IDS[0] or a normalize result. That is why indexOf in onDraw always
     * finds it and never returns -1.
     */
    private String id = IDS[0];
    private Bitmap image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AvatarView(Context c) { super(c); }
    public AvatarView(Context c, AttributeSet a) { super(c, a); }
    public AvatarView(Context c, AttributeSet a, int s) { super(c, a, s); }

    /** 不认识的 id 落回第一个预设。 */
    public static String normalize(String id) {
        for (String s : IDS) if (s.equals(id)) return s;
        return IDS[0];
    }

    /**
     * Choosing a preset drops any photo, so onDraw takes the preset branch.
     */
    public void setAvatar(String id) { this.id = normalize(id); image = null; invalidate(); }

    /**
     * The id is left as it was, so passing null falls back to the last preset.
     */
    public void setImage(Bitmap b) { image = b; invalidate(); }

    /** 显示本地保存的头像：有上传照片用照片，否则用预设。 */
    public void apply(Context c) {
        // An uploaded photo takes precedence; the "avatar" key is used only when no photo decodes.
        Bitmap b = AvatarStore.decode(AvatarStore.data(c));
        if (b != null) setImage(b); else setAvatar(Store.get(c, "avatar", IDS[0]));
    }

    @Override protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f;
        // The Paint is shared between draws. Clearing the shader keeps a preset circle from being
        // painted with a previous photo.
        paint.setShader(null);
        if (image != null) {
            BitmapShader s = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The shorter image side is scaled to the diameter, and the image is then centred.
            // With r = 50 and a 200x100 image, k = 1, so 50 px are cut off at each side by the
            // circle.
            float k = 2 * r / Math.min(image.getWidth(), image.getHeight());
            Matrix m = new Matrix();
            m.setScale(k, k);
            m.postTranslate(w / 2f - image.getWidth() * k / 2f, h / 2f - image.getHeight() * k / 2f);
            s.setLocalMatrix(m);
            paint.setShader(s);
            cv.drawCircle(w / 2f, h / 2f, r, paint);
            return;
        }
        int i = java.util.Arrays.asList(IDS).indexOf(id);
        paint.setColor(COLORS[i]);
        cv.drawCircle(w / 2f, h / 2f, r, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r * 0.9f);
        // The ascent is negative, so shifting the baseline by −(descent + ascent)/2 centres the
        // glyphs vertically on h/2. The label runs from 1 to 8.
        cv.drawText(String.valueOf(i + 1), w / 2f, h / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
