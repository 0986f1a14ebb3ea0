/*
 * Plain data for one help tile: an id, description text and the preview, video and file URLs.
 */
package com.selvolin.guardzilla2.utilities;

public class HelpTileItem {

	public long Id;
	public String Description;
	public String PreviewURL;
	public String VideoURL;
    public String FileURL;
}
