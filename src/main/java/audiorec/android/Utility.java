package audiorec.android;

import android.media.AudioFormat;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers: small text files, WAV output and the all-in-one segment list.
 */
public class Utility {
    private static final int WAV_HEADER_SIZE = 44;

    /**
     * Returns the file's text, or "" when it can not be read.
     */
    public static String readFromLocal(String dir, String name) {
        try {
            return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean write2Local(String dir, String name, String content) {
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes bytes start to end of the raw PCM file as a WAV file. Returns the data bytes
     * written, or -1 on failure.
     */
    public static long pcmToWave(String pcmFile, long start, long end, String wavFile, int sampleRate, int bits, int channels) {
        try (RandomAccessFile in = new RandomAccessFile(pcmFile, "r");
             RandomAccessFile out = new RandomAccessFile(wavFile, "rw")) {
            end = Math.min(end, in.length());
            byte[] data = new byte[(int) Math.max(0, end - start)];
            in.seek(start);
            in.readFully(data);
            out.setLength(0);
            writeWavHeader((DataOutput) out, data.length, sampleRate, bits, channels);
            out.write(data);
            return data.length;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Writes a header for dataLength bytes of PCM in the given AudioFormat encoding and channel
     * mask.
     */
    public static void writeWavHeader(OutputStream out, long dataLength, int sampleRate, int audioFormat, int channelConfig) throws IOException {
        int bits = audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
        int channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        writeWavHeader((DataOutput) new DataOutputStream(out), dataLength, sampleRate, bits, channels);
    }

    /**
     * Rewrites the header at the file's current position to fit a file of fileLength bytes.
     */
    public static void writeWavHeader(RandomAccessFile file, long fileLength, int sampleRate, int bits, int channels) throws IOException {
        writeWavHeader((DataOutput) file, fileLength - WAV_HEADER_SIZE, sampleRate, bits, channels);
    }

    private static void writeWavHeader(DataOutput out, long dataLength, int sampleRate, int bits, int channels) throws IOException {
        int blockAlign = channels * bits / 8;
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes((int) (dataLength + WAV_HEADER_SIZE - 8)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) channels));
        out.writeInt(Integer.reverseBytes(sampleRate));
        out.writeInt(Integer.reverseBytes(sampleRate * blockAlign));
        out.writeShort(Short.reverseBytes((short) blockAlign));
        out.writeShort(Short.reverseBytes((short) bits));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataLength));
    }

    /**
     * Appends "uid startMs endMs" to the segment list. Returns the characters written, or -1 on
     * failure.
     */
    public static long writeOffset(long startMs, long endMs, String segFile, String name, String uid) {
        String line = uid + "\t" + startMs + "\t" + endMs + "\n";
        try (FileWriter writer = new FileWriter(segFile, true)) {
            writer.write(line);
            return line.length();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
