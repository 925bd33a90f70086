/*
 * A queued job that fetches a media-store micro thumbnail for one image and shows it in an
 * ImageView, provided the view still shows the same path. It runs on a worker thread and posts the
 * bitmap through a main-looper Handler.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

public class ThumbnailLoader implements Runnable {
    Context context;
    ImageView imageView;
    Handler handler;
    String path;
    long mediaId;

    public ThumbnailLoader(Context context, ImageView imageView, String path, long mediaId) {
        this.imageView = imageView;
        this.path = path;
        this.context = context;

        this.handler = new Handler(context.getMainLooper());
        this.mediaId = mediaId;
    }

    @Override
    public void run() {
        // Create thumbnail
        if (imageView != null)
            if (((String) imageView.getTag()).equals(path)) {

                // The tag check above skips the fetch for a view already reused for another file;
                // the query itself uses the media id, not the path.
                final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());

                if (bitmap != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Checked again on the main thread, since the view may have been bound
                            // to another file while the thumbnail loaded.
                            if (imageView != null)
                                if (((String) imageView.getTag()).equals(path)) {
                                    imageView.setImageBitmap(bitmap);
                                }
                        }
                    });
                }
            }
    }
}
