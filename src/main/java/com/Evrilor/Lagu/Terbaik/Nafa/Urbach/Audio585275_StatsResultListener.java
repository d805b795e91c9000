/*
 * Sends loaded listener stats for one item on to the activity's showTrackInfo. On error code -3 or
 * -1 it keeps the returned HTML in lastBadHtml, and it ignores all other codes.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

final class Audio585275_StatsResultListener implements UrlMetadataTask.ResultListener {
    final AudioItem item;
    final Audio585275 activity;

    Audio585275_StatsResultListener(Audio585275 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        this.activity.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
