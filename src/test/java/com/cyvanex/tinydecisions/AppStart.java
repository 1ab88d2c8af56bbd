/*
 * Boots the simulated device through Host and builds the launcher activity through its lifecycle.
 * It waits until the title shows text, then reads the decor view twice: once for its texts and
 * once as pixels. Native graphics mode is what lets the view draw real pixels into the bitmap.
 */
package com.cyvanex.tinydecisions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.cyvanex.tinydecisions.activity.MainActivity;
import com.cyvanex.tinydecisions.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would (DecisionApplication, then the launcher MainActivity), prints
 * what the screen shows and saves a picture of it to target/screen.png. Not a test: run it with
 * mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.startDevice();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Content arrives asynchronously; a non-empty title shows that the first data has reached
        // the screen.
        Host.idleUntil(() -> ((TextView) activity.findViewById(R.id.tv_decision_title)).length() > 0);
        // A fixed extra pause for any remaining layout and drawing before the capture.
        Thread.sleep(300);
        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        Host.collectTexts(screen, texts);
        System.out.println("Screen texts: " + texts);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must exist; the stream closes
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: target/screen.png");
    }
}
