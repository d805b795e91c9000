/*
 * Fills the activity's track-info fields from the item's title and description only, clears
 * artist, album, year and shoutcast, and then removes dialog 3 and shows dialog 2.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

final class Audio585275_ShowItemInfo implements Runnable {
    final AudioItem item;
    final Audio585275 activity;

    Audio585275_ShowItemInfo(Audio585275 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        // Set after applyTrackInfo and before the refresh, the same order the track-info callback
        // uses.
        this.activity.trackInfoAvailable = true;
        this.activity.refreshTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
