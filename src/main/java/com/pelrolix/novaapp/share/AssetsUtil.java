/*
 * Reads one bundled asset into a string by copying its stream in 1024-byte chunks into memory and
 * then decoding all of the bytes at once as UTF-8.
 */
package com.pelrolix.novaapp.share;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AssetsUtil {

    /**
     * Returns the text of the asset file {@code name}.
     */
    public static String readAssetsTxt(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding only after every chunk is gathered keeps a multi-byte UTF-8 character that
            // straddles a chunk boundary intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
