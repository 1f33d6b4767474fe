/*
 * Draws a horizontal bar over the image's own content and cuts it to the shape of a mask picture.
 * The setters store the mask resource, bar color, bar length and start offset as fractions of the
 * view width. setCurBarRatio sets how much of the bar is filled, and the caller then invalidates.
 * onDraw rebuilds the scaled mask whenever the view size changes, draws the bar in an offscreen
 * layer, and composites the mask with DST_IN so that only the bar pixels lying under opaque mask
 * pixels remain.
 */
package com.dradeto.obdtool.customer_ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dradeto.ui_material.common.CommMath;

@SuppressWarnings("ResultOfMethodCallIgnored") public class BitmapPaint_MaskImage extends AppCompatImageView implements CustomerUI_Release.iUI_Release {
    /**
     * Static, so every instance shares one DST_IN mode, created by whichever constructor runs
     * first.
     */
    private static PorterDuffXfermode xfermode;
    private Context context;
    private Paint Paint_Bar;
    private int Bar_Color = Color.parseColor("#FF000000");
    /**
     * Fraction of BarMaxLength to fill; 0 draws a zero-length line.
     */
    private float CurBarRatio=0;
    /**
     * Both start at 0, so the first draw at a nonzero size builds the mask.
     */
    private int old_Width=0,old_Height=0;
    private int MaskPictureID;
    private float BarSizeInWidth=1.0f;
    private float BarStartOffset=0;
    private Bitmap bmap_Mask;


    public BitmapPaint_MaskImage(Context context){
        this(context,null);
    }

    public BitmapPaint_MaskImage(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context=context;
        if (xfermode==null)
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    }

    /**
     * The id is read only when the mask is rebuilt on a size change, so it must be set before the
     * first draw.
     */
    public void setMaskPicture(int SrcImageID){
        MaskPictureID=SrcImageID;
    }
    public void setBar_Color(int Color){
        this.Bar_Color=Color;
    }
    public void setBarSizeInWidth(float BarSizeInWidth){
        this.BarSizeInWidth=BarSizeInWidth;
    }
    public void setBarStartOffset(float BarStartOffset){
        this.BarStartOffset=BarStartOffset;
    }


    /**
     * Recycles the previous mask and scales the picture to exactly the view size without
     * filtering; createScaledBitmap can return its input when the size already matches, so the
     * source is recycled only if it is a different object.
     */
    private void Create_Bitmap(int Width, int Height){
        if (bmap_Mask != null) bmap_Mask.recycle();
        Bitmap tmpBitmap=CommMath.getLocalBitmap(this.context, MaskPictureID);
        bmap_Mask = Bitmap.createScaledBitmap(tmpBitmap, Width, Height,false);
        if (tmpBitmap != bmap_Mask) tmpBitmap.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean ReApply_Bitmap=true;


        int Width = this.getWidth();
        int Height = this.getHeight();
        ReApply_Bitmap = ((Width != old_Width) || (Height != old_Height));


        if (ReApply_Bitmap){
            Create_Bitmap(Width, Height);
            old_Width  = Width;
            old_Height = Height;
        }

        // The paint is built once, on the first draw, so Bar_Color and Height are taken at that
        // moment; the stroke width equal to the view height makes the line fill the view
        // vertically.
        if (Paint_Bar==null) {
            Paint_Bar = new Paint();
            Paint_Bar.setStyle(Paint.Style.STROKE);
            Paint_Bar.setColor(Bar_Color);
            Paint_Bar.setStyle(Paint.Style.FILL);
            Paint_Bar.setAlpha(255);
            Paint_Bar.setAntiAlias(true);
            Paint_Bar.setStrokeWidth(Height);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
        }

        // With Width 200, an offset of 0.066 gives 13 and a size of 0.93 gives 186, so a ratio of
        // 0.5 draws from x=13 to x=106.
        final int BarStart =(int)(BarStartOffset*Width);
        final int BarMaxLength =(int)(BarSizeInWidth*Width);
        // Isolates the bar in its own layer so that DST_IN masks only the bar, not the image drawn
        // by super.onDraw.
        canvas.saveLayer(0, 0, Width, Height, null, Canvas.ALL_SAVE_FLAG);

        canvas.drawLine(BarStart,Height/2,BarStart+CurBarRatio*BarMaxLength,Height/2, Paint_Bar);

        // keep only the part of the bar covered by the mask picture
        Paint_Bar.setXfermode(xfermode);
        canvas.drawBitmap(bmap_Mask, 0, 0,Paint_Bar);
        // Cleared so the next frame's line draws normally instead of being masked.
        Paint_Bar.setXfermode(null);

        canvas.restore();
    }

    public void setCurBarRatio(float Ratio){
        this.CurBarRatio=Ratio;
    }

    /**
     * Nulling the paint makes onDraw rebuild it if the view is drawn again.
     */
    @Override public void CUI_Release() {
        Paint_Bar=null;
        if (bmap_Mask!=null) {
            bmap_Mask.recycle();
            bmap_Mask=null;
        }

        context=null;
    }
}
