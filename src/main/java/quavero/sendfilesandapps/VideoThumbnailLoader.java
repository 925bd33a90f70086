/*
 * Makes a micro video thumbnail for a file and shows it in an ImageView only if that view still
 * stands for the same item. run checks the view's tag against expectedTag and creates the bitmap
 * on whatever thread calls it. It then posts the result through a main-looper Handler, which
 * checks the tag again before setting the image, so a view reused for another item keeps its own
 * image.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;

public class VideoThumbnailLoader implements Runnable {
    ImageView imageView;
    String expectedTag;
    String videoPath;
    Context context;
    Handler handler;
    public VideoThumbnailLoader(Context c, ImageView imageView, String expectedTag, File videoFile){
        this.imageView =  imageView;
        this.expectedTag= expectedTag;
        this.context = c;
        // Bound to the context's main looper, so the posted Runnable always touches the view on
        // the UI thread, whichever thread built or runs this loader.
        handler= new Handler(c.getMainLooper());
        videoPath = videoFile.getAbsolutePath();
    }

    @Override
    public void run() {
        if(this.imageView != null){
            String tag = (String) this.imageView.getTag();
            if (tag.equals(expectedTag)) {
                // Creating the bitmap can be slow, so the tag is checked first to skip work for
                // views already reused; a null result means no thumbnail could be made and nothing
                // is posted.
                final Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,  MediaStore.Images.Thumbnails.MICRO_KIND);
                if(thumbnail != null)
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            if (VideoThumbnailLoader.this.imageView != null) {
                                String tag = (String) VideoThumbnailLoader.this.imageView.getTag();
                                // Checked again because the view may have been given a new tag
                                // while the thumbnail was being made.
                                if (tag.equals(expectedTag)) {
                                    VideoThumbnailLoader.this.imageView.setImageBitmap(thumbnail);
                                }
                            }
                        }
                    });
            }
        }

    }
}
