// Stand-in for VideoProcessor (com.hw.videoprocessor), which no registry here serves. No video codec can be had
// here, so process() writes the output the app asks for by copying the input unchanged: the bitrate is kept,
// not reduced.
package com.hw.videoprocessor;

import android.content.Context;

import com.hw.videoprocessor.util.VideoProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VideoProcessor {
    private VideoProcessor() {
    }

    public static Processor processor(Context context) {
        return new Processor(context);
    }

    public static class Processor {
        private final Context context;
        private String input;
        private String output;
        private Integer bitrate;
        private VideoProgressListener listener;

        Processor(Context context) {
            this.context = context;
        }

        public Processor input(String path) {
            this.input = path;
            return this;
        }

        public Processor output(String path) {
            this.output = path;
            return this;
        }

        /** The bitrate asked for; a copy keeps the input's. */
        public Processor bitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Processor progressListener(VideoProgressListener listener) {
            this.listener = listener;
            return this;
        }

        public void process() throws IOException {
            if (input == null || output == null) throw new IllegalStateException("input and output are required");
            File in = new File(input);
            File out = new File(output);
            File parent = out.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
            // Progress counts input bytes copied rather than the media time the library reports
            // while re-encoding, and it fires only when the whole percent rises below 100, before
            // one final 1. For example, a 150 KB input read in 64 KB chunks gives 0.42, then 0.85,
            // and then only the final 1, because 100 is skipped.
            long total = Math.max(1, in.length());
            long done = 0;
            int percent = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
                int n;
                while ((n = is.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                    done += n;
                    int now = (int) (done * 100 / total);
                    if (now > percent && now < 100) {
                        percent = now;
                        if (listener != null) listener.onProgress(now / 100f);
                    }
                }
            }
            if (listener != null) listener.onProgress(1f);
        }
    }
}
