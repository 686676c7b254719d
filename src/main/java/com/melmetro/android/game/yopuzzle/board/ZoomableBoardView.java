/*
 * Draws a jigsaw board that may be larger than the screen, letting the player drag pieces, pan the
 * board and pinch to zoom, with an optional tray that holds loose pieces. Touch events come
 * through handleTouch, which gives the superclass the first chance, then routes down, up and move
 * to piece selection, the tray, release handling (tray drop, tap rotation, joining, win), or drag,
 * pan and pinch. Zoom and pan share state: applyZoom recomputes the scaled size, pan limits and
 * overview rectangles, and panBy clamps the pan and shifts the grid and mini-map together.
 * initSize sets largeBoard and, for large boards, the bounds that applyZoom scales. The held piece
 * lives in lastPiece; it is drawn last and cleared on release or when a pinch starts.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Bitmap;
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

import java.util.List;

/** Bitmap puzzle view for larger boards with zoom and scroll. */
public class ZoomableBoardView extends BoardView
{
    /**
     * Starts finished, paused and dirty, sets up the shadow, selection and outline paints, and
     * builds the tray whose listener hands a taken piece back to the board.
     */
    public ZoomableBoardView( Context context, Handler mainHandler ) {
        super( context, mainHandler );
        layoutMode = 6;

        finished = true;
        paused = true;
        dirty = true;

        this.shadowPaint.setAntiAlias( false );
        this.shadowPaint.setColorFilter( get_shadow_color_filter() );
        this.shadowOffset = Dimens.dp( 6 );

        this.selectionPaint.setColor( -com.facebook.ads.R.attr.drawerArrowStyle );
        this.selectionPaint.setStrokeWidth( Dimens.dp( 10 ) );
        this.selectionPaint.setStyle( Paint.Style.STROKE );
        this.selectionPaint.setAntiAlias( false );

        this.outlinePaint.setColor( 0x80FFFFFF );  // semi-transparent white
        this.outlinePaint.setStrokeWidth( Dimens.dp( 2 ) );
        this.outlinePaint.setStyle( Paint.Style.STROKE );
        this.outlinePaint.setAntiAlias( false );

        // The tray needs the grid, so it is built after super() has run.
        this.tray = createLayout( this.grid );
        // A piece taken from the tray moves to the touch point and gets state 0, since state 1
        // marks tray pieces elsewhere. It is then raised and becomes the held piece, so later move
        // events drag it.
        this.tray.setDragListener( new BoardLayout.DragListener()
        {
            @Override
            public void onPieceTaken( Piece p, float winX, float winY ) {
                p.moveTo( winX, winY );
                p.state = 0;
                grid.bringToFront( p );
                lastPiece = p;
                startDrag( lastPiece, winX, winY );
            }
        } );
    }

    /**
     * Set while one finger pans a large board with no piece held. Together with pinching, it makes
     * drawContent show the overview outlines.
     */
    private boolean panning = false;
    private boolean pinching = false;
    /**
     * Fixed overview rectangle at the top centre, a fifth of the view on each axis, standing for
     * the whole board. miniMap is the visible part inside it and is moved by panBy.
     */
    private RectF viewport = new RectF();
    private RectF miniMap = new RectF();
    private Paint selectionPaint = new Paint();
    private Paint outlinePaint = new Paint();
    private boolean hintMode = false;

    private Paint shadowPaint = new Paint();
    private int shadowOffset;

    private long frameStartTime = 0;

    private long lastFrameTime = 0;

    private BoardLayout tray;

    /**
     * Current pan in pixels. Negative values mean the board is shifted left or up.
     */
    private float panX;
    private float panY;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Lowest pan allowed, viewWidth minus scaledWidth. For example, a 1000 px view with a 1300 px
     * scaled board gives -300.
     */
    private int minOffsetX;
    private int minOffsetY;
    private boolean removePlaced;
    private boolean showShadowDrag;
    private boolean trayEnabled;
    /**
     * Maps board pan to mini-map movement: 0.2 times viewWidth over scaledWidth.
     */
    private float scale;
    /**
     * Gap from the touch point to the piece position, captured at startDrag so the piece keeps its
     * grip point instead of jumping under the finger.
     */
    private float dragOffsetX;
    private float dragOffsetY;

    /**
     * zoomBase and pinchDistance are the zoom level and finger distance recorded when a pinch
     * starts. Each later pinch move is measured against them.
     */
    private float zoomLevel;
    private float zoomBase;
    private float pinchDistance;

    /**
     * True when cols or rows exceed 9. Only then are panning and two-finger pinch allowed.
     */
    private boolean largeBoard;

    /**
     * Start point and time of the current drag, used for tap detection. While panning they advance
     * on every move, so pan deltas stay incremental.
     */
    private float touchDownX;
    private float touchDownY;
    private long touchDownTime;
    private Bitmap cachedBitmap;

    /**
     * Adds the delta to the pan, clamps the target to minOffset..0 on each axis, then turns it
     * back into the delta actually applied. For example, panX -250, minOffsetX -300 and delta -100
     * give a target of -350, clamped to -300, so only -50 is applied. The lower clamp runs last,
     * so it wins when minOffset is positive.
     */
    private void panBy( float winX, float winY ) {
        winX = this.panX + winX;
        winY = this.panY + winY;

        if ( winX > 0 ) {
            winX = 0;
        }
        if ( winX < this.minOffsetX ) {
            winX = this.minOffsetX;
        }

        if ( winY > 0 ) {
            winY = 0;
        }
        if ( winY < this.minOffsetY ) {
            winY = this.minOffsetY;
        }

        winX = winX - this.panX;
        winY = winY - this.panY;

        // The grid is shifted by the same clamped delta, so its offset stays in step with panX and
        // panY.
        if ( winX != 0 || winY != 0 ) {
            this.panX += winX;
            this.panY += winY;
            this.grid.offset( winX, winY );
        }

        // Mini-map origin is the viewport corner shifted by -pan*scale. With scale 0.2*1000/1300 ≈
        // 0.154 and panX -300, it sits about 46 px right of viewport.left.
        winX = -this.panX * this.scale + this.viewport.left;
        winY = -this.panY * this.scale + this.viewport.top;
        this.miniMap.offsetTo( winX, winY );

        // The superclass receives the pan as positive pixels, truncated toward zero.
        this.setOffset(( int ) -this.panX, ( int ) -this.panY );
    }

    /**
     * Draws the child segments and then the piece bitmap, each at its own left and top. When
     * selected, the same bitmaps are first drawn shifted through the shadow paint, and the
     * translate is undone so later drawing is not offset.
     */
    private void drawPiece( Canvas canvas, Piece piece, boolean isSelected ) {
        int n = piece.getChildCount();

        if ( isSelected ) {
            canvas.translate( this.shadowOffset, this.shadowOffset );

            for ( int i = 0; i < n; i++ ) {
                Piece segment = piece.getChild( i );
                canvas.drawBitmap( segment.bitmap, segment.left, segment.top, this.shadowPaint );
            }

            canvas.drawBitmap( piece.bitmap, piece.left, piece.top, this.shadowPaint );
            canvas.translate( -this.shadowOffset, -this.shadowOffset );
        }

        for ( int i = 0; i < n; i++ ) {
            Piece segment = piece.getChild( i );
            canvas.drawBitmap( segment.bitmap, segment.left, segment.top, null );
        }

        canvas.drawBitmap( piece.bitmap, piece.left, piece.top, null );
    }

    /**
     * The grip offset is only updated for a real piece. A pan start passes null, so the old offset
     * is left alone.
     */
    private void startDrag( Piece p, float x, float y ) {
        this.touchDownX = x;
        this.touchDownY = y;
        this.touchDownTime = System.currentTimeMillis();

        if ( p != null ) {
            this.dragOffsetX = p.posX - x;
            this.dragOffsetY = p.posY - y;
        }
    }

    /**
     * The first two-finger move records a baseline and drops any held piece. Later moves set the
     * zoom from the distance ratio: with base 1.0 and start distance 200, a distance of 300 gives
     * 1.5, 400 gives 2.0 clamped to 1.6, and 50 gives 0.25 clamped to 0.77. A zero distance skips
     * the update.
     */
    private boolean handlePinch( float touchX1, float touchY1, float touchX2, float touchY2 ) {
        float maxZoom = 1.6f;
        float minZoom = 0.77f;
        float distance = GeometryUtil.distance( touchX1, touchY1, touchX2, touchY2 );

        if ( !this.pinching ) {
            this.lastPiece = null;
            this.pinching = true;
            this.panning = false;
            this.pinchDistance = distance;
            this.zoomBase = this.zoomLevel;
        } else if ( distance > 0 ) {
            float newLevel = ( distance / this.pinchDistance ) - 1 + this.zoomBase;

            if ( newLevel > maxZoom ) {
                newLevel = maxZoom;
            }

            if ( newLevel < minZoom ) {
                newLevel = minZoom;
            }

            applyZoom( newLevel );
        }
        return true;
    }

    /**
     * Recomputes the scaled board size, pan limits and overview rectangles for the new level. On
     * large boards it keeps the relative scroll position.
     */
    private void applyZoom( float newLevel ) {
        int scaledWidth = Math.round( bounds.right * newLevel );
        int scaledHeight = Math.round( bounds.bottom * newLevel );
        float newPanX = this.panX;
        float newPanY = this.panY;

        if ( this.largeBoard ) {
            // keep the relative scroll position across the zoom change
            float posx = this.panX / Math.max( 1, this.scaledWidth - viewWidth );
            newPanX = ( scaledWidth - viewWidth ) * posx;
            float posy = this.panY / Math.max( 1, this.scaledHeight - viewHeight );
            newPanY = ( scaledHeight - viewHeight ) * posy;
        }

        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        // The limits are set before the panBy calls below, so the new pan is clamped against the
        // new size.
        this.minOffsetX = viewWidth - scaledWidth;
        this.minOffsetY = viewHeight - scaledHeight;

        // Overview box is 20% of the view, centred horizontally at the top edge.
        float vpWidth = viewWidth * 0.2f;
        float vpHeight = viewHeight * 0.2f;
        float vpx = ( viewWidth - vpWidth ) / 2;
        this.viewport.set( vpx, 0, vpx + vpWidth, vpHeight );

        // The mini-map is the box scaled by the visible fraction of the board width. Both axes use
        // this width ratio.
        float ratio = ( float ) viewWidth / scaledWidth;
        vpWidth = vpWidth * ratio;
        vpHeight = vpHeight * ratio;
        this.miniMap.set( 0, 0, vpWidth, vpHeight );
        this.scale = ratio * 0.2f;

        // The grid is first returned to pan zero, then rescaled from the origin, then moved to the
        // new pan. Rescaling while offset would leave grid and panX out of step.
        this.panBy( -this.panX, -this.panY );
        this.grid.setScale( newLevel );

        this.panBy( newPanX, newPanY );
        this.setZoom( newLevel );
        this.zoomLevel = newLevel;
    }

    /**
     * Hit-tests at the current zoom level. A found piece is raised and a drag starts from the
     * touch point.
     */
    private boolean selectPieceAt( float touchX1, float touchY1 ) {
        this.lastPiece = this.grid.findPieceAt( touchX1, touchY1, this.zoomLevel, true, 0 );

        if ( this.lastPiece == null ) {
            return false;
        } else {
            this.grid.bringToFront( this.lastPiece );
            this.startDrag( this.lastPiece, touchX1, touchY1 );
            return true;
        }
    }

    private boolean releasePiece( float touchX1, float touchY1 ) {
        // Gesture flags are cleared first, so any lift ends a pan or pinch even when no piece is
        // held.
        this.panning = false;
        this.pinching = false;

        if ( this.lastPiece == null ) {
            return false;
        }

        // drop the piece back into the tray
        if ( this.trayEnabled && !this.lastPiece.isPlaced() && !this.tray.rejectsDrop( touchX1, touchY1 )
                && this.tray.dropPiece( this.lastPiece, touchX1, touchY1 ) ) {
            this.lastPiece.state = 1;
            this.lastPiece = null;
            return true;
        }

        boolean rotated = false;
        // A release counts as a tap only when rotation is enabled, the touch lasted at most 150
        // ms, and the finger moved under 32 px on each axis.
        if ( this.config.rotation != 0 ) {
            long deltaT = System.currentTimeMillis() - this.touchDownTime;
            float moveX = Math.abs( touchX1 - this.touchDownX );
            float moveY = Math.abs( touchY1 - this.touchDownY );

            // a short tap rotates the piece
            if ( deltaT <= 150 && moveX < 32.0f && moveY < 32.0f ) {
                rotated = true;
                // Angle steps 0, 90, 180, 270 and back, since 270 + 90 = 360 wraps to 0. The piece
                // is re-rendered in its new orientation.
                int angle = this.lastPiece.angle + 90;

                if ( angle > 270 ) {
                    angle = 0;
                }

                this.lastPiece.rotate( angle );
                this.pieceFactory.render( this.lastPiece, this.config.style );
                this.controller.onPieceRotated();
            }
        }

        // A non-null result counts as a join. When removePlaced is set, that returned piece, not
        // necessarily lastPiece, is removed from the list and locked.
        Piece piece = this.grid.tryJoin( this.lastPiece, this.config.snapDistance );
        if ( piece != null ) {
            if ( this.grid.isComplete() ) {
                // On completion the zoom resets and the last piece is unrotated and moved home
                // before the tray hides and the win fires.
                this.resetZoom();

                if ( this.lastPiece.angle != 0 ) {
                    this.lastPiece.rotate( 0 );
                    this.pieceFactory.render( this.lastPiece, this.config.style );
                }

                this.lastPiece.moveHome( marginX, marginY );
                this.tray.setShown( false );
                this.onWin();
            }

            if ( this.removePlaced ) {
                this.grid.pieces.remove( piece );
                this.grid.lockPiece( piece );
            }
            this.controller.onPieceJoined();
        } else if ( this.removePlaced ) {
            if ( this.lastPiece.isPlaced() ) {
                this.grid.pieces.remove( this.lastPiece );
                this.grid.lockPiece( this.lastPiece );
            }
        }

        // A tap that rotates does not count as a move.
        if ( !rotated ) {
            this.incrementMoves();
        }

        this.lastPiece = null;
        return true;
    }

    /**
     * Clears pinching, so lifting back to one finger ends a pinch and the next two-finger move
     * records a fresh baseline. A held piece follows the finger plus its grip offset. Otherwise a
     * pan moves by the rounded distance since the last point, which then becomes the new start.
     */
    private boolean dragPieceOrPan( float touchX1, float touchY1 ) {
        this.pinching = false;

        if ( this.lastPiece != null ) {
            touchX1 += this.dragOffsetX;
            touchY1 += this.dragOffsetY;
            this.lastPiece.moveTo( touchX1, touchY1 );
        } else if ( this.panning ) {
            this.panBy( Math.round( touchX1 - this.touchDownX ),
                    Math.round( touchY1 - this.touchDownY ));
            this.touchDownX = touchX1;
            this.touchDownY = touchY1;
        }

        return true;
    }

    /**
     * Pan is zeroed before applyZoom, so the relative scroll it keeps works out to zero.
     */
    private void resetZoom() {
        this.zoomLevel = 1;
        this.panX = 0;
        this.panY = 0;
        this.applyZoom( this.zoomLevel );
    }

    @Override
    protected int animateTray( long time ) {
        // With the tray off, nothing is animated and 0 is returned.
        return this.trayEnabled ? this.tray.animate( time ) : 0;
    }

    /**
     * Returns to zoom 1 and pan zero so the base shuffle lays pieces out on an unscrolled board.
     */
    @Override
    public void animateShuffle() {
        this.grid.refresh();

        if ( this.zoomLevel != 1.0f ) {
            this.applyZoom( 1.0f );
        }

        this.panBy( -this.panX, -this.panY );
        super.animateShuffle();
    }

    @Override
    public void initPieces( int screenWidth, int screenHeight ) {
        // The base class receives the board bounds, not the screen size passed in, so the
        // arguments are ignored.
        super.initPieces( this.bounds.right, this.bounds.bottom );
        this.resetZoom();

        this.removePlaced = this.settings.removePlaced;
        this.showShadowDrag = this.settings.showShadow;
        this.trayEnabled = this.settings.useTray;

        // On a restored game only pieces saved with state 1 go back into the tray. On a new game
        // every piece starts in the tray.
        if ( this.restored ) {
            this.grid.refresh();
        }

        if ( this.trayEnabled ) {
            this.tray.clear();
            List<Piece> pieces = this.grid.pieces;
            int n = pieces.size();

            for ( int i = 0; i < n; i++ ) {
                Piece piece = pieces.get( i );
                piece.visible = true;

                if ( this.restored ) {
                    if ( piece.state == 1 ) {
                        this.tray.addPiece( piece, false );
                    }
                } else {
                    piece.state = 1;
                    this.tray.addPiece( piece, false );
                }
            }
            this.tray.setShown( true );
        } else if ( this.restored ) {
            List<Piece> pieces = this.grid.pieces;
            int n = pieces.size();

            for ( int i = 0; i < n; i++ ) {
                Piece piece = pieces.get( i );
                piece.visible = true;
                piece.state = 0;
            }
        }
    }

    /**
     * The visible count includes tray and off-screen pieces, since it is taken before the state
     * and bounds checks.
     */
    @Override
    void drawContent( Canvas canvas ) {
        List<Piece> pieces = this.grid.pieces;

        if ( pieces != null ) {
            int n = pieces.size();
            int visible = 0;

            // Tray pieces are drawn by the tray. Pieces fully outside the view are skipped.
            // The held piece is drawn last, on top, with a shadow when showShadowDrag is set.
            for ( int i = 0; i < n; i++ ) {
                Piece piece = pieces.get( i );
                if ( piece.visible ) {
                    visible++;

                    if ( piece.state != 1 ) {
                        // Culling compares piece edges with the view size. The held piece is
                        // skipped here because it is drawn last.
                        if ( !( piece.left > this.viewWidth || piece.top > this.viewHeight
                                || piece.right < 0 || piece.bottom < 0 || piece == this.lastPiece )) {
                            this.drawPiece( canvas, piece, false );
                        }
                    }
                }
            }

            if ( this.trayEnabled ) {
                this.tray.draw( canvas );
            }

            if ( this.lastPiece != null ) {
                this.drawPiece( canvas, this.lastPiece, this.showShadowDrag );
            }

            // Hint mode switches itself off once fewer than two visible pieces remain, then
            // refreshes the grid and posts message 3.
            if ( this.hintMode && visible < 2 ) {
                this.toggleHintMode();
                this.grid.refresh();
                this.notifyMessage( 3 );
            }

            // The overview outlines appear only during a pan or pinch.
            if ( this.panning || this.pinching ) {
                canvas.drawRect( this.viewport, this.outlinePaint );
                canvas.drawRect( this.miniMap, this.outlinePaint );
            }
        }
    }

    @Override
    public void getBoardSize( Point point ) {
        if ( this.largeBoard ) {
            // A large board reports 95% of its bounds as its size.
            point.x = ( int )( this.bounds.right * 0.95 );
            point.y = ( int )( this.bounds.bottom * 0.95 );
        } else {
            super.getBoardSize( point );
        }
    }

    /**
     * When the superclass consumes the event, it returns true here without redrawing. On down,
     * this tries a piece, then the tray, then starts a pan on large boards only. Up goes to the
     * tray if it is touched, otherwise to release handling.
     */
    @Override
    public boolean handleTouch( MotionEvent ev, int action, float touchX1, float touchY1 ) {
        boolean move = true;

        if ( !super.handleTouch( ev, action, touchX1, touchY1 ) ) {
            move = false;

            switch ( action ) {
                case MotionEvent.ACTION_DOWN: {
                    move = this.selectPieceAt( touchX1, touchY1 );

                    if ( this.trayEnabled && !move ) {
                        move = this.tray.onTouchDown( touchX1, touchY1 );
                    }

                    if ( !move && this.largeBoard ) {
                        this.panning = true;
                        this.startDrag( this.lastPiece, touchX1, touchY1 );
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if ( this.trayEnabled && this.tray.isTouching() ) {
                        move = this.tray.onTouchUp( touchX1, touchY1 );
                    }

                    if ( !move ) {
                        move = this.releasePiece( touchX1, touchY1 );
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if ( this.trayEnabled && this.tray.isTouching() ) {
                        move = this.tray.onTouchMove( touchX1, touchY1 );
                    }

                    if ( !move ) {
                        // Pinch runs only on large boards with exactly two pointers. The second
                        // pointer is read at index 1, while the first uses the coordinates passed
                        // in.
                        int pointerCount = this.largeBoard ? ev.getPointerCount() : 1;

                        if ( pointerCount == 2 ) {
                            move = this.handlePinch( touchX1, touchY1, ev.getX(1), ev.getY(1));
                        } else {
                            move = this.dragPieceOrPan( touchX1, touchY1 );
                        }
                    }
                    break;
                }
            }

            if ( move ) {
                this.postInvalidate();
            }
        }
        return move;
    }

    /**
     * A large board is laid out at 1.3 times the view, so a 1080×1920 view gives 1404×2496 bounds.
     */
    @Override
    public void initSize() {
        super.initSize();

        this.largeBoard = false;
        if ( this.config.cols > 9 || this.config.rows > 9 ) {
            this.largeBoard = true;
        }

        if ( this.largeBoard ) {
            int boardWidth = Math.round( this.viewWidth * 1.3f );
            int boardHeight = Math.round( this.viewHeight * 1.3f );
            this.bounds.set( 0, 0, boardWidth, boardHeight );
        }
    }

    /**
     * Every piece is made visible, then, when hint mode turns on, the pieces shouldShow rejects
     * are hidden. The tray gets the same mode.
     */
    @Override
    public boolean toggleHintMode() {
        this.hintMode = !this.hintMode;
        List<Piece> pieces = this.grid.pieces;
        int n = pieces.size();

        for ( int i = 0; i < n; i++ ) {
            Piece piece = pieces.get( i );
            piece.visible = true;

            if ( this.hintMode ) {
                if ( !this.grid.shouldShow( piece )) {
                    piece.visible = false;
                }
            }
        }

        this.tray.setHintMode( this.hintMode );
        this.postInvalidate();
        return this.hintMode;
    }

    /**
     * Re-reads the settings. Turning the tray on moves every unplaced piece into it. Turning it
     * off returns tray pieces to state 0 and reshuffles them onto the board. Small boards also
     * reset zoom.
     */
    @Override
    public void onReset() {
        this.showShadowDrag = this.settings.showShadow;
        this.removePlaced = this.settings.removePlaced;

        if ( this.removePlaced ) {
            this.grid.refresh();
        }

        if ( this.trayEnabled != this.settings.useTray ) {
            this.trayEnabled = this.settings.useTray;
            this.tray.clear();

            if ( this.trayEnabled ) {
                List<Piece> pieces = this.grid.pieces;
                int n = pieces.size();

                for ( int i = 0; i < n; i++ ) {
                    Piece piece = pieces.get( i );

                    if ( !piece.isPlaced() ) {
                        piece.state = 1;
                        this.tray.addPiece( piece, false );
                    }
                }

                this.tray.setShown( true );
                this.tray.setHintMode( this.hintMode );
            } else {
                List<Piece> pieces = this.grid.pieces;
                int n = pieces.size();

                for ( int i = 0; i < n; i++ ) {
                    Piece piece = pieces.get( i );

                    if ( piece.state == 1 ) {
                        piece.state = 0;
                    }
                }

                this.animateShuffle();
            }
        }

        if ( !this.largeBoard ) {
            this.resetZoom();
        }
        this.postInvalidate();
    }

    /**
     * Frees this view's own resources before the superclass releases its own.
     */
    @Override
    public void releaseBitmaps()
    {
        if (this.tray != null)
        {
            this.tray.release();
            // Nulling the tray means a repeat call does not release it twice.
            this.tray = null;
        }

        if (this.cachedBitmap != null)
        {
            this.cachedBitmap.recycle();
            this.cachedBitmap = null;
        }

        super.releaseBitmaps();
    }

}
