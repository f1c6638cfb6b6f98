/*
 * Sets the output and temporary folder paths once, when the application is created, and offers
 * static helpers shared by the screens: preferences, network checks, ad creation, dialogs, toasts,
 * timestamped names, an input watcher and store links. The folder fields are static and stay null
 * until onCreate assigns them. Banner ad creation depends on the network state that
 * isNetworkConnected reports.
 */
package com.velnolin.allinonevideoeditor.musicmeter.application;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyEditText;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the output folders, set in onCreate, and the small helpers every screen shares.
 */
public class AppApplication extends Application {

    /**
     * Every caller of getPreferences shares this one private preferences file.
     */
    private static final String PREFERENCES_NAME = "app_preferences";
    /**
     * The package name is appended to this prefix to form the web store page.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
    private static final String DEVELOPER_PAGE = "https://play.google.com/store/apps/developer?id=Velnolin";

    // Each folder ends with "/", so the saved-files pages' prefix match (path + "%") finds only
    // that folder's files.
    public static String joinAudioDir, cutAudioDir, convertAudioDir, omitAudioDir, splitAudioDir, bitrateAudioDir,
            speedAudioDir, reverseAudioDir, videoToAudioDir, mixAudioDir, textToSpeechDir;
    // The mixer writes into the folder the Mix page lists.
    public static String AUDIO_MIXER_DIR;
    // Temporary folders that ShowVideoProgressActivity empties after a run.
    public static String slideShowResizeImageDir, joinVideoTempDir, reverseVideoSplitDir,
            reverseVideoPartsReverseDir, reverseVideoPartsJoinDir;

    /**
     * Static, so it counts across all screens for the life of the process, starting at 0.
     */
    static int clickEventCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every folder below derives from the external storage root plus "/AudioEditor/"; a root
        // of "/storage/emulated/0" gives "/storage/emulated/0/AudioEditor/JoinAudio/".
        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioEditor/";
        joinAudioDir = baseDir + "JoinAudio/";
        cutAudioDir = baseDir + "CutAudio/";
        convertAudioDir = baseDir + "ConvertAudio/";
        omitAudioDir = baseDir + "OmitAudio/";
        splitAudioDir = baseDir + "SplitAudio/";
        bitrateAudioDir = baseDir + "BitrateAudio/";
        speedAudioDir = baseDir + "SpeedAudio/";
        reverseAudioDir = baseDir + "ReverseAudio/";
        videoToAudioDir = baseDir + "VideoToAudio/";
        mixAudioDir = baseDir + "MixAudio/";
        textToSpeechDir = baseDir + "TextToSpeech/";
        // Holds the same string as mixAudioDir.
        AUDIO_MIXER_DIR = mixAudioDir;
        // The temporary folders all sit under "Temp/" in the base folder, apart from the output
        // folders.
        slideShowResizeImageDir = baseDir + "Temp/ResizeImage/";
        joinVideoTempDir = baseDir + "Temp/JoinVideo/";
        reverseVideoSplitDir = baseDir + "Temp/ReverseSplit/";
        reverseVideoPartsReverseDir = baseDir + "Temp/ReverseParts/";
        reverseVideoPartsJoinDir = baseDir + "Temp/ReverseJoin/";
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null active network, such as in flight mode, gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static AdView createBannerAd(Activity activity) {
        // Returns null when offline, so callers must check for null before adding the view.
        if (!isNetworkConnected(activity)) {
            return null;
        }
        AdView adView = new AdView(activity);
        // The request is started here and the view is returned right away, before the ad has
        // loaded.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static void loadBannerInterstitialAd(Activity activity) {
        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static void incrementClickEventCount() {
        clickEventCount++;
    }

    public static void showPermissionDialog(Activity activity, String message, DialogInterface.OnDismissListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.NewDialog);
        dialog.setContentView(R.layout.permission_alert);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        MyTextView messageText = (MyTextView) dialog.findViewById(R.id.message_text);
        MyTextView okText = (MyTextView) dialog.findViewById(R.id.ok_text);
        ImageView cancelImage = (ImageView) dialog.findViewById(R.id.cancel_image);
        messageText.setText(message);
        // One listener dismisses the dialog from both the ok text and the cancel image. The
        // caller's dismiss listener then runs whichever was tapped.
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        okText.setOnClickListener(dismissListener);
        cancelImage.setOnClickListener(dismissListener);
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    public static void showCustomToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // Example: "Song" becomes "Song_20240131_142501".
    public static String appendTimestamp(String title) {
        // Locale.US keeps the digits plain ASCII whatever the device language. The pattern is to
        // the second, so two calls within the same second give the same suffix.
        return title + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    // Example: ("Editor", "Song") becomes "Editor_Song_20240131_142501".
    public static String buildTimestampedName(String prefix, String title) {
        // Puts the prefix and an underscore before the timestamped title.
        return prefix + "_" + appendTimestamp(title);
    }

    public static void clearTextOnInput(MyEditText editText, final MyTextView errorText) {
        // Each call adds another watcher; any edit hides the error text again.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public static void rateApp(Activity activity) {
        try {
            // The market scheme opens a store app. If none can handle it, the
            // ActivityNotFoundException falls back to the web store page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + activity.getPackageName())));
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
        // The shared text is the app name, a line break, then the store page for this package.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.app_name) + "\n" + STORE_PAGE + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void openDeveloperPage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_PAGE)));
    }
}
