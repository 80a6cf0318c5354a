/*
 * Collects an HTTP request's URL, method, headers and body through a chained Builder, and build()
 * turns the builder's current state into a Request. Headers are ordered [name, value] pairs, and
 * the Request copies that list, so builder calls made after build() leave requests already built
 * unchanged.
 */
package cn.rongcloud.rtc.media.http;

import java.util.ArrayList;
import java.util.List;

public class Request {
    final String url;
    final String method;
    final List<String[]> headers;
    final String body;

    private Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = new ArrayList<>(builder.headers);
        this.body = builder.body;
    }

    public static class Builder {
        private String url;
        /**
         * Stays GET unless method() is called, and the value is not checked.
         */
        private String method = "GET";
        private final List<String[]> headers = new ArrayList<>();
        private String body;

        public Builder() {}

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder header(String name, String value) {
            // Walks backwards so that removing an entry does not shift the indices still to be
            // visited. Names match ignoring case, so header("Accept","a") followed by
            // header("accept","b") leaves only [accept, b].
            for (int i = headers.size() - 1; i >= 0; i--) {
                if (headers.get(i)[0].equalsIgnoreCase(name)) {
                    headers.remove(i);
                }
            }
            headers.add(new String[] {name, value});
            return this;
        }

        /**
         * Appends without removing anything, so every entry with a repeated name is kept, in call
         * order.
         */
        public Builder addHeader(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
