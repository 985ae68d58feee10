// Stand-in for AspectRatioImageView (com.santalu.aspectratioimageview), which no registry here serves: an
// ImageView whose height follows its measured width times a ratio (height / width, 1 by default). A layout
// may set the ratio through an app attribute named ari_ratio, if the app's resources declare one.
package com.santalu.aspectratioimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private float ratio = 1f;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int attr = context.getResources().getIdentifier("ari_ratio", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
            ratio = a.getFloat(0, ratio);
            a.recycle();
        }
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        if (width > 0 && ratio > 0) setMeasuredDimension(width, Math.round(width * ratio));
    }
}
