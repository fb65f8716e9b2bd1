/*
 * Parses one stream message at a time from a blocking input. read() takes the fixed header, then
 * the key=value text block, then the payload. It turns header fields and text keys into the public
 * header, status, playbackInfo and cameraId fields, and the text map backs the string getters.
 * Image geometry is built only for image messages. writeHeader works the other way, filling the
 * header of an outgoing audio packet. The many same-valued getters all read the one payload array.
 */
package com.velvoza.xpmobilesdk.communication;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * One message of a video (or audio) stream.
 *
 * Wire format, big-endian: a 36-byte header, then a UTF-8 text part, then the payload.
 * <pre>
 *  0 short type          1 = image (JPEG), 2 = status only, 3 = audio (PCM)
 *  2 short headerLength  always 36
 *  4 int   payloadLength
 *  8 int   sequence
 * 12 long  timestamp     ms since 1970
 * 20 int   flags         status flags: 1 playing, 2 paused, 4 stopped, 16 error
 * 24 short width         26 short height       (of the image)
 * 28 short sourceWidth   30 short sourceHeight (of the camera)
 * 32 int   textLength
 * </pre>
 * The text part holds "key=value" lines: CameraId, Statistics, VideoType, FrameType, StreamType,
 * Codec, SrcLeft, SrcTop, SrcRight, SrcBottom, Scale, PlaybackFlags.
 */
public class FrameMessage2 {

    public static final int HEADER_LENGTH = 36;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_STATUS = 2;
    public static final int TYPE_AUDIO = 3;

    private final String channelId;
    private int type;
    private long timestamp;
    /**
     * Starts empty, so the length getters return 0 for a message not built by read().
     */
    private byte[] data = new byte[0];
    private final HashMap<String, String> text = new HashMap<String, String>();

    /**
     * Set only for image messages; null for status and audio.
     */
    public FrameHeader header;
    public Status status;
    /**
     * Set only when the text part has a PlaybackFlags key.
     */
    public PlaybackInfo playbackInfo;
    public String cameraId;

    public FrameMessage2(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Reads one message from the stream; returns null at the end of the stream.
     */
    public static FrameMessage2 read(String channelId, InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] head = new byte[HEADER_LENGTH];
        try {
            // EOF before or inside the header counts as the end and returns null. A short text or
            // payload later throws EOFException to the caller.
            din.readFully(head);
        } catch (EOFException e) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(head);
        FrameMessage2 m = new FrameMessage2(channelId);
        m.type = b.getShort(0);
        int payloadLength = b.getInt(4);
        m.timestamp = b.getLong(12);
        int flags = b.getInt(20);
        // Sizes are unsigned 16-bit values, so the mask keeps values above 32767 positive; a raw
        // short of -1 becomes 65535.
        int width = b.getShort(24) & 0xffff;
        int height = b.getShort(26) & 0xffff;
        int sourceWidth = b.getShort(28) & 0xffff;
        int sourceHeight = b.getShort(30) & 0xffff;
        byte[] textBytes = new byte[b.getInt(32)];
        din.readFully(textBytes);
        // Lines with no '=' or with '=' first are skipped. A value keeps everything after the
        // first '=', and a repeated key keeps its last value. Example: "Scale=0.5" stores Scale as
        // "0.5".
        for (String line : new String(textBytes, "UTF-8").split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                m.text.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        // The payload is read after the text, matching the wire order.
        m.data = new byte[payloadLength];
        din.readFully(m.data);

        m.status = new Status(flags);
        m.cameraId = m.text.get("CameraId");
        if (m.type == TYPE_IMAGE) {
            // FrameHeader is an inner class, so it is created through the message instance m.
            FrameHeader h = m.new FrameHeader(sourceWidth, sourceHeight, width, height);
            // Missing source-rectangle keys default to the whole camera image, from 0,0 to
            // sourceWidth,sourceHeight.
            h.srcLeft = m.intText("SrcLeft", 0);
            h.srcTop = m.intText("SrcTop", 0);
            h.srcRight = m.intText("SrcRight", sourceWidth);
            h.srcBottom = m.intText("SrcBottom", sourceHeight);
            if (m.text.containsKey("Scale")) {
                // Scale stays 1.0 when absent; a non-numeric value throws NumberFormatException
                // out of read().
                h.scale = Float.parseFloat(m.text.get("Scale"));
            }
            m.header = h;
        }
        if (m.text.containsKey("PlaybackFlags")) {
            m.playbackInfo = new PlaybackInfo(m.intText("PlaybackFlags", 0));
        }
        return m;
    }

    private int intText(String key, int def) {
        String v = text.get(key);
        // Only a missing key yields def; a present but non-integer value throws
        // NumberFormatException.
        return v == null ? def : Integer.parseInt(v);
    }

    /**
     * Fills the first HEADER_LENGTH bytes of an outgoing audio packet (the space the caller left
     * in front of the samples).
     */
    public void writeHeader(byte[] packet, int sequence, long timestamp) {
        // The buffer covers only the first 36 bytes, so a packet shorter than that throws instead
        // of being written.
        ByteBuffer b = ByteBuffer.wrap(packet, 0, HEADER_LENGTH);
        b.putShort((short) TYPE_AUDIO);
        b.putShort((short) HEADER_LENGTH);
        // The payload length is the packet size minus the header; a 356-byte packet declares 320
        // bytes of samples.
        b.putInt(packet.length - HEADER_LENGTH);
        b.putInt(sequence);
        b.putLong(timestamp);
        // Zeroes the flags, the four size shorts (written as one long) and the text length, so the
        // packet carries no text part.
        b.putInt(0);
        b.putLong(0);
        b.putInt(0);
    }

    public String getChannelId() {
        return channelId;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLength() {
        return data.length;
    }

    public byte[] getPayload() {
        return data;
    }

    // Other names the screens read the image by.

    public byte[] getFrameData() {
        return data;
    }

    public byte[] getImageData() {
        return data;
    }

    public int getDataSize() {
        return data.length;
    }

    public int getFrameSize() {
        return data.length;
    }

    public int getImageSize() {
        return data.length;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getStatistics() {
        return text.get("Statistics");
    }

    public String getVideoType() {
        return text.get("VideoType");
    }

    public String getFrameType() {
        return text.get("FrameType");
    }

    public String getStreamType() {
        return text.get("StreamType");
    }

    public String getCodec() {
        return text.get("Codec");
    }

    /**
     * Sizes of one image: the image itself, the camera's full image, and the part of the camera
     * image it shows (source rectangle).
     */
    public class FrameHeader {
        private final int sourceWidth;
        private final int sourceHeight;
        private final int width;
        private final int height;
        /**
         * Set by read() from the text part after construction; the constructor defaults the
         * rectangle to the full camera image.
         */
        private int srcLeft;
        private int srcTop;
        private int srcRight;
        private int srcBottom;
        private float scale = 1.0f;

        public FrameHeader(int sourceWidth, int sourceHeight, int width, int height) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.width = width;
            this.height = height;
            this.srcRight = sourceWidth;
            this.srcBottom = sourceHeight;
        }

        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getImageWidth() { return width; }
        public int getImageHeight() { return height; }
        public int getSourceWidth() { return sourceWidth; }
        public int getSourceHeight() { return sourceHeight; }
        public int getFullWidth() { return sourceWidth; }
        public int getFullHeight() { return sourceHeight; }
        public int getSrcLeft() { return srcLeft; }
        public int getSrcTop() { return srcTop; }
        public int getSrcRight() { return srcRight; }
        public int getSrcBottom() { return srcBottom; }
        public int getCropLeft() { return srcLeft; }
        public int getCropTop() { return srcTop; }
        public int getCropRight() { return srcRight; }
        public int getCropBottom() { return srcBottom; }
        public int getLeft() { return srcLeft; }
        public int getTop() { return srcTop; }
        public int getRight() { return srcRight; }
        public int getBottom() { return srcBottom; }
        public int getRegionX() { return srcLeft; }
        public int getRegionY() { return srcTop; }
        /**
         * Region sizes are right minus left and bottom minus top; SrcLeft 100 with SrcRight 740
         * gives 640.
         */
        public int getRegionWidth() { return srcRight - srcLeft; }
        public int getRegionHeight() { return srcBottom - srcTop; }
        public float getScale() { return scale; }
        public float getScaleFactor() { return scale; }

        public String toString() {
            return "FrameHeader[" + width + "x" + height + " of " + sourceWidth + "x" + sourceHeight
                    + ", src " + srcLeft + "," + srcTop + "," + srcRight + "," + srcBottom + ", scale " + scale + "]";
        }
    }

    /** Stream state flags: 2 paused, 4 stopped, 16 error (lost). */
    public static class Status {
        private final int flags;

        public Status(int flags) {
            this.flags = flags;
        }

        public int getFlags() {
            return flags;
        }
    }

    /** Playback state flags of a playback stream. */
    public static class PlaybackInfo {
        private final int flags;

        public PlaybackInfo(int flags) {
            this.flags = flags;
        }

        public int getFlags() {
            return flags;
        }
    }
}
