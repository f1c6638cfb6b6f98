/*
 * Drives the join, cut, convert, omit and split screens under Robolectric, starting from files
 * made in a temporary Music folder and going through the name dialog to the result. Each job's
 * output is then checked with TestSupport's probes, the progress screen's labels and the
 * SongLoader row for the output directory. Screens are built one after another: a screen starts
 * the next, and TestSupport.next or shadowOf(...).getNextStartedActivity picks that intent up.
 * Songs picked from a list are handed back with receiveResult. Further tests cover refused input,
 * the back-press cancel dialog and a run whose source file has been deleted.
 */
package com.velnolin.allinonevideoeditor.musicmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.activity.AllSongListActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.AudioListActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.ConvertAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.CutAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.JoinPreviewActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.OmitAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.ShowProgressActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.ShowSplitProgressActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.SplitAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.loader.SongLoader;
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** Jobs 2-6 (join, cut, convert, omit, split) driven from their screens, and the failure screen. */
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest {

    /**
     * A fresh temporary folder per test holds the source media; the job outputs go to the
     * directories named in AppApplication.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;
    /**
     * The Music folder under the temporary root; song() finds files by their absolute path inside
     * it.
     */
    File media;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        media = folder.newFolder("Music");
    }

    @Test
    public void joinTwoSongsPickedOnTheJoinPage() {
        File a = TestSupport.tone(media, "a.wav", 6, 44100);
        // The second name holds a comma and a space, yet the joined length must still equal the
        // two sources added together.
        File b = TestSupport.tone(media, "b, live.wav", 4, 44100);
        TestSupport.device(media);
        AudioListActivity dash = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        // Row 0 of the dashboard list opens the join page; in the cut test, row 1 opens the song
        // list instead.
        tapRow(dash.findViewById(R.id.join_audio_list), 0);
        JoinPreviewActivity join = TestSupport.next(dash, JoinPreviewActivity.class);

        // With only one song picked, join is refused by a toast alone: no name dialog opens and no
        // next screen starts.
        pick(join, 0);
        join.findViewById(R.id.join_now_layout).performClick();
        assertEquals(app.getString(R.string.join_song_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(join).getNextStartedActivity());

        pick(join, 1);
        join.findViewById(R.id.join_now_layout).performClick();
        enterName("joined");
        ShowProgressActivity progress = done(TestSupport.next(join, ShowProgressActivity.class));

        File out = new File(AppApplication.joinAudioDir, "joined.mp3");
        // The join directory must hold joined.mp3 and nothing else.
        assertArrayEquals(new String[]{"joined.mp3"}, new File(AppApplication.joinAudioDir).list());
        // Within 0.2 s, the 6 s and 4 s sources must give about 10 s.
        assertEquals(TestSupport.duration(a) + TestSupport.duration(b), TestSupport.duration(out), 0.2);
        assertEquals("mp3", TestSupport.probe(out, "stream=codec_name"));
        assertEquals("joined", text(progress, R.id.song_name));
        // Exactly one media-store row lies under the join directory, and it must point at the
        // written file.
        assertEquals(out.getAbsolutePath(), only(AppApplication.joinAudioDir).data);
    }

    @Test
    public void cutKeepsTheChosenWholeSecondsInTheSourceContainer() {
        // An .m4a source: the cut must keep that container and its aac stream.
        TestSupport.tone(media, "song.m4a", 6, 44100);
        TestSupport.device(media);
        AudioListActivity dash = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        tapRow(dash.findViewById(R.id.join_audio_list), 1);
        AllSongListActivity list = TestSupport.next(dash, AllSongListActivity.class);
        tapRow(list.findViewById(R.id.song_list), 0);
        CutAudioActivity cut = TestSupport.next(list, CutAudioActivity.class);

        // Untouched range: refused with its message.
        cut.findViewById(R.id.cut_now_layout).performClick();
        assertEquals(app.getString(R.string.select_range_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // One step up on the start and one down on the end turn the 0..6 s range into 1..5 s, so
        // the cut keeps 4 s.
        cut.findViewById(R.id.plus_image_start_point).performClick();
        cut.findViewById(R.id.minus_image_end_point).performClick();
        cut.findViewById(R.id.cut_now_layout).performClick();

        // Empty name: the error shows, the dialog stays, nothing is written.
        Dialog names = enterName("");
        assertTrue(names.isShowing());
        assertEquals(View.VISIBLE, names.findViewById(R.id.error_message_text).getVisibility());
        // The refused name stops the job before the cut directory is even created.
        assertFalse(new File(AppApplication.cutAudioDir).exists());

        ((EditText) names.findViewById(R.id.filename_edittext)).setText("part");
        names.findViewById(R.id.ok_text).performClick();
        // Success is read from the message_text of the showing dialog, not from a progress screen;
        // dialogMessage gives null until that dialog is up.
        TestSupport.idleUntil("the saved dialog", () -> app.getString(R.string.save_succefully).equals(dialogMessage()));

        File out = new File(AppApplication.cutAudioDir, "part.m4a");
        assertEquals(4.0, TestSupport.duration(out), 0.1);
        assertEquals("aac", TestSupport.probe(out, "stream=codec_name"));
        assertEquals(out.getAbsolutePath(), only(AppApplication.cutAudioDir).data);
    }

    @Test
    public void convertWritesTheChosenFormatUnderTheNextFreeName() throws Exception {
        TestSupport.tone(media, "song.wav", 6, 44100);
        TestSupport.device(media);
        File dir = new File(AppApplication.convertAudioDir);
        dir.mkdirs();
        // tune.flac and tune1.flac are taken, so the name tune must come out as tune2.flac.
        assertTrue(new File(dir, "tune.flac").createNewFile());
        assertTrue(new File(dir, "tune1.flac").createNewFile());

        // Format row 2 gives flac here, and row 0 gives mp3 in the other tests.
        ShowProgressActivity progress = done(convert(song("song.wav"), 2, "tune"));

        File out = new File(dir, "tune2.flac");
        assertEquals("flac", TestSupport.probe(out, "stream=codec_name"));
        assertEquals(6.0, TestSupport.duration(out), 0.1);
        assertEquals("tune2", text(progress, R.id.song_name));
        assertEquals("flac", text(progress, R.id.formate_text));
        // The placeholders are empty files that must not show up as rows, so only the new output
        // counts.
        assertEquals(out.getAbsolutePath(), only(AppApplication.convertAudioDir).data);
    }

    @Test
    public void omitLeavesTheSongWithoutTheRange() throws Exception {
        TestSupport.tone(media, "song.wav", 6, 44100);
        TestSupport.device(media);
        // A first drag of the start thumb, before any range is settled, previews from that thumb.
        OmitAudioActivity screen = tool(OmitAudioActivity.class, song("song.wav"));
        CrystalRangeSeekbar bar = screen.findViewById(R.id.ranageseekbar);
        // Measuring and laying the bar out at 1000 x 100 px gives the touch events a scale: x = 0
        // lands on the start thumb, and the move to x = 500 drags it toward the middle.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 100);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 50, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 500, 50, 0));
        // The player is read by reflection through the declared field simpleexoplayer.
        Field player = OmitAudioActivity.class.getDeclaredField("simpleexoplayer");
        player.setAccessible(true);
        assertTrue(bar.getSelectedMinValue().longValue() > 0);
        // After the drag, the preview's position must equal the new start value exactly.
        assertEquals(bar.getSelectedMinValue().longValue(), ((SimpleExoPlayer) player.get(screen)).getCurrentPosition());

        // omit() only returns the intent the omit screen started; building ShowProgressActivity
        // from it runs the omit job here.
        ShowProgressActivity progress = done(Robolectric.buildActivity(ShowProgressActivity.class, omit("gap")).setup().get());

        File out = new File(AppApplication.omitAudioDir, "gap.wav");
        // 1 s before the range plus 2 s after it; the two parts are gone.
        assertEquals(3.0, TestSupport.duration(out), 0.1);
        assertArrayEquals(new String[]{"gap.wav"}, new File(AppApplication.omitAudioDir).list());
        assertEquals("gap", text(progress, R.id.song_name));
        assertEquals(out.getAbsolutePath(), only(AppApplication.omitAudioDir).data);
    }

    @Test
    public void backDuringTheFirstOmitPassAsksAndYesDeletesTheParts() throws Exception {
        TestSupport.tone(media, "song.wav", 6, 44100);
        TestSupport.device(media);
        // create() alone runs onCreate without starting or resuming the screen, so the back press
        // comes while the first omit pass is still under way.
        ShowProgressActivity progress = Robolectric.buildActivity(ShowProgressActivity.class, omit("gap")).create().get();
        progress.onBackPressed();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.cancel_process_alert), dialogMessage());
        // ok_text is the Yes button: the screen finishes and the partial output must be deleted.
        dialog.findViewById(R.id.ok_text).performClick();
        assertTrue(progress.isFinishing());
        String[] left = new File(AppApplication.omitAudioDir).list();
        // list() returns null when the directory was never created, and that counts as empty too.
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void splitShowsBothPartsOnce() {
        TestSupport.tone(media, "song.wav", 6, 44100);
        TestSupport.device(media);
        // With the split point at 2 s, the 6 s song splits into parts of 2 s and 4 s.
        ShowSplitProgressActivity progress = split(song("song.wav"));
        TestSupport.idleUntil("both parts", () -> progress.findViewById(R.id.song_layout).getVisibility() == View.VISIBLE);

        File first = new File(AppApplication.splitAudioDir, "first.wav");
        File second = new File(AppApplication.splitAudioDir, "second.wav");
        assertEquals(2.0, TestSupport.duration(first), 0.1);
        assertEquals(4.0, TestSupport.duration(second), 0.1);
        assertEquals("first", text(progress, R.id.song_name));
        assertEquals("second", text(progress, R.id.song_name_2));
        assertEquals(first.getAbsolutePath(), text(progress, R.id.song_path));
        assertEquals(second.getAbsolutePath(), text(progress, R.id.song_path_2));
        assertEquals(2, SongLoader.getSongsByPath(app, AppApplication.splitAudioDir).size());
        // Once both parts are shown, no dialog may be left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backDuringARunAndNoLetsTheRunFinish() {
        // 300 s sources make the runs long enough that the back press and the No tap both happen
        // while the job is still working.
        TestSupport.tone(media, "long.wav", 300, 44100);
        TestSupport.tone(media, "long.mp3", 300, 44100);
        TestSupport.device(media);
        ShowProgressActivity progress = convert(song("long.wav"), 0, "kept");
        progress.onBackPressed();
        assertEquals(app.getString(R.string.cancel_process_alert), dialogMessage());
        // cancel_text is No: the dialog closes and the run must still finish the whole 300 s file.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_text).performClick();
        done(progress);
        assertEquals(300.0, TestSupport.duration(new File(AppApplication.convertAudioDir, "kept.mp3")), 0.5);

        ShowSplitProgressActivity parts = split(song("long.mp3"));
        parts.onBackPressed();
        assertEquals(app.getString(R.string.cancel_process_alert), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_text).performClick();
        TestSupport.idleUntil("both parts", () -> parts.findViewById(R.id.song_layout).getVisibility() == View.VISIBLE);
        // The split point is still 2 s, so the second part lasts 300 − 2 = 298 s.
        assertEquals(298.0, TestSupport.duration(new File(AppApplication.splitAudioDir, "second.mp3")), 0.5);
    }

    @Test
    public void aFailingRunShowsTheFailScreenAndLeavesNoFile() {
        File source = TestSupport.tone(media, "song.wav", 6, 44100);
        TestSupport.device(media);
        Song song = song("song.wav");
        // The Song is looked up before its file is deleted, so it points at a path that no longer
        // exists and the run has to fail.
        assertTrue(source.delete());

        ShowProgressActivity progress = convert(song, 0, "lost");
        TestSupport.idleUntil("the fail screen", () -> progress.findViewById(R.id.fail_layout).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, progress.findViewById(R.id.song_layout).getVisibility());
        assertEquals(View.GONE, progress.findViewById(R.id.progress_layout).getVisibility());
        assertFalse(new File(AppApplication.convertAudioDir, "lost.mp3").exists());
        assertEquals(0, SongLoader.getSongsByPath(app, AppApplication.convertAudioDir).size());

        // A failing split says so, and leaves no part.
        ShowSplitProgressActivity parts = split(song);
        // A failing split shows a dialog reading fail_message, not a fail layout.
        TestSupport.idleUntil("the fail dialog", () -> app.getString(R.string.fail_message).equals(dialogMessage()));
        assertEquals(View.GONE, parts.findViewById(R.id.song_layout).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_text).performClick();
        assertEquals(0, SongLoader.getSongsByPath(app, AppApplication.splitAudioDir).size());
    }

    /** SplitAudioActivity split 2 s in, parts named first and second; the progress screen it starts. */
    private ShowSplitProgressActivity split(Song song) {
        SplitAudioActivity split = tool(SplitAudioActivity.class, song);
        // Two one-second steps on the start thumb move the split point from 0 to 2 s; the end
        // thumb is left alone.
        split.findViewById(R.id.plus_image_start_point).performClick();
        split.findViewById(R.id.plus_image_start_point).performClick();
        split.findViewById(R.id.cut_now_layout).performClick();
        // The split name dialog has two fields, one for each part.
        Dialog names = ShadowDialog.getLatestDialog();
        ((EditText) names.findViewById(R.id.filename_edittext)).setText("first");
        ((EditText) names.findViewById(R.id.filename_edittext2)).setText("second");
        names.findViewById(R.id.ok_text).performClick();
        return TestSupport.next(split, ShowSplitProgressActivity.class);
    }

    /** ConvertAudioActivity: picks the format row, converts, names the file; the progress screen it starts. */
    private ShowProgressActivity convert(Song song, int formatRow, String name) {
        ConvertAudioActivity convert = tool(ConvertAudioActivity.class, song);
        // The format row is tapped through its item_title, not through cell_layout.
        tapRow(convert.findViewById(R.id.formate_type_recyceler), formatRow, R.id.item_title);
        convert.findViewById(R.id.convert_now_layout).performClick();
        enterName(name);
        return TestSupport.next(convert, ShowProgressActivity.class);
    }

    /** OmitAudioActivity with the range 1 s..4 s of the song, named; the intent it starts. */
    private Intent omit(String name) {
        OmitAudioActivity omit = tool(OmitAudioActivity.class, song("song.wav"));
        // Each step moves a point by 1 s: the start goes from 0 to 1, and the end from 6 to 5 to
        // 4.
        omit.findViewById(R.id.plus_image_start_point).performClick();
        omit.findViewById(R.id.minus_image_end_point).performClick();
        omit.findViewById(R.id.minus_image_end_point).performClick();
        omit.findViewById(R.id.cut_now_layout).performClick();
        enterName(name);
        // The started intent is captured but not built, so each caller chooses whether to run it
        // with setup() or with create() alone.
        Intent intent = shadowOf(omit).getNextStartedActivity();
        assertEquals("omit_audio", intent.getStringExtra("from_where"));
        return intent;
    }

    /** The join page's add button, the song list's row, and the picked song handed back. */
    private static void pick(JoinPreviewActivity join, int row) {
        join.findViewById(R.id.add_song_layout).performClick();
        // The add button starts AllSongListActivity. That intent builds the list, and the list's
        // result is fed back to the join page as if the list had returned.
        Intent request = shadowOf(join).getNextStartedActivity();
        AllSongListActivity list = Robolectric.buildActivity(AllSongListActivity.class, request).setup().get();
        tapRow(list.findViewById(R.id.song_list), row);
        assertTrue(list.isFinishing());
        shadowOf(join).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static <T extends Activity> T tool(Class<T> type, Song song) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("song", song)).setup().get();
    }

    /**
     * Matches on the absolute path under media; a file that is not found fails the test with its
     * name.
     */
    private Song song(String name) {
        for (Song song : SongLoader.getAllSongs(app)) {
            if (song.data.equals(new File(media, name).getAbsolutePath())) {
                return song;
            }
        }
        throw new AssertionError(name + " not in the media store");
    }

    /** The one media-store row under the folder. */
    private Song only(String dir) {
        List<Song> songs = SongLoader.getSongsByPath(app, dir);
        assertEquals(1, songs.size());
        return songs.get(0);
    }

    /** Taps the control of a shown list row: cell_layout, or the given one. */
    private static void tapRow(View view, int position) {
        tapRow(view, position, R.id.cell_layout);
    }

    private static void tapRow(View view, int position, int control) {
        RecyclerView list = (RecyclerView) view;
        // Rows can bind after setup, so the tap waits until a view holder exists at that position.
        TestSupport.idleUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(control).performClick();
    }

    /** The shown name dialog, with the name typed and OK tapped. */
    private static Dialog enterName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless a dialog is showing. The same dialog is returned so that callers can check
        // it stays up after a refused name.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.filename_edittext)).setText(name);
        dialog.findViewById(R.id.ok_text).performClick();
        return dialog;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown, when it is hidden or when it has no
        // message_text, so waits can call equals on a constant without a null check.
        View message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message_text);
        return message == null ? null : ((TextView) message).getText().toString();
    }

    private static ShowProgressActivity done(ShowProgressActivity progress) {
        // Waiting on either layout lets a failed run end the wait; the assertion below then turns
        // that failure into a test failure.
        TestSupport.idleUntil("the result", () -> progress.findViewById(R.id.song_layout).getVisibility() == View.VISIBLE
                || progress.findViewById(R.id.fail_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, progress.findViewById(R.id.song_layout).getVisibility());
        return progress;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
