/*
 * Installs an ffmpeg executable from the app assets into the app's data directory and runs it as a
 * child process to convert or copy media streams. transcode is the shared entry point. It extracts
 * the binary first, which also sets the static ffmpegPath that execFfmpeg puts at the front of the
 * command, then runs the command and waits for it. The asset copied depends on the SDK level.
 * removeLegacyFfmpeg deletes an earlier binary once, so the next extraction installs the -pie
 * asset.
 */
package app.ffmpeg;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Extracts the bundled ffmpeg binary and runs it.
 */
public class FfmpegManager {

	/**
	 * Set by extractFfmpeg or removeLegacyFfmpeg; execFfmpeg reads it, so it is null until one of
	 * those has run.
	 */
	public static String ffmpegPath;

	public static void extractFfmpeg(Context context) {
		ffmpegPath = "data/data/";
		ffmpegPath = ffmpegPath + context.getPackageName() + "/ffmpeg";
		try {
			File ffmpegFile = new File(ffmpegPath);
			if (!ffmpegFile.exists()) {
				// The check is repeated under the class lock, so concurrent callers copy the asset
				// only once; a caller that waited sees the file an earlier lock holder renamed
				// into place.
				synchronized (FfmpegManager.class) {
					if (!ffmpegFile.exists()) {
						File tmpFile = new File(ffmpegPath + ".tmp");
						copyFfmpegAsset(context, tmpFile.getPath());
						// setExecutable(true, true) grants execute permission to the owner only,
						// before the file takes its final name.
						tmpFile.setExecutable(true, true);
						// The binary appears under its final name only once it is complete.
						if (!tmpFile.renameTo(ffmpegFile)) {
							tmpFile.delete();
							throw new IOException("Could not install ffmpeg");
						}
					}
				}
			}
		} catch (IOException e) {
			Logger.logError("Ffmpeg", e.getMessage());
		}
	}

	/**
	 * remove legacy ffmpeg
	 */
	public static void removeLegacyFfmpeg() {
		// Below KITKAT_WATCH the plain asset is still the one copied, so the existing binary is
		// kept.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			return;
		}
		Context context = UserSession.getInstance().getAppContext();
		// The flag is stored before the delete, so this runs at most once per install even if
		// deleting fails.
		if (!PreferenceStore.getFlag(PreferenceStore.isUsingFFmpegPIE, context)) {
			PreferenceStore.putBoolean(PreferenceStore.isUsingFFmpegPIE, true, context);
			ffmpegPath = "data/data/";
			ffmpegPath = ffmpegPath + context.getPackageName() + "/ffmpeg";
			File ffmpegFile = new File(ffmpegPath);
			if (ffmpegFile.exists()) {
				ffmpegFile.delete();
			}
		}
	}
	
	public static void transcode(String src, String dest, String cmd) {
		// An empty path or a missing source file ends the call without any error being reported.
		if (TextUtil.isEmpty(src) || TextUtil.isEmpty(dest)) {
			return;
		}
		Context context = UserSession.getInstance().getAppContext();
		File file = new File(src);
		if (file.exists()) {
			try {
				extractFfmpeg(context);
				execFfmpeg(context, src, dest, cmd);
			} catch (IOException e) {
				Logger.logError("Ffmpeg", e.getMessage());
			}
		}
	}

	public static void copyFfmpegAsset(Context context, String dest) throws IOException {
		// copied becomes true only after the final flush. If any later step throws, the finally
		// blocks close both streams and delete dest, so no partial file is left for the rename.
		OutputStream os = new FileOutputStream(dest);
		InputStream inStream = null;
		boolean copied = false;
		try {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			inStream = context.getAssets().open("ffmpeg-pie");
		} else {
			inStream = context.getAssets().open("ffmpeg");
		}

		byte[] buffer = new byte[1024];
		int length = inStream.read(buffer);
		while (length > 0) {
			os.write(buffer, 0, length);
			length = inStream.read(buffer);
		}
		os.flush();
		copied = true;
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} finally {
				try {
					os.close();
				} finally {
					if (!copied) {
						new File(dest).delete();
					}
				}
			}
		}
	}

	public static void execFfmpeg(Context context, String src, String dest, String cmd) throws IOException {
		// paths are passed as single arguments so they are never split into options
		List<String> cmdArgs = new ArrayList<String>();
		cmdArgs.add(String.valueOf(ffmpegPath));
		cmdArgs.add("-y");
		cmdArgs.add("-i");
		cmdArgs.add(String.valueOf(src));
		// The option string is split on whitespace, so " -c copy " yields "-c" and "copy";
		// copyStreams thus runs ffmpegPath -y -i src -c copy dest.
		StringTokenizer options = new StringTokenizer(String.valueOf(cmd));
		while (options.hasMoreTokens()) {
			cmdArgs.add(options.nextToken());
		}
		cmdArgs.add(String.valueOf(dest));

		Process process = null;
		try {
			// stderr is merged into stdout so ffmpeg's log output is drained by the loop below.
			process = new ProcessBuilder(cmdArgs).redirectErrorStream(true).start();

			InputStream errStream = process.getInputStream();
			InputStreamReader errStreamReader = new InputStreamReader(errStream);
			BufferedReader br = new BufferedReader(errStreamReader);
			String line = null;
			// Reading to end of stream drains the child's merged output before waitFor collects
			// its exit.
			while ((line = br.readLine()) != null) {
				Log.e("########", line);
			}
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void copyStreams(String src, String dest) {
		String cmd = " -c copy ";
		transcode(src, dest, cmd);
	}
	
	public static void transcodeCopyVideo(String src, String dest) {
		File file = new File(src);
		if (!file.exists()) {
			return;
		}
		
		// Keeps the video stream as is and re-encodes audio with libvo_aacenc; the source check
		// here repeats the one in transcode.
		String cmd = " -vcodec copy -acodec libvo_aacenc ";
		transcode(src, dest, cmd);
	}
	
	public static void transcodeMpeg4(String src, String dest) {
		String cmd = " -vcodec mpeg4 -acodec libvo_aacenc ";
		transcode(src, dest, cmd);
	}

}
