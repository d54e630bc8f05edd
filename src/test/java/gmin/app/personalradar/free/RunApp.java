package gmin.app.personalradar.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the host does: launches the manifest's launcher activity (or the one named in
 * -Dapp.activity, relative to the package, e.g. lcscr.ActLockScreenGenerated, after the main screen)
 * under Robolectric, grants what a user who allows everything would, clicks the view ids named in
 * -Dapp.click (comma-separated),
 * prints the visible views with their texts and writes a PNG screenshot to target/run/.
 * Not a *Test class, so a plain `mvn test` skips it:
 *   mvn -q test -Dtest=RunApp [-Dapp.activity=...] [-Dapp.click=id,id]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserGrants.allowAll(app);
        String named = System.getProperty("app.activity", "");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (!named.isEmpty()) {
            // the user reaches every other screen from the main one, which makes the database first
            Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup();
            launch = new Intent().setClassName(app, app.getPackageName() + "." + named);
        }
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        for (String name : System.getProperty("app.click", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            System.out.println("click " + name + ": " + activity.findViewById(id).performClick());
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        dump(root, "");
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/run/" + cls.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() > 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View v) {
        try {
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(RunApp.class).wasSuccessful() ? 0 : 1);
    }
}
