/*
 * Receives track info for one item and copies it into the activity's fields, then removes dialog
 * 3, applies and refreshes the info, and shows dialog 2.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

final class Audio585275_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio585275 activity;

    Audio585275_TrackInfoCallback(Audio585275 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left blank and only
        // the item's title and description filled in.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is blanked whether or not track info arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.trackInfoAvailable = true;
        this.activity.refreshTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
