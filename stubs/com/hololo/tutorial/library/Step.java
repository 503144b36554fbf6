// Stand-in for the hololo tutorial library's Step (not served): one page of a tutorial.
package com.hololo.tutorial.library;

import java.io.Serializable;

public class Step implements Serializable {
    final String title;
    final String content;
    final String summary;
    final int drawable;
    final int backgroundColor;

    private Step(Builder builder) {
        title = builder.title;
        content = builder.content;
        summary = builder.summary;
        drawable = builder.drawable;
        backgroundColor = builder.backgroundColor;
    }

    public static class Builder {
        private String title;
        private String content;
        private String summary;
        private int drawable;
        private int backgroundColor;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }

        /** A drawable resource. */
        public Builder setDrawable(int drawable) {
            this.drawable = drawable;
            return this;
        }

        /** A colour resource. */
        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Step build() {
            return new Step(this);
        }
    }
}
