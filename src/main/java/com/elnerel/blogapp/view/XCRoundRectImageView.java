/*
 * Image view that clips its drawing to a rounded rectangle. draw paints a white rounded rect into
 * an offscreen layer, then draws the normal content into a second layer whose SRC_IN paint keeps
 * only pixels inside that shape, and restores both layers. The radius starts at 15 dp converted to
 * pixels, and onLayout keeps the clip rect equal to the view's size.
 */
package com.elnerel.blogapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class XCRoundRectImageView extends AppCompatImageView {
    private final RectF rect = new RectF();
    /**
     * Multiplied by screen density in initPaints: density 2.0 gives 30 px. setRectRadius takes raw
     * pixels and does no scaling.
     */
    private float radius = 15.0F;
    private final Paint maskPaint = new Paint();
    private final Paint backgroundPaint = new Paint();

    public XCRoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaints();
    }

    public XCRoundRectImageView(Context context) {
        super(context);
        this.initPaints();
    }

    private void initPaints() {
        this.maskPaint.setAntiAlias(true);
        // SRC_IN keeps the view's pixels only where the rounded background was already drawn.
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setColor(Color.WHITE);
        float density = this.getResources().getDisplayMetrics().density;
        this.radius *= density;
    }

    public void setRectRadius(float radius) {
        this.radius = radius;
        this.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = this.getWidth();
        int h = this.getHeight();
        // Until the first layout the rect is empty, so draw clips everything away.
        this.rect.set(0.0F, 0.0F, (float) w, (float) h);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.saveLayer(this.rect, this.backgroundPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(this.rect, this.radius, this.radius, this.backgroundPaint);
        canvas.saveLayer(this.rect, this.maskPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        // The two restores pop the mask layer and then the background layer, compositing them in
        // reverse order of saving.
        canvas.restore();
        canvas.restore();
    }
}
