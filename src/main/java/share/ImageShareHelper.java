package share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * ImageShareHelper – writes a bitmap as an image file of the app's own (in its cache folder) and
 * opens the system share chooser for it, through the FileProvider the manifest declares.
 */
public class ImageShareHelper {
    private final Activity activity;
    private int mode = 1;

    public ImageShareHelper(Activity activity) {
        this.activity = activity;
    }

    /** 1: the image is shared as PNG; any other mode shares it as JPEG. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Writes the bitmap and opens the chooser under the title; nothing opens when it cannot be written. */
    public void shareBitmap(String title, Bitmap bitmap) {
        boolean png = mode == 1;
        File dir = new File(activity.getCacheDir(), "shared");
        File file = new File(dir, png ? "image.png" : "image.jpg");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(png ? "image/png" : "image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
