// Stand-in for FFmpegAndroid's FFmpeg (com.github.hiteshsondhi88.libffmpeg), whose Android-only binary cannot
// run here: it hands each command on to the host's `ffmpeg` (Debian's package) with exactly the given arguments.
// The command runs on a background thread and the handler's callbacks are posted to the main thread: onStart,
// onProgress for each output line (stderr merged into stdout; ffmpeg ends its progress lines with \r), then
// onSuccess or onFailure with the whole output by exit code, then onFinish. A killed command reports nothing
// more, as the library's cancelled task does.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class FFmpeg {

    private static FFmpeg instance;
    private Task task;

    private FFmpeg() {
    }

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    // onSuccess when an executable ffmpeg is on the PATH, else onFailure; then onFinish.
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        boolean found = false;
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (new File(dir, "ffmpeg").canExecute()) {
                    found = true;
                    break;
                }
            }
        }
        final boolean loaded = found;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                if (loaded) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            }
        });
    }

    public synchronized void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (task != null) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }
        String[] command = new String[cmd.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(cmd, 0, command, 1, cmd.length);
        task = new Task(command, handler);
        task.start();
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return task != null;
    }

    // Stops the running command; true when there was one.
    public synchronized boolean killRunningProcesses() {
        if (task == null) {
            return false;
        }
        task.cancelled = true;
        if (task.process != null) {
            task.process.destroy();
            try {
                // ffmpeg has let go of its output files once it has exited
                task.process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        task = null;
        return true;
    }

    private synchronized void finished(Task finishedTask) {
        if (task == finishedTask) {
            task = null;
        }
    }

    private class Task extends Thread {
        final String[] command;
        final ExecuteBinaryResponseHandler handler;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        volatile boolean cancelled;
        Process process;

        Task(String[] command, ExecuteBinaryResponseHandler handler) {
            this.command = command;
            this.handler = handler;
            setDaemon(true);
            post(new Runnable() {
                @Override
                public void run() {
                    Task.this.handler.onStart();
                }
            });
            try {
                process = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectInput(new File("/dev/null")).start();
            } catch (IOException e) {
                // run() reports it as a failure
            }
        }

        // Delivers on the main thread unless the command was killed meanwhile.
        private void post(final Runnable runnable) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        runnable.run();
                    }
                }
            });
        }

        private void postProgress(final String line) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onProgress(line);
                }
            });
        }

        @Override
        public void run() {
            final StringBuilder output = new StringBuilder();
            int exitCode = -1;
            if (process == null) {
                output.append("Cannot run program \"ffmpeg\"");
            } else {
                StringBuilder line = new StringBuilder();
                try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    int c;
                    while ((c = in.read()) != -1) {
                        output.append((char) c);
                        if (c == '\r' || c == '\n') {
                            if (line.length() > 0) {
                                postProgress(line.toString());
                            }
                            line.setLength(0);
                        } else {
                            line.append((char) c);
                        }
                    }
                } catch (IOException e) {
                    // the process was destroyed
                }
                if (line.length() > 0) {
                    postProgress(line.toString());
                }
                try {
                    exitCode = process.waitFor();
                } catch (InterruptedException e) {
                    process.destroy();
                }
            }
            finished(this);
            final boolean success = exitCode == 0;
            post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        handler.onSuccess(output.toString());
                    } else {
                        handler.onFailure(output.toString());
                    }
                    handler.onFinish();
                }
            });
        }
    }
}
