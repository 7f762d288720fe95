/*
 * Shows one bitmap in MATRIX scale mode and moves it by combining a base matrix with a support
 * matrix that collects every zoom and pan. setBitmap fits the image to the screen and centres it;
 * scaleAt clamps the zoom between minScale and maxScale, and keepInBounds then centres the image
 * or pulls its edges back to the view borders. onDraw repeats that bounds check before each draw.
 * Animated zooms and flings are posted to animationHandler as ZoomAnimator and ScrollAnimator
 * tasks, and the back key undoes a zoom past 1.
 */
package cn.sybedor.android.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

/**
 * Image view that zooms and scrolls its image through a matrix.
 */
public class ScaleImageView extends ImageView {
    /**
     * Nothing here changes the base matrix; the drawn matrix is always base followed by support.
     */
    protected Matrix baseMatrix = new Matrix();
    protected Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch array filled on each matrix read, so values are copied out before the next read.
     */
    private final float[] matrixValues = new float[9];
    protected Bitmap bitmap = null;
    int initialX = -1;
    int initialY = -1;

    /**
     * Lower zoom limit; recomputed on every getMatrixValue call and 0 until the first one.
     */
    float minScale;
    float maxScale = 4f;
    public Handler animationHandler = new ScaleImageHandler(this);

    /**
     * Read from the activity's display by the first two constructors.
     */
    public int screenWidth, screenHeight;
    private int imageHeight, imageWidth;
    /**
     * Zoom that fits the whole image on the screen; set by updateScaleRate.
     */
    private float scaleRate;

    float flingOffset = 0f;

    public ScaleImageView(Context context) {
        super(context);
        // The context must be an Activity, since the display size comes from its window manager;
        // any other context fails the cast.
        Activity activity = (Activity) context;
        screenWidth = activity.getWindowManager().getDefaultDisplay()
                .getWidth();
        screenHeight = activity.getWindowManager().getDefaultDisplay()
                .getHeight();

        imageHeight = 0;
        imageWidth = 0;
        initScaleType();

    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Activity activity = (Activity) context;
        screenWidth = activity.getWindowManager().getDefaultDisplay()
                .getWidth();
        screenHeight = activity.getWindowManager().getDefaultDisplay()
                .getHeight();

        imageHeight = 0;
        imageWidth = 0;
        initScaleType();

    }

    /**
     * The screen size is not read here, so screenWidth and screenHeight stay 0 unless a caller
     * sets these public fields.
     */
    public ScaleImageView(Context context, AttributeSet attrs,
            int imageWidth, int imageHeight) {
        super(context, attrs);
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        initScaleType();
    }

    private void updateScaleRate() {
        float width = screenWidth;
        float height = screenHeight;
        // Takes the smaller of the two fit ratios, so the image fits on both axes; example: screen
        // 1080x1920 with image 2160x1080 gives min(0.5, 1.78) = 0.5.
        scaleRate = Math.min(width / imageWidth, height / imageHeight);
    }

    private void initScaleType() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    protected float getMatrixScale(Matrix m) {
        // Reads only the X scale; scaleAt always scales both axes by the same factor, so this
        // stands for the zoom.
        return getMatrixValue(m, Matrix.MSCALE_X);
    }

    // Also refreshes the minimum scale so the image still fits the screen.
    protected float getMatrixValue(Matrix matrix, int valueIndex) {
        matrix.getValues(matrixValues);

        // Fits the image's tighter side with a 1% margin; example: image 2000x1000 on screen
        // 1000x2000 has ratio 0.5 < 2, so minScale = 1000 / 1.01 / 2000 ≈ 0.495.
        if (((imageHeight + 0.0F) / imageWidth) > ((screenHeight + 0.0F) / screenWidth))
            minScale = screenHeight / 1.01f / imageHeight;
        else
            minScale = screenWidth / 1.01f / imageWidth;

        return matrixValues[valueIndex];
    }

    public void centerImage() {
        // Adds half of the leftover space on each axis on top of the current translation; example:
        // image 540 wide at scale 1 on a 1080 screen moves right by 270, while an image wider than
        // the screen is not moved.
        float scaledWidth = imageWidth * getScale();
        float scaledHeight = imageHeight * getScale();
        float translateXDiff = screenWidth - scaledWidth;
        float translateX = translateXDiff > 0 ? translateXDiff / 2 : 0;
        float translateYDiff = screenHeight - scaledHeight;
        float translateY = translateYDiff > 0 ? translateYDiff / 2 : 0;

        translateBy(translateX, translateY);
        setImageMatrix(getImageViewMatrix());
    }

    protected void zoomToCenter(float scale) {
        scaleAt(scale, getWidth() / 2.0f, getHeight() / 2.0f);
    }

    public void translateBy(float x, float y) {
        // Translations accumulate in the support matrix; nothing resets earlier ones.
        suppMatrix.postTranslate(x, y);
        setImageMatrix(getImageViewMatrix());
    }

    protected void scaleAt(float scale, float transX, float transY) {
        // The clamp uses minScale as left by the last matrix read.
        if (scale > maxScale)
            scale = maxScale;
        else if (scale < minScale)
            scale = minScale;

        // Turns the target scale into a relative factor; example: current 2, target 3 posts a 1.5
        // scale about (transX, transY).
        float deltaScale = scale / getScale();

        suppMatrix.postScale(deltaScale, deltaScale, transX, transY);
        setImageMatrix(getImageViewMatrix());
        keepInBounds(true, true);

    }

    protected void animateZoom(float newScale, float midX, float midY,
            float duration) {
        // The speed is the scale change per unit of duration; example: from 1 to 2 over 200 gives
        // 0.005 per unit. ZoomAnimator starts from the current scale and the start time.
        float delta = newScale - getScale();
        float speed = delta / duration;
        float offset = getScale();
        long startTime = System.currentTimeMillis();

        animationHandler.post(new ZoomAnimator(this, duration, startTime,
                offset, speed, midX, midY));
    }

    protected void keepInBounds(boolean allowHorizontalScroll,
            boolean allowVerticalScroll) {
        // Measures the mapped bitmap when one is set, otherwise the drawable's intrinsic size;
        // both branches apply the same correction.
        if (bitmap == null) {
            Drawable d = getDrawable();

            if (d != null) {
                Matrix m = getImageViewMatrix();
                RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(),
                        d.getIntrinsicHeight());

                m.mapRect(bounds);

                float top, left;
                top = 0f;
                left = 0f;

                float height = bounds.height();
                float width = bounds.width();

                if (allowVerticalScroll) {
                    int myHeight = getHeight();
                    // An image shorter than the view is centred; a taller one has a gap at the top
                    // or bottom closed. Example: view 1000 high, image height 600 at top 100 gives
                    // top = 200 - 100 = 100.
                    if (height < myHeight) {
                        top = (myHeight - height) / 2 - bounds.top;
                    } else if (bounds.top > 0) {
                        top = -bounds.top;
                    } else if (bounds.bottom < myHeight) {
                        top = getHeight() - bounds.bottom;
                    }
                }

                if (allowHorizontalScroll) {
                    int myWidth = getWidth();
                    // Example: view 1000 wide, image width 1500 with left edge at 50 gives left =
                    // -50, so the image edge meets the border.
                    if (width < myWidth) {
                        left = (myWidth - width) / 2 - bounds.left;
                    } else if (bounds.left > 0) {
                        left = -bounds.left;
                    } else if (bounds.right < myWidth) {
                        left = myWidth - bounds.right;
                    }
                }

                translateBy(left, top);
                setImageMatrix(getImageViewMatrix());
            }
        } else {
            Matrix m = getImageViewMatrix();
            RectF bounds = new RectF(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());

            m.mapRect(bounds);

            float top, left;
            top = 0f;
            left = 0f;

            float height = bounds.height();
            float width = bounds.width();

            if (allowVerticalScroll) {
                int myHeight = getHeight();
                if (height < myHeight) {
                    top = (myHeight - height) / 2 - bounds.top;
                } else if (bounds.top > 0) {
                    top = -bounds.top;
                } else if (bounds.bottom < myHeight) {
                    top = getHeight() - bounds.bottom;
                }
            }

            if (allowHorizontalScroll) {
                int myWidth = getWidth();
                if (width < myWidth) {
                    left = (myWidth - width) / 2 - bounds.left;
                } else if (bounds.left > 0) {
                    left = -bounds.left;
                } else if (bounds.right < myWidth) {
                    left = myWidth - bounds.right;
                }
            }

            translateBy(left, top);
            setImageMatrix(getImageViewMatrix());
        }
    }

    protected void startFling(float velocityX, float velocityY) {
        flingOffset = 0f;
        long startTime = System.currentTimeMillis();
        // Here the speed is the ratio of X to Y velocity, and ScrollAnimator gets the Y velocity
        // with it.
        float speed = velocityX / velocityY;
        animationHandler.post(new ScrollAnimator(this, velocityY, startTime,
                speed));
    }

    public int getImageHeight() {
        return imageHeight;
    }

    protected Matrix getImageViewMatrix() {
        // Returns one shared matrix that the next call overwrites, so callers must not keep it.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);

        return drawMatrix;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    protected float getScale() {
        // Reads only the support matrix, so 1 means the base matrix alone; each call also
        // refreshes minScale.
        return getMatrixScale(suppMatrix);
    }

    public float getScaleRate() {
        return scaleRate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // When the zoomed image is wider than the screen, only the vertical correction runs,
            // so a horizontal pan is not snapped back before drawing.
            if (imageWidth * getScale() > screenWidth) {
                keepInBounds(false, true);
            } else {
                keepInBounds(true, true);
            }
            super.onDraw(canvas);

        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // A first back press is tracked and consumed here, so onKeyUp can decide what it does.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            event.startTracking();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // Back released while zoomed above 1 zooms back to 1 about the view centre and is
        // consumed; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled() && getScale() > 1.0f) {
            zoomToCenter(1.0f);
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * A null bitmap is ignored. The previous bitmaps are not recycled: they belong to ImageCache or
     * to the resources. The new image is fitted to the screen and centred.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // The order matters: the image dimensions must be set before the fit rate, the
            // centring and the fit zoom use them, and the zoom pivots on the screen centre.
            initScaleType();

            super.setImageBitmap(bitmap);
            
            this.bitmap = bitmap;
            imageHeight = this.bitmap.getHeight();
            imageWidth = this.bitmap.getWidth();
            updateScaleRate();
            centerImage();
            scaleAt(scaleRate, screenWidth / 2f, screenHeight / 2f);

        }
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }
}
