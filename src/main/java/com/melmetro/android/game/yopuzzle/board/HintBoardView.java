/*
 * A board mode in which pieces sit in grid cells and the player swaps two pieces that share an
 * edge. initPieces places every piece at its home cell and, for a new game, scrambles the grid
 * with random cell swaps. A touch down selects a piece, and lifting on a neighbouring piece swaps
 * the two, counts a move, re-renders dynamic shapes and checks for a win. The selection lives in
 * lastPiece, which drawContent reads to outline the piece and the cells it may swap with.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Piece;
import com.melmetro.android.game.yopuzzle.util.Dimens;

import java.util.Random;

public class HintBoardView extends BoardView {

    /**
     * Light green 3dp outline for the cross of cells the selected piece may swap with; it is also
     * passed to the debug overlay.
     */
    private Paint gridPaint;
    /**
     * Amber 3dp outline drawn around the selected piece itself.
     */
    private Paint selectPaint;

    public HintBoardView(Context context, Handler handler){
        super(context, handler);
        layoutMode = 4;
        paused = false;

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(Dimens.dp(3));
        gridPaint.setColor(0xffccffcc);

        selectPaint = new Paint();
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeWidth(Dimens.dp(3));
        selectPaint.setColor(0xffffcc00);
    }

    /**
     * Draws each piece bitmap at its left/top corner in list order, so later pieces paint over
     * earlier ones.
     */
    private void drawPieces(Canvas canvas, Paint paint){
        int size = grid.pieces.size();
        Piece piece;
        // draw puzzles
        for(int i=0; i < size; i++){
            piece = grid.pieces.get(i);
            canvas.drawBitmap(piece.bitmap, piece.left, piece.top, null);
        }
    }

    /**
     * Outlines a plus shape over the selected cell and its up to four edge neighbours, which are
     * the only cells isAdjacent accepts. Each arm grows by one cell only where that neighbour
     * exists. For a piece in column 0 of a 4-column board, x1 stays at left and x2 grows by one
     * width, so the horizontal bar spans two cells. The selected cell is drawn last so its amber
     * border sits over the green.
     */
    private void drawHighlight(Piece piece, Canvas canvas){
        float x0 = piece.left;
        float y0 = piece.top;

        float x1 = piece.left;
        if (piece.column > 0){
            x1 -= piece.width;
        }

        float x2 = piece.left + piece.width;
        if (piece.column < config.cols - 1){
            x2 += piece.width;
        }

        float y1 = piece.top;
        if (piece.row > 0){
            y1 -= piece.height;
        }

        float y2 = piece.top + piece.height;
        if (piece.row < config.rows - 1){
            y2 += piece.height;
        }

        // Horizontal bar across the piece's row first, then vertical bar along its column.
        canvas.drawRect(x1, y0, x2, y0 + piece.height, gridPaint);
        canvas.drawRect(x0, y1, x0 + piece.width, y2, gridPaint);

        canvas.drawRect(piece.left, piece.top, piece.left + piece.width, piece.top + piece.height, selectPaint);
    }

    /**
     * Manhattan distance of exactly 1: (2,3) and (2,4) are adjacent, while (2,3) and (3,4) give 2
     * and are not; the same piece gives 0.
     */
    private boolean isAdjacent(Piece p1, Piece p2){
        return Math.abs(p1.row - p2.row) + Math.abs(p1.column - p2.column) == 1;
    }

    @Override
    public void initPieces(int viewWidth, int viewHeight) {
        // After the base setup, every piece is put at its home cell offset by the board margins,
        // so screen position matches grid cell before any shuffle.
        super.initPieces(viewWidth, viewHeight);

        int size = grid.pieces.size();
        for(int i=0; i < size; i++){
            grid.pieces.get(i).moveHome(marginX, marginY);
        }

        // A restored game keeps its saved arrangement; only a new game is shuffled.
        if(!restored){
            // set puzzles positions randomly
            Random ran = new Random();
            // The swap count scales with the piece count: 16 pieces give (int)52.96 = 52 random
            // swaps.
            int limit = (int)(size * 3.31f);
            int x, y, tx, ty;

            for(int i=0; i < limit; i++){
                tx = ty = 0;
                x = y = 0;
                // All four coordinates are redrawn until the two cells differ, so no swap pairs a
                // cell with itself.
                while(x == tx && y == ty){
                    x = ran.nextInt(grid.rows);
                    tx = ran.nextInt(grid.rows);
                    y = ran.nextInt(grid.cols);
                    ty = ran.nextInt(grid.cols);
                }
                // cells is indexed [row][column], matching x drawn from rows and y from cols.
                Piece a = grid.cells[x][y];
                Piece b = grid.cells[tx][ty];
                grid.swap(a, b, false);
            }
        }

        // With dynamic shapes, outlines depend on the shuffled layout, so shapes are recomputed
        // and every bitmap is re-rendered in the configured style.
        if(settings.dynamicShapes){
            grid.updateShapes();
            pieceFactory.renderAll(grid.pieces, config.style);
        }

        set_draw_grid(null);
    }

    @Override
    public void drawContent(Canvas canvas) {
        if(grid.pieces != null){
            drawPieces(canvas, null);

            // lastPiece is kept from the touch down until a swap or a cancelling touch clears it.
            if(lastPiece != null){
                drawHighlight(lastPiece, canvas);
            }

            if(useCustomShape){
                drawDebugOverlay(canvas, gridPaint, grid.pieces);
            }
        }
    }

    @Override
    public boolean handleTouch(MotionEvent event, int action, float mx, float my) {

        // Touches the base class consumes are skipped here; the method still returns true either
        // way.
        if(!super.handleTouch(event, action, mx, my)){
            Piece p = null ;
            switch (action) {
                // A touch down on a visible piece selects it only when nothing is selected yet.
                // Touching another piece while one is selected keeps the first selection, and
                // touching empty space, a hidden piece or the selected piece again clears it.
                case MotionEvent.ACTION_DOWN: {
                    p = grid.pieceAt(mx, my);
                    if(p != null && p.visible && p != lastPiece){
                        if(lastPiece == null){
                            lastPiece = p;
                        }
                    } else {
                        lastPiece = null;
                    }
                    break;
                }
                // A swap needs a selection and a release over another visible piece next to it.
                // Tapping A selects it, since lifting on A changes nothing; pressing and lifting
                // on neighbour B then swaps A and B. Lifting off every piece clears the selection.
                case MotionEvent.ACTION_UP: {
                    p = grid.pieceAt(mx, my);
                    if(p != null && p.visible && lastPiece != null){
                        if(p != lastPiece){
                            if(isAdjacent(lastPiece, p)){
                                incrementMoves();

                                grid.swap(lastPiece, p, false);

                                lastPiece = null;

                                if(settings.dynamicShapes){
                                    grid.updateShapes();
                                    pieceFactory.renderAll(grid.pieces, config.style);
                                }

                                // The controller hears of the swap before the completion check, so
                                // onWin follows the swap notification.
                                controller.onPiecesSwapped();
                                if(grid.isComplete()){
                                    onWin();
                                }
                            } else {
                                // A target that is not a neighbour drops the selection and reports
                                // the rejected swap.
                                lastPiece = null;
                                controller.onInvalidSwap();
                            }
                        }
                    } else {
                        lastPiece = null;
                    }

                    break;
                }
            } // end_switch
            // Redraw after every action handled here so the highlight follows the selection.
            postInvalidate();
        }
        return true;
    }
}
