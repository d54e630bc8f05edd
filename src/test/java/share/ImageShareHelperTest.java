/*
 * Shares a 4 by 3 red bitmap through ImageShareHelper and follows the started chooser. It checks
 * the chooser's title, and that the wrapped SEND intent has a PNG type, a read grant and a content
 * URI under the app's file provider. It then reads the file behind that URI from the cache folder
 * and decodes it back to the same image.
 */
package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageShareHelperTest {

    @Test
    public void shareOpensChooserWithTheWrittenImage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Width and height differ, so a scaled or turned image would fail the width check.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ImageShareHelper helper = new ImageShareHelper(activity);
        // In mode 1 the image is sent as a PNG, as the type check shows.
        helper.setMode(1);
        helper.shareBitmap("Map", bitmap);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Map", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The read grant lets the app that receives the image open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        // file_paths maps the uri's "shared" root to the cache folder's "shared" folder
        File file = new File(activity.getCacheDir(), uri.getPath());
        assertTrue(file.exists());
        byte[] png = Files.readAllBytes(file.toPath());
        Bitmap shared = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(shared);
        assertEquals(4, shared.getWidth());
        // PNG is lossless, so the exact red comes back.
        assertEquals(Color.RED, shared.getPixel(1, 1));
    }
}
