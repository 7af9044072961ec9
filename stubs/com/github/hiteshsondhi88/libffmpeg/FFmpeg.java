// Stand-in for FFmpegAndroid's FFmpeg, whose bundled ffmpeg is an Android executable that cannot
// run on this host: it hands the same arguments to the machine's own ffmpeg (Debian's package).
// Commands run on the calling thread; the callbacks come in the library's order.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FFmpeg {

    private static final String FFMPEG = "ffmpeg";
    private static FFmpeg instance;
    private boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Runs synchronously and never throws FFmpegNotSupportedException, unlike the library, which
     * prepares its bundled binary in the background and throws that exception on an unsupported
     * CPU; here success means only that the host's ffmpeg exited with code 0 for -version.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        boolean runnable;
        try {
            runnable = run(new String[]{"-version"}, new StringBuilder(), null) == 0;
        } catch (IOException e) {
            runnable = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            runnable = false;
        }
        if (runnable) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    public void execute(String[] args, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
            }
            running = true;
        }
        StringBuilder output = new StringBuilder();
        int exitCode;
        try {
            handler.onStart();
            exitCode = run(args, output, handler);
        } catch (IOException e) {
            output.append(e.getMessage());
            exitCode = -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exitCode = -1;
        } finally {
            synchronized (this) {
                running = false;
            }
        }
        if (exitCode == 0) {
            handler.onSuccess(output.toString());
        } else {
            handler.onFailure(output.toString());
        }
        handler.onFinish();
    }

    private static int run(String[] args, StringBuilder output, ExecuteBinaryResponseHandler handler)
            throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = FFMPEG;
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            output.append(line).append('\n');
            if (handler != null) {
                handler.onProgress(line);
            }
        }
        reader.close();
        return process.waitFor();
    }
}
