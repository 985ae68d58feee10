// Stand-in for VideoProcessor (com.hw.videoprocessor.util), which no registry here serves: progress from 0 to 1.
package com.hw.videoprocessor.util;

public interface VideoProgressListener {
    void onProgress(float progress);
}
