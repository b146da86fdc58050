/* Stand-in for Yandex MapKit, a map renderer that no package registry serves: it keeps what it is
 * given so that it can be read back, calls its listeners, and draws nothing. */
package com.yandex.runtime.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageProvider {
    private final Bitmap image;

    private ImageProvider(Bitmap image) { this.image = image; }

    public Bitmap getImage() { return image; }

    public static ImageProvider fromBitmap(Bitmap bitmap) { return new ImageProvider(bitmap); }

    public static ImageProvider fromResource(Context context, int resourceId) {
        return new ImageProvider(BitmapFactory.decodeResource(context.getResources(), resourceId));
    }
}
