/*
 * Displays a bitmap through an image matrix that the user can pinch to zoom and drag to pan, with
 * the translation clamped to a range derived from the current zoom. onMeasure fits the bitmap size
 * recorded by setImageBitmap to the view, resets the zoom to 1 and computes the pan limits. The
 * touch listener first feeds each event to a ScaleGestureDetector, whose listener rescales the
 * matrix and updates currentScale and the limits, and then applies drag translations clamped to
 * those limits. The shared mode field lets a pinch suppress dragging, and each touch event ends by
 * pushing the matrix back to the view.
 */
package com.sellevex.estorage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Extension of ImageView allowing pinch zoom and panning
 */
public class TouchImageView extends ImageView {

    Context context;
    /**
     * Working transform for the bitmap; gesture handlers change it in place, and it affects
     * drawing only once it is passed again to setImageMatrix.
     */
    Matrix matrix = new Matrix();
    // states
    static final int NONE = 0, DRAG = 1, ZOOM = 2;
    /**
     * Gesture state shared by the touch listener and ScaleListener: DRAG from a press, ZOOM from a
     * pinch start, NONE after release.
     */
    int mode     = NONE;
    /**
     * Position of the previous event in a drag, so each ACTION_MOVE translates by the delta since
     * the last move rather than since the press; startPoint keeps the press position for tap
     * detection on release.
     */
    PointF lastPoint  = new PointF();
    PointF startPoint = new PointF();
    ScaleGestureDetector scaleDetector;
    float minScale = 1f;
    float maxScale = 3f; // maximum zoom
    float[] matrixValues;
    /**
     * Zoom relative to the fitted size set in onMeasure, so 1 means fitted; onScale keeps it
     * between minScale and maxScale.
     */
    float currentScale = 1f;
    /**
     * Largest leftward and upward translation allowed, as positive magnitudes; translation X is
     * kept between -minX and 0, and Y likewise. With zero offsets, a 1080-pixel-wide view at scale
     * 2 gives minX = 2160 - 1080 = 1080.
     */
    float minX, minY; // panning restriction
    float viewWidth, viewHeight;
    float contentWidth, contentHeight;
    float imageWidth, imageHeight;
    float offsetX, offsetY;

    public TouchImageView(Context c) {
        super(c);
        init(c);
    }

    public TouchImageView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    private void init(Context c) {
        // Clickable is set so performClick on a short tap has an effect, and the MATRIX scale type
        // is what makes the view draw with the matrix given to setImageMatrix; the initial
        // translate is replaced once onMeasure calls setScale.
        super.setClickable(true);
        context   = c;
        scaleDetector = new ScaleGestureDetector(c, new ScaleListener());
        matrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        // listener for dragging and pinch zoom gestures
        setOnTouchListener (new OnTouchListener() {
            // The detector sees the event before the switch, so onScaleBegin can set mode to ZOOM
            // and stop ACTION_MOVE from also panning during a pinch.
            public boolean onTouch(View v, MotionEvent ev) {
                // allow pinch gesture
                scaleDetector.onTouchEvent(ev);

                // scroll gesture
                matrix.getValues(matrixValues);
                // The current translation is read before any change, so the clamps below can work
                // out how far the image may still move.
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                PointF currentPoint = new PointF(ev.getX(), ev.getY());
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(ev.getX(), ev.getY());
                        startPoint.set(lastPoint);
                        mode = DRAG;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            float dx = currentPoint.x - lastPoint.x;
                            float dy = currentPoint.y - lastPoint.y;
                            // Content size at the current zoom, rounded to whole pixels; when it
                            // is narrower or shorter than the view, movement on that axis is
                            // dropped rather than clamped.
                            float width  = Math.round(contentWidth * currentScale);
                            float height = Math.round(contentHeight * currentScale);

                            if (width < viewWidth) {  // only vertical movement
                                dx = 0;
                                if (y + dy > 0) {
                                    dy = -y;
                                } else if (y + dy < -minY) {
                                    dy = -(y + minY);
                                }
                            } else if (height < viewHeight) {  // only horizontal movement
                                dy = 0;
                                if (x + dx > 0) {
                                    dx = -x;
                                } else if (x + dx < -minX) {
                                    dx = -(x + minX);
                                }
                            } else {
                                // Example: with minX 1080 and x -1000, a drag of dx -200 would
                                // reach -1200, past -1080, so dx becomes -(-1000 + 1080) = -80 and
                                // the image stops exactly at its limit; a drag that would push x
                                // above 0 is cut to -x.
                                if (x + dx > 0) {
                                    dx = -x;
                                } else if (x + dx < -minX) {
                                    dx = -(x + minX);
                                }
                                if (y + dy > 0) {
                                    dy = -y;
                                } else if (y + dy < -minY) {
                                    dy = -(y + minY);
                                }
                            }
                            matrix.postTranslate(dx, dy);
                            lastPoint.set(currentPoint.x, currentPoint.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        // A release less than 3 pixels from the press on both axes counts as a tap
                        // and fires the click listener; longer moves act only as drags.
                        int xDiff = (int) Math.abs(currentPoint.x - startPoint.x);
                        int yDiff = (int) Math.abs(currentPoint.y - startPoint.y);
                        if (xDiff < 3 && yDiff < 3) {
                            performClick();
                        }
                        break;

                    // Ending the mode here means a finger still down after a pinch does not pan
                    // until a fresh ACTION_DOWN sets DRAG again.
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        break;
                }

                setImageMatrix(matrix);
                invalidate();
                // Returning true consumes every event, so the view keeps receiving the move and up
                // events of the gesture.
                return true;
            }
        });
    }

    /**
     * Records the bitmap's pixel size for the fit in onMeasure; a null bitmap leaves the previous
     * size in place.
     */
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (bitmap != null) {
            imageWidth  = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }
    }

    /**
     * Caps later zoom steps only: the next onScale call clamps currentScale to the new value.
     */
    public void setMaxZoom(float x) {
        maxScale = x;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Switching to ZOOM pauses the drag branch of the touch listener until an up or
            // pointer-up event resets mode.
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Each step is limited to 5 percent either way, so a fast pinch zooms gradually. If
            // the clamp to maxScale or minScale applies, the factor is recomputed so the matrix
            // lands exactly on the bound: 2.9 times 1.05 exceeds 3, so the factor becomes 3 / 2.9,
            // about 1.034.
            float scaleFactor = Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05f);
            float origScale = currentScale;
            currentScale *= scaleFactor;
            if (currentScale > maxScale) {
                currentScale = maxScale;
                scaleFactor = maxScale / origScale;
            } else if (currentScale < minScale) {
                currentScale = minScale;
                scaleFactor = minScale / origScale;
            }

            // Pan limits are recomputed for the new zoom before the clamping below uses them.
            minX = viewWidth * currentScale - viewWidth - 2 * offsetX * currentScale;
            minY = viewHeight * currentScale - viewHeight - 2 * offsetY * currentScale;

            // While the content does not exceed the view on some axis, zooming is anchored at the
            // view centre; on zoom-out only one axis is pulled back inside its limit, Y when the
            // rounded width is below the view width and X otherwise.
            if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight) {
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
                if (scaleFactor < 1) {
                    matrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (scaleFactor < 1) {
                        if (Math.round(contentWidth * currentScale) < viewWidth) {
                            if (y < -minY)
                                matrix.postTranslate(0, -(y + minY));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        } else {
                            if (x < -minX)
                                matrix.postTranslate(-(x + minX), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                        }
                    }
                }
            } else {
                // Once the content covers the view on both axes, zooming follows the pinch focus,
                // and after zooming out both translations are clamped back into their ranges;
                // zooming in is not clamped.
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                matrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                if (scaleFactor < 1) {
                    if (x < -minX)
                        matrix.postTranslate(-(x + minX), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                    if (y < -minY)
                        matrix.postTranslate(0, -(y + minY));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }
            }
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view size is taken from the measure specs after super.onMeasure.
        viewWidth  = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // An image smaller than the view on both axes is drawn at its own pixel size; otherwise it
        // is shrunk uniformly to fit. For example, a 2000 by 1000 bitmap in a 1000 by 1000 view
        // gets scale min(0.5, 1.0) = 0.5 and draws at 1000 by 500.
        if (imageWidth < viewWidth && imageHeight < viewHeight) { // image fits, keep original size
            matrix.setScale(1f, 1f);
            setImageMatrix(matrix);
            currentScale = 1f;
        } else { // scale down to fit the view
            float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
            // Both branches replace the matrix and reset currentScale to 1, so each measure pass
            // discards any zoom and pan.
            currentScale = 1f;
        }
        matrix.postTranslate(offsetX, offsetY);
        contentWidth = viewWidth - 2 * offsetX;
        contentHeight = viewHeight - 2 * offsetY;
        // At scale 1 these limits reduce to zero when the offsets are zero, so the fitted image
        // cannot be panned until it is zoomed.
        minX = viewWidth * currentScale - viewWidth - 2 * offsetX * currentScale;
        minY = viewHeight * currentScale - viewHeight - 2 * offsetY * currentScale;

        setImageMatrix(matrix);
    }
}
