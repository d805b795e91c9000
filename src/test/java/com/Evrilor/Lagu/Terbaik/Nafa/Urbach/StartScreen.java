/*
 * Launches the screen named by the screen system property through a launcher intent and prints
 * what it shows, as a manual check rather than an assertion test. For the player it prints each
 * row's title and description and the now-playing label, and for any other screen it prints the
 * web view's last loaded URL.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts one screen from its launcher entry, as the launcher would, and prints what it shows:
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio585275 (or Html153649).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // Defaults to the player screen when no screen property is given.
        String screen = System.getProperty("screen", "Audio585275");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screenClass);
        Activity activity = Robolectric.buildActivity(screenClass, launch).setup().get();
        // Lets queued work, such as the playlist load, finish before the screen is read.
        host.run();
        // Assumes the screen is an AppCompatActivity with a support action bar; another screen
        // type would fail this cast.
        System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        if (activity instanceof Audio585275) {
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            AudioRowAdapter adapter = (AudioRowAdapter) list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = adapter.getItem(i);
                // Rows are numbered from 1 in the printout.
                System.out.println("Row " + (i + 1) + ": " + item.title + " - " + item.description);
            }
            System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        } else {
            WebView webView = (WebView) activity.findViewById(R.id.webView1);
            System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
