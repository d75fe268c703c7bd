package de.dalnolio.smaccloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubstore.PlayStore;

/**
 * The start command (README), not a test: starts the stub server, the store's billing stand-in
 * and the app in Robolectric through the manifest's launcher and the Application, follows the
 * launcher to the first screen and writes it to target/first-screen.png.
 * Run: mvn test -Dtest=FirstScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreen {

    @Test
    public void writeFirstScreen() throws Exception {
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PlayStore.install(app);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The launcher class comes from resolving a MAIN/LAUNCHER intent limited to the app's
            // package, so the manifest decides which activity starts. setup() runs create, start
            // and resume.
            Activity launcher = Robolectric.buildActivity(Class.forName(app.getPackageManager().resolveActivity(main, 0).activityInfo.name)
                    .asSubclass(Activity.class), main).setup().get();
            // This throws NullPointerException if the launcher started nothing, because the code
            // expects the launcher to forward to a second screen.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();

            View root = screen.getWindow().getDecorView().getRootView();
            // The bitmap takes the decor view's laid-out size. A width or height of zero after
            // setup would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target directory does not exist there.
            try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("App started with server " + server.baseUrl() + "; first screen "
                    + screen.getClass().getSimpleName() + " written to target/first-screen.png");
        } finally {
            server.stop();
        }
    }
}
