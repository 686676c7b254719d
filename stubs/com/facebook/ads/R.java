// A stand-in for the ad SDK's generated R, which the Zoom boards read one value of: they negate attr.drawerArrowStyle as the colour of the held piece's outline.
package com.facebook.ads;

/** Stand-in for the ad SDK's generated resource class. */
public final class R
{
	public static final class attr
	{
		// Negated by the boards: -0x00003400 is 0xFFFFCC00, an opaque amber.
		public static final int drawerArrowStyle = 0x00003400;
	}
}
