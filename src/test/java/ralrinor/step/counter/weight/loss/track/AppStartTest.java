/*
 * Stores 4321 steps in the current hour, starts MainActivity visible on a 360x640 dp xhdpi screen,
 * and checks that the Day page shows the count formatted with STEPS_FORMAT. Under native graphics
 * it then renders the decor view into a bitmap and saves it as a PNG. Finally it prints every
 * visible non-empty text in view-tree order.
 */
package ralrinor.step.counter.weight.loss.track;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import app.stats.HourlyStatsStore;
import timeutil.TimeUtils;
import util.AppSettings;

/**
 * The app starts on the Day tab showing today's stored steps. Saves what the screen shows to
 * target/start-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startShowsTodaysSteps() throws Exception {
        // Written before the activity is built so the first load sees it; 1,800,000 ms is half an
        // hour.
        new HourlyStatsStore(RuntimeEnvironment.getApplication())
                .addToSlot(TimeUtils.today(), TimeUtils.currentHour(), 4321, 1800000L);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The lookup is scoped to pagerDay so the value comes from the Day tab's page.
        TextView steps = activity.findViewById(R.id.pagerDay).findViewById(R.id.tvStepsValue);
        assertEquals(AppSettings.STEPS_FORMAT.format(4321), steps.getText().toString());

        View root = activity.getWindow().getDecorView();
        // Needs the laid-out size that visible() and the idle provide; with a width of 0,
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or opening the stream fails.
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder("Screen shows:");
        collectTexts(root, texts);
        System.out.println(texts);
    }

    /**
     * Depth-first walk that returns at any view that is not VISIBLE, so a hidden group's whole
     * subtree is skipped.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
