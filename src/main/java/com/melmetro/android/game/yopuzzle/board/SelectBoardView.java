/*
 * A board mode in which any two pieces can trade places, with no adjacency rule. Pieces start in
 * their home cells, and a new game is scrambled by random cell swaps while a restored one keeps
 * its layout. One touch selects a piece and lifting on another swaps them. Each swap counts a
 * move, refreshes dynamic shapes, notifies the controller and checks for a win. The selection
 * lives in lastPiece, which drawContent frames.
 */
package com.melmetro.android.game.yopuzzle.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.melmetro.android.game.yopuzzle.Piece;

import java.util.Random;

public class SelectBoardView extends BoardView {

    private Paint selectPaint;

    public SelectBoardView(Context context, Handler handler){
        super(context, handler);
        layoutMode = 3;
        paused = false;

        // Colour, width and style are set on each draw in drawContent.
        selectPaint = new Paint();
    }

    private void drawPieces(Canvas canvas, Paint paint){
        int size = grid.pieces.size();
        Piece piece;
        // draw puzzles
        for(int i=0; i < size; i++){
            piece = grid.pieces.get(i);
            canvas.drawBitmap(piece.bitmap, piece.left, piece.top, null);
        }
    }

    @Override
    public void initPieces(int viewWidth, int viewHeight) {
        super.initPieces(viewWidth, viewHeight);

        // Every piece starts at its home cell offset by the board margins.
        int size = grid.pieces.size();
        for(int i=0; i < size; i++){
            grid.pieces.get(i).moveHome(marginX, marginY);
        }

        if(!restored){
            // set puzzles positions randomly
            Random ran = new Random();
            // About 3.31 swaps per piece: 25 pieces give (int)82.75 = 82 swaps. Each swap picks
            // two distinct cells, retrying until they differ.
            int limit = (int)(size * 3.31f);
            int x, y, tx, ty;

            for(int i=0; i < limit; i++){
                tx = ty = 0;
                x = y = 0;
                while(x == tx && y == ty){
                    x = ran.nextInt(grid.rows);
                    tx = ran.nextInt(grid.rows);
                    y = ran.nextInt(grid.cols);
                    ty = ran.nextInt(grid.cols);
                }
                Piece a = grid.cells[x][y];
                Piece b = grid.cells[tx][ty];
                grid.swap(a, b, false);
            }
        }

        // After the shuffle, dynamic shapes are recomputed and all bitmaps are re-rendered.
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

            // Translucent amber 5px frame around the selected piece, drawn after all bitmaps so no
            // piece covers it.
            if(lastPiece != null){
                selectPaint.setColor(0xc0ffcc00);
                selectPaint.setStrokeWidth(5);
                selectPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(lastPiece.left, lastPiece.top, lastPiece.left + lastPiece.width, lastPiece.top + lastPiece.height,
                        selectPaint);
            }

            if(useCustomShape){
                drawDebugOverlay(canvas, selectPaint, grid.pieces);
            }
        }
    }

    @Override
    public boolean handleTouch(MotionEvent event, int action, float mx, float my) {
        if(!super.handleTouch(event, action, mx, my)){
            Piece p = null ;
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    p = grid.pieceAt(mx, my);
                    // A touch down selects a visible piece only if nothing is selected. Another
                    // piece keeps the current selection, while empty space, a hidden piece or the
                    // selected piece clears it.
                    if(p != null && p.visible && p != lastPiece){
                        if(lastPiece == null){
                            lastPiece = p;
                        }
                    } else {
                        lastPiece = null;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    p = grid.pieceAt(mx, my);
                    // With no neighbour test, any other visible piece under the finger is swapped
                    // with the selection. Lifting on the selected piece itself, or with nothing
                    // selected, changes nothing, and lifting off every piece clears the selection.
                    if(p != null && p.visible){
                        if(p != lastPiece && lastPiece != null){
                            incrementMoves();

                            grid.swap(lastPiece, p, false);

                            lastPiece = null;

                            if(settings.dynamicShapes){
                                grid.updateShapes();
                                pieceFactory.renderAll(grid.pieces, config.style);
                            }

                            // The swap notification precedes the completion check.
                            controller.onPiecesSwapped();
                            if(grid.isComplete()){
                                onWin();
                            }
                        }
                    } else {
                        lastPiece = null;
                    }

                    break;
                }
            } // end_switch
            postInvalidate();
        }
        return true;
    }

}
