/*
 * Decorates a commons-httpclient RequestEntity. Length, type and repeatability come from the
 * wrapped entity. writeRequest gives the wrapped entity a counting stream, so every byte it writes
 * adds to a running total before reaching the real output.
 */
package com.oblezo.android.pico.contentsharing;

import org.apache.commons.httpclient.methods.RequestEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a request entity (the multipart upload) and reports to a listener how many bytes of it
 * have been written so far, for the upload progress bar.
 */
public class CountingMultipartRequestEntity implements RequestEntity {

	public static interface ProgressListener {
		/**
		 * Called after every write with the cumulative byte count and the wrapped entity's content
		 * length, which is -1 when that length is unknown.
		 */
		void transferred(long transferred, long totalLength);
	}

	private final RequestEntity delegate;
	private final ProgressListener listener;

	public CountingMultipartRequestEntity(final RequestEntity entity, final ProgressListener listener) {
		this.delegate = entity;
		this.listener = listener;
	}

	public long getContentLength() {
		return delegate.getContentLength();
	}

	public String getContentType() {
		return delegate.getContentType();
	}

	public boolean isRepeatable() {
		return delegate.isRepeatable();
	}

	public void writeRequest(final OutputStream out) throws IOException {
		// Each call creates a new counting stream starting at 0, so a repeated request reports its
		// progress from zero again.
		delegate.writeRequest(new CountingOutputStream(out, listener, getContentLength()));
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private final long totalLength;
		private long transferred;

		CountingOutputStream(final OutputStream out, final ProgressListener listener, long totalLength) {
			super(out);
			this.listener = listener;
			this.totalLength = totalLength;
			this.transferred = 0;
		}

		/**
		 * Overridden because FilterOutputStream's inherited bulk write sends a block one byte at a
		 * time through write(int); this passes the whole block to the real stream at once.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The count and listener update only after the real write returns, so a write that
			// throws is not counted.
			out.write(b, off, len);
			transferred += len;
			if (listener != null) {
				listener.transferred(transferred, totalLength);
			}
		}

		@Override
		public void write(int b) throws IOException {
			// The single-byte path adds 1 per call and notifies the listener each time.
			out.write(b);
			transferred++;
			if (listener != null) {
				listener.transferred(transferred, totalLength);
			}
		}
	}
}
