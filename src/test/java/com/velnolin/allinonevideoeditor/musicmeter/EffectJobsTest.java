/*
 * Drives the bitrate, speed, reverse, video-to-audio and mix screens under Robolectric, each from
 * a source made in a temporary folder, through the name dialog to its progress screen. The result
 * is then checked for path, codec, length, bit rate or loudness with TestSupport and ffmpeg's
 * volumedetect. Songs are found through SongLoader by title and passed in the song extra. result()
 * waits for the progress screen and returns the path it shows, and assertListed then requires that
 * path among the media-store rows. One test runs the arguments from Command.mixAudio straight
 * through ffmpeg, and another destroys each preview screen to check that its player and its audio
 * focus are released.
 */
package com.velnolin.allinonevideoeditor.musicmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.activity.AllSongListActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.AllVideoListActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.AudioBitrateActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.AudioMixPreviewActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.AudioSpeedActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.ConvertAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.CutAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.MixAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.OmitAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.PlayNowActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.ReverseAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.ShowProgressActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.ShowVideoProgressActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.SplitAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.activity.VideoToAudioActivity;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.loader.SongLoader;
import com.velnolin.allinonevideoeditor.musicmeter.loader.VideoLoader;
import com.velnolin.allinonevideoeditor.musicmeter.model.Song;
import com.velnolin.allinonevideoeditor.musicmeter.utils.Command;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 7-11 (bitrate, speed, reverse, video to audio, mix) driven from their screens, and the mix length rule. */
@RunWith(RobolectricTestRunner.class)
public class EffectJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every helper that queries SongLoader or builds an intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bitrateShowsOriginalAndReencodesAtChosenRate() throws Exception {
        File media = folder.newFolder("media");
        File source = TestSupport.tone(media, "tune.mp3", 3, 44100);
        TestSupport.device(media);
        AudioBitrateActivity screen = tool(AudioBitrateActivity.class, "tune");
        TextView original = screen.findViewById(R.id.original_bitrate);
        // The original bitrate label fills in later, so the test waits until it ends with kb/s.
        TestSupport.idleUntil("original bitrate", () -> original.getText().toString().endsWith("kb/s"));
        // The probed format bit rate is in bit/s; dividing it by 1000 lets it be compared with the
        // kb/s label, within 1.
        long probed = Long.parseLong(TestSupport.probe(source, "format=bit_rate")) / 1000;
        assertEquals(probed, Long.parseLong(original.getText().toString().replace(" kb/s", "")), 1);

        ((SeekBar) screen.findViewById(R.id.ranageseekbar)).setProgress(32);
        // Progress 32 reads 32 on the label, and the output should then probe at about 32000
        // bit/s, within 2000.
        assertEquals("32", text(screen, R.id.new_bitrate));
        screen.findViewById(R.id.cut_now_layout).performClick();
        File out = result(nameAndFollow(screen, "low", ShowProgressActivity.class));

        assertEquals(new File(AppApplication.bitrateAudioDir, "low.mp3"), out);
        assertEquals(32000, Long.parseLong(TestSupport.probe(out, "stream=bit_rate")), 2000);
        assertListed(AppApplication.bitrateAudioDir, out);
    }

    @Test
    public void speedOfA48kHzSongLastsSourceOverTempoTimesPitch() throws Exception {
        File media = folder.newFolder("media");
        File source = TestSupport.tone(media, "fast.mp3", 4, 48000);
        TestSupport.device(media);
        AudioSpeedActivity screen = tool(AudioSpeedActivity.class, "fast");
        ((SeekBar) screen.findViewById(R.id.ranageseekbar)).setProgress(100);
        ((SeekBar) screen.findViewById(R.id.pitchseekbarbar)).setProgress(70);
        // Speed progress 100 reads 1.5 and pitch progress 70 reads 1.2, so the 4 s source should
        // last 4 / (1.5 × 1.2) ≈ 2.22 s.
        assertEquals("1.5", text(screen, R.id.speed_text));
        assertEquals("1.2", text(screen, R.id.pitch_text));
        screen.findViewById(R.id.cut_now_layout).performClick();
        File out = result(nameAndFollow(screen, "quick", ShowProgressActivity.class));

        // With the rate read as 44100 instead of 48000 the pitch factor would be 1.1025: 2.42 s.
        assertEquals(new File(AppApplication.speedAudioDir, "quick.mp3"), out);
        assertEquals(TestSupport.duration(source) / (1.5 * 1.2), TestSupport.duration(out), 0.08);
        assertListed(AppApplication.speedAudioDir, out);
    }

    @Test
    public void reverseStartsWithTheSilenceTheSourceEndsWith() throws Exception {
        File media = folder.newFolder("media");
        File source = new File(media, "fade.wav");
        // A 3 s sine followed by 3 s of padded silence gives a 6 s file whose second half is
        // silent.
        TestSupport.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-af", "apad=pad_dur=3", source.getPath());
        TestSupport.device(media);
        ReverseAudioActivity screen = tool(ReverseAudioActivity.class, "fade");
        screen.findViewById(R.id.cut_now_layout).performClick();
        File out = result(nameAndFollow(screen, "back", ShowProgressActivity.class));

        assertEquals(new File(AppApplication.reverseAudioDir, "back.wav"), out);
        assertEquals(6.0, TestSupport.duration(out), 0.05);
        // Reversed, the first 2.5 s come from the silent tail and must stay below −80 dB; from 3.5
        // s on the sine is back and must pass −30 dB.
        assertTrue(maxVolume(out, 0, 2.5) < -80);
        assertTrue(maxVolume(out, 3.5, 2.5) > -30);
        assertListed(AppApplication.reverseAudioDir, out);
    }

    @Test
    public void videoToAudioWritesTheChosenRangeInTheChosenFormat() throws Exception {
        File media = folder.newFolder("media");
        TestSupport.video(media, "clip.mp4", 4);
        TestSupport.device(media);
        AllVideoListActivity list = Robolectric.buildActivity(AllVideoListActivity.class,
                new Intent(app, AllVideoListActivity.class).putExtra("video_key", "video_to_audio")).setup().get();
        // With video_key set to video_to_audio, a tap on a row of the video list must lead to
        // VideoToAudioActivity.
        tapRow(list.findViewById(R.id.song_list), "clip");
        VideoToAudioActivity screen = TestSupport.next(list, VideoToAudioActivity.class);
        // One step in from each end of the 4 s clip leaves 1..3 s, hence the 2 s result.
        screen.findViewById(R.id.plus_image_start_point).performClick();
        screen.findViewById(R.id.minus_image_end_point).performClick();
        // row() lays the list out instead of waiting for it, and the item_title of row 2 then
        // selects flac.
        row(screen.findViewById(R.id.formate_type_recyceler), 2).findViewById(R.id.item_title).performClick();
        screen.findViewById(R.id.convert_now_layout).performClick();
        File out = result(nameAndFollow(screen, "sound", ShowVideoProgressActivity.class));

        assertEquals(new File(AppApplication.videoToAudioDir, "sound.flac"), out);
        assertEquals("flac", TestSupport.probe(out, "stream=codec_name"));
        assertEquals(2.0, TestSupport.duration(out), 0.05);
        assertListed(AppApplication.videoToAudioDir, out);
    }

    @Test
    public void mixOfTwoPickedSongsWithTheirVolumesLastsAsTheShorter() throws Exception {
        File media = folder.newFolder("media");
        File loud = TestSupport.tone(media, "loud.mp3", 5, 44100);
        // The second source is 3 s of silent mono, so it adds nothing to the loudest point of the
        // mix.
        TestSupport.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono", "-t", "3",
                new File(media, "quiet.mp3").getPath());
        TestSupport.device(media);
        MixAudioActivity mix = Robolectric.buildActivity(MixAudioActivity.class).setup().get();
        pick(mix, "loud");
        pick(mix, "quiet");
        mix.findViewById(R.id.join_now_layout).performClick();
        AudioMixPreviewActivity preview = TestSupport.next(mix, AudioMixPreviewActivity.class);
        ((SeekBar) preview.findViewById(R.id.ranageseekbar_first)).setProgress(100);
        ((SeekBar) preview.findViewById(R.id.ranageseekbar_second)).setProgress(0);
        // Volume progress 100 reads 1.5 for the first song, and progress 0 reads 0.5 for the
        // second.
        assertEquals("1.5", text(preview, R.id.speed_text_first));
        assertEquals("0.5", text(preview, R.id.speed_text_second));
        // shortest_video sets the mix length to the shorter source before mix_audio starts the
        // job.
        preview.findViewById(R.id.shortest_video).performClick();
        preview.findViewById(R.id.mix_audio).performClick();
        File out = result(nameAndFollow(preview, "both", ShowProgressActivity.class));

        // The shorter song is the second: the volumes must follow their songs when the order swaps.
        assertEquals(new File(AppApplication.mixAudioDir, "both.mp3"), out);
        assertEquals(3.0, TestSupport.duration(out), 0.1);
        // A volume of 1.5 raises the loud song's peak by 20·log10(1.5) ≈ 3.5 dB, within 1 dB; had
        // the volumes swapped songs, 0.5 would lower it by about 6 dB instead.
        assertEquals(20 * Math.log10(1.5), maxVolume(out, 0, 3) - maxVolume(loud, 0, 3), 1.0);
        assertListed(AppApplication.mixAudioDir, out);
    }

    @Test
    public void mixLongestLastsAsTheLongerSong() throws Exception {
        File dir = folder.getRoot();
        File first = TestSupport.tone(dir, "a.mp3", 2, 44100);
        File second = TestSupport.tone(dir, "b.mp3", 4, 44100);
        File out = new File(dir, "long.mp3");
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        // The argument array from Command.mixAudio has no program name, so ffmpeg is added in
        // front of it before the run.
        for (String arg : Command.mixAudio(first.getPath(), second.getPath(), 1f, 1f, "long", 4000, out.getPath())) {
            cmd.add(arg);
        }
        TestSupport.run(cmd.toArray(new String[0]));
        // In long mode the 2 s and 4 s sources must give a result as long as the 4 s one.
        assertEquals(TestSupport.duration(second), TestSupport.duration(out), 0.1);
    }

    @Test
    public void everyPreviewStartsAndGoesWithItsAudioFocusWhenTheSystemDestroysTheScreen() throws Exception {
        File media = folder.newFolder("media");
        TestSupport.tone(media, "tune.mp3", 3, 44100);
        TestSupport.tone(media, "other.mp3", 2, 44100);
        TestSupport.video(media, "clip.mp4", 2);
        TestSupport.device(media);
        // Whichever song SongLoader lists first serves every audio screen.
        Song song = SongLoader.getAllSongs(app).get(0);
        Class<?>[] tools = {CutAudioActivity.class, ConvertAudioActivity.class, OmitAudioActivity.class,
                SplitAudioActivity.class, AudioBitrateActivity.class, AudioSpeedActivity.class, ReverseAudioActivity.class};
        for (Class<?> tool : tools) {
            assertReleasedOnDestroy(Robolectric.buildActivity(tool.asSubclass(Activity.class),
                    new Intent(app, tool).putExtra("song", song)));
        }
        assertReleasedOnDestroy(Robolectric.buildActivity(VideoToAudioActivity.class, new Intent(app, VideoToAudioActivity.class)
                .putExtra("video", VideoLoader.getAllVideos(app).get(0))));
        assertReleasedOnDestroy(Robolectric.buildActivity(PlayNowActivity.class, new Intent(app, PlayNowActivity.class)
                .putExtra("play_path", song.data).putExtra("from_where", "audio")));
        assertReleasedOnDestroy(Robolectric.buildActivity(AudioMixPreviewActivity.class, new Intent(app, AudioMixPreviewActivity.class)
                .putParcelableArrayListExtra("selected_song_list", SongLoader.getAllSongs(app))));
    }

    /** Shows the screen, then destroys it without a back press, as a rotation or the system does. */
    private void assertReleasedOnDestroy(ActivityController<? extends Activity> controller) throws Exception {
        // setup() takes the screen to resumed, where it should have asked for audio focus; that
        // listener is kept so it can be compared with the one abandoned later.
        Activity screen = controller.setup().get();
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        SimpleExoPlayer player = null;
        // Any field declared as SimpleExoPlayer counts as the preview player. If there are
        // several, the last one found is used; screens without one skip the player checks.
        for (Field field : screen.getClass().getDeclaredFields()) {
            if (field.getType() == SimpleExoPlayer.class) {
                field.setAccessible(true);
                player = (SimpleExoPlayer) field.get(screen);
            }
        }
        if (player != null) {
            assertTrue(screen + " preview plays", player.getPlayWhenReady());
        }
        controller.pause().stop().destroy();
        if (player != null) {
            // After destroy the player must report no uri.
            assertNull(screen + " player released", player.getUri());
        }
        // The abandoned focus listener must be the very object that was requested, not just an
        // equal one.
        assertSame(screen + " focus given up", focus, audio.getLastAbandonedAudioFocusListener());
    }

    // --- driving the screens ---

    private <T extends Activity> T tool(Class<T> type, String title) {
        for (Song song : SongLoader.getAllSongs(app)) {
            if (song.title.equals(title)) {
                // Matches on the song title, which here is the file name without its extension, as
                // with tune for tune.mp3.
                return Robolectric.buildActivity(type, new Intent(app, type).putExtra("song", song)).setup().get();
            }
        }
        throw new AssertionError("no song " + title);
    }

    /** Accepts the open name dialog with the given name and follows to the progress screen. */
    private static <T extends Activity> T nameAndFollow(Activity from, String name, Class<T> next) {
        // Takes whichever dialog was shown last, so the screen must have opened its name dialog
        // just before this call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename_edittext)).setText(name);
        dialog.findViewById(R.id.ok_text).performClick();
        return TestSupport.next(from, next);
    }

    /** Waits for the progress screen to end and returns the result path it shows. */
    private static File result(Activity progress) {
        View song = progress.findViewById(R.id.song_layout);
        View fail = progress.findViewById(R.id.fail_layout);
        // Waits for success or failure alike, and the assertion below then rejects a fail_layout
        // that has become visible.
        TestSupport.idleUntil("ffmpeg", () -> song.getVisibility() == View.VISIBLE || fail.getVisibility() == View.VISIBLE);
        assertEquals("result shown", View.VISIBLE, song.getVisibility());
        // The path is read from the song_path label, so this check also proves that the label
        // names an existing file.
        File out = new File(text(progress, R.id.song_path));
        assertTrue(out.isFile());
        return out;
    }

    /** Picks a song for the mix through AllSongListActivity and hands its result back. */
    private static void pick(Activity mix, String title) {
        mix.findViewById(R.id.add_song_layout).performClick();
        // The mix screen's request is read as an activity started for result, and its intent is
        // replayed to build the list.
        ShadowActivity.IntentForResult request = shadowOf(mix).getNextStartedActivityForResult();
        AllSongListActivity list = Robolectric.buildActivity(AllSongListActivity.class, request.intent).setup().get();
        tapRow(list.findViewById(R.id.song_list), title);
        assertTrue(list.isFinishing());
        shadowOf(mix).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Taps the row whose song name reads title, once the list has loaded. */
    private static void tapRow(RecyclerView list, String title) {
        TestSupport.idleUntil("list", () -> list.getAdapter() != null);
        // Each row is laid out through row() so that its song_name can be read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (((TextView) row.findViewById(R.id.song_name)).getText().toString().equals(title)) {
                row.findViewById(R.id.cell_layout).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View row(RecyclerView list, int position) {
        // A fixed 1080 × 4000 px layout binds the rows at once, so a view holder exists only for
        // rows that fit within that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertListed(String dir, File out) {
        List<String> paths = new ArrayList<>();
        for (Song song : SongLoader.getSongsByPath(app, dir)) {
            paths.add(song.data);
        }
        // When the output is missing, the failure message lists the paths that were found.
        assertTrue(paths + "", paths.contains(out.getPath()));
    }

    /** ffmpeg volumedetect's max_volume (dB) of the part from start, length seconds long. */
    private static double maxVolume(File file, double start, double length) {
        String out = TestSupport.run("ffmpeg", "-hide_banner", "-ss", "" + start, "-t", "" + length, "-i", file.getPath(),
                "-af", "volumedetect", "-f", "null", "-");
        Matcher m = Pattern.compile("max_volume: (-?[\\d.]+|-inf) dB").matcher(out);
        assertTrue(out, m.find());
        // Silence is printed as -inf; it maps to -200 so that numeric comparisons such as < −80
        // still work.
        return m.group(1).equals("-inf") ? -200 : Double.parseDouble(m.group(1));
    }
}
