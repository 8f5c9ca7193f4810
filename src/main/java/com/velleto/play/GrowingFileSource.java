package com.velleto.play;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

/**
 * Reads the time-shift file while Recorder still writes it: at the current end it waits for more
 * bytes for as long as Recorder.growing(path) holds, and ends once the capture has stopped.
 */
class GrowingFileSource implements DataSource {
    private final String path;
    private RandomAccessFile file;
    private Uri uri;
    private long left;

    GrowingFileSource(String path) { this.path = path; }

    @Override public void addTransferListener(TransferListener listener) {}

    @Override
    public long open(DataSpec spec) throws IOException {
        File f = new File(path);
        // the capture thread creates the file just after tsStart returns
        while (!f.exists() && Recorder.growing(path)) pause();
        file = new RandomAccessFile(f, "r");
        file.seek(spec.position);
        uri = Uri.fromFile(f);
        left = spec.length;
        return spec.length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (left == 0) return C.RESULT_END_OF_INPUT;
        int want = left == C.LENGTH_UNSET ? length : (int) Math.min(length, left);
        while (true) {
            // asked before the read, so bytes written just before the stop are still read
            boolean more = Recorder.growing(path);
            int n = file.read(buffer, offset, want);
            if (n > 0) {
                if (left != C.LENGTH_UNSET) left -= n;
                return n;
            }
            if (!more) return C.RESULT_END_OF_INPUT;
            pause();
        }
    }

    private static void pause() throws IOException {
        try { Thread.sleep(100); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
    }

    @Override public Uri getUri() { return uri; }

    @Override
    public void close() throws IOException {
        uri = null;
        if (file != null) { RandomAccessFile f = file; file = null; f.close(); }
    }
}
