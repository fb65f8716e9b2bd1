/*
 * Decodes the reply to one pushed packet in two steps. The constructor reads the type and flags
 * from the 40-byte header. The caller then passes the body to parseBody, which fills the result
 * section.
 */
package com.velvoza.xpmobilesdk.communication;

import java.nio.ByteBuffer;

/**
 * The server's reply to a pushed (upload) packet.
 *
 * Wire format, big-endian: a 40-byte header, then the body.
 * <pre>
 *  0 short type    0 = plain acknowledge (no body); bit 0x100 = the body holds a result section
 *  2 short reserved
 *  4 int   flags   total message length, header included
 *  8 int   sequence of the acknowledged packet
 * 12 long  timestamp
 * 20..39   reserved
 * </pre>
 * Result section: int resultCode (0 = OK), then UTF-8 text.
 */
public class FrameMessage {

    public static final int HEADER_LENGTH = 40;
    public static final int TYPE_RESULT = 0x100;

    private final String channelId;
    private final short type;
    private final int flags;
    /**
     * Stays null unless parseBody is called.
     */
    private Section section;

    public FrameMessage(String channelId, byte[] header) {
        this.channelId = channelId;
        ByteBuffer b = ByteBuffer.wrap(header);
        // Only the type and the total length, kept as flags, are read; the sequence and timestamp
        // are not.
        this.type = b.getShort(0);
        this.flags = b.getInt(4);
    }

    public String getChannelId() {
        return channelId;
    }

    public short getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public void parseBody(byte[] body, int offset) {
        ByteBuffer b = ByteBuffer.wrap(body);
        // The four bytes at offset hold the result code, and every byte after them up to the end
        // of the array is the text. Example: a 50-byte body with offset 40 gives the code from
        // bytes 40..43 and 6 bytes of text.
        int code = b.getInt(offset);
        String text = new String(body, offset + 4, body.length - offset - 4, java.nio.charset.Charset.forName("UTF-8"));
        section = new Section(code, text);
    }

    public Section getSection() {
        return section;
    }

    public static class Section {
        private final int resultCode;
        private final String text;

        public Section(int resultCode, String text) {
            this.resultCode = resultCode;
            this.text = text;
        }

        public int getResultCode() {
            return resultCode;
        }

        public String getText() {
            return text;
        }
    }
}
