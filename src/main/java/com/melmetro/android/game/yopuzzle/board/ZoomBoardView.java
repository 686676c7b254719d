/*
 * A free-placement board: pieces are dragged anywhere and snap into their home cell when dropped
 * close enough, and with the tray setting they start in a BoardLayout tray from which they are
 * dragged out. Boards with more than nine rows or columns get a larger area that one finger pans
 * and two fingers zoom. panX, panY and zoomLevel are shared by clampPan, applyZoom and
 * snapPieceToGrid, which maps screen positions back to the board. Touches go to the tray first,
 * then to press, drag or pinch, and release. A release rotates on a quick tap, snaps, and wins
 * once every piece has state 2.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.ui.BoardLayout;
import com.melmetro.android.game.yopuzzle.util.Dimens;
import com.melmetro.android.game.yopuzzle.util.GeometryUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Piece states: 0 on the board, 1 in the hint tray, 2 placed.
 */
public class ZoomBoardView extends BoardView {

    /**
     * The navigator frame takes 20% of the view's width and height, centred at the top; the same
     * factor maps board pan onto the frame.
     */
    private static final float FRAME_SCALE = 0.2f;
    /**
     * A release within 16 px of the touch-down point on both axes and within 150 ms is a tap,
     * which rotates the piece when rotation is on.
     */
    private static final int CONTENT_TAP_TOLERANCE = 16;
    private static final int CONTENT_TAP_TIME = 150;

    /**
     * Finger spacing and zoom captured when a pinch starts; later zoom is measured against them.
     */
    private float pinchStartDistance;
    private float zoomAtPinchStart;
    /**
     * Frame pixels per board pixel, used to mirror the pan in miniViewRect.
     */
    private float baseScale;
    /**
     * Board scroll offset, kept by clampPan between the minimum pan and 0; more negative values
     * shift the board left or up.
     */
    private float panX;
    private float panY;

    /**
     * View size minus the scaled board size, the most negative pan clampPan allows.
     */
    private int minPanX;
    private int minPanY;

    private boolean largeBoard;

    private boolean panning = false;
    private boolean pinching = false;

    /**
     * boardViewRect is the navigator frame standing for the whole board; miniViewRect is the box
     * inside it marking the visible part.
     */
    private RectF boardViewRect = new RectF();
    private RectF miniViewRect = new RectF();

    /**
     * Touch-down point and time, for tap detection and pan deltas; the piece offsets keep the grab
     * point under the finger while dragging.
     */
    private float touchDownX, touchDownY;
    private long touchDownTime;
    private float pieceOffsetX, pieceOffsetY;

    private boolean showShadowDrag; // 显示手动拖动时阴影

    private Paint dragShadowPaint = new Paint();
    private Paint frameBorderPaint = new Paint();

    /**
     * The dragged piece is drawn a second time, shifted by 6dp and coloured through the shadow
     * filter, beneath itself.
     */
    private int mShadowOffset;
    private Paint mShadowColorPaint = new Paint();

    private float zoomLevel;

    /**
     * While on, unplaced pieces that grid.shouldShow rejects are hidden.
     */
    private boolean showHints = false;

    private boolean trayEnabled;
    private BoardLayout tray;

    // area of board
    private int boardPixelWidth;
    /**
     * Scaled board size from the last applyZoom, needed to turn the old pan into a fraction of the
     * old scrollable range.
     */
    private int boardPixelHeight;

    private long lastDragTime = 0L;

    private long lastHintTime = 0;

    public ZoomBoardView(Context context, Handler handler){
        super(context, handler);
        layoutMode = 1;
        finished = true;
        paused = true;
        dirty = true;

        mShadowColorPaint.setAntiAlias(false);

        mShadowColorPaint.setColorFilter(get_shadow_color_filter());

        mShadowOffset = Dimens.dp(6);

        dragShadowPaint.setColor(-com.facebook.ads.R.attr.drawerArrowStyle);
        dragShadowPaint.setStrokeWidth(Dimens.dp(10));
        dragShadowPaint.setStyle(Paint.Style.STROKE);
        dragShadowPaint.setAntiAlias(false);

        frameBorderPaint.setColor(0x80ffffff);
        frameBorderPaint.setStrokeWidth(Dimens.dp(2));
        frameBorderPaint.setStyle(Paint.Style.STROKE);
        frameBorderPaint.setAntiAlias(false);

        tray = createLayout(grid);
        // A piece taken out of the tray becomes a board piece under the finger: state 0, raised to
        // the front and made lastPiece, with the touch start recorded so the drag keeps its
        // offset.
        tray.setDragListener(new BoardLayout.DragListener() {
            @Override
            public void onPieceTaken(Piece piece, float offsetX, float offsetY) {
                piece.moveTo(offsetX, offsetY);
                piece.state = 0;
                grid.bringToFront(piece);

                lastPiece = piece;
                setTouchStart(lastPiece, offsetX, offsetY);
            }
        });
    }

    /**
     * A piece is home when its position minus its home offset equals the board origin on screen,
     * margin times zoom plus pan. If both errors are within tolerance it is moved exactly there
     * and returned; otherwise null. With zoom 1, margin 20 and pan -100 the origin is -80, so a
     * piece with home 300 at x 225 has error 5. Rotated pieces never snap.
     */
    private Piece snapPieceToGrid(Piece piece, int tolerance){
        if (piece.angle != 0){
            return null;
        }

        float originX = marginX * zoomLevel + panX;
        float originY = marginY * zoomLevel + panY;
        float absdx = Math.abs((piece.posX - piece.homeX) - originX);
        float absdy = Math.abs((piece.posY - piece.homeY) - originY);

        if (absdx <= tolerance && absdy <= tolerance){
            piece.moveTo(piece.homeX + originX, piece.homeY + originY);
            return piece;
        }
        return null;
    }

    /**
     * Adds the delta to the pan, clamps it to the range from the minimum pan to 0, and moves every
     * piece by only the part actually applied, so pieces stay aligned with the board. With panX
     * -50, minPanX -200 and dx -180, the pan stops at -200 and pieces move by -150.
     */
    private void clampPan(float dx, float dy){
        float newPanX = panX + dx;
        float newPanY = panY + dy;
        if (newPanX > 0){
            newPanX = 0;
        }
        if (newPanX < minPanX){
            newPanX = minPanX;
        }
        if (newPanY > 0){
            newPanY = 0;
        }
        if (newPanY < minPanY){
            newPanY = minPanY;
        }
        dx = newPanX - panX;
        dy = newPanY - panY;
        if (dx != 0 || dy != 0){
            panX += dx;
            panY += dy;
            grid.offset(dx, dy);
        }
        // Board pan maps onto the frame by baseScale: panX -200 with baseScale 0.15 puts the box
        // 30 px right of the frame's left edge.
        float pieceOffsetX = -panX * baseScale + boardViewRect.left;
        float pieceOffsetY = -panY * baseScale + boardViewRect.top;
        miniViewRect.offsetTo(pieceOffsetX, pieceOffsetY);

        setOffset((int)-panX, (int)-panY);
    }

    /**
     * Records where and when the touch began. For a piece it also stores the finger-to-piece
     * offset that handleDrag adds back; a null piece updates only the point and time, which
     * panning uses.
     */
    private void setTouchStart(Piece piece, float x, float y){
        touchDownX = x;
        touchDownY = y;
        touchDownTime = System.currentTimeMillis();
        if(piece != null){
            pieceOffsetX = piece.posX - touchDownX;
            pieceOffsetY = piece.posY - touchDownY;
        }
    }

    /**
     * The first two-finger move drops any held piece, switches from panning to pinching and
     * records the start spacing and zoom. Later moves add the relative change in spacing to the
     * start zoom: fingers going from 200 to 300 px apart at zoom 1.0 give 1.5, clamped to
     * 0.77–1.6.
     */
    private boolean handlePinch(float mx1, float my1, float mx2, float my2){
        final float MIN_ZOOM = 0.77F;
        final float MAX_ZOOM = 1.6F;

        float distance = GeometryUtil.distance(mx1, my1, mx2, my2);
        if(!pinching){
            lastPiece = null;

            pinching = true;
            panning = false;

            pinchStartDistance = distance;
            zoomAtPinchStart = zoomLevel;
        } else {
            if(distance > 0){
                float newZoom = distance / pinchStartDistance - 1.0f + zoomAtPinchStart;
                if (newZoom > MAX_ZOOM){
                    newZoom = MAX_ZOOM;
                }
                if (newZoom < MIN_ZOOM){
                    newZoom = MIN_ZOOM;
                }
                applyZoom(newZoom);
            }
        }
        return true;
    }

    /**
     * Scales the bounds by the new zoom and rebuilds the pan limits and navigator rectangles, then
     * re-pans. On a large board the old pan becomes a fraction of the old scrollable range and is
     * applied to the new range: pan -100 of a 400 px range becomes -150 when the range grows to
     * 600.
     */
    private void applyZoom(float desiredZoom){
        float oldPanX, oldPanY;
        int boardWidth = Math.round(bounds.right * desiredZoom);
        int boardHeight = Math.round(bounds.bottom * desiredZoom);

        oldPanX = this.panX;
        oldPanY = this.panY;

        if(largeBoard){
            // keep the same relative pan position on the resized board
            float pcX = oldPanX / Math.max(1, boardPixelWidth - viewWidth);
            oldPanX = (boardWidth - viewWidth) * pcX;
            float pcY = oldPanY / Math.max(1, boardPixelHeight - viewHeight);
            oldPanY = pcY * (boardHeight - viewHeight);
        }

        boardPixelWidth = boardWidth;
        boardPixelHeight = boardHeight;

        minPanX = viewWidth - boardPixelWidth;
        minPanY = viewHeight - boardPixelHeight;

        float controlWidth = viewWidth * FRAME_SCALE;
        float controlHeight = viewHeight * FRAME_SCALE;
        float controlLeft = (viewWidth - controlWidth) / 2;
        boardViewRect.set(controlLeft, 0, controlLeft + controlWidth, controlHeight);

        // View-to-board width ratio; a board twice the view's width gives a visible box half the
        // frame's size.
        float overallScale = (float)viewWidth / boardPixelWidth;
        miniViewRect.set(0, 0, controlWidth * overallScale, controlHeight * overallScale);

        baseScale = FRAME_SCALE * overallScale;

        // The pan returns to zero so grid.setScale works on an unshifted layout, then the
        // converted pan is reapplied through the clamp.
        clampPan(-this.panX, -this.panY);
        grid.setScale(desiredZoom);
        clampPan(oldPanX, oldPanY);
        setZoom(desiredZoom);
        this.zoomLevel = desiredZoom;
    }

    /**
     * A held piece follows the finger plus its grab offset. Otherwise, while panning, the board
     * shifts by the rounded movement since the last event and the reference point advances, so
     * each event applies only its own delta.
     */
    private boolean handleDrag(float x, float y) {
        pinching = false;
        if(lastPiece != null){
            lastPiece.moveTo(x + pieceOffsetX, y + pieceOffsetY);
        } else {
            if(panning){
                clampPan(Math.round(x - touchDownX), Math.round(y - touchDownY));
                touchDownX = x;
                touchDownY = y;
            }
        }
        return true;
    }

    /**
     * Picks the piece under the finger at the current zoom, skipping hint areas, then raises it
     * and records the grab offset. It returns false on empty space so the tray or panning can take
     * the touch.
     */
    private boolean handlePress(float x, float y){
        boolean handled = false;
        boolean skipHintAreas = true;
        lastPiece = grid.findPieceAt(x, y, zoomLevel, skipHintAreas, 0);
        if(lastPiece != null){
            handled = true;
            grid.bringToFront(lastPiece);

            setTouchStart(lastPiece, x, y);
        }

        return handled;
    }

    /**
     * With no held piece the release is unhandled, and a piece the tray accepts goes back with
     * state 1. Otherwise a quick tap turns it a quarter turn, wrapping 270 to 0, and re-renders
     * it; then it is tried for snapping. A snapped piece goes to the back with state 2 and ends
     * the game once all pieces are placed. Only releases that did not rotate count as a move.
     */
    private boolean handleRelease(float x, float y){
        boolean handled = true;
        panning = false;
        pinching = false;

        if(lastPiece == null){
            handled = false;
        } else if(trayEnabled
                && !tray.rejectsDrop(x, y)
                && tray.dropPiece(lastPiece, x, y)){
            lastPiece.state = 1;
            lastPiece = null;
        } else {
            boolean rotated = false;
            if(config.rotation != 0){
                long tm = System.currentTimeMillis() - touchDownTime;
                float zdx = Math.abs(x - touchDownX);
                float zdy = Math.abs(y - touchDownY);
                if(tm <= CONTENT_TAP_TIME
                        && zdx < CONTENT_TAP_TOLERANCE
                        && zdy < CONTENT_TAP_TOLERANCE){
                    rotated = true;
                    int angle = lastPiece.angle + 90;
                    if(angle > 270){
                        angle = 0;
                    }

                    controller.onPieceRotated();

                    lastPiece.rotate(angle);

                    pieceFactory.render(lastPiece, config.style);
                }
            }

            // Snapping runs after rotation, so a tap that turns a piece back to angle 0 can also
            // place it.
            Piece n = snapPieceToGrid(lastPiece, config.snapDistance);
            if(n != null){
                grid.sendToBack(lastPiece);
                n.state = 2;
                controller.onPiecePlaced();

                if(allPiecesPlaced()) {
                    tray.setShown(false);
                    onWin();
                }

                postInvalidate();
            }

            if(!rotated){
                incrementMoves();
            }
            lastPiece = null;
        }
        return handled;
    }

    /**
     * The pan is zeroed before applyZoom so the relative-pan conversion starts from the board
     * origin.
     */
    private void resetZoom(){
        zoomLevel = 1.0f;
        panX = 0;
        panY = 0;
        applyZoom(1.0f);
    }

    /**
     * all pieces are placed?
     */
    private boolean allPiecesPlaced(){
        // Only state 2 counts, so pieces in the tray or loose on the board keep the game going; an
        // empty list gives true.
        ArrayList<Piece> puzzles = grid.pieces;
        int size = puzzles.size();
        for(int i=0; i < size; i++){
            if(puzzles.get(i).state != 2){
                return false;
            }
        }
        return true;
    }


    @Override
    protected int animateTray(long msTime){
        if(trayEnabled){
            return tray.animate(msTime);
        }
        return 0;
    }

    @Override
    public void animateShuffle(){
        // Zoom returns to 1 and pan to zero before the base shuffle, so the shuffle works in
        // unshifted board coordinates.
        grid.refresh();
        if(this.zoomLevel != 1.0f){
            applyZoom(1.0f);
        }
        clampPan(-this.panX, -this.panY);
        super.animateShuffle();
    }

    @Override
    public void initPieces(int viewWidth, int viewHeight) {
        // After the base setup, zoom and pan are reset. With the tray on, a new game puts every
        // piece in it with state 1, while a restored game re-adds only pieces saved with state 1.
        super.initPieces(viewWidth, viewHeight);

        resetZoom();

        set_draw_grid(null);

        showShadowDrag = settings.showShadow;

        trayEnabled = settings.useTray;
        if(trayEnabled){
            tray.clear();
            int size = grid.pieces.size();
            for(int i=0; i < size; i++){
                Piece p = grid.pieces.get(i);

                if(restored){
                    if (p.state == 1){
                        tray.addPiece(p, false);
                    }
                } else {
                    p.state = 1;
                    tray.addPiece(p, false);
                }
            }
            tray.setShown(true);
        }

        // For a restored game, pieces saved as hidden are marked placed and shown. Placed pieces
        // go to their home cells, while the rest are raised to the front, and they are reset to
        // state 0 when the tray is off.
        if(restored){
            for(int i=0; i < grid.rows; i++){
                for (int ii = 0; ii < grid.cols; ii++) {
                    Piece p = grid.cells[i][ii];
                    if(!p.visible){
                        p.state = 2;
                        p.visible = true;
                    }

                    if (p.state == 2){
                        p.moveHome(marginX, marginY);
                    } else {
                        if (!trayEnabled){
                            p.state = 0;
                        }
                        grid.bringToFront(p);
                    }
                }
            }
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        int i;

        // Board pieces are drawn first, skipping tray pieces, the held piece and any piece wholly
        // outside the view; then the tray, then the held piece with its shadow so it is on top.
        if(grid.pieces != null){
            int count = grid.pieces.size();
            Piece p;
            int hintsLeft = 0;
            for(i=0; i < count; i++){
                p = grid.pieces.get(i);

                if(p.visible){
                    // Counts visible unplaced pieces while hints are on; when none remain, hint
                    // mode is switched off and a notification is sent.
                    if (showHints && p.state != 2) {
                        hintsLeft++;
                    }

                    if(p.state == 1
                            || p == lastPiece
                            || p.left > viewWidth
                            || p.top > viewHeight
                            || p.right < 0
                            || p.bottom < 0){
                        continue;
                    }

                    canvas.drawBitmap(p.bitmap, p.srcRect, p.dstRect, null);
                }
            }

            // ============ draw the tray if necessary ============
            if (trayEnabled){
                tray.draw(canvas);
            }

            if(lastPiece != null){
                if(showShadowDrag){
                    // Translating the canvas lets the shadow reuse dstRect; the translation is
                    // undone before the real piece is drawn.
                    canvas.translate(mShadowOffset, mShadowOffset);
                    canvas.drawBitmap(lastPiece.bitmap, lastPiece.srcRect, lastPiece.dstRect, mShadowColorPaint);
                    canvas.translate(-mShadowOffset, -mShadowOffset);
                }
                canvas.drawBitmap(lastPiece.bitmap, lastPiece.srcRect, lastPiece.dstRect, null);
            }

            // no shown piece is left to place: turn hints off again and notify
            if (showHints && hintsLeft < 1) {
                toggleHintMode();
                notifyMessage(3);
            }

            // The navigator frames are drawn only during panning or pinching.
            if(panning || pinching){
                canvas.drawRect(boardViewRect, frameBorderPaint);
                canvas.drawRect(miniViewRect, frameBorderPaint);
            }
        }
    }

    @Override
    public void getBoardSize(Point bounds) {
        // A large board asks for 95% of its enlarged bounds: 1000x1500 gives 950x1425.
        if(largeBoard){
            bounds.x = (int)(this.bounds.right * 0.95);
            bounds.y = (int)(this.bounds.bottom * 0.95);
        } else {
            super.getBoardSize(bounds);
        }
    }

    @Override
    public boolean handleTouch(MotionEvent event, int action, float mx, float my) {

        // On down, the piece under the finger comes first, then the tray, then panning on a large
        // board. On up, the tray decides only if it owns the touch and accepts the release;
        // otherwise handleRelease runs. On move, the tray drags first, else two pointers pinch
        // (large boards only) and one drags.
        boolean handled = super.handleTouch(event, action, mx, my);
        if(!handled){
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    handled = handlePress(mx, my);
                    if(trayEnabled && !handled){
                        handled = tray.onTouchDown(mx, my);
                    }

                    if(!handled){
                        if(largeBoard){
                            panning = true;
                            setTouchStart(lastPiece, mx, my);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // The assignment inside the condition keeps the tray's result when it handles
                    // the release.
                    if(!trayEnabled || !tray.isTouching() || !(handled = tray.onTouchUp(mx, my))){
                        handled = handleRelease(mx, my);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if(trayEnabled && tray.isTouching()){
                        handled = tray.onTouchMove(mx, my);
                    }

                    if(!handled){
                        int pointerCount = 1;
                        if(largeBoard){
                            pointerCount = event.getPointerCount();
                        }

                        if (pointerCount == 2) {
                            handled = handlePinch(mx, my, event.getX(1), event.getY(1));
                        } else {
                            handled = handleDrag(mx, my);
                        }
                    }
                    break;
                }
            } // end_switch
            // Redraw only when something reacted to the touch.
            if(handled){
                postInvalidate();
            }
        }
        return handled;
    }

    @Override
    public void initSize() {
        // A board over nine rows or columns gets bounds 1.3 times the view: a 1080x1920 view gives
        // 1404x2496.
        super.initSize();

        largeBoard = false;
        if(config.rows > 9 || config.cols > 9){
            largeBoard = true;
        }

        if(largeBoard){
            final float SCALE = 1.3f;
            int width = Math.round(viewWidth * SCALE);
            int height = Math.round(viewHeight * SCALE);
            bounds.set(0, 0, width, height);
        }

    }

    @Override
    public JSONObject toJson(){
        // Every piece is made visible before saving, so hint-mode hiding is not stored, and pieces
        // stay visible afterwards.
        int count = grid.pieces.size();
        for(int i=0; i < count; i++){
            grid.pieces.get(i).visible = true;
        }
        return super.toJson();
    }

    @Override
    public boolean toggleHintMode(){
        // Flips hint mode and first makes every piece visible; when turning on, unplaced pieces
        // that grid.shouldShow rejects are hidden, while placed pieces stay shown. Returns the new
        // mode.
        showHints = !showHints;

        int size = grid.pieces.size();
        Piece p = null;
        for(int i=0; i < size; i++){
            p = grid.pieces.get(i);

            p.visible = true;
            if(p.state != 2 && showHints){
                if(!grid.shouldShow(p)){
                    p.visible = false;
                }
            }
        }

        tray.setHintMode(showHints);
        postInvalidate();

        return showHints;
    }

    @Override
    public void onReset() {
        // Pieces move only when the tray setting changed. Turning the tray on sends unplaced
        // pieces to it with state 1, and turning it off puts tray pieces on the board with state 0
        // and shuffles them. Small boards also get zoom and pan reset.
        showShadowDrag = settings.showShadow;

        if(trayEnabled != settings.useTray){
            trayEnabled = settings.useTray;
            tray.clear();
            if(trayEnabled){
                int size = grid.pieces.size();
                for(int i=0; i < size; i++){
                    Piece p = grid.pieces.get(i);
                    if(p.state == 2){
                        continue;
                    }
                    p.state = 1;
                    tray.addPiece(p, false);
                }
                tray.setShown(true);

                tray.setHintMode(showHints);
            } else {
                int size = grid.pieces.size();
                for(int i=0; i < size; i++){
                    Piece p = grid.pieces.get(i);
                    if(p.state == 1){
                        p.state = 0;
                    }
                }
                animateShuffle();
            }
        }
        if(!largeBoard){
            resetZoom();
        }
        postInvalidate();
    }

    @Override
    public void releaseBitmaps() {
        // The tray's resources are freed and its reference cleared before the base class frees its
        // own.
        if(tray != null){
            tray.release();
            tray = null;
        }

        super.releaseBitmaps();
    }
}
