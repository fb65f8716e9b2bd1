/*
 * A VideoStream carries the video id given at creation and the public locationData, which stays
 * null until a caller creates a LocationInfo for this stream. addFrame stamps the header into a
 * packet the caller allocated with 36 spare leading bytes. LocationInfo builds its little-endian
 * block separately.
 */
package com.velvoza.mobile.network;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One video stream by its server video id. For an upload (video push) it writes each frame's header
 * and holds the phone's location, which goes with each frame as a block of LocationInfo bytes.
 */
public class VideoStream {
	private final String videoId;
	public LocationInfo locationData;

	public VideoStream(String videoId) {
		this.videoId = videoId;
	}

	public String getVideoId() {
		return videoId;
	}

	public void addFrame(byte[] frame, int count, long time) {
		// The packet starts with room for FrameMessage2's 36-byte header: an image, its number and time.
		ByteBuffer.wrap(frame, 0, 36).putShort((short) 1).putShort((short) 36).putInt(frame.length - 36).putInt(count).putLong(time);
	}

	/**
	 * The location block sent after a frame header: flags (which values are set), the provider
	 * mask, then longitude, latitude, accuracy, speed, altitude, altitude accuracy and bearing as
	 * little-endian doubles. The length is 0 until a location is set.
	 */
	public class LocationInfo {
		public static final int HAS_LOCATION = 1, HAS_SPEED = 2, HAS_ALTITUDE = 4, HAS_BEARING = 8;
		/**
		 * Starts from the flags passed in, and each setter ORs in its bit; nothing clears a bit.
		 */
		private int flags;
		private final int providerMask;
		private double longitude, latitude, accuracy, speed, altitude, altitudeAccuracy, bearing;

		public LocationInfo(int flags, int providerMask) {
			this.flags = flags;
			this.providerMask = providerMask;
		}

		public void setLocation(double longitude, double latitude, double accuracy) {
			this.longitude = longitude;
			this.latitude = latitude;
			this.accuracy = accuracy;
			flags |= HAS_LOCATION;
		}

		public void setSpeed(double speed) {
			this.speed = speed;
			flags |= HAS_SPEED;
		}

		public void setAltitude(double altitude, double accuracy) {
			this.altitude = altitude;
			this.altitudeAccuracy = accuracy;
			flags |= HAS_ALTITUDE;
		}

		public void setBearing(double bearing) {
			this.bearing = bearing;
			flags |= HAS_BEARING;
		}

		public int getLength() {
			// 8 bytes for the two ints plus 7 doubles of 8 bytes, 64 in all. The length stays zero
			// until HAS_LOCATION is set, even if speed or altitude were set.
			return (flags & HAS_LOCATION) == 0 ? 0 : 8 + 7 * 8;
		}

		public byte[] toByteArray() {
			ByteBuffer b = ByteBuffer.allocate(getLength()).order(ByteOrder.LITTLE_ENDIAN);
			// Without a location the block is an empty array.
			if (getLength() == 0) return b.array();
			b.putInt(flags).putInt(providerMask);
			// Values never set go out as 0.0; the flags mark which ones were set.
			b.putDouble(longitude).putDouble(latitude).putDouble(accuracy).putDouble(speed);
			b.putDouble(altitude).putDouble(altitudeAccuracy).putDouble(bearing);
			return b.array();
		}
	}
}
