// Stand-in for the ad service's placements, which is not rebuilt here: it names where an ad would go.
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

public final class AdPlacement
{
	public enum AdPosition
	{
		CONTENT
	}
}
