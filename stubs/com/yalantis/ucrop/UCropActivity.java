/*
 * Stands in for uCrop's crop screen (see UCrop in this package): takes the picture's centred crop at
 * the requested aspect ratio (the crop frame the library starts with), scales it down to the maximum
 * result size, writes it to the output uri in the requested format and returns RESULT_OK with that
 * uri, or RESULT_ERROR with the cause.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Bitmap source;
            try (InputStream in = getContentResolver().openInputStream(request.getParcelableExtra(UCrop.EXTRA_INPUT_URI))) {
                source = BitmapFactory.decodeStream(in);
            }
            if (source == null) throw new IllegalArgumentException("The picture cannot be read");
            float ratio = request.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0f) > 0 && request.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0f) > 0
                    ? request.getFloatExtra(UCrop.EXTRA_ASPECT_X, 1f) / request.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 1f)
                    : source.getWidth() / (float) source.getHeight();
            int width = Math.min(source.getWidth(), Math.round(source.getHeight() * ratio));
            int height = Math.min(source.getHeight(), Math.round(width / ratio));
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
            int maxWidth = request.getIntExtra(UCrop.EXTRA_MAX_X, 0), maxHeight = request.getIntExtra(UCrop.EXTRA_MAX_Y, 0);
            if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
                float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            }
            String format = request.getStringExtra(UCrop.EXTRA_FORMAT);
            try (OutputStream out = "file".equals(output.getScheme()) ? new java.io.FileOutputStream(output.getPath())
                    : getContentResolver().openOutputStream(output)) {
                cropped.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format), 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }
}
