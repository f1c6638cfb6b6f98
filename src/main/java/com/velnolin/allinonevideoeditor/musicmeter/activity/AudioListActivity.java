/*
 * Shows the audio tools dashboard. A four-column grid lists ten tools, with icon and title matched
 * by index, and buttons open saved files, a feedback email, rating and settings. A tile tap
 * reaches onFirstAction, which remembers the position and calls checkPermissionAndOpen. On Android
 * 6.0 and later, that method asks for read-storage permission when it is not yet granted.
 * onRequestPermissionsResult then opens the remembered tool if permission was granted, or else
 * shows a dialog that leads to the app's settings. openFeature maps each position to a screen and
 * the key that tells it which task to run.
 */
package com.velnolin.allinonevideoeditor.musicmeter.activity;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.adapter.AdapterForDashBoardAudio;
import com.velnolin.allinonevideoeditor.musicmeter.application.AppApplication;
import com.velnolin.allinonevideoeditor.musicmeter.listener.DashboardClickInterface;

public class AudioListActivity extends BaseLanguageActivity implements DashboardClickInterface {
    RecyclerView join_audio_list;
    String[] titlearray;
    /**
     * Order must match titlearray in initViews and the positions in openFeature. For example,
     * index 5 is the bitrate icon, the bitrate title and the "bitrate_audio" task.
     */
    int[] iconarray = {R.drawable.ic_join, R.drawable.ic_cut, R.drawable.ic_convert, R.drawable.ic_omit, R.drawable.ic_split,
            R.drawable.ic_bitrate,
            R.drawable.ic_speed, R.drawable.ic_reverse_video, R.drawable.ic_video_to_audio, R.drawable.ic_mix_audio};
    AdapterForDashBoardAudio adapterfordashboardaudio;
    private ImageView setting;
    LinearLayout save_file, feedback, rateus,changelog;
    private ImageView gift;
    /**
     * Stays -1 until a tile is tapped. It keeps the tapped position across the permission request,
     * because the result callback only receives the request code. openFeature matches no branch
     * for -1.
     */
    int pendingOption = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dash_fragment);
        initViews();
        setupRecyclerView();
        setupClickListeners();
    }
    private void setupClickListeners() {

        save_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "show_type" set to "audio" tells CollectionActivity which saved files to list.
                Intent intent=new Intent(getApplicationContext(), CollectionActivity.class);
                intent.putExtra("show_type","audio");
                startActivity(intent);
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a chooser for an email app, with a subject made of the app name and the
                // feedback label.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.feedback_single));
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.choose_client)));
            }
        });
        changelog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        rateus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppApplication.rateApp(AudioListActivity.this);
            }
        });
        gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gift icon does the same as the rate-us button.
                AppApplication.rateApp(AudioListActivity.this);
            }
        });

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AudioListActivity.this, SettingActivity.class));
            }
        });
    }
    private void setupRecyclerView() {
        // With four columns, the ten tiles fill three rows: 4, 4 and 2.
        join_audio_list.setLayoutManager(new GridLayoutManager(this, 4));
        join_audio_list.setHasFixedSize(true);
        join_audio_list.setNestedScrollingEnabled(false);
        adapterfordashboardaudio=new AdapterForDashBoardAudio(AudioListActivity.this,iconarray,titlearray);
        adapterfordashboardaudio.setDashboardClickListener(this);
        join_audio_list.setAdapter(adapterfordashboardaudio);
    }

    private void initViews() {
        // Titles are built from resources here, so onCreate must call initViews before
        // setupRecyclerView hands them to the adapter.
        titlearray = new String[]{getResources().getString(R.string.join), getResources().getString(R.string.cut), getResources().getString(R.string.convert),
                getResources().getString(R.string.omit), getResources().getString(R.string.split), getResources().getString(R.string.bitrate)
                , getResources().getString(R.string.speed), getResources().getString(R.string.reverse), getResources().getString(R.string.video_to_audio)
                , getResources().getString(R.string.audio_mixer)};
        join_audio_list = (RecyclerView) findViewById(R.id.join_audio_list);
        setting = findViewById(R.id.setting);
        rateus = findViewById(R.id.rateus);
        gift = findViewById(R.id.gift);
        changelog = findViewById(R.id.changelog);
        feedback = findViewById(R.id.feedback);
        save_file = findViewById(R.id.save_file);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 matches the request made in checkPermissionAndOpen. An empty grantResults, which
        // Android delivers when a request is interrupted, is ignored.
        if (requestCode == 101 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // If opening the tool throws, the error is printed and the method returns, so no
                // denial dialog is shown.
                try {
                    openFeature(pendingOption);
                    return;
                } catch (Exception e) {
                    System.out.println("SecurityException:\n" + e);
                    return;
                }
            }
            // Reached only when permission was denied. Dismissing the dialog opens this app's
            // details page in system settings.
            AppApplication.showPermissionDialog(this, getResources().getString(R.string.permission_denied_message), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onFirstAction(int position) {
        this.pendingOption = position;
        checkPermissionAndOpen(position);
    }
    @SuppressLint("WrongConstant")
    private void checkPermissionAndOpen(int position) {
        // Before Android 6.0, permissions are granted at install, so the tool opens at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openFeature(position);
            return;
        }
        int permissionCheck = checkSelfPermission(permission.READ_EXTERNAL_STORAGE);
        // Any other result triggers the request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission.READ_EXTERNAL_STORAGE}, 101);
        } else {
            openFeature( position);
        }
    }

    private void openFeature(int position) {

        // The click is counted before the position is checked, so it is counted even when no
        // branch matches.
        AppApplication.incrementClickEventCount();
        // Position 0 opens the join preview and 9 opens the mixer. Positions 1–7 open
        // AllSongListActivity with a "song_key" naming the task, and 8 opens the video list with a
        // "video_key". Any other position opens nothing.
        if (position == 0) {
            startActivity(new Intent(this, JoinPreviewActivity.class));
        } else if (position == 1) {
            Intent intent = new Intent(this, AllSongListActivity.class);
            intent.putExtra("song_key", "cut_audio");
            startActivity(intent);
        }
        else if (position == 2) {
            Intent intent = new Intent(this, AllSongListActivity.class);
            intent.putExtra("song_key", "convert_audio");
            startActivity(intent);
        }
        else if (position == 3) {
            Intent intent = new Intent(this, AllSongListActivity.class);
            intent.putExtra("song_key", "omit_audio");
            startActivity(intent);
        } else if (position == 4) {
            Intent intent = new Intent(this, AllSongListActivity.class);
            intent.putExtra("song_key", "split_audio");
            startActivity(intent);
        } else if (position == 5) {
            Intent intent = new Intent(this, AllSongListActivity.class);
            intent.putExtra("song_key", "bitrate_audio");
            startActivity(intent);
        } else if (position == 6) {
            Intent intent = new Intent(this, AllSongListActivity.class);
            intent.putExtra("song_key", "speed_audio");
            startActivity(intent);
        }  else if (position == 7) {
            Intent intent = new Intent(this, AllSongListActivity.class);
            intent.putExtra("song_key", "reverse_audio");
            startActivity(intent);
        } else if (position == 8) {
            Intent intent = new Intent(this, AllVideoListActivity.class);
            intent.putExtra("video_key", "video_to_audio");
            startActivity(intent);
        }else if (position == 9) {
            startActivity(new Intent(this, MixAudioActivity.class));
        }

    }

    @Override
    public void onSecondAction(int pos) {

    }

    @Override
    public void onThirdAction(int pos) {

    }
}
