/*
 * Image view that pans and pinch-zooms its picture by changing the image matrix from touch events.
 * ACTION_DOWN copies the current matrix into matrix and savedMatrix. Drag and pinch moves rebuild
 * matrix from savedMatrix, and lifting a second finger passes it to setScale, which clamps and
 * centres the result. A double tap switches between the fit-to-view matrix of scaleRectImage,
 * which also records normalScale, and the 1:1 size of scaleOriginalImage. While isScaleImage is
 * false, drags and the final up return false, so a parent can page.
 */
package com.galveno.aflatum.sliding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
    /**
     * Working matrix changed during a gesture. savedMatrix holds its state at the start of the
     * gesture, so each move applies the total offset or ratio once.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;

    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger spacing when the pinch began; the pinch ratio is the current spacing divided by this
     * value.
     */
    private float oldDist = 1f;
    /**
     * Scale of the fit-to-view matrix, set by scaleRectImage; setScale falls back to fit when the
     * image is shrunk below it.
     */
    private float normalScale;
    /**
     * True while the image counts as zoomed; while it is false, drags are left to the parent.
     */
    private boolean isScaleImage = false;
    /**
     * Chooses what the next double tap does: false leads to 1:1 size, true leads back to fit.
     */
    private boolean isDoubleClick = false;
    /**
     * Time of the last ACTION_DOWN, used for the 300 ms double-tap test.
     */
    private long curTime = 0;

    private ICallback mCallback;

    interface ICallback {
        void onChangeScale();
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(ICallback callback) {
        mCallback = callback;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() != null) {
            int eventaction = event.getAction();

            switch (eventaction & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    matrix.set(this.getImageMatrix());
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    // двойное касание переключает исходный размер и размер по экрану
                    if (System.currentTimeMillis() - curTime < 300) {
                        // Two downs less than 300 ms apart toggle the size: downs at 1000 and 1250
                        // ms switch, while downs at 1000 and 1400 ms do not.
                        curTime = System.currentTimeMillis();
                        isDoubleClick = !isDoubleClick;
                        if (isDoubleClick) {
                            scaleOriginalImage();
                        } else
                            scaleRectImage();
                    }
                    curTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Fingers 5 pixels or less apart start no pinch, which also keeps oldDist, the
                    // divisor, away from zero.
                    if (oldDist > 5f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mCallback!=null)
                        mCallback.onChangeScale();
                    mode = NONE;
                    // Returns false when the image is not zoomed, so the parent can finish a
                    // swipe; the callback runs in either case.
                    if (!isScaleImage)
                        return false;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any second finger tidies the result with setScale around the last
                    // pinch midpoint.
                    setScale(matrix, mid.x, mid.y);
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        // A drag pans by the total offset from the down point; for an unzoomed
                        // image the move goes back to the parent.
                        if (isScaleImage) {
                            matrix.set(savedMatrix);
                            float dx = event.getX() - start.x;
                            float dy = event.getY() - start.y;
                            matrix.postTranslate(dx, dy);
                            setImageMatrix(matrix);
                        } else
                            return false;
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 5f) {
                            matrix.set(savedMatrix);
                            // Example: fingers 100 apart at the start and 150 apart now give 1.5,
                            // applied to savedMatrix around the midpoint.
                            float scale = newDist / oldDist;
                            matrix.postScale(scale, scale, mid.x, mid.y);
                            setImageMatrix(matrix);
                            // Any pinch marks the image as zoomed, even one that shrinks it;
                            // setScale or scaleRectImage may clear this later.
                            isScaleImage = true;
                        }
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Метод вычисляет расстояние между двумя точками при масштабировании изображения
     *
     * @param event
     *            текущее касание экрана
     * @return расстояние между двумя точками
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Метод вычисляет точки по оси X и Y на изображении
     *
     * @param point
     *            объект, который хранит точки
     * @param event
     *            текущее касание экрана
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Each new bitmap starts fitted to the view, with the double-tap state reset.
        super.setImageBitmap(bm);
        scaleRectImage();
    }

    public void onConfigurationChanged() {
        // обрабатываем изображение после поворота экрана
        postDelayed(new Runnable() {
            @Override
            public void run() {
                scaleRectImage();
                if (mCallback!=null)
                    mCallback.onChangeScale();
            }
        }, 200);
    }

    public void scaleRectImage() {
        isScaleImage = false;
        isDoubleClick = false;
        Drawable d = getDrawable();
        if (d != null) {
            int imageWidth = d.getIntrinsicWidth();
            int imageHeight = d.getIntrinsicHeight();

            int width = this.getWidth();
            int height = this.getHeight();
            Matrix m = new Matrix();
            RectF src = new RectF(0, 0, imageWidth, imageHeight);
            RectF dst = new RectF(0, 0, width, height);
            // Example: a 2000×1000 image in a 1000×1600 view gets scale 0.5 and is centred
            // vertically with a y offset of (1600 − 500) / 2 = 550; normalScale becomes 0.5.
            m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

            setImageMatrix(m);
            float[] values = new float[9];
            m.getValues(values);
            normalScale = values[Matrix.MSCALE_X];
        }
    }

    public void scaleOriginalImage() {
        isScaleImage = true;

        // Shows the image at its own pixel size, centred. A 2000×1000 image in a 1000×1600 view
        // gets offsets of −500 and 300, so it overflows sideways.
        Drawable d = getDrawable();
        if (d != null) {
            int imageWidth = d.getIntrinsicWidth();
            int imageHeight = d.getIntrinsicHeight();

            int width = this.getWidth();
            int height = this.getHeight();

            // An image smaller than the view in both directions counts as unzoomed, so drags still
            // reach the parent.
            if (imageWidth < width && imageHeight < height)
                isScaleImage = false;
            float translateDX = (width - imageWidth) / 2f;
            float translateDY = (height - imageHeight) / 2f;
            Matrix m2 = new Matrix();
            m2.setScale(1, 1, 0, 0);
            m2.postTranslate(translateDX, translateDY);
            setImageMatrix(m2);
        }
    }

    /**
     * Метод вычисляет параметры для изображения
     *
     * @param matrix
     *            матрица, для хранения параметров масштабирования и рассположения изображения на экране
     * @param midX
     *            точка по оси X
     * @param midY
     *            точка по оси Y
     */
    private void setScale(Matrix matrix, float midX, float midY) {
        float[] values = new float[9];
        matrix.getValues(values);
        float translateX = values[Matrix.MTRANS_X];
        float translateY = values[Matrix.MTRANS_Y];
        float scaleX = values[Matrix.MSCALE_X];

        Drawable d = getDrawable();

        if (d != null) {
            int imageWidth = d.getIntrinsicWidth();
            int imageHeight = d.getIntrinsicHeight();

            int width = this.getWidth();
            int height = this.getHeight();
            // The image was shrunk below the fit scale while it is larger than the view in some
            // direction, so it goes back to fit.
            if (scaleX < normalScale && (imageWidth > width || imageHeight > height)) {
                scaleRectImage();
                return;
            }
            // Makes the next double tap return to fit.
            isDoubleClick = true;
            if (imageWidth < width && imageHeight < height)
                isScaleImage = false;
            // The scale is clamped to 1..5; dx and dy are the free space at that scale, and they
            // are negative where the image overflows.
            float p = Math.max(1f, Math.min(scaleX, 5f));

            float dx = (width - (imageWidth * p));
            float dy = (height - (imageHeight * p));

            float translateDX;
            float translateDY;

            Matrix m2 = new Matrix();
            // The image overflows in both directions: the gesture's matrix is kept, and only a
            // scale above 5 is reduced to 5 about the midpoint. For example, scale 8 is multiplied
            // by 0.625.
            if ((dx < 0) && (dy < 0)) {
                if (values[Matrix.MSCALE_X] > 5) {
                    // Вычисляем коэффициент масштабирования, ограничивая его
                    // значение 5
                    float m = 5 / values[Matrix.MSCALE_X];
                    matrix.postScale(m, m, midX, midY);
                    setImageMatrix(matrix);
                }
            } else if ((dx < 0) || (dy < 0)) {
                // The image overflows in one direction: the pan offset along that axis is kept,
                // and the other axis is centred at scale p.
                if (dx < 0) {
                    translateDX = translateX;
                    translateDY = dy / 2;
                } else {
                    translateDX = (dx / 2);
                    translateDY = translateY;
                }
                m2.setScale(p, p, 0, 0);
                m2.postTranslate(translateDX, translateDY);
                setImageMatrix(m2);
            } else {
                // The image fits in both directions and is centred at scale p. Example: a 400×300
                // image in a 1000×1600 view pinched to 0.8 is raised to 1 and placed at (300,
                // 650).
                translateDX = (dx / 2);
                translateDY = (dy / 2);
                m2.setScale(p, p, 0, 0);
                m2.postTranslate(translateDX, translateDY);
                setImageMatrix(m2);
            }
        }
    }
}
