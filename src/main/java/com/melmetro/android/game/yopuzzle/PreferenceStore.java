package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.content.SharedPreferences;

/** The player's settings, kept in SharedPreferences. */
public class PreferenceStore
{
	private static PreferenceStore instance;

	private final Context context;
	private final SharedPreferences prefs;

	// a piece takes the sides of the cell it stands in
	public boolean dynamicShapes;
	// a dragged piece casts a shadow
	public boolean showShadow;
	// pieces not yet on the board wait in the tray
	public boolean useTray;
	// a placed piece leaves the movable pieces
	public boolean removePlaced;
	public boolean soundOn;

	private PreferenceStore(Context context)
	{
		this.context = context;
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		dynamicShapes = prefs.getBoolean("dynamic_shapes", false);
		showShadow = prefs.getBoolean("shadow", true);
		useTray = prefs.getBoolean("tray", false);
		removePlaced = prefs.getBoolean("remove_placed", false);
		soundOn = prefs.getBoolean("sound", true);
	}

	/** The one store of the application (made anew when the application changes, as between tests). */
	public static synchronized PreferenceStore getInstance(Context context)
	{
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
		{
			instance = new PreferenceStore(app);
		}
		return instance;
	}

	public void save()
	{
		prefs.edit()
				.putBoolean("dynamic_shapes", dynamicShapes)
				.putBoolean("shadow", showShadow)
				.putBoolean("tray", useTray)
				.putBoolean("remove_placed", removePlaced)
				.putBoolean("sound", soundOn)
				.apply();
	}
}
