package com.melmetro.android.game.yopuzzle;

import com.melmetro.android.game.yopuzzle.util.Dimens;

import org.json.JSONArray;
import org.json.JSONObject;

/** The settings of one game: the cut, the background and, for a saved game, its pieces. */
public class GameConfig
{
	public int rows = 4;
	public int cols = 4;
	public int shape = 2;
	public int style = 1;
	public int distortion = 0;
	// 1 deals the pieces turned
	public int rotation = 0;
	// 0..9, the index of the board's background
	public int background = 0;
	// how near (screen pixels) a piece must come to its spot or neighbour to fit
	public int snapDistance = Dimens.dp(16);
	// the "Pieces" of a saved game, null for a new one
	public JSONArray savedPieces;
	// the seed a saved game was cut with
	public long cut;

	/** Reads back a game written by BoardView.toJson. */
	public static GameConfig fromJson(JSONObject json)
	{
		GameConfig config = new GameConfig();
		config.shape = json.optInt("Shape", config.shape);
		config.style = json.optInt("Style", config.style);
		config.rows = json.optInt("Rows", config.rows);
		config.cols = json.optInt("Cols", config.cols);
		config.distortion = json.optInt("Distortion", config.distortion);
		config.rotation = json.optInt("Rotation", config.rotation);
		config.cut = json.optLong("Cut");
		config.savedPieces = json.optJSONArray("Pieces");
		return config;
	}
}
