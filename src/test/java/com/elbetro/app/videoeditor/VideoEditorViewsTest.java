/*
 * Robolectric tests for two video-editor views: the horizontal thumbnail strip driven by
 * VideoThumbnailAdapter, and RecorderView's buttons and record icon. Each test makes a fresh App,
 * adds the view to its activity, then lays it out at a fixed 2000 x 200 px so children exist
 * before they are read. The strip test builds segments from known frame lists and compares the
 * bitmaps shown against chosen frames. It also taps children, then refreshes the adapter's
 * segments or unit.
 */
package com.elbetro.app.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbetro.app.App;
import com.elbetro.app.R;
import com.elbetro.app.videoeditor.recorder.RecorderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorViewsTest {

    /**
     * Every frame is a new bitmap object, so frames() can name exactly which ones the strip must
     * show. Segments with equal frame counts get the same URI, as the two three-frame ones do.
     */
    private static VideoSegment segment(int frames, long startMs, long endMs) {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < frames; i++) bitmaps.add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return new VideoSegment(Uri.parse("file:///v" + frames + ".mp4"), bitmaps, null, startMs, endMs);
    }

    /**
     * App.idle() runs after layout and before any child is read.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2000, 200);
        App.idle();
    }

    /** The bitmaps the strip shows, in order, once laid out. */
    private static List<Bitmap> shown(RecyclerView strip) {
        layOut(strip);
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            ImageView image = strip.getChildAt(i).findViewById(R.id.thumbnailImage);
            // Assumes each thumbnail image holds a BitmapDrawable; any other drawable makes this
            // cast throw.
            bitmaps.add(((BitmapDrawable) image.getDrawable()).getBitmap());
        }
        return bitmaps;
    }

    private static List<Bitmap> frames(VideoSegment seg, int... indexes) {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int i : indexes) bitmaps.add(seg.getFrames().get(i));
        return bitmaps;
    }

    @Test
    public void stripShowsOneThumbnailPerUnitAndCallsBackOnTap() {
        App app = new App();
        VideoSegment a = segment(10, 0, 10_000);                 // 1 frame/s
        // As the expectations below show, a segment ending at Long.MIN_VALUE adds no thumbnail,
        // whether it starts at 0 or later.
        VideoSegment unsetFromStart = segment(3, 0, Long.MIN_VALUE);
        VideoSegment b = segment(12, 2_000, 8_000);              // 2 frames/s
        VideoSegment unsetTrimmed = segment(3, 1_500, Long.MIN_VALUE);
        List<int[]> taps = new ArrayList<>();
        // The callback records the tapped segment's index and position, returning Unit.INSTANCE to
        // satisfy the Kotlin function type.
        VideoThumbnailAdapter adapter = new VideoThumbnailAdapter(
                Arrays.asList(a, unsetFromStart, b, unsetTrimmed), 2_000,
                (seg, pos) -> { taps.add(new int[] {seg, pos}); return Unit.INSTANCE; });
        RecyclerView strip = new RecyclerView(app.activity);
        strip.setLayoutManager(new LinearLayoutManager(app.activity, RecyclerView.HORIZONTAL, false));
        strip.setAdapter(adapter);
        app.activity.addContentView(strip, new ViewGroup.LayoutParams(2000, 200));

        // With a 2000 ms unit, a at 1 frame/s shows every 2nd frame (0, 2, 4, 6, 8), and b at 2
        // frames/s every 4th (0, 4, 8): eight children in all.
        List<Bitmap> expected = frames(a, 0, 2, 4, 6, 8);
        expected.addAll(frames(b, 0, 4, 8));
        assertEquals(expected, shown(strip));

        // Child 6 is b's second thumbnail. The callback gets 2, b's index in the list counting the
        // unset segments, and 6, the child's position.
        strip.getChildAt(6).performClick();
        assertEquals(1, taps.size());
        assertEquals(2, taps.get(0)[0]);
        assertEquals(6, taps.get(0)[1]);

        // A null list keeps the segments, and the unit becomes 5000 ms. That gives every 5th frame
        // of a (0, 5) and every 10th of b (0, 10).
        adapter.refreshFrames(null, 5_000L);
        expected = frames(a, 0, 5);
        expected.addAll(frames(b, 0, 10));
        assertEquals(expected, shown(strip));
        assertEquals(5_000L, adapter.getUnitMs());

        // A null unit keeps 5000 ms, and b alone is now segment 0.
        adapter.refreshFrames(Arrays.asList(b), null);
        assertEquals(frames(b, 0, 10), shown(strip));
        strip.getChildAt(1).performClick();
        assertEquals(0, taps.get(1)[0]);
        assertEquals(1, taps.get(1)[1]);
    }

    @Test
    public void recorderButtonsCallTheirCallbacksAndRecordIconFollowsState() {
        App app = new App();
        RecorderView recorder = new RecorderView(app.activity);
        app.activity.addContentView(recorder, new ViewGroup.LayoutParams(2000, 200));
        layOut(recorder);
        ImageButton record = recorder.findViewById(R.id.recordButton);
        ImageButton gallery = recorder.findViewById(R.id.galleryButton);
        assertSame(recorder.getPreview(), recorder.findViewById(R.id.previewView));
        assertEquals(R.drawable.video_editor_image, shadowOf(gallery.getDrawable()).getCreatedFromResId());
        assertTrue(gallery.getWidth() > 0 && record.getWidth() > 0);

        // True here means click listeners exist before any callback is set, and clicking then does
        // not throw.
        assertTrue(record.performClick());
        assertTrue(gallery.performClick());
        List<String> calls = new ArrayList<>();
        recorder.setOnRecordClicked(() -> { calls.add("record"); return Unit.INSTANCE; });
        recorder.setOnGalleryClicked(() -> { calls.add("gallery"); return Unit.INSTANCE; });
        // Calls must arrive in click order, each to its own callback.
        record.performClick();
        gallery.performClick();
        record.performClick();
        assertEquals(Arrays.asList("record", "gallery", "record"), calls);

        // The record icon shows pause while recording and play otherwise.
        recorder.setRecording(true);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(record.getDrawable()).getCreatedFromResId());
        recorder.setRecording(false);
        assertEquals(android.R.drawable.ic_media_play, shadowOf(record.getDrawable()).getCreatedFromResId());
    }
}
