/*
 * Draws a ring gauge over the image: a full translucent background circle, then an opaque
 * round-capped arc that starts at the top and sweeps clockwise in proportion to the current value.
 * setCurValue clamps the value, converts it to a sweep angle and requests a redraw. onDraw
 * rebuilds the stroke width and bounding rectangle only when the view size changes, and it creates
 * the shared Paint lazily. The sweep uses the range in force when setCurValue runs, so setMaxMin
 * must be called first for it to take effect.
 */
package com.dradeto.ui_material;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/***************************************************************************************************
 * A view representing a simple arcGauge progress display
 *
 */
public class ArcGauge_Img extends AppCompatImageView {
    /**
     * The -1 sizes make the first onDraw compute the geometry. The default colors lack an alpha
     * byte, but onDraw sets the alpha after each color, so they still draw.
     */
    private   int maximum = 20, minimum = 0, CurValue, old_Width = -1, old_Height = -1, backgroung_color = 0x606060, line_color = 0xFFFFFF;

    private float mStrokeWidth;
    /**
     * StrokeWidthRate is a fraction of the view width. CurArc is the sweep in degrees and stays at
     * a half circle until setCurValue is called.
     */
    private float StrokeWidthRate = 0.08f, CurArc = 180f;
    private Paint  Paint_Arc;
    private RectF RectF_Arc;

    public void setPaintColor(int background, int line) {
        this.backgroung_color = background;
        this.line_color = line;
    }

    public void setCurValue(int Value) {
        if (Value > maximum) Value = maximum;
        if(Value < minimum) Value = minimum;
        CurValue = Value;
        // calculation arc
        CurArc = ((float)(CurValue - minimum)/(float)(maximum - minimum))*360;
        invalidate();
    }

    public void setMaxMin(int max, int min) {
        maximum = max;
        minimum = min;
    }

    public ArcGauge_Img(Context context) { this(context, null); }

    public ArcGauge_Img(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ArcGauge_Img);
            // The 0.07 default applies only when attributes are supplied; with no attrs, the field
            // initializer 0.08 stays in effect.
            StrokeWidthRate = a.getFloat(R.styleable.ArcGauge_Img_StrokeWidthRate, 0.07f);

            // A resource id of -1 means the attribute is absent, so the default color is kept.
            int backgroung_id = a.getResourceId(R.styleable.ArcGauge_Img_BackgroundColor, -1);
            if(backgroung_id!=-1)   backgroung_color = ContextCompat.getColor(context, backgroung_id);

            int line_id = a.getResourceId(R.styleable.ArcGauge_Img_ArcLineColor, -1);
            if(line_id!=-1)  line_color = ContextCompat.getColor(context, line_id);
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Do first, calculated the dimension of a rectangular area for drawing
        // Then draw arc

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        boolean StrokeWidth_must_chk = false;  // determine if you need to recalculate stroke with
        if (viewWidth != old_Width || viewHeight != old_Height) {
            // Size changed since last draw
            Create_Bitmap(viewWidth, viewHeight);
            old_Width = viewWidth;
            old_Height = viewHeight;
            StrokeWidth_must_chk = true;
        }

        // The first draw always runs Create_Bitmap above, so mStrokeWidth is already set here.
        if (Paint_Arc == null) {
            Paint_Arc = new Paint();
            Paint_Arc.setStyle(Paint.Style.STROKE);
            Paint_Arc.setColor(0xffffffff);
            Paint_Arc.setAntiAlias(true);
            Paint_Arc.setStrokeWidth(mStrokeWidth);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        } else if (StrokeWidth_must_chk)
            Paint_Arc.setStrokeWidth(mStrokeWidth);

        // draw back arc
        Paint_Arc.setColor(backgroung_color);
        // The alpha is applied after setColor because setColor replaces the alpha byte.
        Paint_Arc.setAlpha(0xdc);
        Paint_Arc.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawArc(RectF_Arc, 0, 360, false, Paint_Arc);

        Paint_Arc.setColor(line_color);
        Paint_Arc.setAlpha(0xff);
        Paint_Arc.setStrokeCap(Paint.Cap.ROUND);
        // In Android's angle system, 270 degrees is the top of the oval, and a positive sweep runs
        // clockwise.
        canvas.drawArc(RectF_Arc, 270, CurArc, false, Paint_Arc);
    }

    private void Create_Bitmap(int layout_width, int layout_height) {
        // layout_width = getWidth(), layout_height = getheight()

        mStrokeWidth = layout_width*StrokeWidthRate;
        RectF_Arc = new RectF(mStrokeWidth, // left
                mStrokeWidth, // top
                layout_width - mStrokeWidth, // right
                layout_height - mStrokeWidth); // bottom
    }
}
