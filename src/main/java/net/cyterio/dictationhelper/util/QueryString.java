/*
 * Collects URL-encoded name=value pairs in one builder. The constructor writes the first pair, and
 * each add writes '&' before its pair, so the result never starts or ends with a separator.
 */
package net.cyterio.dictationhelper.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a form-encoded UTF-8 body: name=value pairs joined by &.
 */
public class QueryString {

    private final StringBuilder query = new StringBuilder();

    public QueryString(String name, String value) {
        encode(name, value);
    }

    public QueryString add(String name, String value) {
        query.append('&');
        encode(name, value);
        return this;
    }

    public String getQuery() {
        return query.toString();
    }

    private void encode(String name, String value) {
        try {
            // URLEncoder turns a space into '+' and turns '&' or '=' into percent escapes, so a
            // value like "a b&c" becomes "a+b%26c" and cannot split a pair.
            query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
