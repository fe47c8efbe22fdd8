/*
 * Hosts a full-screen custom view that drives a native scene engine through a long handle. Each
 * frame the view passes elapsed time and the logical stage width to frame(), then parses the UTF-8
 * JSON it returns. It saves that JSON's store object to shared preferences and plays the voice,
 * music and effect clips it names. It replays its draw commands onto a canvas scaled to a
 * 750-unit-high stage and reports page and case to analytics. Touches are mapped back into stage
 * units and sent through pointer(), and lifecycle callbacks pause, resume and finally dispose the
 * handle.
 */
package dev.pelbevan.littledetectiveclub;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// 全屏宿主：场景状态、绘制指令与音频队列都来自 NDK 原生层。
public final class ClubActivity extends Activity {
    static { System.loadLibrary("club"); }

    private Club view;
    private ClubAnalytics visits;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        visits = new ClubAnalytics(FirebaseAnalytics.getInstance(this));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            // On API 30 and later mode ALWAYS lets content extend into every cutout; on 28–29
            // mode SHORT_EDGES is used.
            p.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(p);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        view = new Club();
        setContentView(view);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Nothing is drawn or handled until onResume sets the view active, because onDraw and
     * onTouchEvent return early while it is inactive; onDestroy frees the native handle through
     * close().
     */
    @Override public void onPause() { view.suspend(); super.onPause(); }
    @Override public void onResume() { super.onResume(); view.resume(); }
    @Override public void onDestroy() { view.close(); super.onDestroy(); }
    /// 只有首页时系统返回才结束宿主；其余场景交给原生层退回上一页。
    @Override public void onBackPressed() { if (view.current.equals("town")) super.onBackPressed(); else { back(view.handle); view.invalidate(); } }

    /**
     * The natives share one handle from start(); after dispose() the view sets it to 0, which
     * every caller here checks before use.
     */
    static native long start(byte[] save, int seed);
    /**
     * Phases as used below: 0 down, 1 move, 2 up, 3 cancel; coordinates are already in stage
     * units.
     */
    static native void pointer(long handle, int phase, float x, float y);
    static native byte[] frame(long handle, float seconds, float width);
    static native void back(long handle);
    static native void dispose(long handle);

    final class Club extends View {
        final SharedPreferences prefs = getSharedPreferences("club", MODE_PRIVATE);
        /**
         * The handle is created during field initialisation, before the constructor body loads any
         * art; the saved session is passed as UTF-8 bytes and the seed is nanoTime truncated to
         * int.
         */
        long handle = start(prefs.getString("little-detective-club.session.v1", "").getBytes(StandardCharsets.UTF_8), (int) System.nanoTime());
        /**
         * Slots 0–23 hold atlas tiles and 24–29 hold full images; draw commands address images by
         * these indices.
         */
        final Bitmap[] images = new Bitmap[30];
        final Rect crop = new Rect();
        final Path roundedClip = new Path();
        final RectF rect = new RectF();
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        /**
         * Voice clip ids waiting to play one after another.
         */
        final ArrayDeque<Integer> queue = new ArrayDeque<>();
        /**
         * Starts empty, so a back press before the first frame is forwarded to the native back().
         */
        String current = "";
        /**
         * time accumulates capped frame deltas; width is the logical stage width, and scale and
         * the offsets map stage units to screen pixels.
         */
        float time, width = 1200f, scale = 1f, offsetX, offsetY;
        long lastTick;
        MediaPlayer voice, music, effect;
        boolean active, soundtrack;
        /**
         * Pointer id of the single tracked finger, or -1 when none is tracked.
         */
        int finger = -1;

        Club() {
            super(ClubActivity.this);
            Bitmap atlas = bitmap("art/atlas.webp");
            // The atlas is a four-column grid of square tiles, so tile i sits at column i % 4 and
            // row i / 4; for example tile 9 is column 1, row 2, and 24 tiles need six rows.
            int size = atlas.getWidth() / 4;
            for (int i = 0; i < 24; i++) images[i] = Bitmap.createBitmap(atlas, i % 4 * size, i / 4 * size, size, size);
            atlas.recycle();
            // Slots 24 to 29 receive the six named images in array order.
            for (int i = 0; i < 6; i++) images[24 + i] = bitmap("art/" + new String[]{"town", "title", "kitchen", "garden", "mail", "finales"}[i] + ".webp");
            text.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
            text.setFakeBoldText(true);
            text.setTextAlign(Paint.Align.CENTER);
            text.setStrokeJoin(Paint.Join.ROUND);
            pen.setStrokeCap(Paint.Cap.ROUND);
            setFocusable(true);
        }

        /**
         * Any failure to open or read the asset becomes an IllegalStateException naming the file.
         */
        Bitmap bitmap(String file) {
            try (InputStream in = getAssets().open(file)) { return BitmapFactory.decodeStream(in); }
            catch (Exception e) { throw new IllegalStateException("Missing " + file, e); }
        }

        /**
         * Prepares audio/<id>.mp3 synchronously; on any failure the player is released and null is
         * returned, so every caller null-checks.
         */
        MediaPlayer clip(int id, float volume, boolean loop) {
            MediaPlayer player = new MediaPlayer();
            try (AssetFileDescriptor file = getAssets().openFd("audio/" + id + ".mp3")) {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                player.setLooping(loop);
                player.setVolume(volume, volume);
                player.prepare();
                return player;
            } catch (Exception e) { player.release(); return null; }
        }

        /**
         * Always releases the current voice first. It then plays the next queued id only while
         * active, and a clip that fails to load is skipped by recursing to the next id.
         */
        void advance() {
            if (voice != null) { voice.release(); voice = null; }
            if (!active || queue.isEmpty()) return;
            voice = clip(queue.removeFirst(), 1f, false);
            if (voice == null) advance();
            else {
                // The identity check makes a completion from a player that has since been replaced
                // do nothing.
                voice.setOnCompletionListener(finished -> { if (voice == finished) advance(); });
                voice.start();
            }
        }

        /**
         * The music flag is acted on only when it differs from soundtrack, the last applied state;
         * suspend() clears soundtrack so the next frame with music on starts it again.
         */
        void audio(JSONObject state) {
            boolean musicOn = state.optBoolean("music");
            if (musicOn != soundtrack) {
                soundtrack = musicOn;
                if (musicOn) {
                    if (music == null) music = clip(210, .18f, true);
                    if (music != null) music.start();
                } else if (music != null) music.pause();
            }
            // With sound off, clearing the queue and then calling advance() releases the current
            // voice without starting another.
            if (!state.optBoolean("sound")) {
                if (voice != null) { queue.clear(); advance(); }
                if (effect != null) { effect.release(); effect = null; }
                return;
            }
            // A voice array replaces the whole queue and restarts from its first id; when it is
            // absent the current line keeps playing.
            JSONArray conversation = state.optJSONArray("voice");
            if (conversation != null) {
                queue.clear();
                for (int i = 0; i < conversation.length(); i++) queue.add(conversation.optInt(i));
                advance();
            }
            // A new effect cuts off any effect still playing.
            if (!state.isNull("fx")) {
                if (effect != null) effect.release();
                effect = clip(state.optInt("fx"), .28f, false);
                if (effect != null) effect.start();
            }
        }

        /**
         * Sending phase 3 makes the native side drop any drag in progress, and finger is reset so
         * later moves are ignored until a new down.
         */
        void suspend() {
            active = false;
            finger = -1;
            pointer(handle, 3, 0, 0);
            if (voice != null) voice.pause();
            if (effect != null) effect.pause();
            if (music != null) music.pause();
            soundtrack = false;
        }

        /**
         * Resetting lastTick keeps the paused interval out of the next time delta; invalidate()
         * restarts the redraw loop that stopped while inactive, and only the voice is restarted
         * here.
         */
        void resume() {
            active = true;
            lastTick = SystemClock.uptimeMillis();
            if (voice != null) voice.start();
            invalidate();
        }

        /**
         * Setting the handle to 0 makes onDraw and onTouchEvent return early from here on.
         */
        void close() {
            active = false;
            if (voice != null) voice.release();
            if (music != null) music.release();
            if (effect != null) effect.release();
            dispose(handle);
            handle = 0L;
        }

        @Override protected void onSizeChanged(int screenWidth, int screenHeight, int oldWidth, int oldHeight) {
            // Width follows the aspect ratio at 750 units tall, clamped to 1200–1530. For a
            // 2400×1080 screen: 1666.7 clamps to 1530, scale is min(1.569, 1.44) = 1.44, offsetX
            // is (2400 − 2203.2) / 2 = 98.4 and offsetY is 0.
            width = Math.min(1530f, Math.max(1200f, screenWidth * 750f / Math.max(screenHeight, 1)));
            scale = Math.min(screenWidth / width, screenHeight / 750f);
            offsetX = (screenWidth - width * scale) / 2f;
            offsetY = (screenHeight - scale * 750f) / 2f;
            finger = -1;
            // Stage coordinates change with the size, so any drag in progress is cancelled.
            pointer(handle, 3, 0, 0);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!active || handle == 0 || scale <= 0) return false;
            int action = event.getActionMasked(), index = event.getActionIndex();
            if (action == MotionEvent.ACTION_CANCEL) { finger = -1; pointer(handle, 3, 0, 0); return true; }
            // Only the first finger down is tracked; extra fingers arrive as POINTER_DOWN and fall
            // through to the default case.
            if (action == MotionEvent.ACTION_DOWN) finger = event.getPointerId(index);
            // A move event carries every pointer, so the tracked finger's index is looked up; it
            // is -1 when the finger is gone or none is tracked.
            if (action == MotionEvent.ACTION_MOVE) index = event.findPointerIndex(finger);
            // This also drops a POINTER_UP from an untracked finger, because its id differs from
            // finger.
            if (index < 0 || finger != event.getPointerId(index)) return true;
            int phase;
            switch (action) {
                case MotionEvent.ACTION_DOWN: phase = 0; break;
                case MotionEvent.ACTION_MOVE:
                    // Batched intermediate samples are sent first, in order, so the native side
                    // sees the full path before the current position.
                    for (int i = 0; i < event.getHistorySize(); i++)
                        pointer(handle, 1, (event.getHistoricalX(index, i) - offsetX) / scale, (event.getHistoricalY(index, i) - offsetY) / scale);
                    phase = 1; break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: phase = 2; finger = -1; break;
                default: return true;
            }
            // Screen pixels become stage units by removing the letterbox offset and dividing by
            // scale.
            pointer(handle, phase, (event.getX(index) - offsetX) / scale, (event.getY(index) - offsetY) / scale);
            invalidate();
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            if (!active || handle == 0) return;
            long now = SystemClock.uptimeMillis();
            // Each delta is capped at 0.12 s, so a 500 ms stall advances time by only 0.12.
            time += Math.min(.12f, (now - lastTick) / 1000f);
            lastTick = now;
            try {
                // A missing page, draw or case_id throws JSONException, which is rethrown as an
                // IllegalStateException.
                JSONObject state = new JSONObject(new String(frame(handle, time, width), StandardCharsets.UTF_8));
                current = state.getString("page");
                // The store object is written asynchronously on every frame that includes it.
                if (state.optJSONObject("store") != null)
                    prefs.edit().putString("little-detective-club.session.v1", state.optJSONObject("store").toString()).apply();
                audio(state);
                JSONArray commands = state.getJSONArray("draw");
                // The whole view is filled first so letterbox bars are this colour; the stage is
                // then translated, scaled and clipped to width × 750.
                canvas.drawColor(0xff19515e);
                canvas.save();
                canvas.translate(offsetX, offsetY);
                canvas.scale(scale, scale);
                canvas.clipRect(0, 0, width, 750);
                for (int i = 0; i < commands.length(); i++) paintMark(canvas, commands.getJSONArray(i));
                canvas.restore();
                // When case_event is absent optString yields an empty string, which observe()
                // treats as no milestone.
                visits.observe(current, state.getInt("case_id"), state.optString("case_event"));
            } catch (JSONException e) { throw new IllegalStateException(e); }
            // The loop redraws about every 30 ms until onDraw stops returning normally.
            postInvalidateDelayed(30);
        }

        /**
         * col forces full opacity; commands that need alpha set it separately afterwards.
         */
        int col(JSONArray a, int i) { return 0xff000000 | a.optInt(i); }
        /**
         * Missing or non-numeric entries read as 0.
         */
        float num(JSONArray a, int i) { return (float) a.optDouble(i, 0); }

        /**
         * Each command is an array [op, x, y, w, h, ...]. Ops 6 and 7 save and restore the canvas,
         * and every other op first resets the shared pen to opaque fill with no shader.
         */
        void paintMark(Canvas canvas, JSONArray cmd) {
            int op = cmd.optInt(0);
            if (op == 6) { canvas.save(); return; }
            if (op == 7) { canvas.restore(); return; }
            float x = num(cmd, 1), y = num(cmd, 2), w = num(cmd, 3), h = num(cmd, 4);
            rect.set(x, y, x + w, y + h);
            pen.setStyle(Paint.Style.FILL);
            pen.setAlpha(255);
            pen.setShader(null);
            switch (op) {
                case 0:
                case 4:
                // Op 0 fills with colour 6 and alpha 7, op 4 strokes with colour 6, width 7 and
                // alpha 8, and op 10 fills a vertical gradient from colour 6 to colour 7; all use
                // corner radius 5.
                case 10: {
                    float radius = num(cmd, 5);
                    if (op == 4) { pen.setStyle(Paint.Style.STROKE); pen.setColor(col(cmd, 6)); pen.setStrokeWidth(num(cmd, 7)); pen.setAlpha((int) (num(cmd, 8) * 255)); }
                    else if (op == 0) { pen.setColor(col(cmd, 6)); pen.setAlpha((int) (num(cmd, 7) * 255)); }
                    else pen.setShader(new LinearGradient(x, y, x, y + h, col(cmd, 6), col(cmd, 7), Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(rect, radius, radius, pen);
                    break;
                }
                // w is the text size and x the horizontal centre. The baseline is shifted so the
                // glyphs centre on y, and if index 4 is true an outline is drawn first, one unit
                // lower, with stroke width max(4, 0.2w), for example 6 at size 30.
                case 1: {
                    String label = cmd.optString(6);
                    text.setTextSize(w);
                    float baseline = y - (text.descent() + text.ascent()) / 2f;
                    if (cmd.optBoolean(4)) { text.setStyle(Paint.Style.STROKE); text.setStrokeWidth(Math.max(4, w * .20f)); text.setColor(0xff19515e); canvas.drawText(label, x, baseline + 1, text); }
                    text.setStyle(Paint.Style.FILL); text.setColor(col(cmd, 5));
                    canvas.drawText(label, x, baseline, text);
                    break;
                }
                case 2:
                    // Alpha at index 6 defaults to 1 when absent.
                    pen.setAlpha(Math.round((float) cmd.optDouble(6, 1) * 255));
                    canvas.drawBitmap(images[cmd.optInt(5)], null, rect, pen);
                    break;
                case 3:
                    pen.setColor(col(cmd, 6));
                    pen.setStrokeWidth(num(cmd, 5));
                    // Here indices 3 and 4 are the end point of the line, not a size.
                    canvas.drawLine(x, y, w, h, pen);
                    break;
                case 5:
                    canvas.clipRect(rect);
                    break;
                case 8:
                    canvas.translate(x, y);
                    break;
                case 9:
                    pen.setColor(col(cmd, 5));
                    pen.setAlpha((int) (num(cmd, 6) * 255));
                    canvas.drawOval(rect, pen);
                    break;
                case 11:
                    // w is an angle in radians, converted to degrees, with the pivot at x, y.
                    canvas.rotate((float) Math.toDegrees(w), x, y);
                    break;
                case 12:
                    // w and h are the scale factors around the pivot x, y.
                    canvas.scale(w, h, x, y);
                    break;
                case 14: {
                    Bitmap bitmap = images[cmd.optInt(5)];
                    JSONArray uv = cmd.optJSONArray(6);
                    int bw = bitmap.getWidth(), bh = bitmap.getHeight();
                    float u = num(uv, 0), v = num(uv, 1), uw = num(uv, 2), vh = num(uv, 3);
                    // The uv values are fractions of the bitmap; on a 512-pixel-wide image, u =
                    // 0.25 and uw = 0.5 crop pixels 128 to 384.
                    crop.set(Math.round(bw * u), Math.round(bh * v), Math.round(bw * (u + uw)), Math.round(bh * (v + vh)));
                    float radius = num(cmd, 7);
                    roundedClip.rewind();
                    roundedClip.addRoundRect(rect, radius, radius, Path.Direction.CW);
                    canvas.save();
                    // The extra save and restore keep the rounded clip from leaking into later
                    // commands.
                    canvas.clipPath(roundedClip);
                    canvas.drawBitmap(bitmap, crop, rect, pen);
                    canvas.restore();
                    break;
                }
            }
        }
    }
}
