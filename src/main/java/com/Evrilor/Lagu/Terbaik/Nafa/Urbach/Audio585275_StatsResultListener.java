package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

final class Audio585275_StatsResultListener implements UrlMetadataTask.ResultListener {
    final AudioItem val$item;
    final Audio585275 this$0;

    Audio585275_StatsResultListener(Audio585275 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        this.this$0.showTrackInfo(this.val$item, stats);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // The HTML is kept only for these two error codes. Every other error is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
