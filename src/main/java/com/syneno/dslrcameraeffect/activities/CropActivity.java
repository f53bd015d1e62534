/*
 * Lets the user wipe parts of a picked photo off an erasable layer, alongside a blurred copy held
 * in a separate ImageView, and then passes the composed picture on. onCreate loads the image.
 * setupViews waits for the first layout pass to learn the container size, then builds the blurred
 * ImageView and the DrawingView. DrawingView keeps a mask bitmap that starts as the scaled photo,
 * and finger strokes are painted into it with erasePaint, which either clears pixels or paints the
 * photo back through a shader. Finished strokes are kept in drawnPaths, and undo, redo and reset
 * rebuild the mask by replaying that list over the photo. The Done menu item snapshots the
 * container into MainActivity.pickedBitmap and opens EditorActivity.
 */
package com.syneno.dslrcameraeffect.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.syneno.dslrcameraeffect.AppController;
import com.syneno.dslrcameraeffect.R;
import com.syneno.dslrcameraeffect.model.DrawnPath;
import com.syneno.dslrcameraeffect.utils.BitmapLoader;
import com.syneno.dslrcameraeffect.utils.BlurProcessor;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Holds the state that the inner DrawingView and SeekListener read and write directly: the stroke
 * lists, the loaded bitmap, the measured view size and the blur amount.
 */
public class CropActivity extends AppCompatActivity {


    RelativeLayout optionsLayout;
    SeekBar spaceSeekBar, sizeSeekBar, blurSeekBar;
    ImageView repairIcon, brushIcon, undoIcon, redoIcon, blurIcon, blurImage;
    LinearLayout spinnerLayout, blurLayout;
    Menu menu;
    /**
     * Read only by setupPaints, where it gives a stroke width of 2 * 10 = 20.
     */
    float brushRadius = 10f;



    /**
     * Stays null until the global layout listener in setupViews runs, yet eraserTool, the menu
     * handlers and SeekListener all dereference it.
     */
    DrawingView drawingView;
    private int originalWidth;
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekListener();
    /**
     * Undo stack of committed strokes, oldest first; undonePaths is the redo stack, and
     * ACTION_DOWN in draw mode empties it when a new stroke begins.
     */
    ArrayList<DrawnPath> drawnPaths = new ArrayList<DrawnPath>();
    ArrayList<DrawnPath> undonePaths = new ArrayList<DrawnPath>();

    Bitmap sourceBitmap = null;
    private Paint cursorPaint;
    /**
     * viewWidth and viewHeight are the measured container size and stay 0 until the first layout.
     * blurAmount is a percentage divided by 100 before it reaches BlurProcessor, so the initial 50
     * becomes 0.5.
     */
    private int viewWidth, viewHeight, blurAmount = 50;

    /**
     * Scales so that the longer side matches its limit and keeps the aspect ratio. Only that one
     * side is fitted, so the other side is not checked against its own limit.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.v("Pictures", "Width and height are " + width + "--" + height);

        if (width > height) {

            // landscape

            float ratio = (float) width / maxWidth;
            width = maxWidth;

            height = (int) (height / ratio);

        } else if (height > width) {

            // portrait

            float ratio = (float) height / maxHeight;
            height = maxHeight;
            width = (int) (width / ratio);

        } else {
            // square
            width = maxWidth;
            // A square keeps its shape only when both limits are equal. The square paths in
            // setImageBitmap and setupViews make them equal.
            height = maxHeight;
        }

        Log.v("Pictures", "after scaling Width and height are " + width + "--" + height);
        // The filter flag asks for bilinear sampling, which smooths the scaled result.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return bitmap;
    }

    /**
     * Handles clicks on the tool buttons.
     *
     * @param view the clicked tool layout
     */
    public void eraserTool(View view) {
        // All five icons are reset to white first, so that after the switch only the chosen tool
        // carries the accent tint.
        DrawableCompat.setTint(blurIcon.getDrawable(), ContextCompat.getColor(this, android.R.color.white));
        DrawableCompat.setTint(repairIcon.getDrawable(), ContextCompat.getColor(this, android.R.color.white));
        DrawableCompat.setTint(brushIcon.getDrawable(), ContextCompat.getColor(this, android.R.color.white));
        DrawableCompat.setTint(undoIcon.getDrawable(), ContextCompat.getColor(this, android.R.color.white));
        DrawableCompat.setTint(redoIcon.getDrawable(), ContextCompat.getColor(this, android.R.color.white));
        // Tool actions are ignored until setImageBitmap has given the view a base image.
        if (drawingView.baseBitmap != null) {
            switch (view.getId()) {
                case R.id.blur_ll:
                    spinnerLayout.setVisibility(View.GONE);
                    blurLayout.setVisibility(View.VISIBLE);
                    DrawableCompat.setTint(blurIcon.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));
                    // Leaves restore mode, so later strokes clear mask pixels again.
                    drawingView.resetEraser();
                    break;
                case R.id.redo_ll:
                    spinnerLayout.setVisibility(View.GONE);
                    blurLayout.setVisibility(View.GONE);
                    DrawableCompat.setTint(redoIcon.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));

                    drawingView.redo();

                    break;
                case R.id.repair_ll:
                    spinnerLayout.setVisibility(View.GONE);
                    blurLayout.setVisibility(View.VISIBLE);
                    DrawableCompat.setTint(repairIcon.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));
                    // Strokes made after this paint the original photo back into the mask instead
                    // of erasing it.
                    drawingView.enableRestore();

                    break;
                case R.id.brush_ll:
                    spinnerLayout.setVisibility(View.VISIBLE);
                    blurLayout.setVisibility(View.GONE);
                    DrawableCompat.setTint(brushIcon.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));

                    break;
                case R.id.undo_ll:
                    spinnerLayout.setVisibility(View.GONE);
                    blurLayout.setVisibility(View.GONE);
                    DrawableCompat.setTint(undoIcon.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));

                    drawingView.undo();

                    break;

            }
        }
        // Recomputes inverseMatrix from the current imageMatrix, so strokes recorded afterwards
        // carry the inverse that is current at that time.
        if (drawingView.maskBitmap != null)
            drawingView.imageMatrix.invert(drawingView.inverseMatrix);
    }


    /**
     * ImageView that shows the erasable mask and draws the brush cursor. It records strokes into
     * the activity's lists and can also pan, zoom and rotate imageMatrix when drawMode is false.
     */
    class DrawingView extends ImageView {
        float circleX, circleY;
        Context context;
        Path drawPath;
        int bitmapWidth, bitmapHeight;
        Paint erasePaint;
        Paint pointerPaint;
        private Shader shader;

        /**
         * baseBitmap and sourceCopy both refer to the scaled photo; baseBitmap feeds the restore
         * shader and every mask rebuild.
         */
        private Bitmap baseBitmap;
        private Bitmap sourceCopy;
        private Matrix eraserMatrix;
        private Bitmap eraserBitmap;
        private float lastX, lastY;
        private Bitmap scaledBitmap;

        /**
         * maskBitmap is what onDraw shows; maskCanvas is the canvas through which strokes and
         * rebuilds write into it.
         */
        Bitmap maskBitmap;
        Canvas maskCanvas;
        /**
         * Inverse of imageMatrix. Each stroke stores it, and redrawMask applies it to maskCanvas
         * when that stroke is replayed.
         */
        Matrix inverseMatrix;
        boolean drawMode = true;
        public Matrix imageMatrix = new Matrix();
        public Matrix savedMatrix = new Matrix();

        /**
         * Gesture state for transform mode: NONE, DRAG for one finger, ZOOM for two.
         */
        int touchMode = NONE;
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;

        /**
         * startPoint is the first finger's down position, midPoint is the pinch centre, and
         * oldDist and oldAngle are the values taken at the second finger's down event, against
         * which moves are compared.
         */
        PointF startPoint = new PointF();
        PointF midPoint = new PointF();
        float oldDist = 1f;
        float[] touchCoords = null;
        float oldAngle = 0;
        float newAngle = 0;


        public void resetEraser() {
            // CLEAR zeroes every pixel the stroke covers whatever the colour, and dropping the
            // shader undoes enableRestore.
            erasePaint.setColor(Color.TRANSPARENT);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            erasePaint.setShader(null);
        }

        /**
         * Angle in degrees of the line from the second pointer to the first, from atan2, in the
         * range -180 to 180. If pointer 1 lies straight to the right of pointer 0, deltaX is
         * negative and deltaY is 0, giving 180. The event needs at least two pointers.
         */
        private float angleBetween(MotionEvent event) {
            float deltaX = event.getX(0) - event.getX(1);
            float deltaY = event.getY(0) - event.getY(1);
            return (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
        }

        /**
         * Euclidean distance between the first two pointers; for deltas of 3 and 4 it returns 5.
         */
        private float distanceBetween(MotionEvent event) {


            float deltaX = event.getX(0) - event.getX(1);
            float deltaY = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        }

        public DrawingView(Context context) {
            super(context);
            this.context = context;

            // Field initialisers run before this body, so radius is already 20 and the first
            // stroke width is 40. DST_IN with a source alpha of 0 multiplies the covered
            // destination by zero, which erases it, and the INNER blur softens the stroke edge
            // inward.
            erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            erasePaint.setAlpha(0);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            erasePaint.setStyle(Paint.Style.STROKE);
            erasePaint.setStrokeWidth(radius * 2);
            erasePaint.setStrokeJoin(Paint.Join.ROUND);
            erasePaint.setStrokeCap(Paint.Cap.ROUND);
            erasePaint.setMaskFilter(new BlurMaskFilter(15f, BlurMaskFilter.Blur.INNER));
            erasePaint.setFilterBitmap(false);

            pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pointerPaint.setStyle(Paint.Style.FILL);
            pointerPaint.setColor(Color.RED);
            pointerPaint.setStrokeWidth(5);


            drawPath = new Path();
            // The erase drawable is drawn over the cursor circle, scaled to the brush diameter in
            // onDraw.
            eraserBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.erase);
            eraserMatrix = new Matrix();

        }



        /**
         * Draws the bitmap unscaled at 0,0 under whatever matrix the canvas already has. It
         * refreshes bitmapWidth and bitmapHeight from scaledBitmap, so setImageBitmap must have
         * run first.
         */
        public void drawBitmapOn(Canvas canvas, Bitmap bitmap) {
            bitmapWidth = scaledBitmap.getWidth();
            bitmapHeight = scaledBitmap.getHeight();


            canvas.drawBitmap(bitmap, 0, 0, null);

        }

        /**
         * With false, onDraw stops drawing the cursor and stops writing the stroke in progress
         * into the mask.
         */
        public void setDrawMode(boolean drawMode) {
            this.drawMode = drawMode;
            invalidate();

        }

        public void redrawMask() {

            // The identity matrix is restored first because a previous replay leaves the last
            // stroke's matrix set on maskCanvas.
            maskCanvas.setMatrix(new Matrix());
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawBitmapOn(maskCanvas, baseBitmap);
            maskCanvas.drawBitmap(baseBitmap, 0, 0, null);
            // Strokes are replayed in the order they were committed, so erase and restore strokes
            // stack as they did originally. After undoing 1 of 3 strokes, only the first 2 are
            // drawn.
            for (DrawnPath path : drawnPaths) {
                maskCanvas.setMatrix(path.getMatrix());
                maskCanvas.drawPath(path.getPath(), path.getPaint());
            }
        }

        public void undo() {
            if (drawnPaths.isEmpty()) {
                Toast.makeText(getApplicationContext(), "No record found!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Moves the newest stroke to the redo stack and rebuilds the mask without it; an empty
            // stack only shows a toast.
            undonePaths.add(drawnPaths.remove(drawnPaths.size() - 1));
            redrawMask();
            invalidate();
        }

        public void redo() {
            if (undonePaths.isEmpty()) {
                Toast.makeText(getApplicationContext(), "No record found!", Toast.LENGTH_SHORT).show();

                return;
            }
            // Mirror of undo: the most recently undone stroke goes back on top of drawnPaths.
            drawnPaths.add(undonePaths.remove(undonePaths.size() - 1));
            redrawMask();
            invalidate();
        }

        public void enableRestore() {
            // The shader samples baseBitmap through a copy of the current imageMatrix. With a null
            // xfermode, strokes are drawn with normal source-over blending, so they paint the
            // photo back where it was erased.
            shader = new BitmapShader(baseBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(new Matrix(imageMatrix));
            erasePaint.setShader(shader);
            erasePaint.setColor(Color.WHITE);
            erasePaint.setXfermode(null);
        }

        public void showResetDialog() {
            AlertDialog.Builder builder;
            // The Material alert theme is used on Lollipop and later; older versions fall back to
            // the default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                builder = new AlertDialog.Builder(CropActivity.this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(CropActivity.this);
            }

            builder.setTitle("Reset").setMessage("Do you want to Reset?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {

                    // With both stacks cleared, redrawMask leaves only the untouched base image,
                    // and neither undo nor redo has anything to restore.
                    drawnPaths.clear();
                    undonePaths.clear();
                    drawingView.redrawMask();
                    drawingView.invalidate();
                    di.dismiss();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();
                }
            }).show();

        }

        /**
         * Last finger position. The defaults of 50 and 100 place the cursor before any touch
         * happens.
         */
        float touchX = 50, touchY = 100;

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // maskBitmap is null until setImageBitmap runs, which is when the placeholder text is
            // drawn.
            if (maskBitmap != null) {
                drawBitmapOn(canvas, maskBitmap);
                if (drawMode) {

                    circleX = touchX;
                    // The brush circle sits brushOffset pixels above the finger so the finger does
                    // not hide it.
                    circleY = touchY - brushOffset;
                    // Example: with a radius of 20 and an icon 80 px wide, the scale is 0.5,
                    // giving a 40 px icon whose top-left corner is at the circle centre minus the
                    // radius.
                    scale = radius * 2 / (eraserBitmap.getWidth() * 1f);
                    eraserMatrix.setScale(scale, scale);
                    eraserMatrix.postTranslate(circleX - radius, circleY - radius);
                    canvas.drawCircle(circleX, circleY, radius, pointerPaint);
                    canvas.drawBitmap(eraserBitmap, eraserMatrix, null);
                    // Integer division: an originalWidth of 1280 gives a 16 px dot at the real
                    // finger position.
                    canvas.drawCircle(touchX, touchY, originalWidth / 80, pointerPaint);
                    // Writing the stroke in progress into the mask on every frame is what changes
                    // the image while the finger moves; ACTION_UP only records the stroke.
                    maskCanvas.drawPath(drawPath, erasePaint);
                }
            } else {
                erasePaint.setTextSize(50);
                canvas.drawText("No image", 100, 100, erasePaint);
            }
        }

        int brushOffset = 140;

        float radius = 20;
        float  scale = 0;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();

            float eventX = touchX;
            // The stroke is offset by the same brushOffset as the cursor, so paint lands under the
            // circle and not under the finger.
            float eventY = touchY - brushOffset;
            // ACTION_MASK removes the pointer index bits, so a second finger going down matches
            // ACTION_POINTER_DOWN.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case  MotionEvent.ACTION_POINTER_DOWN:
                    // Transform handling runs only while drawMode is false, which in this class is
                    // set only by the Done menu item.
                    if (!drawMode) {
                        oldDist = distanceBetween(event);
                        // A spread of 10 px or less is not treated as a pinch, which keeps later
                        // scale ratios away from a near-zero divisor.
                        if (oldDist > 10f) {
                            savedMatrix.set(imageMatrix);
                            midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                            touchMode = ZOOM;
                        }
                        touchCoords = new float[4];
                        touchCoords[0] = event.getX(0);
                        touchCoords[1] = event.getX(1);
                        touchCoords[2] = event.getY(0);
                        touchCoords[3] = event.getY(1);
                        oldAngle = angleBetween(event);
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    if (!drawMode) {
                        savedMatrix.set(imageMatrix);
                        startPoint.set(event.getX(), event.getY());
                        touchMode = DRAG;
                    } else {

                        // Starting a new stroke drops the redo history.
                        if (!undonePaths.isEmpty())
                            undonePaths.clear();
                        drawPath.reset();
                        drawPath.moveTo(eventX, eventY);
                        lastX = eventX;
                        lastY = eventY;
                    }


                    break;
                case  MotionEvent.ACTION_UP:
                    if (drawMode) {
                        // quadTo ends each segment at a midpoint, so this final line reaches the
                        // last sampled point.
                        drawPath.lineTo(lastX, lastY);
                        // The stroke is stored with the inverse matrix and the erase paint that
                        // are current at this moment.
                        drawnPaths.add(new DrawnPath(drawPath, inverseMatrix, erasePaint));
                        // Resetting the path leaves onDraw with an empty path to write until the
                        // next ACTION_DOWN.
                        drawPath.reset();
                    }
                    break;

                case  MotionEvent.ACTION_MOVE:
                    if (!drawMode) {
                        if (touchMode == ZOOM) {

                            float newDist = distanceBetween(event);
                            if (newDist > 10f) {
                                imageMatrix.set(savedMatrix);
                                // The ratio is taken against the distance at pinch start. Going
                                // from 100 px to 200 px doubles the scale about midPoint.
                                float scale = (newDist / oldDist);
                                imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            }
                            if (touchCoords != null) {
                                newAngle = angleBetween(event);
                                imageMatrix.postRotate(newAngle - oldAngle, drawingView.getMeasuredWidth() / 2, drawingView.getMeasuredHeight() / 2);
                                break;
                            }


                        }
                        // any other case moves the image with the finger
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    } else {

                        // Moves of under 4 px on both axes are skipped. Otherwise the last point
                        // becomes the control point and the midpoint becomes the end. Example:
                        // from (100,100) to (110,100), the control is (100,100) and the end is
                        // (105,100).
                        float dx = Math.abs(eventX - lastX);
                        float dy = Math.abs(eventY - lastY);
                        if (dx >= 4 || dy >= 4) {
                            drawPath.quadTo(lastX, lastY,
                                    (eventX + lastX) / 2, (eventY + lastY) / 2);
                            lastX = eventX;
                            lastY = eventY;
                        }
                    }
                    break;
            }
            // In transform mode the gesture state is cleared after every event.
            if (!drawMode) {
                touchCoords = null;
                touchMode = NONE;
            }
            invalidate();

            // Returning true consumes the event, so later move and up events keep arriving at this
            // view.
            return true;
        }

        @Override
        public void setImageBitmap(Bitmap bm) {
            // Square images pass viewWidth for both limits, giving a square result.
            if (bm.getWidth() == bm.getHeight()) {
                scaledBitmap = resizeBitmap(bm, viewWidth, viewWidth);
            } else {
                scaledBitmap = resizeBitmap(bm, viewWidth, viewHeight);
            }

            // super.setImageBitmap is not called, so the ImageView itself holds no drawable and
            // everything visible comes from onDraw drawing the mask.
            baseBitmap = sourceCopy = scaledBitmap;
            // ARGB_8888 keeps an alpha channel, so erased areas can become transparent.
            maskBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas();
            maskCanvas.setBitmap(maskBitmap);
            inverseMatrix = new Matrix();
            // While imageMatrix is still the identity, its inverse is also the identity.
            imageMatrix.invert(inverseMatrix);
            // The mask starts as a full copy of the scaled photo drawn into it.
            drawBitmapOn(maskCanvas, sourceCopy);
            shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(new Matrix(imageMatrix));

            invalidate();
        }
    }

    void setupViews() {

        blurIcon = (ImageView) findViewById(R.id.blur);
        repairIcon = (ImageView) findViewById(R.id.repair);
        brushIcon = (ImageView) findViewById(R.id.brush);
        undoIcon = (ImageView) findViewById(R.id.undo);
        redoIcon = (ImageView) findViewById(R.id.redo);

        // Highlight the blur tool first
        DrawableCompat.setTint(blurIcon.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));

        optionsLayout = (RelativeLayout) findViewById(R.id.opt_lay);

        RelativeLayout.LayoutParams layoutParams;
        // Landscape or square images fill the container width; portrait images fill the container
        // height.
        if (sourceBitmap.getWidth() >= sourceBitmap.getHeight()) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }


        optionsLayout.setLayoutParams(layoutParams);
        optionsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed on its first call, so the views below are built
                        // only once, after the container has real measurements.
                        optionsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        viewWidth = optionsLayout.getMeasuredWidth();
                        viewHeight = optionsLayout.getMeasuredHeight();
                        // For a square source, the height is forced to equal the width, so the
                        // square branch of resizeBitmap gets equal limits.
                        if (sourceBitmap.getWidth() == sourceBitmap.getHeight()) {
                            viewHeight = viewWidth;
                        }
                        Bitmap scaledSourceBitmap = resizeBitmap(sourceBitmap, viewWidth, viewHeight);

                        // Sizing the view to the scaled image makes the mask drawn at 0,0 line up
                        // with the view's bounds.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaledSourceBitmap.getWidth(), scaledSourceBitmap.getHeight());

                        drawingView = new DrawingView(getApplicationContext());
                        drawingView.setAdjustViewBounds(true);
                        drawingView.setImageBitmap(sourceBitmap);
                        drawingView.setAlpha(0.9f);
                        optionsLayout.addView(drawingView, layoutParams);
                        blurImage = (ImageView) findViewById(R.id.iv_blur);


                        Bitmap scaledBlurBitmap = resizeBitmap(sourceBitmap, viewWidth, viewHeight);

                        RelativeLayout.LayoutParams blurParam = new RelativeLayout.LayoutParams(scaledBlurBitmap.getWidth(), scaledBlurBitmap.getHeight());
                        blurImage.setLayoutParams(blurParam);
                        blurImage.setAdjustViewBounds(true);
                        // The blurred copy uses the same limits as the drawing view. The initial
                        // blurAmount of 50 is passed as 0.5.
                        blurImage.setImageBitmap(BlurProcessor.blur(getApplicationContext(), resizeBitmap(sourceBitmap, viewWidth, viewHeight), (float) blurAmount / 100));


                    }
                });
        spaceSeekBar = (SeekBar) findViewById(R.id.seekBar_space);
        sizeSeekBar = (SeekBar) findViewById(R.id.seekBar_size);
        blurSeekBar = (SeekBar) findViewById(R.id.sb_blur);
        // The start values are set before the listeners are attached, so they do not pass through
        // SeekListener. With its progress * 2 mapping, a space value of 70 corresponds to the
        // default brushOffset of 140.
        sizeSeekBar.setProgress(50);
        spaceSeekBar.setProgress(70);
        blurSeekBar.setProgress(blurAmount);
        blurSeekBar.setMax(100);


        spaceSeekBar.setOnSeekBarChangeListener(seekListener);
        sizeSeekBar.setOnSeekBarChangeListener(seekListener);
        blurSeekBar.setOnSeekBarChangeListener(seekListener);
        spinnerLayout = (LinearLayout) findViewById(R.id.spinner_layout);
        blurLayout = (LinearLayout) findViewById(R.id.sp_blur_layout);

    }

    /**
     * Sets up the paints, among them the cursor paint.
     */
    public void setupPaints() {

        Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        erasePaint.setAlpha(0);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeWidth(brushRadius * 2);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setMaskFilter(new BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL));
        erasePaint.setFilterBitmap(false);

        // The cursor paint is a filled red paint, the same style as DrawingView's pointerPaint.
        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setColor(Color.RED);
        cursorPaint.setStrokeWidth(5);


    }

    @Override
    public void onBackPressed() {

        // AppController.clearData runs before the activity closes, so its data is cleared on the
        // way out.
        AppController.clearData();
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample_blur);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Without a picked image there is nothing to edit, so control returns to MainActivity.
        if (MainActivity.pickedImageUri == null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        } else {

            try {

                // BitmapLoader receives 1280 and 720 as its size arguments. A missing file
                // finishes the activity without showing anything.
                sourceBitmap = BitmapLoader.load(MainActivity.pickedImageUri, 1280, 720, this);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                finish();
                return;
            }
        }
        // originalWidth later sets the size of the finger dot drawn in onDraw.
        originalWidth = sourceBitmap.getWidth();

        setupViews();
        setupPaints();

        DrawableCompat.setTint(blurIcon.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));
        DrawableCompat.setTint(repairIcon.getDrawable(), ContextCompat.getColor(this, android.R.color.white));
        DrawableCompat.setTint(brushIcon.getDrawable(), ContextCompat.getColor(this, android.R.color.white));
        DrawableCompat.setTint(undoIcon.getDrawable(), ContextCompat.getColor(this, android.R.color.white));
        DrawableCompat.setTint(redoIcon.getDrawable(), ContextCompat.getColor(this, android.R.color.white));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 (reset) and 1 (Done) are the cases matched in onOptionsItemSelected.
        this.menu = menu;
        menu.add(0, 0, 0, "reset");
        menu.getItem(0).setIcon(R.drawable.ic_refresh_black_24dp);
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 1, 0, "Done");
        menu.getItem(1).setIcon(R.drawable.ic_check_black_24dp);
        menu.getItem(1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case 0:
                drawingView.showResetDialog();
                break;
            case 1:
                // drawMode is turned off before building the cache, so the snapshot leaves out the
                // cursor circle, the eraser icon and the finger dot.
                drawingView.setDrawMode(false);
                optionsLayout.setDrawingCacheEnabled(true);
                optionsLayout.buildDrawingCache(true);
                // The result is placed in a static field on MainActivity, where EditorActivity is
                // expected to read it, before the cache is disabled.
                MainActivity.pickedBitmap = Bitmap.createBitmap(optionsLayout.getDrawingCache());
                optionsLayout.setDrawingCacheEnabled(false);
                startActivity(new Intent(getApplicationContext(), EditorActivity.class));
                finish();
                return true;
            default:
                super.onOptionsItemSelected(item);
                break;
        }
        return true;

    }

    /**
     * A single listener is shared by the three seek bars and tells them apart by view id.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {



        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.seekBar_size:
                    // Values of 10 or less are ignored. Otherwise the stroke width equals the
                    // progress and the radius is half of it, so 60 gives a width of 60 and a
                    // radius of 30.
                    if (progress > 10) {
                        drawingView.erasePaint.setStrokeWidth(progress);
                        drawingView.radius = (progress * 1f) / 2;
                    }
                    break;
                case R.id.seekBar_space:
                    // The cursor offset in pixels is twice the progress, so 70 gives 140.
                    drawingView.brushOffset = progress * 2;
                    break;
                case R.id.sb_blur:
                    // The mapping is inverted: a progress of 100 gives 0, which is clamped to 1
                    // (0.01), and a progress of 0 gives 100, which is clamped to 99 (0.99). Both
                    // ends stay strictly between 0 and 1.
                    blurAmount = blurSeekBar.getMax() - progress;
                    if (blurAmount == 0) blurAmount = 1;
                    else if (blurAmount == 100) blurAmount = 99;

                    // This re-blurs sourceBitmap as loaded, not the view-sized copy, and then
                    // stores a mutable ARGB_8888 copy in the ImageView.
                    blurImage.setImageBitmap(BlurProcessor.blur(getApplicationContext(), sourceBitmap, (float) blurAmount / 100).copy(Bitmap.Config.ARGB_8888, true));
                    break;
                default:
                    break;

            }

            // The redraw lets the cursor pick up a new radius or offset at once.
            drawingView.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
