/*
 * Removes dialog 3 from the activity and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.widget.Toast;

final class Audio585275_ShowTrackInfoError implements Runnable {
    final Audio585275 activity;

    Audio585275_ShowTrackInfoError(Audio585275 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
