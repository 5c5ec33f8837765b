/*
 * Renders the slider puzzle from two cached bitmaps: a base copy of the photo with the piece
 * outline darkened and bordered, and the piece cut from the same spot. setPuzzle stores the
 * geometry in the photo's own pixel units. rebuild scales it by view width over imgW and redraws
 * both bitmaps whenever the puzzle or the view size changes. setFrac then only moves the piece
 * along a horizontal track, at the hole's own row, on the next draw. Bitmaps are recycled when
 * replaced and on detach, and rebuilt on attach.
 */
package com.jalrizo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/** Slider jigsaw image captcha: the photo with a hole punched out, plus a
 *  rounded piece with a tab knob cut out of the photo that slides horizontally. */
public class ImagePuzzleView extends View {
    private Bitmap photo;          // full puzzle image
    private int imgW, imgH;        // natural size the puzzle coords live in
    /**
     * All in the photo's natural pixels; pieceTab is the knob radius, and pieceX, pieceY are the
     * hole's top-left corner.
     */
    private int pieceW, pieceH, pieceTab, pieceX, pieceY;   // in natural px

    private float frac = 0f;       // user-controlled piece translation 0..1
    private Bitmap base;           // photo with the hole punched out (cached @ current size)
    private Bitmap piece;          // the piece bitmap (cached @ current size)

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();

    public ImagePuzzleView(Context c) {
        super(c);
        gapPaint.setStyle(Paint.Style.FILL);
        gapPaint.setColor(0x66000000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Ui.dp(c, 1.6f));
        strokePaint.setColor(0xE6FFFFFF);  // near-white border
    }

    /** Puzzle geometry is given in the photo's natural pixel coordinates. */
    public void setPuzzle(Bitmap photo, int imgW, int imgH, int pieceW, int pieceH,
                          int pieceTab, int pieceX, int pieceY) {
        this.photo = photo;
        this.imgW = imgW; this.imgH = imgH;
        this.pieceW = pieceW; this.pieceH = pieceH; this.pieceTab = pieceTab;
        this.pieceX = pieceX; this.pieceY = pieceY;
        // The piece starts back at the left end for every new puzzle.
        frac = 0f;
        rebuild();
        // Layout is requested because the measured height depends on imgW and imgH.
        requestLayout();
        invalidate();
    }

    public void setFrac(float f) {
        // Clamps to 0..1 and skips the redraw when the value is unchanged, so repeated slider
        // events with the same value cost nothing.
        f = Math.max(0f, Math.min(1f, f));
        if (f == frac) return;
        frac = f;
        invalidate();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows the photo's aspect ratio and ignores the height spec: a 300×150 photo in
        // a 600 px wide view measures 300 px tall, and the height is 0 until a puzzle is set.
        int h = imgW > 0 ? Math.round((float) (imgH * w) / imgW) : 0;
        setMeasuredDimension(w, h);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        rebuild();
    }

    /** render the punched photo + the cut piece at the current on-screen size. */
    private void rebuild() {
        // Returns early before the first layout or when no puzzle is set; onSizeChanged calls it
        // again once a size exists.
        if (photo == null || getWidth() <= 0 || getHeight() <= 0 || imgW <= 0 || pieceW <= 0) return;
        int vw = getWidth();
        // One factor scales both axes, which holds because onMeasure kept the photo's aspect
        // ratio.
        float sc = vw / (float) imgW;
        float px = pieceX * sc, py = pieceY * sc, pw = pieceW * sc, ph = pieceH * sc;
        float tab = pieceTab * sc;

        // build the piece path once: a rounded square + a circular tab on the left-mid edge.
        float rr = ph * 0.18f;
        Path pp = new Path();
        float tabCx = px + tab;           // tab centred on the square's left edge
        float tabCy = py + ph / 2f;
        // The square's side is ph and it starts at the tab centre, so the knob circle straddles
        // its left edge.
        pp.addRoundRect(new RectF(tabCx, py, tabCx + ph, py + ph), rr, rr, Path.Direction.CW);
        pp.addCircle(tabCx, tabCy, tab, Path.Direction.CW);
        Path pathLocal = new Path(pp);
        // A copy shifted so the piece's top-left is (0,0), used only to draw the piece's border.
        pathLocal.offset(-px, -py);       // piece-local coords for the piece bitmap

        // punched base photo (shown behind the piece)
        Bitmap newBase = Bitmap.createBitmap(vw, Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas bc = new Canvas(newBase);
        src.set(0, 0, photo.getWidth(), photo.getHeight());
        dst.set(0, 0, vw, getHeight());
        bc.drawBitmap(photo, src, dst, paint);
        bc.save();
        // Clipping to the piece shape limits the dark rect to the hole's outline rather than a
        // plain box.
        bc.clipPath(pp);
        bc.drawRect(px, py, px + pw, py + ph, gapPaint);   // punch the hole
        bc.restore();
        bc.drawPath(pp, strokePaint);     // border hugging the hole

        // the piece: photo clipped to piece shape, anchored at piece-local (0,0)
        Bitmap newPiece = Bitmap.createBitmap(Math.max(1, Math.round(pw)), Math.max(1, Math.round(ph)),
                Bitmap.Config.ARGB_8888);
        Canvas pc = new Canvas(newPiece);
        pc.save();
        // Translating before clipping lets pp and dst stay in view coordinates, while the bitmap
        // receives only the area from px, py onward.
        pc.translate(-px, -py);           // map world -> piece-local
        pc.clipPath(pp);
        pc.drawBitmap(photo, src, dst, paint);
        pc.restore();
        pc.drawPath(pathLocal, strokePaint);

        // release the previous bitmaps before swapping in the new ones
        if (base != null && base != newBase) base.recycle();
        if (piece != null && piece != newPiece) piece.recycle();
        base = newBase;
        piece = newPiece;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (base == null) return;
        canvas.drawBitmap(base, 0, 0, null);
        if (piece == null) return;
        // The track runs from the left edge to where the piece touches the right edge: width 600
        // and piece width 120 give a travel of 480, so frac 0.5 draws the piece at x 240.
        float travel = getWidth() - piece.getWidth();
        float x = frac * travel;
        // The vertical position uses the same scale as rebuild, which keeps the piece level with
        // the hole.
        canvas.drawBitmap(piece, x, pieceY * (getWidth() / (float) imgW), null);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        rebuild();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling after recycle makes onDraw skip drawing until the next rebuild (at the latest on
        // attach).
        if (base != null) { base.recycle(); base = null; }
        if (piece != null) { piece.recycle(); piece = null; }
    }
}
