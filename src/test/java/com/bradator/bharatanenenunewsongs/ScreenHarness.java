package com.bradator.bharatanenenunewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A screen started as the launcher starts it, with its services run by a ServiceHost. Every track
 * decodes as three seconds of audio; a bundled file's data source is named by its place in the
 * resources apk, so a test can give it tags.
 */
final class ScreenHarness<A extends Activity> {
    static final int DURATION = 3000;
    static final String EXTRA = "com.bradator.bharatanenenunewsongs.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host = new ServiceHost();
    final ActivityController<A> controller;
    final A activity;

    ScreenHarness(Class<A> screen) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        host.bindable(AudioService.class);
        controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).setClass(app, screen)).setup();
        activity = controller.get();
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0 && service().getPlaylist() != null);
        settle(0);
    }

    AudioService service() {
        return host.get(AudioService.class);
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        list().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 1080, 1920);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String rowText(int position, int id) {
        TextView text = (TextView) row(position).findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the started services and the main looper for the time given. */
    void settle(long millis) {
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle(50);
    }

    void tap(int position) {
        row(position).performClick();
        settle(50);
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle(50);
    }

    /** Drags the seek bar to the position, as the user does. */
    void seek(int position) {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(position);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        settle(0);
    }

    /** The row's context menu, as a long press builds it. */
    ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Chooses the row's context-menu item of the group. */
    void choose(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                settle(50);
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the menu of row " + position);
    }

    /** Shows the track-info dialog for the row, as its context menu does, and waits for it. */
    android.app.Dialog trackInfo(int position) {
        choose(position, 6);
        host.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** A text of the track-info dialog; null when the dialog hides it. */
    static String infoText(android.app.Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Gives the bundled file tags that MediaMetadataRetriever reads. */
    void tag(String asset, int[] keys, String... values) throws java.io.IOException {
        android.content.res.AssetFileDescriptor file = app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        for (int i = 0; i < keys.length; i++) {
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the ACTION_SEND intent the screen started last. */
    String sharedText() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent != null && Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    void close() {
        controller.pause().stop().destroy();
        host.destroyAll();
    }
}
