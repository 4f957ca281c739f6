/*
 * Plays a raw 8 kHz mono 16-bit PCM file through a streaming AudioTrack on its own thread. prepare
 * must be called before start: it opens the file, builds the track and sizes a byte array to the
 * whole file. run writes that array to the track in chunks of twice the minimum buffer size. It
 * sends message 3 with the percent played after each chunk and message 1 once the end is reached.
 * stopPlaying ends the loop early without message 1.
 */
package app.voicemail.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * this thread is responsible for reading data from file to PCMAudio track, and then play if
 * audiotrack is ready for the moment
 */
public class PcmPlayerThread extends Thread {

    public int minBufferSize = 0;
    public AudioTrack audioTrack = null;
    public int bufferSize = 0;
    public int playOffset = 0;
    public byte[] buffer;
    public volatile boolean playing;
    public File file;
    public FileInputStream stream;
    public Handler handler;

    public void stopPlaying() {
        playing = false;
    }

    /**
     * createNewFile makes an empty file when none exists, so a missing path plays as an empty
     * file. An empty file ends playback at once with message 1, since an offset of 0 already
     * reaches length 0.
     */
    public void prepare(String filePath, Handler handler) {
        try {
            this.handler = handler;
            file = new File(filePath);
            file.createNewFile();
            stream = new FileInputStream(file);
            playing = true;
            createAudioTrack();
            buffer = new byte[(int) file.length()];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void createAudioTrack(){
        minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        bufferSize = minBufferSize * 2;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO
                , AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public void run() {
        byte[] audio = null;
        // prepare failed (no file could be opened or no track made): nothing plays, and the
        // handler is told that playback finished, as at the end of a file
        if (audioTrack == null || stream == null) {
            if (null != handler) {
                handler.sendEmptyMessage(1);
            }
            return;
        }
        audioTrack.play();
        while (playing) {
            try {
                stream.read(buffer);
                audio = buffer.clone();
                // The chunk never runs past the end of the array; with a 10000-byte file and
                // bufferSize 3200, the writes are 3200, 3200, 3200 and then 400 bytes.
                int chunk = Math.min(bufferSize, audio.length - playOffset);
                audioTrack.write(audio, playOffset, chunk);
                playOffset += chunk;
                Logger.logError("PCMAudioTrack", "mPlayOffset =" + playOffset);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (playOffset >= audio.length) {
                playing = false;
                if (null != handler) {
                    // 1: playback finished
                    Message playFinishMsg = handler.obtainMessage();
                    playFinishMsg.what = 1;
                    handler.sendMessage(playFinishMsg);
                } else {
                    continue;
                }
            } else {
                if (null != handler) {
                   // Integer percent of bytes written; with 16000 bytes and playOffset 4000 this
                   // gives 25.
                   int process = playOffset * 100 / audio.length;
                    // 3: playback progress in percent
                    Message playProcessMsg = handler.obtainMessage();
                    playProcessMsg.what = 3;
                    playProcessMsg.arg1 = process;
                    handler.sendMessage(playProcessMsg);
                }else{
                    continue;
                }
            }
        }
        // Reached both at the end of the file and after stopPlaying; the stream is closed here on
        // either path.
        audioTrack.stop();
        audioTrack = null;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
