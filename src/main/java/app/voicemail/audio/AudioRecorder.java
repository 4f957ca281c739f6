/*
 * Records 8 kHz mono 16-bit microphone audio into a raw PCM file and, unless the shared pcmOnly
 * flag is set, copies it into a WAV file with a 44-byte header. getInstance hands out one shared
 * recorder and overwrites the static handler and pcmOnly flag on every call, so the latest
 * caller's settings apply to the next recording. startRecording creates the AudioRecord on demand
 * and starts a RecordFinisher thread. That thread drains samples to disk until stopAndRelease
 * clears the recording flag, then converts to WAV and posts message 5 to the handler.
 */
package app.voicemail.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import app.download.DownloadTaskHandler;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class is a core class which implements record,stop,and write files  and convert pcm to wav
 */
public class AudioRecorder {
    public AudioRecord audioRecord;
    public int bufferSize = 0;
    public String pcmPath = "";
    public String wavPath = "";
    public volatile boolean recording = false;
    public static AudioRecorder instance;
    public static Handler uiHandler;
    public static boolean pcmOnly;

    public static synchronized AudioRecorder getInstance(Handler uiHandler,boolean pcmOnly) {
        if (null == instance) {
            instance = new AudioRecorder();
        }
        AudioRecorder.uiHandler = uiHandler;
        AudioRecorder.pcmOnly = pcmOnly;
        return instance;
    }

   /**
    * Builds a 44-byte RIFF/WAVE header in little-endian order: the RIFF size at bytes 4-7, a
    * 16-byte fmt chunk declaring PCM format 1, the channel count, sample rate and byte rate, a
    * fixed block align of 2 and 16 bits per sample, then the data size at bytes 40-43. Only the
    * low byte of channels is stored, and lengths beyond 32 bits are cut to their low 4 bytes. For
    * one second of audio, totalAudioLen 16000 puts 0x80, 0x3E into bytes 40-41.
    */
   public final void writeWavHeader(FileOutputStream fileOutputStream, long totalAudioLen, long totalDataLen, long sampleRates, int channels, long byteRate)  throws IOException{
        byte[] oHeader = new byte[44];
        oHeader[0] = 'R';
        oHeader[1] = 'I';
        oHeader[2] = 'F';
        oHeader[3] = 'F';
        oHeader[4] = (byte) (totalDataLen & 0x000000ff);
        oHeader[5] = (byte) ((totalDataLen >> 8) & 0x000000ff);
        oHeader[6] = (byte) ((totalDataLen >> 16) & 0x000000ff);
        oHeader[7] = (byte) ((totalDataLen >> 24) & 0x000000ff);
        oHeader[8] = 'W';
        oHeader[9] = 'A';
        oHeader[10] = 'V';
        oHeader[11] = 'E';
        oHeader[12] = 'f';
        oHeader[13] = 'm';
        oHeader[14] = 't';
        oHeader[15] = ' ';
        oHeader[16] = 16;
        oHeader[17] = 0;
        oHeader[18] = 0;
        oHeader[19] = 0;
        oHeader[20] = 1;
        oHeader[21] = 0;
        oHeader[22] = (byte) channels;
        oHeader[23] = 0;
        oHeader[24] = (byte) (sampleRates & 0x000000ff);
        oHeader[25] = (byte) ((sampleRates >> 8) & 0x000000ff);
        oHeader[26] = (byte) ((sampleRates >> 16) & 0x000000ff);
        oHeader[27] = (byte) ((sampleRates >> 24) & 0x000000ff);
        oHeader[28] = (byte) (byteRate & 0x000000ff);
        oHeader[29] = (byte) ((byteRate >> 8) & 0x000000ff);
        oHeader[30] = (byte) ((byteRate >> 16) & 0x000000ff);
        oHeader[31] = (byte) ((byteRate >> 24) & 0x000000ff);
        oHeader[32] = 2;
        oHeader[33] = 0;
        oHeader[34] = 16;
        oHeader[35] = 0;
        oHeader[36] = 'd';
        oHeader[37] = 'a';
        oHeader[38] = 't';
        oHeader[39] = 'a';
        oHeader[40] = (byte) (totalAudioLen & 0x000000ff);
        oHeader[41] = (byte) ((totalAudioLen >> 8) & 0x000000ff);
        oHeader[42] = (byte) ((totalAudioLen >> 16) & 0x000000ff);
        oHeader[43] = (byte) ((totalAudioLen >> 24) & 0x000000ff);
        fileOutputStream.write(oHeader, 0, 44);
    }

    public String getPcmPath() {
        return pcmPath;
    }

    public String getWavPath() {
        return wavPath;
    }

    /**
     * Each call picks fresh timestamped paths, so every recording started after a release writes
     * new files. In WAV mode the PCM path has "voicemail" replaced by "record"; if external
     * storage is unmounted the paths are empty. The minimum buffer size for 8000 Hz mono 16-bit
     * serves as both the recorder's buffer and the read chunk size.
     */
    public final void initRecorder() {
        if (pcmOnly) {
            pcmPath = RecordStorage.newPcmPath();
        } else {
            pcmPath = RecordStorage.newPcmPath().replace("voicemail", "record");
            wavPath = RecordStorage.newWavPath();
        }
        bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    /**
     * Blocks in writePcmFile until recording is cleared, so conversion and the message happen only
     * after stopAndRelease.
     */
    public class RecordFinisher implements Runnable{

        @Override
        public void run() {
            writePcmFile();
            if (!isPcmOnly()) {
                convertPcmToWav(pcmPathOf(AudioRecorder.this),wavPathOf(AudioRecorder.this));
            }
            if (getUiHandler() != null) {
                // 5: recording stopped and files written
                getUiHandler().sendEmptyMessage(5);
            }
        }
    }

    public static boolean isPcmOnly() {
        return pcmOnly;
    }

    public static String pcmPathOf(AudioRecorder audioRecorder) {
        return audioRecorder.pcmPath;
    }

    public static String wavPathOf(AudioRecorder audioRecorder) {
        return audioRecorder.wavPath;
    }

    /**
     * The AudioRecord is copied to a local so that stopAndRelease nulling the field does not
     * affect this loop. Any existing file at the path is replaced. If the file cannot be opened,
     * for example with an empty path, the loop still reads until stopped but writes nothing.
     */
    public final void writePcmFile() {
        byte[] readBuffer = new byte[bufferSize];
        AudioRecord recorder = audioRecord;
        FileOutputStream fileOutputStream = null;
        try {
            File pcmFile = new File(pcmPath);
            if (pcmFile.exists()) {
                pcmFile.delete();
            }
            fileOutputStream = new FileOutputStream(pcmFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        while (recording) {
            int read = recorder.read(readBuffer, 0, bufferSize);
            // Reads that return no bytes or an error code are skipped rather than written.
            if (read > 0) {
                try {
                    if (null != fileOutputStream) {
                        fileOutputStream.write(readBuffer, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (null != fileOutputStream) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        stopAndRelease();
    }

    /**
     * A recorder is only created when none exists, so after stopAndRelease the next call gets new
     * paths. recording is set before the finisher thread starts so that its loop does not exit at
     * once.
     */
    public int startRecording() {
        if (recording) {
            // 1002: already recording
            return 1002;
        }
        try {
            if (null == audioRecord) {
                initRecorder();
            }
            audioRecord.startRecording();
            recording = true;
            new Thread(new RecordFinisher()).start();
            // 1000: recording started
            return 1000;
        } catch (IllegalStateException e) {
            Logger.logError("startRecordAndFile", e.getMessage());
            // 1003: recorder failed to start
            return 1003;
        }
    }

    /**
     * Clears the flag first so the finisher loop ends after its current read; the null check makes
     * a repeated call do nothing.
     */
    public final void stopAndRelease() {
        if (null != audioRecord) {
            recording = false;
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

  /**
   * The byte rate is 16 bits times 8000 samples times 1 channel divided by 8, which is 16000 bytes
   * per second. The PCM size is read from the file channel before copying, and the RIFF size adds
   * 36: the 44 header bytes minus the 8-byte RIFF tag and size field. Samples are copied unchanged
   * in bufferSize chunks. Errors are only printed, and the finally block closes both streams.
   */
  public final void convertPcmToWav(String pcmPath,String wavPath) {
        byte[] data = new byte[bufferSize];
        long byteRate = 16 * 8000 * 1 / 8;
        FileInputStream in = null;
        FileOutputStream out = null;
        long totalAudioLen;
        long totalDataLen;
        try {
            in = new FileInputStream(pcmPath);
            out = new FileOutputStream(wavPath);
            totalAudioLen = in.getChannel().size();
            totalDataLen = totalAudioLen + 36;
            writeWavHeader(out, totalAudioLen, totalDataLen,
                    8000L, 1, byteRate);
            int len;
            while ((len = in.read(data)) != -1) {
                out.write(data, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            DownloadTaskHandler.closeQuietly(in);
            DownloadTaskHandler.closeQuietly(out);
        }
    }

    public static Handler getUiHandler(){
        return  uiHandler;
    }
}
