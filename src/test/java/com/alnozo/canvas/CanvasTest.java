/*
 * Drives a CanvasRnView through its view manager under Robolectric with native graphics. Before
 * each test the view is rebuilt with a red 10-wide pen on a 300 by 200 surface, and Bridge.start
 * clears the recorded calls. Strokes are fed in as touch events, and each command is checked by
 * decoding the image in the last event that Bridge recorded.
 */
package com.alnozo.canvas;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alnozo.MyReactPackage;
import com.alnozo.bean.Base64BitmapUtil;
import com.alnozo.stubs.Bridge;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
    private CanvasManger manager;
    private CanvasRnView view;

    @Before
    public void createView() {
        ReactApplicationContext context = Bridge.start(RuntimeEnvironment.getApplication());
        // The cast assumes the canvas manager is the first view manager the package returns; any
        // other order makes this line throw.
        manager = (CanvasManger) new MyReactPackage().createViewManagers(context).get(0);
        view = manager.createView(new ThemedReactContext(context, context), null);
        // drawwidth and drawheight fix the 300 by 200 size that get_base64 must later return.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(
                "penColor", "#ff0000", "penWidth", "10", "drawwidth", 300.0, "drawheight", 200.0)));
    }

    private void stroke(float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // One move to the midpoint makes a straight line from (x1, y1) to (x2, y2); all three
        // events share one timestamp.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Runs the command and decodes the base64 of the event it sends; null when it sends none. */
    private Bitmap command(String name, String event) {
        manager.receiveCommand(view, manager.getCommandsMap().get(name), null);
        // A call is recorded as the module name, the method name, then the arguments, so index 2
        // is the first argument (the event name) and index 3 the second (its data map).
        List<Object> sent = Bridge.sent.get(Bridge.sent.size() - 1);
        assertEquals(event, sent.get(2));
        String base64 = ((JavaOnlyMap) sent.get(3)).getString("base64");
        return base64 == null ? null : Base64BitmapUtil.base64ToBitmap(base64);
    }

    @Test
    public void strokeIsClippedAndWholeDrawingSent() {
        stroke(50, 60, 150, 100);
        Bitmap clip = command("auto_clip_canvas", "ongGetClipBase64");
        // The stroke spans 100 by 40, from (50, 60) to (150, 100), and the 10-wide pen adds about
        // 5 on each side, giving about 110 by 50; the range allows 5 either way for caps and
        // rounding.
        assertTrue(clip.getWidth() >= 105 && clip.getWidth() <= 115);
        assertTrue(clip.getHeight() >= 45 && clip.getHeight() <= 55);
        // The clip's centre lies on the line, so it must be red: high red, low green.
        int middle = clip.getPixel(clip.getWidth() / 2, clip.getHeight() / 2);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60);

        Bitmap all = command("get_base64", "onGetBase64");
        assertEquals(300, all.getWidth());
        assertEquals(200, all.getHeight());
        // (100, 80) is the stroke's midpoint and must be red, while (250, 20) lies far from the
        // stroke and must not be.
        assertTrue(Color.green(all.getPixel(100, 80)) < 60);
        assertTrue(Color.green(all.getPixel(250, 20)) > 200);
    }

    @Test
    public void eraserClearsStrokeAndCleanClearsAll() {
        stroke(50, 60, 150, 100);
        // drawType 0 erases, so retracing the same stroke must remove the red at its midpoint.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("drawType", 0.0)));
        stroke(50, 60, 150, 100);
        assertTrue(Color.green(command("get_base64", "onGetBase64").getPixel(100, 80)) > 200);

        // drawType 1 draws with the pen again.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("drawType", 1.0)));
        stroke(50, 60, 150, 100);
        assertTrue(Color.green(command("get_base64", "onGetBase64").getPixel(100, 80)) < 60);
        manager.receiveCommand(view, manager.getCommandsMap().get("clean_canvas"), null);
        // After clean_canvas, auto_clip_canvas still sends its event but with no base64, which
        // command turns into null.
        assertNull(command("auto_clip_canvas", "ongGetClipBase64"));
    }
}
