package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

final class Audio585275_ShowItemInfo implements Runnable {
    final AudioItem val$item;
    final Audio585275 this$0;

    Audio585275_ShowItemInfo(Audio585275 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // This shows the same dialog as the info callback but without looked-up details. Only the
        // title and description come from the item.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        this.this$0.trackInfoAvailable = true;
        this.this$0.refreshTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
