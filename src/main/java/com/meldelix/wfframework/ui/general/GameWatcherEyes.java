/*
 * Draws two eyeball bitmaps side by side, each with a pupil bitmap on top that is rotated by an
 * observation angle. onMeasure picks a scale from the measure specs and builds the eyeball
 * matrices. setObservationAngleDegrees rebuilds the pupil matrices from that scale and the angle
 * and then invalidates. onDraw only paints with the stored matrices. focusOnPoint aims the pupils
 * at a screen point, and stopFocusing returns them to the default 30 degrees.
 */
package com.meldelix.wfframework.ui.general;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

import com.meldelix.wfframework.R;

public class GameWatcherEyes extends View {
    /**
     * Angle of observation in degrees.
     */
    private float mObservationAngle;
    public final static float sDefaultObservationAngle = 30.0f;

    /**
     * X offset for the pupil images to keep them centered.
     */
    private final static float sPupilMarginAdjustment = 2.0f;


    /**
     * Scale from bitmap pixels to view pixels, written only by onMeasure; it is 0 until the first
     * measure, so pupil matrices built before then draw nothing.
     */
    private float mMeasuredScale;
    private Bitmap mPupilImage;
    private Bitmap mEyeballImage;

    private Matrix mLeftPupilMatrix;
    private Matrix mLeftEyeMatrix;
    private Matrix mRightPupilMatrix;
    private Matrix mRightEyeMatrix;
    private Paint mBitmapPaint;

    public GameWatcherEyes(Context context) {
        super(context);
        initializeEyeballView(context);
    }

    public GameWatcherEyes(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeEyeballView(context);
    }

    public GameWatcherEyes(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeEyeballView(context);
    }

    private void initializeEyeballView(Context context) {
        Resources res = context.getResources();
        mLeftPupilMatrix = new Matrix();
        mLeftEyeMatrix = new Matrix();
        mRightPupilMatrix = new Matrix();
        mRightEyeMatrix = new Matrix();
        mEyeballImage = BitmapFactory.decodeResource(res, R.drawable.observer_eyeball);
        mPupilImage = BitmapFactory.decodeResource(res, R.drawable.observer_pupil);

        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        // Runs before the first measure with a scale of 0; onMeasure calls it again with the real
        // scale.
        setObservationAngleDegrees(sDefaultObservationAngle);
    }

    /**
     * p must be in screen coordinates, because it is compared with this view's top-left corner on
     * screen, not its center. Screen y grows downward, so a point below and to the right gives a
     * positive angle and the pupils turn clockwise. Example: a view at (100,200) and a point at
     * (200,300) give atan2(100,100), which is 45 degrees.
     */
    public void focusOnPoint(PointF p) {
        int[] coords = new int[2];
        this.getLocationOnScreen(coords);
        float vx = coords[0];
        float vy = coords[1];

        float angle = (float)Math.atan2(p.y - vy, p.x - vx);
        setObservationAngleRadians(angle);
    }

    public void stopFocusing() {
        setObservationAngleDegrees(sDefaultObservationAngle);
    }
    
    public void setObservationAngleRadians(float angleRadians) {
        setObservationAngleDegrees((float)Math.toDegrees(angleRadians));
    }
    
    public void setObservationAngleDegrees(float angleDegrees) {
        mObservationAngle = angleDegrees;
        float eyeballWidth = mEyeballImage.getWidth() * mMeasuredScale;
        float eyeballHeight = mEyeballImage.getHeight() * mMeasuredScale;

        // The pivot is passed to preRotate after preScale, so it is given in unscaled pupil
        // coordinates.
        float px = mEyeballImage.getWidth() / 2.0f;
        float py = mEyeballImage.getHeight() / 2.0f;

        mLeftPupilMatrix = new Matrix();
        mLeftPupilMatrix.preTranslate(sPupilMarginAdjustment, 1.0f);
        mLeftPupilMatrix.preScale(mMeasuredScale, mMeasuredScale);
        // With pre-concatenation the rotation acts on the pupil first, then the scale, then the
        // translation, so the pupil turns about the eyeball's center in bitmap pixels before it is
        // placed.
        mLeftPupilMatrix.preRotate(mObservationAngle, px, py);

        mRightPupilMatrix = new Matrix();
        // The right pupil sits one scaled eyeball width further right, matching mRightEyeMatrix,
        // plus the same 2-pixel nudge.
        mRightPupilMatrix.preTranslate(eyeballWidth + sPupilMarginAdjustment, 1.0f);
        mRightPupilMatrix.preScale(mMeasuredScale, mMeasuredScale);
        mRightPupilMatrix.preRotate(mObservationAngle, px, py);

        invalidate();
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The natural size is two eyeballs wide and one eyeball high.
        int dWidth = mEyeballImage.getWidth() * 2;
        int dHeight = mEyeballImage.getHeight();

        int measuredWidth;
        int measuredHeight;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        boolean measureEqual = (widthMode == heightMode);

        // Both of them fixed
        boolean bothFixed = (widthMode == MeasureSpec.EXACTLY && measureEqual);

        // Both are unknown
        boolean bothUnknown = (widthMode == MeasureSpec.UNSPECIFIED && measureEqual);

        // Both are at most, and the image fits within the allowed size
        boolean atMost = (widthMode == MeasureSpec.AT_MOST && measureEqual && dWidth <= widthSize
                && dHeight <= heightSize);

        // Example: both EXACTLY at 200x100 with a 40x40 eyeball keeps 200x100, and below the scale
        // becomes min(2.5, 2.5) = 2.5.
        if (bothFixed) {
            measuredWidth = widthSize;
            measuredHeight = heightSize;
        }
        else {
            measuredWidth = dWidth;
            measuredHeight = dHeight;
        }

        float widthScale;
        float heightScale;

        // Calculate zoom scales
        widthScale =  (float) widthSize / (float) dWidth;
        heightScale = (float) heightSize / (float) dHeight;

        float scale = Math.min(widthScale, heightScale);

        // Covers mixed modes and AT_MOST sizes that the image does not fit. An EXACTLY side sets
        // the scale, with height checked last. Example with an 80x40 natural size: width EXACTLY
        // 160 and height AT_MOST 100 give scale 2 and size 160x80. Both AT_MOST at 60x60 give
        // min(0.75, 1.5) = 0.75 and size 60x30.
        if (! bothFixed && ! bothUnknown && !atMost) {
            if (widthMode == MeasureSpec.EXACTLY) {
                scale = widthScale;
            }

            if (heightMode == MeasureSpec.EXACTLY) {
                scale = heightScale;
            }

            // Ensure rounding, then set the size.
            measuredWidth = (int) FloatMath.floor(dWidth * scale);
            measuredHeight = (int) FloatMath.floor(dHeight * scale);
        }

        // In the atMost case the image is drawn at its natural size, matching the measured size.
        if (atMost) {
            // Example: both AT_MOST at 200x200 fit an 80x40 image, so the size is 80x40 and the
            // scale is 1.
            scale = 1.0f;
        }

        // In the bothFixed and bothUnknown cases the drawn scale can differ from the
        // measured size. When both are UNSPECIFIED with size 0, the scale is 0 and nothing is
        // drawn.
        mMeasuredScale = scale;

        // The eye matrices are rebuilt on each measure; the right eye is shifted one scaled
        // eyeball width.
        mLeftEyeMatrix = new Matrix();
        mLeftEyeMatrix.preScale(mMeasuredScale, mMeasuredScale);

        mRightEyeMatrix = new Matrix();
        mRightEyeMatrix.preTranslate(mEyeballImage.getWidth() * mMeasuredScale, 0.0f);
        mRightEyeMatrix.preScale(mMeasuredScale, mMeasuredScale);

        // Rebuilds the pupil matrices with the new scale while keeping the current angle.
        setObservationAngleDegrees(mObservationAngle);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The eyeballs are drawn first so the pupils paint over them.
        canvas.drawBitmap(mEyeballImage, mLeftEyeMatrix, mBitmapPaint);
        canvas.drawBitmap(mEyeballImage, mRightEyeMatrix, mBitmapPaint);

        canvas.drawBitmap(mPupilImage, mLeftPupilMatrix, mBitmapPaint);
        canvas.drawBitmap(mPupilImage, mRightPupilMatrix, mBitmapPaint);
    }


    
}
