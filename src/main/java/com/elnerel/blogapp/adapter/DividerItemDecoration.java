/*
 * Draws a separator next to each visible child of a RecyclerView and reserves matching space
 * through item offsets, so the line never covers a child. The orientation passed to the
 * constructor picks the edge: VERTICAL gives a bar at each child's right edge, HORIZONTAL a line
 * under each child. The separator is drawn from the theme's listDivider drawable, from a filled
 * Paint set up only by the four-argument constructor, or from both; each one that is non-null
 * paints the same rectangle.
 */
package com.elnerel.blogapp.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView通用的分割线
 *
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Only LinearLayoutManager.VERTICAL or HORIZONTAL gets past the constructor; any other value
     * throws.
     */
    private int orientation;

    /**
     * A single-entry attribute array, so index 0 in the constructor is always listDivider.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;//分割线
    /**
     * Used both as the reserved offset and as the drawn thickness, so the space and the line
     * always match.
     */
    private int dividerSize = 1;//分割线大小
    private Paint paint;//分割线画笔


    public DividerItemDecoration(Context context, int orientation) {
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;

        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        // Read before recycle, since the TypedArray cannot be used after it is recycled; the
        // drawable is null if the theme defines none, and then only the Paint can draw.
        divider = a.getDrawable(0);
        a.recycle();
    }

    public DividerItemDecoration(Context context, int orientation, int dividerSize, int dividerColor) {
        // Chaining first keeps the orientation check and the theme drawable; the colored rectangle
        // is drawn after that drawable, on top of it.
        this(context, orientation);
        this.dividerSize = dividerSize;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dividerColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // The space is reserved where onDraw puts the line: right of each child for VERTICAL,
        // below it for HORIZONTAL.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, dividerSize, 0);
        } else {
            outRect.set(0, 0, 0, dividerSize);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Names refer to the line, not the list. VERTICAL draws a bar right of each child,
        // HORIZONTAL a line below it.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft(); //获取子组件的左边位置距离它父布局的左边距离
        // Stops short of the right padding, so the line spans only the content area.
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();//获取子组件的右边位置距离它父布局的左边的距离
        final int childSize = parent.getChildCount();

        // Covers only attached children, the last one included, so a line also follows the last
        // visible item.
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starts past the bottom margin, in the space getItemOffsets reserved; for bottom 200,
            // margin 8 and size 2 the line fills 208 to 210.
            final int top = child.getBottom() + layoutParams.bottomMargin;//计算分割线的top位置 就是在子view的bottom边上内间距
            final int bottom = top + dividerSize;//获取分割线的bottom位置
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (paint != null){
                c.drawRect(left,top,right,bottom,paint);
            }
        }

    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For right 300, margin 0 and size 1 the bar fills x 300 to 301, over the full padded
            // height.
            final int left = child.getRight() + layoutParams.rightMargin;
            final int right = left + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (paint != null){
                c.drawRect(left,top,right,bottom,paint);
            }
        }
    }

}
