/*
 * The game's start: Robolectric is its Android host here, with no window. Launches ClubActivity
 * as a launcher would on a 2400 x 1080 landscape display, carries out the steps given in -Dsteps
 * ("tap X Y; drag X1 Y1 X2 Y2; back; wait MS; pause; resume; relaunch"), and after launch and each
 * step saves the drawn window as target/screen-N.png and prints the page shown. The tests launch
 * the game through it too.
 */
package dev.pelbevan.littledetectiveclub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ClubStart {
    ActivityController<ClubActivity> controller;
    int logged;

    /** Launches the activity that the packaged manifest names for the launcher, and focuses it. */
    ActivityController<ClubActivity> launch() throws Exception {
        // The audio device's part: every clip that opens plays for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(ClubActivity.class), intent);
        return controller.setup().windowFocusChanged(true);
    }

    ClubActivity.Club view() {
        return (ClubActivity.Club) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Draws the activity's window, which runs one frame of the game. */
    Bitmap screen() {
        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void step(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        float[] at = new float[words.length];
        for (int i = 1; i < words.length; i++) at[i] = Float.parseFloat(words[i]);
        switch (words[0]) {
            case "tap": touch(MotionEvent.ACTION_DOWN, at[1], at[2]); touch(MotionEvent.ACTION_UP, at[1], at[2]); break;
            case "drag":
                touch(MotionEvent.ACTION_DOWN, at[1], at[2]);
                for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, at[1] + (at[3] - at[1]) * i / 4, at[2] + (at[4] - at[2]) * i / 4);
                touch(MotionEvent.ACTION_UP, at[3], at[4]);
                break;
            case "back":
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                // The display's part: the window is drawn again whenever it was invalidated.
                for (long ms = 0; ms < at[1]; ms += 10) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    if (controller.get().getWindow().getDecorView().isDirty()) screen();
                }
                break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "relaunch": controller.get().finish(); controller.pause().stop().destroy(); launch(); break;
            default: throw new IllegalArgumentException("Unknown step: " + words[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        launch();
        String[] steps = ("launch;" + System.getProperty("steps", "")).split(";");
        for (int n = 0; n < steps.length; n++) {
            if (n > 0 && !steps[n].isBlank()) step(steps[n]);
            try (FileOutputStream out = new FileOutputStream("target/screen-" + n + ".png")) {
                screen().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("FirebaseAnalytics");
            for (; logged < log.size(); logged++) System.out.println("  analytics: " + log.get(logged).msg);
            System.out.println("screen-" + n + ": " + steps[n].trim() + " -> page " + view().current + (controller.get().isFinishing() ? ", finishing" : ""));
        }
    }
}
