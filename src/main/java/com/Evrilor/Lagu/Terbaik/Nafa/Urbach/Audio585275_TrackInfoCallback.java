package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

final class Audio585275_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem val$item;
    final Audio585275 this$0;

    Audio585275_TrackInfoCallback(Audio585275 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier item are not
        // left behind.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        // This is set before the refresh, so the dialog is rebuilt with the new data.
        this.this$0.trackInfoAvailable = true;
        this.this$0.refreshTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
