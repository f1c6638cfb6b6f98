/*
 * Drives whole screens under Robolectric the way a user would. It seeds audio files through
 * TestSupport and the media-store stub, builds activities, clicks views, and reads back started
 * intents, dialogs, preferences and media-store rows. Waiting goes through until, which steps the
 * main looper's clock in 20 ms slices until a condition holds, because lists, pagers and timed
 * counters fill in only after frames or posted work. getNextStartedActivity removes each intent
 * from a queue, so each test reads its intents in the order its clicks produced them.
 */
package com.velnolin.allinonevideoeditor.musicmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.activity.AllSongListActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.AllVideoListActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.AudioListActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.ChangeLanguageActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.CollectionActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.JoinPreviewActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.PlayNowActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.RefreshActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.SettingActivity;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.BitrateAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.CutAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.MixAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.fragment.SpeedAudioFragment;
import com.velnolin.allinonevideoeditor.musicmeter.loader.SongLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.media.MediaStoreProvider;

/** Jobs 1 and 12-16 of JOBS.md: the dashboard, saved files, play, settings, language, refresh. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    /**
     * The shared Robolectric application. Its permissions, app ops and preferences are the state
     * the screens read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTilesAsksPermissionAndOpensTools() {
        // With storage denied, the first tile tap goes through the permission request instead of
        // opening a tool.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AudioListActivity dash = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        RecyclerView grid = dash.findViewById(R.id.join_audio_list);
        // Ten tiles are expected. The later clicks rely on the cut tool at index 1 and
        // video-to-audio at index 8.
        until("tiles", () -> grid.getChildCount() == 10);
        assertEquals("Join", text(grid.getChildAt(0), R.id.item_title));
        assertEquals("Audio Mixer", text(grid.getChildAt(9), R.id.item_title));

        // Denied: the tap asks; a denial shows the dialog whose dismissal opens the app's settings page.
        grid.getChildAt(1).performClick();
        // Robolectric records requestPermissions as the last requested permission and also as a
        // started ACTION_REQUEST_PERMISSIONS intent. That intent must be taken off the queue here,
        // so that the settings intent is the next one read.
        assertEquals(101, shadowOf(dash).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dash).getNextStartedActivity().getAction());
        // The result is fed in by hand because no system dialog runs, and code 101 must match the
        // one the tap used.
        dash.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(dash.getString(R.string.permission_denied_message), text(dialog.getWindow().getDecorView(), R.id.message_text));
        dialog.findViewById(R.id.ok_text).performClick();
        // Idling runs the work the OK click posted, before the started intent is read.
        idle();
        Intent settings = shadowOf(dash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page must open on this app's own package Uri.
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());

        // Granted: each tile opens its tool.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        grid.getChildAt(1).performClick();
        Intent cut = shadowOf(dash).getNextStartedActivity();
        assertEquals(AllSongListActivity.class.getName(), cut.getComponent().getClassName());
        // Tools that share AllSongListActivity are told apart by the song_key extra; the video
        // tool uses video_key on AllVideoListActivity.
        assertEquals("cut_audio", cut.getStringExtra("song_key"));
        grid.getChildAt(8).performClick();
        Intent video = shadowOf(dash).getNextStartedActivity();
        assertEquals(AllVideoListActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("video_to_audio", video.getStringExtra("video_key"));
        grid.getChildAt(0).performClick();
        assertEquals(JoinPreviewActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedFilesListDeleteRenameAndSetAsRingtone() {
        File dir = new File(AppApplication.cutAudioDir);
        // The scanned tone in the cut folder gives the Cut page exactly one row, the one the menus
        // below act on.
        File song = TestSupport.tone(dir, "ring.mp3", 2, 44100);
        TestSupport.device(dir);
        CollectionActivity saved = savedFiles();
        // With show_type audio, the saved-files screen has ten tabs, and the Cut page is the one
        // holding CutAudioFragment.
        assertEquals(10, ((TabLayout) saved.findViewById(R.id.tablayout)).getTabCount());
        RecyclerView list = rows(saved, CutAudioFragment.class, 1);
        // The row shows the file name without its extension.
        assertEquals("ring", text(list.getChildAt(0), R.id.song_name));

        // Rename changes the media-store title.
        rowMenu(list, 0, R.id.rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.filename_edittext)).setText("bell");
        rename.findViewById(R.id.ok_text).performClick();
        // Only the media-store title changes. The file keeps its path, which the later lookups by
        // song.getPath() rely on.
        assertEquals("bell", SongLoader.getSongByPath(song.getPath(), app).title);

        // Set as ringtone: first the user is sent to allow writing settings, then the choice applies.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With MODE_DEFAULT, choosing ringtone only sends the user to the write-settings page;
        // with MODE_ALLOWED, the same choice writes the default.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        rowMenu(list, 0, R.id.set_as);
        ShadowDialog.getLatestDialog().findViewById(R.id.set_as_ringtone).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(saved).getNextStartedActivity().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        rowMenu(list, 0, R.id.set_as);
        ShadowDialog.getLatestDialog().findViewById(R.id.set_as_ringtone).performClick();
        long id = SongLoader.getSongByPath(song.getPath(), app).songId;
        // The expected Uri is the audio content Uri with the row's id appended, the same form
        // ContentUris.withAppendedId gives.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Delete asks first, then removes the file and its row.
        rowMenu(list, 0, R.id.action_delete);
        Dialog delete = ShadowDialog.getLatestDialog();
        // The prompt names the current title, so it reads bell only because the rename step comes
        // first.
        assertEquals(saved.getString(R.string.delete_alert) + " bell ?", text(delete.getWindow().getDecorView(), R.id.message_text));
        delete.findViewById(R.id.ok_text).performClick();
        assertFalse(song.exists());
        // Both the file and its media-store row must be gone, so a query of the cut folder comes
        // back empty.
        assertTrue(SongLoader.getSongsByPath(app, AppApplication.cutAudioDir).isEmpty());

        // Started without a show type, the screen opens with no tabs.
        CollectionActivity untyped = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        // No show_type means no tabs at all.
        assertEquals(0, ((TabLayout) untyped.findViewById(R.id.tablayout)).getTabCount());
    }

    @Test
    public void playGivesThePlayerTheFileAndFlacAnOutsidePlayer() throws Exception {
        File dir = new File(AppApplication.cutAudioDir);
        // Both tones go into the cut folder; row 0 is expected to be the flac and row 1 the mp3.
        File flac = TestSupport.tone(dir, "a.flac", 1, 44100);
        File mp3 = TestSupport.tone(dir, "b.mp3", 1, 44100);
        // Each other tool's folder gets a flac of its own. The scan of the cut folder's parent is
        // expected to reach them, since each of those pages must show one row.
        for (String other : new String[]{AppApplication.bitrateAudioDir, AppApplication.speedAudioDir, AppApplication.mixAudioDir}) {
            TestSupport.tone(new File(other), "a.flac", 1, 44100);
        }
        TestSupport.device(dir.getParentFile());
        CollectionActivity saved = savedFiles();
        RecyclerView list = rows(saved, CutAudioFragment.class, 2);

        list.getChildAt(0).findViewById(R.id.cell_layout).performClick();
        Intent view = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        assertTrue(view.getData().toString(), view.getData().toString().endsWith("/" + flac.getName()));
        // The outside player may read the file; the other pages hand their flac on the same way.
        assertTrue(view.getFlags() + "", (view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        for (Class<? extends Fragment> page : Arrays.asList(BitrateAudioFragment.class, SpeedAudioFragment.class, MixAudioFragment.class)) {
            rows(saved, page, 1).getChildAt(0).findViewById(R.id.cell_layout).performClick();
            assertTrue(page.getSimpleName(), (shadowOf(saved).getNextStartedActivity().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }

        list.getChildAt(1).findViewById(R.id.cell_layout).performClick();
        PlayNowActivity play = TestSupport.next(saved, PlayNowActivity.class);
        // player is private, so reflection reads it; renaming that field breaks this test.
        Field field = PlayNowActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(play);
        // The player is given the plain path parsed as a Uri, not a content Uri, and is set to
        // play at once.
        assertEquals(Uri.parse(mp3.getPath()), player.getUri());
        assertTrue(player.getPlayWhenReady());

        // Started with no file to play, the screen opens with no player.
        PlayNowActivity empty = Robolectric.buildActivity(PlayNowActivity.class).setup().get();
        // The same Field is read on the empty screen; null there means no player was built.
        assertNull(field.get(empty));
    }

    @Test
    public void settingsShowsLanguageAndOpensItsItems() {
        // Index 2 is German in the language list, and the settings row shows the chosen language's
        // name.
        AppApplication.getPreferences(app).edit().putInt("selected_lang", 2).commit();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(setting.getString(R.string.german), text(setting.getWindow().getDecorView(), R.id.enjoy_txt));

        // Each item is read off the queue in click order. Rate opens the store by a market Uri,
        // share opens a chooser wrapping ACTION_SEND with the package id in its text, and more
        // apps opens a Uri containing developer.
        setting.findViewById(R.id.setting_layout).performClick();
        assertEquals(ChangeLanguageActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.rate_app).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(setting).getNextStartedActivity().getDataString());
        setting.findViewById(R.id.share_app).performClick();
        Intent share = shadowOf(setting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
        setting.findViewById(R.id.more_app).performClick();
        assertTrue(shadowOf(setting).getNextStartedActivity().getDataString().contains("developer"));

        // Menu: settings itself is hidden; saved files opens the audio collection.
        idle();
        Toolbar toolbar = setting.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_setting).isVisible());
        shadowOf(setting).clickMenuItem(R.id.action_savefile);
        Intent collection = shadowOf(setting).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals("audio", collection.getStringExtra("show_type"));
    }

    @Test
    public void languageChoiceIsSavedAndShownAfterRestart() {
        ChangeLanguageActivity languages = Robolectric.buildActivity(ChangeLanguageActivity.class).setup().get();
        RecyclerView list = languages.findViewById(R.id.language_list);
        // The adapter holds eleven languages, but only rows already laid out are children, hence
        // the wait for more than two.
        assertEquals(11, list.getAdapter().getItemCount());
        until("language rows", () -> list.getChildCount() > 2);
        assertEquals("Deutsch", text(list.getChildAt(2), R.id.title_text));

        // Picking a row saves its index under selected_lang, finishes this screen and starts it
        // again. Back from the new screen leads to the dashboard, which must then show the German
        // tile name.
        list.getChildAt(2).performClick();
        assertEquals(2, AppApplication.getPreferences(app).getInt("selected_lang", -1));
        assertTrue(languages.isFinishing());
        ChangeLanguageActivity restarted = TestSupport.next(languages, ChangeLanguageActivity.class);
        restarted.onBackPressed();
        AudioListActivity dash = TestSupport.next(restarted, AudioListActivity.class);
        assertCutTile(dash, "Schneiden");

        // A screen the dashboard starts shows the language too.
        dash.findViewById(R.id.save_file).performClick();
        CollectionActivity saved = TestSupport.next(dash, CollectionActivity.class);
        TabLayout tabs = saved.findViewById(R.id.tablayout);
        // Tab 1 is the cut page, as on the saved-files screen.
        assertEquals("Audio schneiden", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
    }

    @Test
    public void savedLanguageIndexPicksItsLocaleFromAFreshStart() {
        // Index order of ChangeLanguageActivity's list: en ar de es fr in it ja ko ru tr.
        String[] cut = {"Cut", "قص", "Schneiden", "Cortar", "Couper", "Potong", "Taglia", "カット", "자르기", "Обрезать", "Kes"};
        SharedPreferences preferences = AppApplication.getPreferences(app);
        // Counting down ends on index 0, so English is checked right after another locale was in
        // force. Each index builds a fresh dashboard from the stored value alone.
        for (int i = cut.length - 1; i >= 0; i--) {
            preferences.edit().putInt("selected_lang", i).commit();
            assertCutTile(Robolectric.buildActivity(AudioListActivity.class).setup().get(), cut[i]);
        }
    }

    @Test
    public void refreshCountsToHundredThenReturnsOkAndTheListReloads() throws Exception {
        // The song list must hold exactly one song before the refresh, so the reload below can be
        // seen as a change to two.
        File dir = new File(app.getCacheDir(), "music");
        TestSupport.tone(dir, "one.mp3", 1, 44100);
        TestSupport.device(dir);
        AllSongListActivity songs = Robolectric.buildActivity(AllSongListActivity.class).setup().get();
        RecyclerView list = songs.findViewById(R.id.song_list);
        until("song list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        songs.findViewById(R.id.refresh).performClick();
        // Peeking leaves the request queued for TestSupport.next while keeping the intent that
        // receiveResult needs later.
        Intent request = shadowOf(songs).peekNextStartedActivityForResult().intent;
        RefreshActivity refresh = TestSupport.next(songs, RefreshActivity.class);
        TextView percent = refresh.findViewById(R.id.progress_text);
        // Seeing 1% and then 2% shows the counter advancing with the looper clock.
        until("1%", () -> "1%".equals(percent.getText().toString()));
        until("2%", () -> "2%".equals(percent.getText().toString()));

        // Back before the end asks; "no" keeps counting.
        refresh.findViewById(R.id.back_arrow).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(refresh.getString(R.string.scan_alert), text(ask.getWindow().getDecorView(), R.id.message_text));
        ask.findViewById(R.id.cancel_text).performClick();
        assertFalse(refresh.isFinishing());

        // Skip the 25 s of ticks: let the counter run its last steps.
        Field progress = RefreshActivity.class.getDeclaredField("progress");
        progress.setAccessible(true);
        // From 98 the counter has only its last steps left, ending at 100 with the complete layout
        // shown.
        progress.setInt(refresh, 98);
        until("100%", () -> refresh.findViewById(R.id.complete_layout).getVisibility() == View.VISIBLE);
        assertEquals("100%", percent.getText().toString());
        refresh.findViewById(R.id.ok_text).performClick();
        assertTrue(refresh.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(refresh).getResultCode());

        // A file scanned in after the refresh ends can appear only if the RESULT_OK makes the song
        // list query the store again, taking it from one song to two.
        TestSupport.tone(new File(app.getCacheDir(), "more"), "two.mp3", 1, 44100);
        MediaStoreProvider.scan(app, new File(app.getCacheDir(), "more"));
        shadowOf(songs).receiveResult(request, Activity.RESULT_OK, shadowOf(refresh).getResultIntent());
        until("reloaded list", () -> list.getAdapter().getItemCount() == 2);

        // Confirming back before the end closes the screen without a result.
        RefreshActivity early = Robolectric.buildActivity(RefreshActivity.class).setup().get();
        early.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_text).performClick();
        until("closed", early::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(early).getResultCode());
    }

    /**
     * The cut tile sits at index 1, and its title shows which locale the dashboard started in.
     */
    private static void assertCutTile(AudioListActivity dash, String title) {
        RecyclerView grid = dash.findViewById(R.id.join_audio_list);
        until("tiles", () -> grid.getChildCount() == 10);
        assertEquals(title, text(grid.getChildAt(1), R.id.item_title));
    }

    /**
     * show_type audio is the extra that gives the saved-files screen its ten tabs.
     */
    private CollectionActivity savedFiles() {
        return Robolectric.buildActivity(CollectionActivity.class,
                new Intent(app, CollectionActivity.class).putExtra("show_type", "audio")).setup().get();
    }

    /** The list of the page showing that fragment, once it shows count rows. */
    private static RecyclerView rows(CollectionActivity saved, Class<? extends Fragment> page, int count) {
        // A one-cell array lets the lambda hand the found list out.
        RecyclerView[] list = new RecyclerView[1];
        until("page rows", () -> {
            // Pages exist only once the pager has made them, and a page's view may still be null,
            // so the search runs again on each wait step.
            for (Fragment fragment : saved.getSupportFragmentManager().getFragments()) {
                if (page.isInstance(fragment) && fragment.getView() != null) {
                    list[0] = fragment.getView().findViewById(R.id.join_audio_list);
                }
            }
            return list[0] != null && list[0].getChildCount() == count;
        });
        return list[0];
    }

    private static void rowMenu(RecyclerView list, int row, int item) {
        // The popup's listener is called directly with the item instead of tapping the popup, and
        // idling afterwards lets the dialog it opens appear.
        list.getChildAt(row).findViewById(R.id.menu_layout).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    /**
     * A missing id or a view that is not a TextView throws here, which fails the test at that
     * step.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with its clock moving so that layout frames come, until the condition holds. */
    private static void until(String what, BooleanSupplier condition) {
        TestSupport.idleUntil(what, () -> {
            // Each step advances 20 ms, so that timed posts such as layout frames and the refresh
            // ticks come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }
}
