// Stand-in for Y_DividerItemDecoration (com.yanyusong.y_divideritemdecoration), which no registry here serves:
// reserves each item's side lines (from getDivider(position)) around it and draws them in their colours.
package com.yanyusong.y_divideritemdecoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Y_DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final float density;
    private final Paint paint = new Paint();

    public Y_DividerItemDecoration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
    }

    public abstract Y_Divider getDivider(int itemPosition);

    private int px(Y_SideLine line) {
        return line != null && line.isHave ? Math.round(line.widthDp * density) : 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        Y_Divider divider = getDivider(position);
        outRect.set(px(divider.leftSideLine), px(divider.topSideLine), px(divider.rightSideLine), px(divider.bottomSideLine));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) continue;
            Y_Divider divider = getDivider(position);
            int l = child.getLeft(), t = child.getTop(), r = child.getRight(), b = child.getBottom();
            draw(c, divider.leftSideLine, l - px(divider.leftSideLine), t, l, b, true);
            draw(c, divider.rightSideLine, r, t, r + px(divider.rightSideLine), b, true);
            draw(c, divider.topSideLine, l, t - px(divider.topSideLine), r, t, false);
            draw(c, divider.bottomSideLine, l, b, r, b + px(divider.bottomSideLine), false);
        }
    }

    /** Draws {@code line} over the given rect, shortened by its start/end padding along its length. */
    private void draw(Canvas c, Y_SideLine line, int left, int top, int right, int bottom, boolean vertical) {
        if (line == null || !line.isHave || left == right || top == bottom) return;
        int start = Math.round(line.startPaddingDp * density);
        int end = Math.round(line.endPaddingDp * density);
        paint.setColor(line.color);
        if (vertical) c.drawRect(left, top + start, right, bottom - end, paint);
        else c.drawRect(left + start, top, right - end, bottom, paint);
    }
}
