/*
 * Runs the whole app once for inspection instead of asserting anything: it starts the local
 * CalendarServer on port 443 with keystore and data paths from system properties, gives the
 * emulated device mounted storage and an ANDROID_ID, launches MainActivity and waits up to 30
 * seconds for the event list to fill. It then prints the toolbar title and, for each event row,
 * its date header, time, title and the three values, and draws the window's decor view into a PNG
 * under target. Native graphics mode and the 400 by 760 dp qualifier give the screenshot real
 * pixels at a phone-sized width and height.
 */
package net.syronix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.views.EventItemView;
import calendarserver.CalendarServer;
import net.syronix.economiccalendar.R;
import net.syronix.ui.MainActivity;

/**
 * The start command (README): the calendar server stand-in, then the app as Android starts it,
 * in Robolectric. Prints the toolbar title and the visible rows and writes target/screenshot.png.
 * Kept out of the test run; `mvn -B test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class StartApp {
    /**
     * Returns the text of the TextView with this id inside the row, or an empty string when that
     * view is absent or not VISIBLE, so hidden headers and missing values print as blanks.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText().toString();
    }

    @Test
    public void start() throws Exception {
        // Both system properties must be set; Path.of throws on a null string.
        CalendarServer.start(443, Path.of(System.getProperty("calendar.server.keystore")), "changeit",
                Path.of(System.getProperty("calendar.server.data")));
        // A device has its external storage mounted; Robolectric's host reports it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device has an ANDROID_ID, which the analytics' connect keeps; Robolectric's host reports none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a6c2e81d4b057");
        // setup drives the activity through create, start and resume, after which the event list
        // begins to fill.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        long end = System.currentTimeMillis() + 30000;
        // The loop ends once any row is laid out or at the deadline; with nothing loaded the
        // printout is empty but the screenshot is still written.
        while (list.getChildCount() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("Toolbar: " + activity.binding.toolbar.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only event rows are printed; other row types in the list are passed over.
            if (!(row instanceof EventItemView)) continue;
            String header = text(row, R.id.date_header);
            // A non-empty date header prints as a separator line before that row's details.
            if (!header.isEmpty()) System.out.println("== " + header);
            // The actual, forecast and previous cells are each a sub-layout with its own value_num
            // TextView, hence the nested findViewById before text.
            System.out.println(text(row, R.id.time) + "  " + text(row, R.id.title) + "  actual "
                    + text(row.findViewById(R.id.actual), R.id.value_num) + "  forecast "
                    + text(row.findViewById(R.id.forecast), R.id.value_num) + "  previous "
                    + text(row.findViewById(R.id.previous), R.id.value_num));
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour, and the
        // quality of 100 has no effect on the lossless PNG encoding.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
