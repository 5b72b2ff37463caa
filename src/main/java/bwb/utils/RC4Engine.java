/*
 * Runs an RC4-style stream cipher that reschedules itself: once a counter reaches 3840 bytes, the
 * next 256 ciphertext bytes are collected and used as the starting permutation for a new key
 * schedule over the same key. Either init must run before returnByte, processBytes or reset. An
 * encryptor and a decryptor stay in step because both collect ciphertext.
 */
package bwb.utils;

public class RC4Engine {
	private byte[] state = null;
	private int index = 0, sum = 0;
	private byte[] key = null;
	private int bytesOut = 0;
	private byte feedBuffer[] = null;
	/**
	 * Chooses which side of the XOR is ciphertext: out when encrypting, in when decrypting.
	 */
	private boolean encrypting;

	/** Initializes the cipher with a key and an optional starting state. */
	public void init (byte[] key, byte[] state, boolean encrypting) {
		this.initState(key, state);
		this.encrypting = encrypting;
	}

	public void init (byte[] key, boolean encrypting) {
		this.initState(key, null);
		this.encrypting = encrypting;
	}

	public byte returnByte (byte in) {
		index = (index + 1) & 0xFF;
		sum = (state[index] + sum) & 0xFF;

		byte temp = state[index];
		state[index] = state[sum];
		state[sum] = temp;

		byte out = (byte) (in ^ state[(state[index] + state[sum]) & 0xFF]);

		// 轮换入位
		int pos = 0;
		// feedBuffer positions 0 to 255 fill while the counter runs from 3840 to 4095. The first
		// re-key falls on the 4096th byte; later ones come every 4095 bytes, because the counter
		// resumes at 1.
		if ((pos = bytesOut - (256 * 15)) >= 0) {
			// 用本次加密后的字节进行反馈
			if (encrypting)
				feedBuffer[pos] = out;
			// 用本次加密前的字节进行反馈
			else
				feedBuffer[pos] = in;
			if (pos == 255) {
				initState(this.key, feedBuffer);
				bytesOut = 0;
			}
		}
		bytesOut++;

		return out;
	}

	/** Encrypt/decrypt the buffer */
	public void processBytes (byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception {
		if ((inOff + len) > in.length)
			throw new Exception("input buffer too short");
		if ((outOff + len) > out.length)
			throw new Exception("output buffer too short");
		byte temp = 0;
		int pos = 0;
		for (int i = 0; i < len; i++) {
			index = (index + 1) & 0xFF;
			sum = (state[index] + sum) & 0xFF;

			temp = state[index];
			state[index] = state[sum];
			state[sum] = temp;

			out[i + outOff] = (byte) (in[i + inOff] ^ state[(state[index] + state[sum]) & 0xFF]);

			// 轮换入位
			if ((pos = bytesOut - (256 * 15)) >= 0) {
				// 用本次加密后的字节进行反馈
				if (encrypting)
					feedBuffer[pos] = out[i + outOff];
				// 用本次加密前的字节进行反馈
				else
					feedBuffer[pos] = in[i + inOff];
				if (pos == 255) {
					initState(this.key, feedBuffer);
					bytesOut = 0;
				}
			}
			bytesOut++;
		}
	}

	/** Reset the state of the cipher */
	public void reset () {
		initState(key, null);
	}

	/** Runs the key schedule over the given state, or over the identity permutation if none is given */
	private void initState (byte[] key, byte[] state) {
		this.key = key;
		this.index = 0;
		this.sum = 0;
		this.bytesOut = 0;
		// A state array that is passed in is scheduled in place and kept as the cipher's
		// permutation.
		this.state = state;
		if (this.state == null) {
			this.state = new byte[256];
			for (int i = 0; i < 256; i++)
				this.state[i] = (byte) i;
		}
		if (feedBuffer == null)
			feedBuffer = new byte[256];

		int i = 0, j = 0;
		for (int n = 0; n < 256; n++) {
			j = (j + (key[i] & 0xff) + this.state[n]) & 0xFF;

			byte temp = this.state[n];
			this.state[n] = this.state[j];
			this.state[j] = temp;

			// The key must be non-empty: an empty key fails on key[0] before the modulo is
			// reached.
			i = (i + 1) % key.length;
		}
	}
}
