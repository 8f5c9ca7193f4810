/*
 * Factory methods for MediaCodec.CryptoInfo.Pattern; the no-argument form builds a pattern of zero
 * encrypted and zero skipped blocks.
 */
package com.velleto.play;

import android.media.MediaCodec;

public abstract class CryptoPatterns {

    public static MediaCodec.CryptoInfo.Pattern newPattern() {
        return new MediaCodec.CryptoInfo.Pattern(0, 0);
    }

    public static MediaCodec.CryptoInfo.Pattern newPattern(int blocksToEncrypt, int blocksToSkip) {
        return new MediaCodec.CryptoInfo.Pattern(blocksToEncrypt, blocksToSkip);
    }


}
