/*
 * Static wrappers for codec performance points and audio capture policy, keeping those newer media
 * API references out of callers.
 */
package com.velleto.play;

import android.media.AudioAttributes;
import android.media.MediaCodecInfo;

public abstract class Api29Compat {
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint performancePoint720p60() {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint performancePoint(int width, int height, int fps) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, fps);
    }

    public static void allowCapturePolicy(AudioAttributes.Builder b) {
        b.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);
    }
}
