/*
 * Parses a server's response bytes, which arrive in arbitrary slices, with a chain of State
 * objects and saves the decoded chunked body in HttpDataManager under the connection's key. data()
 * runs the current state until one returns null, meaning the slice is used up. Each state keeps
 * its partial match in fields, so a header or size line split across two calls still resumes. The
 * flow finds "HTTP/1.1 200" (clearing stored data), then the chunked Transfer-Encoding header,
 * skips to the blank line, and then alternates chunk-size lines and chunk contents until a zero
 * size starts the search for the next response.
 */
package com.m7.wide.eclipse.debugger.redirect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Watches a server response stream and stores the chunked body of
 * "HTTP/1.1 200" responses in the data manager.
 */
public class DataCollector {
	private static final String HTTP_HEADER = "HTTP/1.1 200"; //$NON-NLS-1$

	/**
	 * Lower-cased so the scan can compare it with bytes passed through toLower(int), which makes
	 * the match case-insensitive.
	 */
	private static final byte[] HTTP_1_1_200 = (HTTP_HEADER).toLowerCase().getBytes();

	private static final String TRANSFER_ENCODING_HEADER = "transfer-encoding: chunked\r\n"; //$NON-NLS-1$

	private static final byte[] TRANSFER_ENCODING_CHUNKED = (TRANSFER_ENCODING_HEADER).toLowerCase().getBytes();

	private State mCurrentState = new HttpHeaderState();

	private Redirector.Pair mKey;

	private HttpDataManager mDataManager;

	/**
	 * Distance between the ASCII cases, 32: 'H' (72) plus 32 gives 'h' (104).
	 */
	private static final int mOffset = 'a' - 'A';

	public DataCollector(HttpDataManager manager, Redirector.Pair key) {
		mDataManager = manager;
		mKey = key;
	}

	/**
	 * A state that returns non-null has finished its part partway through the slice, so the loop
	 * hands the remaining bytes to its successor. Null leaves mCurrentState in place for the next
	 * slice.
	 */
	public void data(byte[] buffer, int offset, int length) throws IOException {
		ByteArrayInputStream data = new ByteArrayInputStream(buffer, offset, length);
		State state;
		while ((state = mCurrentState.accept(data)) != null) {
			mCurrentState = state;
		}
	}

	/**
	 * Compares ignoring ASCII case over only the shorter length, so a line shorter than the
	 * header, even an empty one, counts as a match when it is a prefix of the header.
	 */
	private boolean isHeader(byte[] line, byte[] header) {
		int n = Math.min(header.length, line.length);
		for (int i = 0; i < n; i++) {
			byte b1 = line[i];
			b1 = toLower(b1);
			byte b2 = header[i];
			b2 = toLower(b2);
			if (b1 != b2) {
				return false;
			}
		}
		return true;
	}

	private byte toLower(byte b) {
		if (b >= 'A' && b <= 'Z') {
			b += mOffset;
		}
		return b;
	}

	private int toLower(int b) {
		if (b >= 'A' && b <= 'Z') {
			b += mOffset;
		}
		return b;
	}

	class HttpHeaderState implements State {
		int mIndex = 0;

		public State accept(ByteArrayInputStream data) throws IOException {
			int b;
			while ((b = data.read()) != -1) {
				if (toLower(b) == HTTP_1_1_200[mIndex]) {
					mIndex++;
					if (mIndex == HTTP_1_1_200.length) {
						// A new 200 response starts here, so the body stored earlier for this key
						// is cleared before chunks are appended.
						mDataManager.reset(mKey.getKey());
						return new ChunkedTransferCodingState();
					}
				} else {
					mIndex = 0;
				}
			}
			return null;
		}
	}

	class ChunkedTransferCodingState implements State {
		int mIndex = 0;

		/**
		 * Progress through CR LF CR LF: 1 means nothing is matched yet, and 4 means CR LF CR has
		 * been seen.
		 */
		int mHeaderState = 1;

		public State accept(ByteArrayInputStream data) throws IOException {
			int b;
			while ((b = data.read()) != -1) {
				if (toLower(b) == TRANSFER_ENCODING_CHUNKED[mIndex]) {
					mIndex++;
					if (mIndex == TRANSFER_ENCODING_CHUNKED.length) {
						// Skip the rest of the headers, then read the first chunk size. The matched
						// line already ended with CR LF, so only the empty line's CR LF remains.
						DoubleCrlfState skip = new DoubleCrlfState(new ChunkSizeState());
						skip.state = 3;
						return skip;
					}
				} else {
					mIndex = 0;
				}
				// Runs on every byte, matched or not. If the blank line that ends the headers
				// arrives without a chunked header, the body is ignored and scanning restarts for
				// the next status line.
				if (headerEnd(b)) {
					return new HttpHeaderState();
				}
			}
			return null;
		}

		// Detects the empty line (CRLF CRLF) that ends the header block
		private boolean headerEnd(int b) {
			switch (mHeaderState) {
			case 1:
				if (b == '\r') {
					mHeaderState = 2;
				}
				break;
			case 2:
				if (b == '\n') {
					mHeaderState = 3;
				} else {
					mHeaderState = 1;
				}
				break;
			case 3:
				if (b == '\r') {
					mHeaderState = 4;
				} else {
					mHeaderState = 1;
				}
				break;
			case 4:
				if (b == '\n') {
					return true;
				} else {
					mHeaderState = 1;
				}
				break;
			}
			return false;
		}
	}

	class DoubleCrlfState implements State {
		/**
		 * Which byte of CR LF CR LF is expected next, from 1 to 4, and a wrong byte falls back to
		 * 1. Starting at 3 means one CR LF has already been consumed.
		 */
		int state = 1;

		final State next;

		public DoubleCrlfState(State nextState) {
			next = nextState;
		}

		public State accept(ByteArrayInputStream data) throws IOException {
			int b;
			while ((b = data.read()) != -1) {
				switch (state) {
				case 1:
					if (b == '\r') {
						state = 2;
					}
					break;
				case 2:
					if (b == '\n') {
						state = 3;
					} else {
						state = 1;
					}
					break;
				case 3:
					if (b == '\r') {
						state = 4;
					} else {
						state = 1;
					}
					break;
				case 4:
					if (b == '\n') {
						return next;
					} else {
						state = 1;
					}
					break;
				}
			}
			return null;
		}
	}

	class CrlfState implements State {
		/**
		 * 1 waits for a CR, and 2 expects the LF that completes the line.
		 */
		int state = 1;

		final State next;

		public CrlfState(State nextState) {
			next = nextState;
		}

		public State accept(ByteArrayInputStream data) throws IOException {
			int b;
			while ((b = data.read()) != -1) {
				switch (state) {
				case 1:
					if (b == '\r') {
						state = 2;
					}
					break;
				case 2:
					if (b == '\n') {
						return next;
					} else {
						state = 1;
					}
					break;
				}
			}
			return null;
		}
	}

	class ChunkSizeState implements State {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		ContentState content = new ContentState(0);

		public State accept(ByteArrayInputStream data) throws IOException {
			int b;
			while ((b = data.read()) != -1) {
				if (b == '\r') {
					String size = buffer.toString().trim();
					// Parsed as hexadecimal, so "1a" gives 26 bytes. Anything that is not pure
					// hex, such as an extension after ';', throws NumberFormatException out of
					// data().
					int value = Integer.parseInt(size, 16);
					if (value == 0) {
						// A zero size marks the last chunk, so the collector goes back to looking
						// for the next response.
						return new HttpHeaderState();
					}
					// mark(1) after each stored byte lets reset() step back over this CR, so the
					// CrlfState that follows consumes the CR LF itself.
					data.reset();
					content.setSize(value);
					return new CrlfState(content);
				}
				buffer.write(b);
				data.mark(1);
			}
			return null;
		}
	}

	class ContentState implements State {
		private int size;

		public ContentState(int n) {
			size = n;
		}

		public State accept(ByteArrayInputStream data) throws IOException {
			// Reads at most the bytes left in this chunk. With size 26 and 10 bytes available, 10
			// are stored, 16 remain, and null waits for the next slice.
			int available = data.available();
			int count = Math.min(size, available);
			byte[] temp = new byte[count];
			count = data.read(temp);
			if (count > 0) {
				mDataManager.append(mKey.getKey(), temp);
				size -= count;
			}
			if (size == 0) {
				// Chunk data is followed by CR LF before the next size line.
				return new CrlfState(new ChunkSizeState());
			}
			return null;
		}

		public void setSize(int n) {
			size = n;
		}
	}
}
