/*
 * Reads a whole input stream in 1024-byte chunks and decodes it with the named charset.
 */
package com.raldetix.client.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HtmlLoader {

    static final String TAG = HtmlLoader.class.getSimpleName();

    public static String read(final InputStream in, final String encoding)
            throws IOException {

        final byte[] buffer = new byte[1024];

        int len;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (-1 != (len = in.read(buffer))) {
            bytes.write(buffer, 0, len);
        }
        // The caller's stream is closed here once it is exhausted. An unknown encoding name makes
        // the String constructor throw an IOException subclass.
        in.close();
        bytes.close();

        final byte[] data = bytes.toByteArray();
        return new String(data, encoding);
    }
}
