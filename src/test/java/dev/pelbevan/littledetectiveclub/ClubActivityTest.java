/*
 * Drives the game through ClubStart, which launches ClubActivity on a 2400 x 1080 display, and
 * checks its window setup, stage layout, frame loop, touch handling, audio, lifecycle, saved
 * session and analytics through the Club view's fields. Each test gets a freshly launched activity
 * from launch(), and play() runs steps and draws a frame after each so the game can act on them.
 * Because a relaunch builds a new view, play() fetches the view again before tests read it.
 */
package dev.pelbevan.littledetectiveclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The stage is 1530 x 750 at scale 1.44 from x 98.4; its buttons sit at stage y 600 to 696. */
@RunWith(RobolectricTestRunner.class)
public class ClubActivityTest {
    /**
     * Screen taps on the button row: y 933 maps to stage y 933 / 1.44 ≈ 648, inside 600 to 696,
     * and x 811 maps to (811 - 98.4) / 1.44 ≈ 495 stage units.
     */
    static final String CASE = "tap 811 933", MUSIC = "tap 1200 933", SOUND = "tap 1589 933", NEXT = "tap 2042 933";
    /**
     * BAR is the colour painted outside the stage and TOWN is the town page's background colour,
     * which tests use to tell stage pixels from bar pixels.
     */
    static final int BAR = 0xff19515e, TOWN = 0xfffae4b4;
    final ClubStart game = new ClubStart();
    ClubActivity.Club view;

    @Before public void launch() throws Exception {
        game.launch();
        view = game.view();
        game.screen();
    }

    /**
     * Draws a frame after each step so the game acts on the input before the next one. It reads
     * the view again afterwards because a relaunch step replaces the activity and its view.
     */
    void play(String... steps) throws Exception {
        for (String step : steps) { game.step(step); game.screen(); }
        view = game.view();
        game.screen();
    }

    /**
     * Advances the paused main looper's clock, so posted redraws and audio callbacks due within ms
     * run.
     */
    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Joins every logged analytics line with a trailing newline, so a search ending in "\n"
     * matches only a whole line's end.
     */
    String log() { return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).reduce("", (a, b) -> a + b + "\n"); }

    State state(MediaPlayer player) { return shadowOf(player).getState(); }

    @Test public void launchIsFullScreenWithArtAndSession() throws Exception {
        WindowManager.LayoutParams window = game.controller.get().getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.layoutInDisplayCutoutMode);
        assertTrue((game.controller.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // images[9] must equal the atlas region whose corner is at (64, 128).
        Bitmap atlas = BitmapFactory.decodeStream(view.getContext().getAssets().open("art/atlas.webp"));
        assertEquals(atlas.getPixel(64 + 5, 128 + 5), view.images[9].getPixel(5, 5));
        assertEquals(TOWN, view.images[24].getPixel(0, 0));
        assertNotNull(view.images[29]);
        assertNotEquals(0L, view.handle);
        assertEquals("town", view.current);
    }

    @Test public void stageIsCentredBetweenBars() {
        Bitmap screen = game.screen();
        // The stage spans 1530 x 1.44 = 2203.2 px from x 98.4 to 2301.6, so x 97 and 2303 fall in
        // the bars and x 100 and 2300 fall on the stage.
        assertEquals(BAR, screen.getPixel(97, 540));
        assertEquals(TOWN, screen.getPixel(100, 540));
        assertEquals(TOWN, screen.getPixel(2300, 540));
        assertEquals(BAR, screen.getPixel(2303, 540));
    }

    @Test public void framesArePaintedAndRedrawnWhileActive() {
        Bitmap screen = game.screen();
        assertNotEquals(TOWN, screen.getPixel(811, 900));
        // Drawing clears the dirty flag; about 35 ms later the view has invalidated itself for the
        // next frame, and after pause it stops doing so.
        assertFalse(view.isDirty());
        idle(35);
        assertTrue(view.isDirty());
        game.controller.pause();
        game.screen();
        idle(100);
        assertFalse(view.isDirty());
    }

    @Test public void paintMarkDrawsEachOp() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        JSONArray marks = new JSONArray("[[6],[8,20,0],[0,0,0,10,10,0,255,0.5],[7],[3,0,15,40,15,2,65280],"
                + "[9,0,20,10,10,16711680,1],[5,20,20,20,20],[2,0,0,40,40,24]]");
        // Every mark is painted in turn on one canvas, so later marks draw over earlier ones; the
        // asserts read back the result at points in different regions.
        for (int i = 0; i < marks.length(); i++) view.paintMark(canvas, marks.getJSONArray(i));
        assertEquals(0, bitmap.getPixel(5, 5));
        assertEquals(0x7f0000ff, bitmap.getPixel(25, 5));
        assertEquals(0xff00ff00, bitmap.getPixel(30, 15));
        assertEquals(0xffff0000, bitmap.getPixel(5, 25));
        assertEquals(TOWN, bitmap.getPixel(30, 30));
        assertEquals(0, bitmap.getPixel(10, 35));
    }

    @Test public void tapOnTheCaseButtonOpensTheCase() throws Exception {
        play(CASE);
        assertEquals("search", view.current);
    }

    @Test public void backStepsBackAndClosesOnTown() throws Exception {
        play(CASE, "back");
        assertEquals("town", view.current);
        assertFalse(game.controller.get().isFinishing());
        play("back");
        assertTrue(game.controller.get().isFinishing());
    }

    @Test public void sessionIsSavedAndRestored() throws Exception {
        // The saved case index 1 shows up in analytics as case_02 after relaunch, since reported
        // case numbers are the index plus one. Music, turned off by the first tap, stays off, so
        // no music player is created.
        play(MUSIC, CASE, NEXT, NEXT, NEXT, NEXT, NEXT);
        assertEquals("{\"case\":1,\"music\":false,\"sound\":true}",
                view.getContext().getSharedPreferences("club", 0).getString("little-detective-club.session.v1", null));
        play("relaunch", CASE);
        assertNull(view.music);
        assertTrue(log().contains("screen_name=search/case_02"));
    }

    @Test public void audioFollowsTheFrames() throws Exception {
        assertEquals(State.STARTED, state(view.music));
        assertTrue(view.music.isLooping());
        assertEquals(State.STARTED, state(view.voice));
        // At launch one voice clip plays and the next clip, 101, waits in the queue.
        assertEquals("[101]", view.queue.toString());
        play(MUSIC);
        // With audio on, the button tap starts an effect player; the SOUND tap then drops both
        // voice and effect.
        assertEquals(State.STARTED, state(view.effect));
        play(SOUND);
        assertNull(view.voice);
        assertNull(view.effect);
    }

    @Test public void lifecyclePausesResumesAndReleases() throws Exception {
        MediaPlayer music = view.music, voice = view.voice;
        game.controller.pause();
        assertEquals(State.PAUSED, state(music));
        assertEquals(State.PAUSED, state(voice));
        // Five seconds pass while paused, but the game clock advances only by the 20 ms that
        // follow resume, so paused time is not counted.
        idle(5000);
        float time = view.time;
        game.controller.resume();
        assertEquals(State.STARTED, state(voice));
        idle(20);
        game.screen();
        assertEquals(time + .02f, view.time, .005f);
        game.controller.pause().stop().destroy();
        // Destroying the activity clears the session handle and releases the music player, which
        // the shadow reports as END.
        assertEquals(0L, view.handle);
        assertEquals(State.END, state(music));
    }

    @Test public void analyticsFollowPagesAndCaseEvents() throws Exception {
        play(CASE);
        assertTrue(log().contains("screen_view club_scene=town"));
        assertTrue(log().contains("screen_view case_number=1 club_scene=search game_id=little_detective_club game_name=小小侦探社 screen_class=ClubActivity screen_name=search/case_01"));
        assertTrue(log().contains("level_start case_number=1 game_id=little_detective_club game_name=小小侦探社 level_name=case_01\n"));
    }

    @Test public void sizeChangeClampsAndCentresTheStage() {
        // A tracked finger is set beforehand to check that a size change drops it.
        view.finger = 0;
        view.onSizeChanged(2400, 1080, 0, 0);
        // At 2400 x 1080 the scale is 1080 / 750 = 1.44, and the 2400 / 1.44 ≈ 1667 stage units
        // are capped at 1530, leaving (2400 - 2203.2) / 2 = 98.4 px per bar.
        assertEquals(1530f, view.width, 0);
        assertEquals(1.44f, view.scale, 1e-4);
        assertEquals(98.4f, view.offsetX, 1e-3);
        assertEquals(0f, view.offsetY, 0);
        assertEquals(-1, view.finger);
        view.onSizeChanged(1000, 1000, 0, 0);
        // In a 1000 px square the natural width of 750 units is raised to 1200, so scale = 1000 /
        // 1200 ≈ 0.833. The stage is 625 px tall, centred with (1000 - 625) / 2 = 187.5 px above.
        assertEquals(1200f, view.width, 0);
        assertEquals(0f, view.offsetX, 0);
        assertEquals(187.5f, view.offsetY, 1e-3);
    }

    /**
     * Places every pointer at screen (975, 933), which is stage (608.75, 648) inside the button
     * row; as the test shows, this opens the case.
     */
    MotionEvent touch(int action, int... ids) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 975;
            coords[i].y = 933;
        }
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void oneFingerIsTrackedInStageUnits() throws Exception {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        // A second finger going down and up is ignored; only the first finger's release counts as
        // the tap.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 1));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 1));
        play();
        assertEquals("town", view.current);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        play();
        assertEquals("search", view.current);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        // Cancel forgets the finger, so the later UP for that id no longer taps anything.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0));
        assertEquals(-1, view.finger);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        play();
        assertEquals("search", view.current);
    }

    @Test public void voiceQueuePlaysInTurnAndSkipsMissingClips() throws Exception {
        // Clip 999 has no file and is skipped, so 102 plays and 103 waits. Every clip lasts 300
        // ms, as ClubStart.launch sets it.
        view.audio(new JSONObject("{\"sound\":true,\"voice\":[999,102,103]}"));
        MediaPlayer stale = view.voice;
        assertEquals(State.STARTED, state(stale));
        assertEquals("[103]", view.queue.toString());
        // A new voice list replaces the waiting queue; once the old clip completes, 104 plays and
        // 105 and 106 wait. After another 310 ms, 104 ends and 105 starts.
        view.audio(new JSONObject("{\"sound\":true,\"voice\":[104,105,106]}"));
        shadowOf(stale).invokeCompletionListener();
        assertEquals("[105, 106]", view.queue.toString());
        idle(310);
        assertEquals("[106]", view.queue.toString());
        assertEquals(State.STARTED, state(view.voice));
        // Turning sound off stops the voice and empties the queue.
        view.audio(new JSONObject("{\"sound\":false}"));
        assertNull(view.voice);
        assertTrue(view.queue.isEmpty());
    }

    @Test public void musicActsOnlyWhenItsFlagChanges() throws Exception {
        // A music flag equal to the last one leaves the player alone even when its state differs;
        // only a change from true to false pauses it, and from false to true starts it.
        view.music.pause();
        view.audio(new JSONObject("{\"music\":true}"));
        assertEquals(State.PAUSED, state(view.music));
        view.music.start();
        view.audio(new JSONObject("{\"music\":false}"));
        assertEquals(State.PAUSED, state(view.music));
        view.audio(new JSONObject("{\"music\":true}"));
        assertEquals(State.STARTED, state(view.music));
    }
}
