/*
 * Request body that streams a file to OkHttp and reports the running byte count to an optional
 * listener after each flushed segment; contentLength and contentType come from the file size and
 * the given MIME string.
 */
package com.bravilin.network;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;

public class ProgressMultiPartEntity extends RequestBody {

    private static final int SEGMENT_SIZE = 2 * 1024;

    private final File file;
    private final String contentType;
    private final OnProgressListener listener;

    public ProgressMultiPartEntity(final File file, final String contentType, OnProgressListener listener) {
        super();
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            // Open a source over the file and copy it segment by segment into the sink's buffer
            source = Okio.source(file);
            long count;
            long totalSize = 0;
            // Each read moves at most SEGMENT_SIZE (2048) bytes into the sink's buffer; for a
            // 5000-byte file with full reads the listener sees 2048, 4096, then 5000, a cumulative
            // total rather than per-chunk sizes.
            while ((count = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                totalSize += count;
                sink.flush();
                if (listener != null) {
                    listener.transferred(totalSize);
                }
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
