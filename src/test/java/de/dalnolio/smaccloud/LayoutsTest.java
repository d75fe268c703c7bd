/*
 * Lists every file in the layout resource directory, maps each file name to its generated R.layout
 * id by reflection, and inflates each one under the app theme. Failures are collected so that a
 * single assertion reports all of them together.
 */
package de.dalnolio.smaccloud;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of the app inflates with the app's theme: each view class it names exists and takes its attributes. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        List<String> failed = new ArrayList<>();
        String[] layouts = new File("src/main/res/layout").list();
        for (String file : layouts) {
            // Removing the extension yields the R.layout field name, e.g. main.xml becomes main.
            String name = file.replace(".xml", "");
            try {
                // With attachToRoot set to false, the throwaway FrameLayout only supplies layout
                // params and never holds the view. A missing field throws NoSuchFieldException,
                // which is not a RuntimeException, so it fails the test at once instead of being
                // collected.
                LayoutInflater.from(context).inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                failed.add(name + ": " + e);
            }
        }
        // The loop cannot fail on a directory with few or no files, so this count is the only
        // check that the layouts were actually found.
        assertTrue(layouts.length > 50);
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
