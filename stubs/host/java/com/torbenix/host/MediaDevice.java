/*
 * Stand-in for the device's microphone and media player under Robolectric. The microphone gives a
 * 440 Hz tone at the pace of a real one (a read waits as long as its audio lasts). The player knows
 * a WAV file's length from its header; a file that is not a WAV file can't be played. The album
 * (the media store) is AlbumProvider.
 */
package com.torbenix.host;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.provider.MediaStore;

import java.io.File;
import java.io.RandomAccessFile;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public final class MediaDevice {
    private MediaDevice() {
    }

    public static void install() {
        Robolectric.setupContentProvider(AlbumProvider.class, MediaStore.AUTHORITY);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int bytesPerSample = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
                long bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount() * bytesPerSample;
                try {
                    Thread.sleep(Math.max(1, size * 1000L / bytesPerSecond));
                } catch (InterruptedException e) {
                    return AudioRecord.ERROR;
                }
                for (int i = 0; i + bytesPerSample <= size; i += bytesPerSample) {
                    int value = (int) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / record.getSampleRate()));
                    data[offset + i] = (byte) (bytesPerSample == 1 ? 128 + value / 256 : value);
                    if (bytesPerSample == 2) {
                        data[offset + i + 1] = (byte) (value >> 8);
                    }
                }
                return size;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String path = ReflectionHelpers.getField(dataSource, "dataSource");
            File file = new File(path);
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] header = new byte[44];
                in.readFully(header);
                if (!new String(header, 0, 4, "US-ASCII").equals("RIFF")) {
                    return null;
                }
                long byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16
                        | (long) (header[31] & 0xff) << 24;
                return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / Math.max(1, byteRate)), 0);
            } catch (Exception e) {
                return null;
            }
        });
    }
}
