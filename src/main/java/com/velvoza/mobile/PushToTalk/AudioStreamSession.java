/*
 * Captures 8 kHz mono 16-bit microphone audio and posts it to the server as framed packets over an
 * HTTP or HTTPS transport addressed by the stream ID. start opens the recorder and runs recordLoop
 * on its own thread, which reads each block, converts it and hands it to sendPacket. sendPacket
 * puts a frame header in front, sends the packet and checks the server's reply. A send, reply or
 * I/O failure reports a code through StreamErrorListener and calls stop, which ends the loop,
 * releases the recorder, tells the server to stop the stream and closes the transport. sendPacket
 * and stop share the object's lock, so stop waits for a packet in flight.
 */
package com.velvoza.mobile.PushToTalk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velvoza.mobile.MainApplication;
import com.velvoza.xpmobilesdk.communication.FrameMessage;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;
import com.velvoza.xpmobilesdk.communication.HttpTransport;
import com.velvoza.xpmobilesdk.communication.HttpsTransport;
import com.velvoza.xpmobilesdk.communication.Transport;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class AudioStreamSession {
    private AudioRecord recorder = null;
    /**
     * Volatile because recordLoop reads it on its own thread, the views read it through
     * isRecording, and stop clears it.
     */
    public volatile boolean recording = false;
    /**
     * Every packet starts with these 36 zero bytes, and writeHeader is given that packet together
     * with the sequence number and the time.
     */
    private byte[] header = new byte[36];
    private int sequence = 0;
    private FrameMessage2 packetSender = null;
    private String streamId = null;
    private Transport channel = null;
    private StreamErrorListener errorListener;

    /**
     * Counted in shorts when reading: 2048 samples per round, which is 256 ms of audio at 8000 Hz.
     */
    private int bufferSize = 1024 * 2;    // read size per sample round
    /**
     * Equal to the bytes per 16-bit sample, so bufferSize * bufferCount = 4096 is both the
     * recorder's buffer size in bytes and the byte length of one converted round.
     */
    private int bufferCount = 2;

    final ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream();
    private MainApplication app;

    private byte[] packet;

    public AudioStreamSession(Context context, String streamId, StreamErrorListener errorListener) {
        this.streamId = streamId;
        app = (MainApplication)context.getApplicationContext();
        this.errorListener = errorListener;

        // Example: alias "srv" and stream "abc" give the path /srv/Audio/abc/.
        String url = "/" + app.getServerAlias() + "/Audio/" + streamId + "/";
        try {
            if (!app.getSession().isSecureConnection()) {
                channel = new HttpTransport<>(app.getSession().getServerHost(), app.getSession().getServerPort(), url);
            } else {
                channel = new HttpsTransport(app.getSession().getServerHost(), app.getSession().getServerPort(), url, app.getTrustManager());
            }
            ((HttpTransport)channel).setReadTimeout(3000);
            ((HttpTransport)channel).setConnectTimeout(4000);
        } catch (IOException e) {
            // If the channel cannot be created it stays null, and sendPacket then reports the error and stops.
            e.printStackTrace();
        }

        packetSender = new FrameMessage2(streamId);
    }

    public void start() {
        int sampleRate = 8000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // The recorder buffer holds 4096 bytes, which is two rounds' worth of 16-bit mono samples.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, bufferSize * bufferCount);
        recorder.startRecording();
        // Set before the thread starts so that recordLoop's first check passes.
        recording = true;
        Thread s = new Thread(new Runnable() {
            public void run() {
                recordLoop();
            }
        });
        s.start();

    }

    /**
     * Converts samples to little-endian bytes and zeroes each source sample as it goes. Example:
     * 0x1234 becomes 0x34, 0x12, so 2048 shorts yield 4096 bytes.
     */
    private byte[] toBytes(short[] array) {
        int index = 0;
        byte[] buffer = new byte[array.length * 2];
        for (int i = 0; i < array.length; i++) {
            buffer[index++] = (byte) (array[i] & 0x00FF);
            buffer[index++] = (byte) ((array[i] >> 8) & 0x0FF);
            array[i] = 0;
        }
        return buffer;
    }

    private void recordLoop() {
        byte[] data;
        short[] audioStream = new short[bufferSize];
        try {
            while (recording) {
                // Copied to a local because a concurrent stop nulls the field; a null recorder
                // ends the loop.
                AudioRecord rec = recorder;
                if (rec == null) {
                    break;
                }
                rec.read(audioStream, 0, bufferSize);
                data = toBytes(audioStream);
                // Writes 4096 bytes, exactly one converted round; the copy and reset below leave
                // the buffer empty for the next round.
                pcmBuffer.write(data, 0, bufferSize * bufferCount);
                data = pcmBuffer.toByteArray().clone();
                pcmBuffer.reset();
                sendPacket(data);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory stops the session without notifying the error listener.
            stop();
        }
    }

    private synchronized void sendPacket(byte[] sound) {
        if (sound == null) {
            return;
        }
        ByteArrayOutputStream str = new ByteArrayOutputStream();
        try {
            str.write(header);
            str.write(sound);
            packet = str.toByteArray();
            // Incremented before the header is written, so the first packet carries sequence 1.
            ++sequence;

            if(packetSender != null) {
                packetSender.writeHeader(packet, sequence, System.currentTimeMillis());
            }
            else {
                // Something has gone wrong
                str.close();
                stop();
                return;
            }

            // A nonzero send result and a nonzero result code in the reply both report and stop;
            // -2 is the code that BaseMicrophoneView.onError maps to the network error message.
            if (channel != null) {
                if (channel.send(packet) != 0) {
                    if (errorListener != null) {
                        errorListener.onError(-2);
                    }
                    this.stop();
                } else {
                    int errorCode = readResponseCode(channel.getInputStream());
                    if (errorCode != 0) {
                        if (this.errorListener != null) {
                            this.errorListener.onError(errorCode);
                        }
                        this.stop();
                    }
                }
            } else if (recorder != null) {
                if (errorListener != null) {
                    errorListener.onError(-2);
                }
                this.stop();
            }
            str.close();
        } catch (IOException e) {
            this.stop();
            if (errorListener != null) {
                errorListener.onError(-2);
            }
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 unless the reply carries a result section with a nonzero code. A null stream, a
     * failed header read, type 0, a bad length or any read error also yields 0, so the session
     * keeps running.
     */
    private int readResponseCode(InputStream inputStream) {
        int errorCode = 0;
        if (inputStream != null) {
            try {
                byte[] responseHeader = new byte[40];
                // A single read of up to 40 bytes is taken as the reply's frame header.
                if (inputStream.read(responseHeader, 0, responseHeader.length) != -1) {
                    FrameMessage receivedMessage = new FrameMessage(streamId, responseHeader);
                    short type = receivedMessage.getType();
                    if (type != 0) {
                        // getFlags is treated as the total reply length including the header; for
                        // example, 64 gives a 24-byte body.
                        int bodyLen = receivedMessage.getFlags() - responseHeader.length;
                        if (bodyLen < 0) {
                            throw new IOException("Invalid response body length: " + bodyLen);
                        }
                        ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        int remaining = bodyLen;
                        int len;
                        // Reads exactly bodyLen bytes in chunks of at most 1024, because one read
                        // may return fewer bytes than requested.
                        while (remaining > 0) {
                            len = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
                            if (len == -1) {
                                throw new EOFException("Response body ended before its declared length");
                            }
                            bodyStream.write(chunk, 0, len);
                            remaining -= len;
                        }
                        byte[] body = bodyStream.toByteArray();
                        // 0x100 marks a message carrying a result section
                        if ((type & 0x100) == 256) {
                            receivedMessage.parseBody(body, 0);
                            errorCode = receivedMessage.getSection().getResultCode();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return errorCode;
    }

    /**
     * Synchronized with sendPacket, so it waits for a packet in progress to finish. Because it
     * nulls recorder, only the first call does any work.
     */
    public synchronized void stop() {
        try{
            if (recorder != null) {
                // Cleared first so that recordLoop leaves its loop after the current round.
                recording = false;
                recorder.stop();
                recorder.release();
                recorder = null;
                // The server is told to stop the stream on a separate thread, keeping that network
                // call off the caller's thread, which may be the UI thread.
                Thread s = new Thread(new Runnable() {
                    public void run() {
                        if (streamId != null && MainApplication.communicationChannel != null) {
                            MainApplication.communicationChannel.stopAudioStream(streamId, null, null);
                        }
                    }
                });
                s.start();
                // After the transport is closed and nulled, a later sendPacket finds no channel
                // and no recorder and returns without reporting.
                if (channel != null) {
                    channel.close();
                    channel = null;
                }
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }
}
