/*
 * Streams an audio file as a series of clips. For MP4-style files, read directly or decrypted
 * through BwbInputStream for .bwb and .cfm, parse_file copies every header box up to the mdat
 * header into buffer and records box offsets. Each prepare_clip then rewrites durations, builds a
 * new stbl box for one time slice and skips the source to that slice's audio, after which read
 * serves the edited header followed by the slice's audio. MP3 files pass through unparsed, and
 * read ends the stream after about cutLimit bytes. Calls go parse_file, then per clip
 * prepare_clip, read until -1 and close_clip, then close.
 */
package bwb.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class gpCut extends InputStream {

	/**
	 * Raw file stream; for .bwb and .cfm files all reads go through bwbSource, which wraps it.
	 */
	public InputStream source = null;
	public BwbInputStream bwbSource = null;

	public String audioType = "";
	public boolean isBwb;

	public boolean isMp3 = false;
	public boolean isEnded = false;
	public int cutBytesRead = 0;

	public int cut = 1;
	/** 轮换计数器 */
	public int readCount = 0;
	/**
	 * Start of the next clip in whole seconds; prepare_clip advances it by clipStep seconds.
	 */
	public long clipPosition = 0;
	/** 剪辑步长 */
	public long clipStep = 40;
	/**
	 * In MP3 mode, once cutBytesRead passes this 491520-byte limit, read returns -1 once and
	 * restarts the count, so the stream is split into pieces of about this size.
	 */
	public long cutLimit = 512 * 960;
	/**
	 * Bytes taken from the source, header and audio alike; prepare_clip compares it with the
	 * wanted audio position to find how far to skip.
	 */
	public long bytesConsumed = 0;

	public float durationSeconds = 0;
	/**
	 * Sample rate divided by 1024, i.e. 1024-sample frames per second, used to turn seconds into
	 * sample indexes.
	 */
	public float timeScale = 0;

	public long moovOffset = 0;
	/**
	 * Each *DataOffset holds the whole size of its box, 8-byte header included; prepare_clip uses
	 * it to resize the enclosing boxes when stbl is replaced.
	 */
	public long moovDataOffset = 0;

	public long mvhdOffset = 0;

	public long trakOffset = 0;
	public long trakDataOffset = 0;

	public long tkhdOffset = 0;

	public long mdiaOffset = 0;
	public long mdiaDataOffset = 0;

	public long mdhdOffset = 0;

	public long minfOffset = 0;
	public long minfDataOffset = 0;
	public long stblOffset = 0;
	public long stblDataOffset = 0;

	public long stsdOffset = 0;
	public long stsdLength = 0;

	public long stszOffset = 0;
	public long mdatOffset = 0;

	/**
	 * Holds the sample count from stsz, not a byte size.
	 */
	public long sampleSize = 0;
	public boolean reachedEnd = false;
	public boolean lastClosed = false;

	public String path = "";

	/**
	 * Verbatim copy of the header bytes. Recorded offsets index it directly because bytesParsed
	 * and outputPos both start at 0 and advance together; its 100000 bytes cap how large a header
	 * can be parsed.
	 */
	public byte[] buffer;

	public long bytesParsed = 0;
	/**
	 * Length of the buffered header, which ends just after the mdat box's 8-byte header.
	 */
	public long outputPos = 0;

	public byte[] clipBuffer;
	public long clipHeaderSize = 0;
	public long sampleSizeSum = 0;
	public long sampleTableSize = 0;
	/**
	 * Total length of the current clip's output; readPos counts the bytes already served from it.
	 */
	public long clipEnd = 0;
	public long readPos = 0;

	public byte[] key = null;

	public gpCut (byte[] key, String path) {
		this.key = key;
		this.path = new String(path);
		this.buffer = new byte[100000];
	}

	public boolean isNextAvailable () {
		if (!this.isMp3) {
			if (!this.reachedEnd)
				return true;
			else
				return false;
		} else {
			if (!this.isEnded)
				return true;
			else
				return false;
		}
	}

	/**
	 * For MP4, reachedEnd is set once prepare_clip has handed out the last clip; for MP3 it
	 * mirrors the source's end.
	 */
	public void play () {
		if (!this.isMp3) {
			if (this.clipPosition >= (long) this.durationSeconds)
				this.reachedEnd = true;
		} else
			this.reachedEnd = this.isEnded;
	}

	public void closeLast () {
		if (!this.isMp3)
			this.lastClosed = true;
	}

	public boolean isLastClosed () {
		if (!this.isMp3)
			return this.lastClosed;
		else
			return this.isEnded;
	}

	public boolean isLast () {
		if (!this.isMp3)
			return this.reachedEnd;
		else if (this.isEnded && this.reachedEnd)
			return true;
		else
			return false;
	}

	public long getDuration () {
		if (!this.isMp3)
			return (long) this.durationSeconds;
		else
			return 20;
	}

	public void parse_file () throws IOException {
		FileConnection fileConnection = (FileConnection) Connector.open(this.path);
		this.source = fileConnection.openInputStream();

		if (this.path.endsWith(".mp3")) {
			this.audioType = "audio/mp3";
			this.isMp3 = true;
		} else if (this.path.endsWith(".cfm") || this.path.endsWith(".bwb")) {
			this.bwbSource = new BwbInputStream(this.source, this.key);
			this.isBwb = true;
			// The BwbInputStream header length is subtracted, so only the bytes after it count as
			// box data.
			long fileSize = fileConnection.fileSize() - BwbInputStream.HEADER_LENGTH;
			this.parseChildren(0, fileSize);
		} else {
			long fileSize = fileConnection.fileSize();
			this.parseChildren(0, fileSize);
		}

		fileConnection.close();
	}

	/**
	 * @param buf buffer
	 * @param offset seek
	 * @return long
	 */
	private static final long readUInt32 (byte[] buf, long offset) {
		// Big-endian; the final mask makes the value unsigned, so bytes FF FF FF FF read as
		// 4294967295, not -1.
		int val = (buf[(int) (offset)] & 0xff) << 24 | (buf[(int) (offset + 1)] & 0xff) << 16
				| ((buf[(int) (offset + 2)] & 0xff) << 8) | (buf[(int) (offset + 3)] & 0xff);

		return val & 0xffffffffL;
	}

	/**
	 * @param destination destination
	 * @param offset offset
	 * @param value value
	 */
	private static final void writeInt32 (byte[] destination, long offset, long value) {
		destination[0 + (int) (offset)] = (byte) ((value & 0xFF000000L) >> 24);
		destination[1 + (int) (offset)] = (byte) ((value & 0xFF0000L) >> 16);
		destination[2 + (int) (offset)] = (byte) ((value & 0xFF00L) >> 8);
		destination[3 + (int) (offset)] = (byte) ((value & 0xFFL));
	}

	/**
	 * @param destination destination
	 * @param offset offset
	 * @param name name
	 */
	private static final void writeFourCC (byte[] destination, long offset, String name) {
		destination[0 + (int) (offset)] = (byte) name.charAt(0);
		destination[1 + (int) (offset)] = (byte) name.charAt(1);
		destination[2 + (int) (offset)] = (byte) name.charAt(2);
		destination[3 + (int) (offset)] = (byte) name.charAt(3);
	}

	/**
	 * @param source source
	 * @param destination destination
	 * @param destinationOffset offset
	 * @param length length
	 * @return int
	 */
	private static int copyIntoBuffer (byte[] source, byte[] destination, long destinationOffset, long length) {
		int i = 0;
		for (i = 0; i < length; i++)
			destination[(int) (destinationOffset) + i] = source[i];

		return i;
	}

	/**
	 * @param source source
	 * @param sourceOffset off
	 * @param destination destination
	 * @param destinationOffset off
	 * @param length length
	 * @return int
	 */
	private static int copyBetween (byte[] source, long sourceOffset, byte[] destination, long destinationOffset,
			long length) {
		int i;
		for (i = 0; i < length; i++)
			destination[(int) (destinationOffset) + i] = source[(int) (sourceOffset) + i];

		return i;
	}

	/**
	 * @param level int
	 * @param toProcess long
	 * @return int
	 * @throws IOException IO
	 */
	private int parseChildren (int level, long toProcess) throws IOException {
		// Parses sibling boxes until toProcess bytes are used. A nonzero result from parseAtom,
		// such as -2 at mdat, ends this loop and every enclosing one at once; parse_file ignores
		// the value.
		level++;

		long end = this.bytesParsed + toProcess;
		while (this.bytesParsed < end) {
			int result;
			long before = this.bytesParsed;
			if ((result = this.parseAtom(level)) != 0)
				return result;
			// A box that consumed nothing, such as a failed header read, stops parsing instead of
			// looping forever.
			if (this.bytesParsed == before)
				return -1;
		}

		return 0;
	}

	private byte[] readBytes (long length) {
		// Reads that would overflow buffer are refused. Bytes read in full are both returned and
		// appended at outputPos, so every parsed header byte is kept for later output.
		if (length < 0 || this.outputPos + length > this.buffer.length)
			return null;
		byte[] content = new byte[(int) length];
		try {
			if (this.isBwb) {
				if (this.bwbSource.read(content, 0, (int) (length)) != length)
					return null;
			} else {
				if (this.source.read(content, 0, (int) (length)) != length)
					return null;
			}
		} catch (Exception e) {
			return null;
		}

		copyIntoBuffer(content, this.buffer, this.outputPos, length);

		this.outputPos += length;
		this.bytesParsed += length;
		this.bytesConsumed += length;

		return content;
	}

	private int parseAtom (int level) {
		try {
			// A null from readBytes makes readUInt32 throw; the catch below turns that into 0 with
			// no progress, which parseChildren reports as -1.
			long atomSize = readUInt32(this.readBytes(4), 0);

			String atomType = new String(this.readBytes(4));

			// Sizes include the 8-byte header, so what remains is the body length; a size of 32
			// leaves 24 body bytes.
			if (atomSize != 1) {
				atomSize -= 8;
			}

			String ucType = atomType.toUpperCase();

			if (ucType.compareTo("MDAT") == 0) {
				// Each recorded offset is the start of a box header, 8 bytes behind the current
				// position. Returning -2 at mdat stops parsing with the mdat header as the last
				// buffered bytes, leaving the source at the first audio byte.
				this.mdatOffset = this.bytesParsed - 8;
				return -2;
			}
			if (ucType.compareTo("MVHD") == 0) {
				this.mvhdOffset = this.bytesParsed - 8;
				return this.parseMvhd(atomSize);
			}
			if (ucType.compareTo("MDHD") == 0) {
				this.mdhdOffset = this.bytesParsed - 8;
			}
			if (ucType.compareTo("STSD") == 0) {
				this.stsdOffset = this.bytesParsed - 8;
				this.stsdLength = atomSize + 8;
				return this.parseStsd(atomSize);
			}
			if (ucType.compareTo("STSZ") == 0) {
				this.stszOffset = this.bytesParsed - 8;
				return this.parseStsz(atomSize);
			}
			if (ucType.compareTo("STCO") == 0) {
				// chunk offsets are rebuilt per clip; the body is skipped below
			}

			if (ucType.compareTo("MINF") == 0) {
				this.minfOffset = this.bytesParsed - 8;
				this.minfDataOffset = atomSize + 8;
				return this.parseChildren(level, atomSize);
			}
			if (ucType.compareTo("MDIA") == 0) {
				this.mdiaOffset = this.bytesParsed - 8;
				this.mdiaDataOffset = atomSize + 8;
				return this.parseChildren(level, atomSize);
			}
			if (ucType.compareTo("MOOV") == 0) {
				this.moovOffset = this.bytesParsed - 8;
				this.moovDataOffset = atomSize + 8;
				return this.parseChildren(level, atomSize);
			}
			if (ucType.compareTo("STBL") == 0) {
				this.stblOffset = this.bytesParsed - 8;
				this.stblDataOffset = atomSize + 8;
				return this.parseChildren(level, atomSize);
			}
			if (ucType.compareTo("TRAK") == 0) {
				this.trakOffset = this.bytesParsed - 8;
				this.trakDataOffset = atomSize + 8;
				return this.parseChildren(level, atomSize);
			}
			if (ucType.compareTo("TKHD") == 0) {
				this.tkhdOffset = this.bytesParsed - 8;
			}
			// The bodies of all other boxes, stco included, are read whole into buffer unchanged.
			this.readBytes(atomSize);

			return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	private int parseStsz (long atomSize) {
		//Unknown (byte Version + byte[3] flags)
		this.readBytes(4);
		//Sample size (also known as a "quantum")
		this.readBytes(4);
		// The body holds version and flags, a fixed sample size, then the sample count; the 32-bit
		// size table follows, starting 20 bytes into the box.
		this.sampleSize = readUInt32(this.readBytes(4), 0);

		this.readBytes(atomSize - 12);

		return 0;
	}

	private int parseMvhd (long atomSize) {
		byte[] content = this.readBytes(atomSize);

		// Version 0 has 32-bit times, with time scale at body byte 12 and duration at 16; version
		// 1 widens them, with time scale at 20 and a 64-bit duration at 24. Other versions leave
		// durationSeconds at 0.
		byte version = content[0];
		long timeScale;
		long duration;

		if (version == 0) {
			timeScale = readUInt32(content, 12);
			duration = readUInt32(content, 16);
		} else if (version == 1) {
			timeScale = readUInt32(content, 20);
			duration = readUInt32(content, 28);
			duration += readUInt32(content, 24) << 32;
		} else {
			return 0;
		}

		// For example, duration 441000 at time scale 44100 gives 10 seconds.
		this.durationSeconds = (float) duration / (float) timeScale;

		return 0;
	}

	/**
	 * The codec code of the first sample entry sits at body byte 12. For the listed codecs the
	 * 16.16 sample rate at byte 40 is divided by 65536 times 1024, giving frames per second: 44100
	 * Hz gives about 43.07. Other codecs leave timeScale at 0.
	 */
	private int parseStsd (long atomSize) {
		byte[] content = this.readBytes(atomSize);

		// the codec name is at byte 12
		String encoderName = new String(content, 12, 4);
		String lowerEnc = encoderName.toLowerCase();

		// aes: 'enca'
		// drm: 'drms'
		if (lowerEnc.compareTo("mp4a") == 0 || lowerEnc.compareTo("drms") == 0 || lowerEnc.compareTo("samr") == 0
				|| lowerEnc.compareTo("sawb") == 0 || lowerEnc.compareTo("sawp") == 0 || lowerEnc.compareTo("enca") == 0) {
			// Time scale is on byte 40
			this.timeScale = (float) readUInt32(content, 40) / 6.7108864E07F;
			this.audioType = "audio/mp4";
		}

		return 0;
	}

	/**
	 * Gives every sample a duration of 1024, matching the 1024 per sample written to mdhd.
	 */
	private static long writeStts (byte[] buffer, long writePosition, long sampleCount) {
		long boxLength = 24;
		writeInt32(buffer, writePosition, boxLength);
		writeFourCC(buffer, writePosition + 4, "stts");
		writeInt32(buffer, writePosition + 8, 0); //version, flags
		writeInt32(buffer, writePosition + 12, 1); //entry count
		writeInt32(buffer, writePosition + 16, sampleCount); //sample count

		long sampleDuration = 1024;
		writeInt32(buffer, writePosition + 20, sampleDuration);

		return boxLength;
	}

	/**
	 * The single chunk offset is the header length once the old stbl is swapped for the new one,
	 * which is where the clip's audio starts, just after the mdat header; clipHeaderSize must
	 * already be set.
	 */
	private long writeStco (byte[] buffer, long writePosition) {
		long boxLength = 20;
		writeInt32(buffer, writePosition, boxLength);
		writeFourCC(buffer, writePosition + 4, "stco");
		writeInt32(buffer, writePosition + 8, 0); //version, flags
		writeInt32(buffer, writePosition + 12, 1); //entry count

		//Single chunk offset: where the audio data starts in the output stream
		long chunkOffset = this.outputPos - this.stblDataOffset + this.clipHeaderSize;
		writeInt32(buffer, writePosition + 16, chunkOffset);

		return boxLength;
	}

	private static long writeStsc (byte[] buffer, long writePosition, long sampleCount) {
		long boxLength = 28;
		writeInt32(buffer, writePosition, boxLength);
		writeFourCC(buffer, writePosition + 4, "stsc");
		writeInt32(buffer, writePosition + 8, 0); //version, flags
		writeInt32(buffer, writePosition + 12, 1); //entry count

		//First chunk
		writeInt32(buffer, writePosition + 16, 1);

		//Samples per Chunk
		writeInt32(buffer, writePosition + 20, sampleCount);

		//Sample description ID (use the first one)
		writeInt32(buffer, writePosition + 24, 1);

		return boxLength;
	}

	/**
	 * Sums the sizes of the readSampleCount samples before the clip into sampleSizeSum, the mdat
	 * bytes to skip, and the sizes of the clip's sampleCount samples into sampleTableSize, its
	 * audio length, then copies the clip's table entries.
	 */
	private long writeStsz (byte[] buffer, long writePosition, long sampleCount, long readSampleCount) {
		//Compute final size of this box...
		//Size + type
		//Version + flags
		//sample size
		//sample count
		//[int] sample sizes
		long boxLength = 8 + 4 + 4 + 4 + sampleCount * 4;
		writeInt32(buffer, writePosition, boxLength);
		writeFourCC(buffer, writePosition + 4, "stsz");
		writeInt32(buffer, writePosition + 8, 0); //version, flags

		writeInt32(buffer, writePosition + 12, 0); //sample size (0 for multiple sizes)
		writeInt32(buffer, writePosition + 16, sampleCount); //sample count

		//Compute total audio size 
		this.sampleSizeSum = 0;
		this.sampleTableSize = 0;

		// Get the size of all of the samples we're skipping...
		for (long i = 0; i < readSampleCount; i++) {
			this.sampleSizeSum += readUInt32(this.buffer, this.stszOffset + 20 + i * 4);
		}

		// Compute the size of the samples we're writing...
		for (long i = 0; i < sampleCount; i++) {
			this.sampleTableSize += readUInt32(this.buffer, this.stszOffset + 20 + readSampleCount * 4 + i * 4);
		}

		//Copy the sample sizes of this clip as-is
		copyBetween(this.buffer, this.stszOffset + 20 + readSampleCount * 4, buffer, writePosition + 20, sampleCount * 4);

		return boxLength;
	}

	/**
	 * Returns the clip's output length, 0 for MP3, or -1 once past the end or when the needed
	 * header data is not in buffer.
	 */
	public long prepare_clip () throws IOException {
		if (this.isMp3)
			return 0;

		if (this.clipPosition >= (long) this.durationSeconds)
			return -1;
		// A leftover of 5 seconds or less joins the last clip. For 83 seconds, position 0 gives 0
		// to 40; at position 40 only 3 seconds would remain, so that clip runs 43 seconds to the
		// end and the next call returns -1.
		long myPosition = this.clipPosition;
		this.clipPosition += this.clipStep;

		long myDuration;
		long myRemainder = (long) this.durationSeconds - this.clipPosition;

		if (myRemainder > 5) {
			myDuration = this.clipStep;
		} else {
			// append a short remainder to this clip
			myDuration = this.clipStep + myRemainder;
			this.clipPosition = (long) this.durationSeconds;
		}

		if (this.clipPosition >= (long) this.durationSeconds) {
			// last clip
			myDuration = -1;
		}

		long calcPosition;
		long nrSamples;

		// The last clip takes every sample from its start up to the total count; the others take
		// timeScale times the duration, e.g. 43.07 times 40 gives 1722 samples.
		if (myDuration < 0) {
			myDuration = (long) this.durationSeconds - myPosition;
			calcPosition = this.sampleSize - (long) (this.timeScale * (float) myPosition);
			nrSamples = calcPosition;
		} else {
			//Calculate number of samples for the duration
			nrSamples = (long) (this.timeScale * myDuration);
		}

		calcPosition = (long) ((float) myPosition * this.timeScale);

		// The clip's stsz entries and the stsd box must lie inside the buffered header, and the
		// fields patched below must lie inside buffer.
		if (nrSamples < 0 || calcPosition < 0 || this.stsdLength < 0
				|| this.stsdOffset + this.stsdLength > this.outputPos
				|| this.stszOffset + 20 + (calcPosition + nrSamples) * 4 > this.outputPos
				|| this.mvhdOffset + 28 > this.buffer.length || this.tkhdOffset + 32 > this.buffer.length
				|| this.mdhdOffset + 28 > this.buffer.length || this.mdatOffset + 4 > this.buffer.length)
			return -1;

		//Compute the size of this clip's STBL box...
		long stsdSize = this.stsdLength;
		// New stbl size: its 8-byte header, the copied stsd and four rebuilt tables, with stsz
		// growing by 4 bytes per sample.
		long sttsSize = 24;
		long stszSize = 20 + 4 * nrSamples;
		long stscSize = 28;
		long stcoSize = 20;

		//Calculate the amount of memory we need to allocate
		this.clipHeaderSize = 8 + stszSize + sttsSize + stcoSize + stscSize + stsdSize;

		//Update duration inside MVHD (fixed timescale of 600)
		writeInt32(this.buffer, this.mvhdOffset + 20, 600);
		// Offsets follow version-0 layouts: time scale at 20 and duration at 24 in mvhd and mdhd,
		// and duration at 28 in tkhd. The mdhd duration counts 1024 per sample in that box's own
		// time scale.
		writeInt32(this.buffer, this.mvhdOffset + 24, myDuration * 600);

		//Update duration inside TKHD
		writeInt32(this.buffer, this.tkhdOffset + 28, myDuration * 600);

		//Update duration inside MDHD (1024 per sample)
		writeInt32(this.buffer, this.mdhdOffset + 24, nrSamples * 1024);

		//Allocate memory for new STBL
		this.clipBuffer = new byte[(int) (this.clipHeaderSize)];
		long writePosition = 0;

		//Update the stbl size to be memory allocated...
		writeInt32(this.clipBuffer, writePosition, this.clipHeaderSize);
		writeFourCC(this.clipBuffer, writePosition + 4, "stbl");

		writePosition = 8;

		//Write all the boxes we require
		//Copy stream description as-is
		copyBetween(this.buffer, this.stsdOffset, this.clipBuffer, writePosition, this.stsdLength);

		writePosition += this.stsdLength;
		writePosition += writeStts(this.clipBuffer, writePosition, nrSamples);
		writePosition += this.writeStco(this.clipBuffer, writePosition);
		writePosition += writeStsc(this.clipBuffer, writePosition, nrSamples);
		// writeStsz must run before the steps below, since it fills the sums used for the mdat
		// size, clipEnd and the skip.
		writePosition += this.writeStsz(this.clipBuffer, writePosition, nrSamples, calcPosition);

		//Adjust other atom sizes inside moov
		writeInt32(this.buffer, this.moovOffset, this.moovDataOffset - this.stblDataOffset + this.clipHeaderSize);
		// Each enclosing box gets its old size minus the old stbl size plus the new one; moov 5000
		// with stbl 3000 replaced by 1200 becomes 3200.
		writeInt32(this.buffer, this.trakOffset, this.trakDataOffset - this.stblDataOffset + this.clipHeaderSize);
		writeInt32(this.buffer, this.mdiaOffset, this.mdiaDataOffset - this.stblDataOffset + this.clipHeaderSize);
		writeInt32(this.buffer, this.minfOffset, this.minfDataOffset - this.stblDataOffset + this.clipHeaderSize);

		//Update the mdat size to this clip's audio data
		writeInt32(this.buffer, this.mdatOffset, this.sampleTableSize + 8);

		//Update clip end
		this.clipEnd = this.outputPos - this.stblDataOffset + this.clipHeaderSize + this.sampleTableSize;

		// The source must sit at the mdat body plus the skipped samples' bytes; bytesConsumed
		// shows where it is, so only the difference is read and discarded. Skipping only goes
		// forward, so clips must be prepared in increasing position.
		long toSkip = (this.mdatOffset + 8 + this.sampleSizeSum) - this.bytesConsumed;

		if (toSkip > 0) {
			try {
				byte[] skipped = new byte[(int) Math.min(toSkip, (long) this.buffer.length)];
				long remaining = toSkip;
				while (remaining > 0) {
					int chunk = (int) Math.min(remaining, (long) skipped.length);
					int count;
					if (this.isBwb) {
						count = this.bwbSource.read(skipped, 0, chunk);
					} else {
						count = this.source.read(skipped, 0, chunk);
					}
					if (count <= 0) {
						throw new IOException("end of stream before the clip");
					}
					remaining -= count;
					this.bytesConsumed += count;
				}
			} catch (Exception e) {
				throw new IOException(e.toString());
			}
		}

		return this.clipEnd;
	}

	// close cut audio memory
	public void close_clip () {
		// Clears the clip so that the next prepare_clip starts its output at byte 0; buffer and
		// the parsed offsets are kept.
		this.clipBuffer = null;
		this.clipHeaderSize = 0;
		this.sampleSizeSum = 0;
		this.sampleTableSize = 0;
		this.clipEnd = 0;
		this.readPos = 0;
	}

	public int read () throws IOException {
		return -1;
	}

	public int read (byte[] buf) throws IOException {
		return this.read(buf, 0, buf.length);
	}

	public int read (byte[] buf, int off, int len) throws IOException {
		if (this.isMp3) {
			// Both branches end the stream once cutBytesRead passes cutLimit and restart the
			// count; only the first clears cut. The check comes before reading, so a piece can
			// exceed cutLimit by up to one read.
			if (this.cut == 1 && this.cutBytesRead > this.cutLimit) {
				this.cutBytesRead = 0;
				this.cut = 0;
				return -1;
			}
			if (this.cut == 0 && this.cutBytesRead > this.cutLimit) {
				this.cutBytesRead = 0;
				return -1;
			}
			this.readCount++;
			int retval = this.source.read(buf, off, len);
			this.cutBytesRead += retval;
			if (retval == -1) {
				this.isEnded = true;
			}
			return retval;
		} else {
			// The output has four regions in order: header before stbl, the new stbl from
			// clipBuffer, the header after the old stbl, then source audio up to clipEnd. Each
			// step copies what fits and advances readPos, so one call can span several regions.
			int bufferCopied = off;
			long remainingRead = len;
			long readBytes = 0;

			// Copy the buffered bytes before the stbl box
			if (this.readPos < this.stblOffset) {
				if (this.readPos + remainingRead <= this.stblOffset) {
					readBytes = remainingRead;
				} else {
					readBytes = this.stblOffset - this.readPos;
				}

				copyBetween(this.buffer, this.readPos, buf, bufferCopied, readBytes);

				bufferCopied += readBytes;
				remainingRead -= readBytes;
				this.readPos += readBytes;
			}

			if (this.readPos >= this.stblOffset && this.readPos < this.stblOffset + this.clipHeaderSize) {
				//copy in stbl data
				if (this.readPos + remainingRead <= this.stblOffset + this.clipHeaderSize) {
					readBytes = remainingRead;
				} else {
					readBytes = (this.stblOffset + this.clipHeaderSize) - this.readPos;
				}

				copyBetween(this.clipBuffer, this.readPos - this.stblOffset, buf, bufferCopied, readBytes);
				bufferCopied += readBytes;
				remainingRead -= readBytes;
				this.readPos += readBytes;
			}

			if (this.readPos >= this.stblOffset + this.clipHeaderSize
					&& this.readPos < this.outputPos - this.stblDataOffset + this.clipHeaderSize) {
				//Copy in the buffered data after the original stbl box
				if (this.readPos + remainingRead <= this.outputPos - this.stblDataOffset + this.clipHeaderSize) {
					readBytes = remainingRead;
				} else {
					readBytes = (this.outputPos - this.stblDataOffset + this.clipHeaderSize) - this.readPos;
				}

				// Positions past the new stbl map back into buffer shifted by the size change:
				// with stbl at 600, old size 3000 and new size 1200, output byte 1800 reads buffer
				// byte 3600.
				copyBetween(this.buffer, this.readPos + this.stblDataOffset - this.clipHeaderSize, buf, bufferCopied, readBytes);

				bufferCopied += readBytes;
				remainingRead -= readBytes;
				this.readPos += readBytes;
			}

			// Audio is read from the source only here, on demand, so bytesConsumed keeps tracking
			// the source position for the next clip's skip.
			if (this.readPos >= this.outputPos - this.stblDataOffset + this.clipHeaderSize && this.readPos < this.clipEnd) {
				//Copy in raw audio data
				if (this.readPos + remainingRead <= this.clipEnd) {
					readBytes = remainingRead;
				} else {
					readBytes = this.clipEnd - this.readPos;
				}

				// Here read from source
				byte[] audio = new byte[(int) (readBytes)];
				try {
					// A short read delivers only the bytes read; the end of the source delivers none.
					if (this.isBwb) {
						readBytes = Math.max(0, this.bwbSource.read(audio, 0, (int) (readBytes)));
					} else {
						readBytes = Math.max(0, this.source.read(audio, 0, (int) (readBytes)));
					}

					this.bytesConsumed += readBytes;
				} catch (Exception e) {
					throw new IOException(e.toString());
				}

				copyBetween(audio, 0, buf, bufferCopied, readBytes);

				remainingRead -= readBytes;
				this.readPos += readBytes;
			}

			// A call that copies nothing, at clipEnd or for a zero-length request, reports end of
			// stream.
			long toReturn = len - remainingRead;
			if (toReturn == 0)
				return -1;
			else
				return (int) toReturn;
		}
	}

	public void close () {
		this.buffer = null;
		this.clipBuffer = null;
		try {
			if (this.isBwb) {
				this.bwbSource.close();
			} else {
				this.source.close();
			}
		} catch (Exception e) {
			return;
		}
	}
}
