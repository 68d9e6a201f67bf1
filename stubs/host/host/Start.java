/*
 * The program's start on this host (README, "Start"): the cloud stand-in on a free port, App made
 * from the manifest by Robolectric, RepeaterActivity launched as the launcher does and its splash
 * run; prints the screen it reached with its visible texts and writes <build dir>/start.png.
 * Not named *Test, so plain `mvn test` leaves it out: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanvofen.android.ferace.AppRig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @BeforeClass
    public static void cloud() throws Exception {
        System.out.println("cloud stand-in at " + AppRig.startCloud().url());
    }

    @AfterClass
    public static void end() {
        AppRig.stopCloud();
    }

    @Test
    public void start() throws Exception {
        Activity screen = AppRig.start();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        System.out.println("texts: " + AppRig.texts(root));
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 10), Math.max(root.getHeight(), 10), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The build folder: where this class was compiled to (target/test-classes) lies in it.
        File png = new File(new File(Start.class.getResource("Start.class").toURI()).getParentFile().getParentFile().getParentFile(), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
