// Stand-in for Tencent's ad SDK (com.qq.e): video options; the placeholder ads play no video, so
// the options are accepted and not kept.
package com.qq.e.ads.cfg;

public class VideoOption {

    public static class Builder {
        public Builder setAutoPlayMuted(boolean autoPlayMuted) {
            return this;
        }

        public Builder setDetailPageMuted(boolean detailPageMuted) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
