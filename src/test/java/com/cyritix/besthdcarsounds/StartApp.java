/*
 * For each launcher activity of this package, starts the screen, prints its title and row titles,
 * and saves a PNG picture of its window under target. Each screen gets its own AndroidHost and is
 * destroyed before the host closes.
 */
package com.cyritix.besthdcarsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start, as a device's launcher does it: finds the manifest's launcher screens through
 * the package manager, starts each at a phone's size, prints its title and rows and saves a
 * picture of it under target/. Run with the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent a launcher sends, limited to this package so only its own screens match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo screen : screens) {
            // One host per screen, closed at the end of each pass.
            AndroidHost host = new AndroidHost(app);
            // asSubclass throws if the resolved class is not an Activity.
            Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            // A copy of the launcher intent aimed at this screen, so the activity sees the
            // launcher's action and category.
            Intent start = new Intent(launcher).setClassName(app, screen.activityInfo.name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, start).setup();
            host.deliver();
            Activity activity = controller.get();
            System.out.println("== " + activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
            }
            View decor = activity.getWindow().getDecorView();
            // Runs pending main-looper work so layout gives the decor view its size before the
            // bitmap is made.
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            File file = new File("target", type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file);
            controller.pause().stop().destroy();
            host.deliver();
            host.close();
        }
    }
}
