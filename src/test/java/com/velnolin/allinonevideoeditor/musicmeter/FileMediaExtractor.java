package com.velnolin.allinonevideoeditor.musicmeter;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The phone's extractor reads the file it is given: a path with no track yet gets its first audio stream
 * (sample rate, channels) from ffprobe. Registered for every run in robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class FileMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        if (getTrackCount() > 0 || !new File(path).isFile()) {
            return;
        }
        String[] stream = TestSupport.run("ffprobe", "-v", "error", "-select_streams", "a:0",
                "-show_entries", "stream=sample_rate,channels", "-of", "csv=p=0", path).split(",");
        if (stream.length == 2) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/raw",
                    Integer.parseInt(stream[0].trim()), Integer.parseInt(stream[1].trim()));
            addTrack(DataSource.toDataSource(path), format, new byte[0]);
            super.setDataSource(path);
        }
    }
}
