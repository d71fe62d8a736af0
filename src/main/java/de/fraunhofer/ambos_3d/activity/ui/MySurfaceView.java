/*
 * Shows a workplace image with red, labelled rectangles on top and lets the user add, move or
 * delete those rectangles by touch, with several fingers at once. One of the activate methods
 * picks the mode. onTouchEvent then edits rectangleList, records in rectanglesPointer which
 * rectangle each finger holds, and calls invalidate so that onDraw paints the background and every
 * rectangle again. setWorkplace turns the Workplace boxes, given in original image pixels, into
 * view pixels, and getWorkplace turns the rectangles back. For that, setOriginalDimensions must be
 * called first, and the view must already be laid out. The background is decoded once, rescaled
 * for screen density on the first draw, and reused after that.
 */
package de.fraunhofer.ambos_3d.activity.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import de.fraunhofer.ambos_3d.R;
import de.fraunhofer.ambos_3d.model.Box;
import de.fraunhofer.ambos_3d.model.RectangleArea;
import de.fraunhofer.ambos_3d.model.Workplace;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MySurfaceView extends View{



    /**
     * Stays null until setBackground is called or the first draw decodes a bundled resource into
     * it.
     */
    private Bitmap actualWorkplaceImageBitmap = null;

    private static final String TAG = "RectangleDrawingView";
    private List<RectangleArea> rectangleList = new ArrayList<>();
    /**
     * Maps a pointer id to the rectangle that finger is moving or drawing. Delete mode never adds
     * entries. In new-box mode, a finger that lands inside an existing box gets no entry.
     */
    private SparseArray<RectangleArea> rectanglesPointer = new SparseArray<RectangleArea>(15);
    private Paint rectanglePaint, textRectanglePaint;
    private int xTouchStartPosition, yTouchStartPosition;
    /**
     * After any activate call exactly one of these four flags is true, and new-box mode is active
     * from the start. onTouchEvent has a branch only for the first three.
     */
    private boolean stateMoveBox = false;
    private boolean stateDeleteBox = false;
    private boolean stateNewBox = true;
    private boolean stateSetComponent = false;
    private Workplace workplace = new Workplace();
    /**
     * Makes drawBackground rescale the bitmap for screen density just once.
     */
    private boolean firstDrawCall = true;
    /**
     * Set by computeDimensionsOfView from getWidth and getHeight. Both stay zero until the view
     * has been laid out.
     */
    private int viewHeight, viewWidth;
    /**
     * Smallest size, in view pixels, that a drawn box must reach in both directions to be kept
     * when its finger lifts.
     */
    private int minWidth = 50;
    private int minHeight = 50;
    /**
     * Starts at 1 so the divisions in loadBoxes never divide by zero before setOriginalDimensions
     * is called.
     */
    private int originalWidth = 1;
    private int originalHeight = 1;

    public MySurfaceView(Context context) {
        super(context);
        init(context);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context,attrs);
        loadBoxes();
        init(context);
    }

    private void loadBoxes() {
        // The view size is known only after layout. Before that, for example in the constructor,
        // this does nothing.
        computeDimensionsOfView();
        if(!(viewHeight==0 && viewWidth==0)) {
            // The inverse of getWorkplace. Example: view 1000 px wide, original 2000 px gives
            // 1000/2000/1.1 = about 0.45.
            double scaleWidth = ((double) viewWidth) / ((double) originalWidth) / 1.1;
            double scaleHeight = ((double) viewHeight) / ((double) originalHeight) / 1.1;

            // Replaces the rectangles of an earlier load, so boxes are not doubled.
            rectangleList.clear();
            // x and width use the horizontal factor, y and height the vertical one. Names here
            // come from the box ids, while relabelBoxes later numbers names by list position.
            for (Box box : workplace.getBoxes()) {
                int y1S = (int) Math.round(box.getY1() * scaleHeight);
                int widthS = (int) Math.round(box.getWidth() * scaleWidth);
                int x1S = (int) Math.round(box.getX1() * scaleWidth);
                int heightS = (int) Math.round(box.getHeight() * scaleHeight);
                RectangleArea newRectangle = new RectangleArea("Box" + String.valueOf(box.getBoxID()), x1S, y1S, widthS, heightS);
                rectangleList.add(newRectangle);
            }
            invalidate();
        }
    }

    /**
     * Keeps the workplace by reference, so getWorkplace later writes the edited boxes into this
     * same object. The boxes are converted only if the view width and height are not both zero;
     * otherwise nothing is loaded.
     */
    public void setWorkplace(Workplace workplace){
        this.workplace = workplace;
        loadBoxes();
    }

    /**
     * Sets the pixel size of the original image that Box coordinates refer to. Call it before
     * setWorkplace or getWorkplace. A later call does not rescale rectangles that are already
     * loaded.
     */
    public void setOriginalDimensions(int width, int height){
        originalWidth = width;
        originalHeight = height;
    }


    private void init(Context context) {
        // Both paints are red: rectangles as 5 px outlines, names as 20 px text.
        rectanglePaint = new Paint();
        textRectanglePaint = new Paint();
        rectanglePaint.setColor(Color.RED);
        rectanglePaint.setStrokeWidth(5);
        rectanglePaint.setStyle(Paint.Style.STROKE);
        textRectanglePaint.setColor(Color.RED);
        textRectanglePaint.setTextSize(20);
    }

    public Workplace getWorkplace(){

        // Builds a new Box list from the rectangles in list order, with ids counted from 0. The
        // list is stored in the held workplace, and that same object is returned rather than a new
        // one.
        List<Box> boxList = new ArrayList<>();
        // Inverse of the factor in loadBoxes. Example: original 2000 px and view 1000 px give
        // 2000/1000*1.1 = 2.2, so a rectangle at x1 = 100 becomes x = 220, and loadBoxes maps 220
        // back to 100. The view size used is the one from the last computeDimensionsOfView call.
        double scaleWidth = ((double)originalWidth) / ((double)viewWidth)*1.1;
        double scaleHeight = ((double)originalHeight) / ((double)viewHeight)*1.1;

        for(int i=0; i<rectangleList.size();i++){
            RectangleArea current = rectangleList.get(i);
            int y1S = (int) Math.round(current.y1*scaleHeight);
            int widthS= (int) Math.round(current.width*scaleWidth);
            int x1S = (int) Math.round(current.x1*scaleWidth);
            int heightS = (int)Math.round(current.height*scaleHeight);
            // Box takes x, width, y, height in that order, unlike the x, y, width, height order of
            // RectangleArea.
            Box box = new Box(i, x1S,widthS,y1S,heightS);
            boxList.add(box);
        }
        workplace.setBoxes(boxList);
        return workplace;
    }

    /**
     * Only one state flag is set, so at most one branch runs, and each branch switches on the
     * masked action. The result is true if either super.onTouchEvent or the branch reports the
     * event as used.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled =  false;
        int pointerId;
        int xTouch, yTouch;
        int pointerCount;
        // Gives the pointer that went down or up for POINTER_DOWN and POINTER_UP. The MOVE loops
        // reuse this variable as their counter.
        int actionIndex = event.getActionIndex();
        RectangleArea newRectangle;

        if (stateMoveBox == true) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {  //Erster Finger
                    rectanglesPointer.clear();

                    xTouch = (int) event.getX(0);
                    yTouch = (int) event.getY(0);

                    // A touch outside every box yields a new zero-size rectangle that is not in
                    // rectangleList, so dragging it changes nothing on screen.
                    RectangleArea rectangle = obtainTouchedRectangle(xTouch, yTouch);

                    // Centres the box on the finger at once. Example: width 100 and touch x = 300
                    // give x1 = 250.
                    rectangle.x1 = xTouch - rectangle.width / 2;
                    rectangle.y1 = yTouch - rectangle.height / 2;
                    rectanglesPointer.put(event.getPointerId(0), rectangle);
                    invalidate();
                    handled =  true;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {  //Gleichzeitiges Verschieben einer Box mit mehreren Finger
                    pointerCount = event.getPointerCount();
                    // Every finger still mapped in rectanglesPointer recentres its own box. If two
                    // fingers hold the same box, both set it, and the one with the higher pointer
                    // index wins.
                    for (actionIndex = 0; actionIndex < pointerCount; actionIndex++) {
                        pointerId = event.getPointerId(actionIndex);
                        xTouch = (int) event.getX(actionIndex);
                        yTouch = (int) event.getY(actionIndex);
                        RectangleArea rectangle = rectanglesPointer.get(pointerId);
                        if (null != rectangle) {
                            rectangle.x1 = xTouch - rectangle.width / 2;
                            rectangle.y1 = yTouch - rectangle.height / 2;
                        }
                    }
                    invalidate();
                    handled =  true;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {//Zweiter Finger
                    pointerId = event.getPointerId(actionIndex);
                    xTouch = (int) event.getX(actionIndex);
                    yTouch = (int) event.getY(actionIndex);

                    RectangleArea rectangle = obtainTouchedRectangle(xTouch, yTouch);
                    rectanglesPointer.put(pointerId, rectangle);

                    rectangle.x1 = xTouch - rectangle.width / 2;
                    rectangle.y1 = yTouch - rectangle.height / 2;
                    invalidate();
                    handled =  true;
                    break;
                }
                // Cancel leaves the boxes where they are and keeps rectanglesPointer as it is
                // until the next ACTION_DOWN clears it.
                case MotionEvent.ACTION_CANCEL: {
                    handled =  true;
                    break;
                }
                case MotionEvent.ACTION_UP: {  //Erster Finger
                    rectanglesPointer.clear();
                    invalidate();
                    handled =  true;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {  //Zweiter Finger
                    pointerId = event.getPointerId(actionIndex);
                    // Only the lifted finger's box stops following; the other fingers keep theirs.
                    rectanglesPointer.remove(pointerId);
                    invalidate();
                    handled =  true;
                    break;
                }
            }
        }

        // Each finger that goes down deletes at most one box under it. Moves are ignored in this
        // mode.
        if (stateDeleteBox == true){

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {  //Erster Finger
                    rectanglesPointer.clear();

                    xTouch = (int) event.getX(0);
                    yTouch = (int) event.getY(0);

                    deleteTouchedRectangle(xTouch,yTouch);

                    invalidate();
                    handled =  true;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {//Zweiter Finger
                    xTouch = (int) event.getX(actionIndex);
                    yTouch = (int) event.getY(actionIndex);
                    deleteTouchedRectangle(xTouch,yTouch);
                    invalidate();
                    handled =  true;
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    handled =  true;
                    break;
                }
                case MotionEvent.ACTION_UP: {  //Erster Finger
                    rectanglesPointer.clear();
                    invalidate();
                    handled =  true;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {  //Zweiter Finger
                    pointerId = event.getPointerId(actionIndex);
                    rectanglesPointer.remove(pointerId);
                    invalidate();
                    handled =  true;
                    break;
                }
            }

        }

        if (stateNewBox == true) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {  //Erster Finger
                    rectanglesPointer.clear();
                    xTouchStartPosition = (int) event.getX(0);
                    xTouch = xTouchStartPosition;
                    yTouchStartPosition = (int) event.getY(0);
                    yTouch = yTouchStartPosition;

                    // A finger that lands inside an existing box starts nothing. handled then
                    // stays false, so the return value comes from super.onTouchEvent alone.
                    if(!startNewRectangleWithinExistingOn(xTouch, yTouch)) {
                        // The new 1x1 box joins rectangleList at once, so onDraw shows it while it
                        // grows.
                        newRectangle = setNewRectangle(xTouch,yTouch);
                        rectanglesPointer.put(event.getPointerId(0), newRectangle);

                        invalidate();
                        handled =  true;
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {  //Änderung der Größe einer neuen Box mit mehreren Fingern
                    pointerCount = event.getPointerCount();
                    for (actionIndex = 0; actionIndex < pointerCount; actionIndex++) {
                        pointerId = event.getPointerId(actionIndex);
                        xTouch = (int) event.getX(actionIndex);
                        yTouch = (int) event.getY(actionIndex);
                        newRectangle = rectanglesPointer.get(pointerId);
                        // pointers that started inside an existing box have no new box
                        if(newRectangle == null)
                            continue;

                            // Once this finger enters another box, resizing stops. The break
                            // leaves the whole loop, so pointers after this one are not resized in
                            // this event either, and the box keeps its last size.
                            if(endNewRectangleWithinExistingOn(xTouch,yTouch,newRectangle))
                                break;

                            // Dragging left or up makes these negative. Lifting the finger normalises them.
                            newRectangle.width = xTouch - newRectangle.x1;
                            newRectangle.height = yTouch - newRectangle.y1;

                    }
                    invalidate();
                    handled =  true;
                    break;
                }

                // Each further finger can draw its own box at the same time.
                case MotionEvent.ACTION_POINTER_DOWN: {  //Zweiter Finger
                    pointerId = event.getPointerId(actionIndex);
                    xTouchStartPosition = (int) event.getX(actionIndex);
                    xTouch = xTouchStartPosition;
                    yTouchStartPosition = (int) event.getY(actionIndex);
                    yTouch = yTouchStartPosition;

                    if(!startNewRectangleWithinExistingOn(xTouch, yTouch)) {

                        newRectangle = setNewRectangle(xTouch,yTouch);

                        rectanglesPointer.put(pointerId, newRectangle);
                        invalidate();
                        handled =  true;
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: { //Erster Finger
                    // On ACTION_UP only one pointer is left, so the index is 0. Fingers lifted
                    // earlier had their boxes checked at ACTION_POINTER_UP.
                    pointerId = event.getPointerId(actionIndex);
                    finishRectangleOf(pointerId);
                    rectanglesPointer.clear();
                    invalidate();
                    handled =  true;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {  //Zweiter Finger
                    pointerId = event.getPointerId(actionIndex);
                    finishRectangleOf(pointerId);
                    rectanglesPointer.remove(pointerId);
                    invalidate();
                    handled =  true;
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    handled =  true;
                    break;
                }

            }
        }

        return super.onTouchEvent(event) || handled;
    }

    private RectangleArea obtainTouchedRectangle(int xTouch, int yTouch){
        // Never returns null, so callers can set x1 and y1 directly. The fallback has size 0 and
        // is not added to rectangleList.
        RectangleArea rectangle = getTouchedRectangle(xTouch, yTouch);

        if (null == rectangle){
            rectangle = new RectangleArea("Box 0",0,0,0,0);//da später rectangle mit position berechnet wird, keine null initialisierung
        }
        return rectangle;
    }

    /**
     * Returns the first rectangle in list order whose inside, excluding its borders, holds the
     * point, or null when none does. A box with a negative width or height, as a box being drawn
     * can have, never matches.
     */
    private RectangleArea getTouchedRectangle(int xTouch, int yTouch){
        RectangleArea touchedRectangle=null;
        for(RectangleArea rectangle: rectangleList){
            if ((rectangle.x1 < xTouch) &
                    (xTouch < rectangle.x1 + rectangle.width) &
                    (rectangle.y1 < yTouch) &
                    (yTouch < rectangle.y1 + rectangle.height) ) {
                touchedRectangle=rectangle;
                break;
            }
        }
        return touchedRectangle;
    }

    /**
     * Turns a box dragged left or up into one with positive size covering the same area. Example:
     * x1 = 200 with width = -80 becomes x1 = 120 with width = 80.
     */
    private void checkAndSetRectangleParametersIfWidthOrHeightNegative(RectangleArea newRectangle){
        if (newRectangle.width < 0) {
            //x1 und y1 des Rechtecks (untere, linke Ecke) zum Punkt setzen, der Xtouch am nächsten ist
            newRectangle.x1 =  newRectangle.x1 - Math.abs(newRectangle.width);
            newRectangle.width = Math.abs(newRectangle.width);
        }
        if (newRectangle.height < 0) {
            //x1 und y1 des Rechtecks (untere, linke Ecke) zum Punkt setzen, der Xtouch am nächsten ist
            newRectangle.y1 = newRectangle.y1 - Math.abs(newRectangle.height);
            newRectangle.height = Math.abs(newRectangle.height);
        }
    }

    /**
     * The box drawn by the lifted finger is normalised and dropped if it is too small.
     */
    private void finishRectangleOf(int pointerId){
        RectangleArea newRectangle = rectanglesPointer.get(pointerId);
        if(newRectangle != null) {
            checkAndSetRectangleParametersIfWidthOrHeightNegative(newRectangle);
            if(!isSizeOfNewRectangleGreatEnough(newRectangle)) {
                // Removing shifts the boxes after it, so names are renumbered to stay "Box 1" to
                // "Box n" in list order.
                rectangleList.remove(newRectangle);
                relabelBoxes();
            }
        }
    }

    /**
     * Uses the same strict hit test as getTouchedRectangle. It only answers whether any box holds
     * the point, and a touch exactly on an edge counts as outside.
     */
    private boolean startNewRectangleWithinExistingOn(int xTouch, int yTouch){
        for(RectangleArea rectangle: rectangleList){
            if((rectangle.x1 < xTouch) &
                    (xTouch < rectangle.x1 + rectangle.width) &
                    (rectangle.y1 < yTouch) &
                    (yTouch < rectangle.y1 + rectangle.height) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the box being drawn, whose own area could hold the finger when it moves back to shrink
     * the box.
     */
    private boolean endNewRectangleWithinExistingOn(int xTouch, int yTouch, RectangleArea newRectangle){
        for(RectangleArea rectangle: rectangleList){
            if(rectangle==newRectangle)
                continue;
            if((rectangle.x1 < xTouch) &
                    (xTouch < rectangle.x1 + rectangle.width) &
                    (rectangle.y1 < yTouch) &
                    (yTouch < rectangle.y1 + rectangle.height) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the list with a new empty one and redraws.
     */
    public void deleteAllBox(){
        rectangleList = new ArrayList<>();
        invalidate();
    }

    /**
     * Unlike the other hit tests, points on the border count here. Only the first match is
     * removed, and the loop stops right after the removal, so the for-each iterator is never
     * advanced over the changed list.
     */
    private void deleteTouchedRectangle(int xTouch, int yTouch) {
        for(RectangleArea rectangle: rectangleList){
            if((rectangle.x1 <= xTouch) &
                    (xTouch <= rectangle.x1 + rectangle.width) &
                    (rectangle.y1 <= yTouch) &
                    (yTouch <= rectangle.y1 + rectangle.height) ) {
                rectangleList.remove(rectangle);
                relabelBoxes();
                invalidate();
                break;
            }
        }
    }

    /**
     * Names boxes from "Box 1" upward in list order, which also overwrites the names set by
     * loadBoxes.
     */
    private void relabelBoxes(){
        for(int i=0; i<rectangleList.size();i++) {
            rectangleList.get(i).setName("Box " + Integer.toString(i + 1));
        }
    }

    /**
     * Names the box with the number it will have at the end of the list. Example: with three boxes
     * present, the new one is "Box 4".
     */
    private RectangleArea setNewRectangle(int xTouch, int yTouch) {
        String boxName = "Box " + Integer.toString(rectangleList.size()+1);
        RectangleArea newRectangle = new RectangleArea(boxName, xTouch, yTouch, 1, 1);
        rectangleList.add(newRectangle);
        return newRectangle;
    }

    /**
     * Returns false when either side is under its minimum. Example: 60 by 40 fails because 40 <
     * 50, while 50 by 50 passes.
     */
    private boolean isSizeOfNewRectangleGreatEnough(RectangleArea newRectangle){
        return !((Math.abs(newRectangle.width) < minWidth) |
                (Math.abs(newRectangle.height) < minHeight));
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

    /**
     * Paints the background first so the boxes stay visible, then each rectangle in list order,
     * with its name 10 px in from the left edge at half its height.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        for(RectangleArea rectangle: rectangleList){
            canvas.drawRect(rectangle.x1, rectangle.y1, rectangle.x1 + rectangle.width, rectangle.y1 + rectangle.height, rectanglePaint);
            canvas.drawText(rectangle.name, rectangle.x1+10,rectangle.y1 +rectangle.height/2,textRectanglePaint);
        }
    }

    private void drawBoxes(Canvas canvas){
        Paint myPaint = new Paint();
        myPaint.setColor(Color.rgb(0, 0, 0));
        myPaint.setStrokeWidth(5);
        myPaint.setStyle(Paint.Style.STROKE);

        myPaint.setTextSize(10);
    }

    private void drawBackground(Canvas canvas) {
        // Decodes the bundled image only when no bitmap has been set yet, shrunk by the sample
        // size from computeScaleFactor.
        if(actualWorkplaceImageBitmap == null) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = computeScaleFactor();
            bmOptions.inJustDecodeBounds = false;
            actualWorkplaceImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dummy, bmOptions);
        }


        // On the first draw, the current bitmap, whether decoded or set, is written to PNG and
        // decoded again. This lets BitmapFactory resize it by densityDpi / inDensity together with
        // the sample size. Example: densityDpi 240 over 120 doubles the size.
        if (firstDrawCall)
        {
            DisplayMetrics displaymetrics = getContext().getApplicationContext().getResources().getDisplayMetrics();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = computeScaleFactor();
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inTargetDensity = displaymetrics.densityDpi;
            bmOptions.inDensity = 120;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            actualWorkplaceImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            byte[] byteArray = stream.toByteArray();

            actualWorkplaceImageBitmap = BitmapFactory.decodeByteArray(byteArray,0,byteArray.length,bmOptions);
            firstDrawCall = false;
        }


        // White fills the area outside the image. The image is drawn 10 px in from the top left at
        // its own size.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(actualWorkplaceImageBitmap,10 ,10,null);

        drawBoxes(canvas);
    }

    private void computeDimensionsOfView()
    {
        viewHeight =getHeight();
        viewWidth =getWidth();
    }

    /**
     * Picks a power-of-two inSampleSize from the bounds of a bundled image; inJustDecodeBounds
     * reads only the size, without pixels. It returns 1 before layout or when the image fits.
     * Example: a 4000x3000 image and a 1000x750 view give halves of 2000x1500. The checks pass at
     * factor 1 and at factor 2 (1000 >= 1000, 750 >= 750), so factor reaches 4. At 4, 500 < 1000
     * ends the loop. This call also refreshes viewWidth and viewHeight.
     */
    public int computeScaleFactor(){
        int factor = 1;
        computeDimensionsOfView();
        if(!(viewHeight==0 || viewWidth ==0))
        {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(),
                    R.drawable.gauss_smooth, bmOptions);
            int actualWorkplaceImageHeightOrig = bmOptions.outHeight;
            int actualWorkplaceImageWidthOrig = bmOptions.outWidth;

            if (( actualWorkplaceImageHeightOrig > viewHeight || actualWorkplaceImageWidthOrig > viewWidth))
            {
                int halfHeight = actualWorkplaceImageHeightOrig/2;
                int halfWidth = actualWorkplaceImageWidthOrig/2;

                while ((halfHeight/factor >= viewHeight && halfWidth/factor>=viewWidth))
                {
                    factor *= 2;
                }
            }

        }
        return factor;
    }

    /**
     * Switching modes leaves rectanglesPointer as it is; the next ACTION_DOWN clears it.
     */
    public void activateMoveBox(){
        stateMoveBox=true;
        stateDeleteBox = false;
        stateNewBox = false;
        stateSetComponent=false;
    }

    public void activateDeleteBox(){
        stateMoveBox=false;
        stateDeleteBox = true;
        stateNewBox = false;
        stateSetComponent=false;
    }


    public void activateNewBox(){
        stateMoveBox=false;
        stateDeleteBox = false;
        stateNewBox = true;
        stateSetComponent=false;
    }

    /**
     * No branch in onTouchEvent handles this mode, so touches then go to super.onTouchEvent only.
     */
    public void activateSetComponent(){
        stateMoveBox=false;
        stateDeleteBox = false;
        stateNewBox = false;
        stateSetComponent=true;
    }

    /**
     * Does not call invalidate, so the image changes on the next draw. If the first draw has not
     * happened yet, the bitmap is still density-scaled then; otherwise it is drawn at its own
     * size.
     */
    public void setBackground(Bitmap bitmap){
        actualWorkplaceImageBitmap=bitmap;

    }

}
