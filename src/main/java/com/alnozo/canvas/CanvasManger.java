/*
 * Registers CanvasRnView with React Native under the name "CanvasView". JS props are forwarded to
 * setters on the view, and three command names are mapped to integer ids that receiveCommand
 * dispatches on. Two commands read the canvas as Base64 and send it back to JS as an app-wide
 * event carrying a "base64" key. The manager keeps the context from the latest createViewInstance
 * call in a field, so that call must precede any command that emits.
 */
package com.alnozo.canvas;

import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

public class CanvasManger extends SimpleViewManager<CanvasRnView> {
    public static final String REACT_CLASS = "CanvasView";
    /**
     * Overwritten by each createViewInstance call, so events go out through the most recently
     * created view's context.
     */
    private ThemedReactContext aContext;
    /**
     * Holds the last Base64 string sent to JS.
     */
    private String base = "";
    //event name
    private static final String EVENT_NAME_GETCLIPBASE64 = "ongGetClipBase64";
    /**
     * JS must subscribe to these exact strings; both are also exported in
     * getExportedCustomDirectEventTypeConstants.
     */
    private static final String EVENT_NAME_GETBASE64 = "onGetBase64";
    //command id
    private static final int CLEAN_CANVAS_ID = 1;
    /**
     * Ids must stay distinct and match the cases in receiveCommand and the entries in
     * getCommandsMap.
     */
    private static final int AUTO_CLIP_ID = 2;
    private static final int GET_BASE64_ID = 3;
    //command name
    private static final String CLEAN_CANVAS_NAME = "clean_canvas";
    private static final String AUTO_CLIP_NAME = "auto_clip_canvas";
    private static final String GET_BASE64_NAME = "get_base64";
    private CanvasRnView canvasView;


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected CanvasRnView createViewInstance(ThemedReactContext reactContext) {
        aContext = reactContext;
        canvasView = new CanvasRnView(reactContext);
        return canvasView;
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // JS resolves a command name to its id through this map before dispatching.
        Map<String, Integer> map = new HashMap<>();
        map.put(CLEAN_CANVAS_NAME, CLEAN_CANVAS_ID);
        map.put(AUTO_CLIP_NAME, AUTO_CLIP_ID);
        map.put(GET_BASE64_NAME, GET_BASE64_ID);
        return map;
    }

    @Override
    public void receiveCommand(CanvasRnView root, int commandId, @Nullable ReadableArray args) {
        // An id with no matching case is ignored.
        switch (commandId) {
            case CLEAN_CANVAS_ID:
                Log.i("清空canvas","清空canvas");
                root.resumeCanvas();
                break;
            case AUTO_CLIP_ID:
                Log.i("裁剪canvas","裁剪canvas");
                // setautoclip runs before getBase64 reads the canvas, and the result is emitted as
                // ongGetClipBase64.
                root.setautoclip();
                base = root.getBase64();
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("base64", base);
                // The event goes through RCTNativeAppEventEmitter as a global app event and is not
                // addressed to this view's tag.
                aContext.getJSModule(RCTNativeAppEventEmitter.class).emit(EVENT_NAME_GETCLIPBASE64, writableMap);
                break;
            case GET_BASE64_ID:
                Log.i("獲取base64","獲取base64");
                // Unlike the clip command, there is no setautoclip step; getAllBase64 is read
                // directly.
                base = root.getAllBase64();
                WritableMap writableMap2 = Arguments.createMap();
                writableMap2.putString("base64", base);
                aContext.getJSModule(RCTNativeAppEventEmitter.class).emit(EVENT_NAME_GETBASE64, writableMap2);
                break;
        }
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each event name maps to a registrationName equal to itself.
        return MapBuilder.of(
                EVENT_NAME_GETBASE64,
                MapBuilder.of("registrationName", EVENT_NAME_GETBASE64),
                EVENT_NAME_GETCLIPBASE64,
                MapBuilder.of("registrationName", EVENT_NAME_GETCLIPBASE64)
        );
    }


    @ReactProp(name = "penColor")
    public void setColor(CanvasRnView view, @Nullable String color) {
        view.setColor(color);
    }

    @ReactProp(name = "penWidth")
    public void setPenWidth(CanvasRnView view, @Nullable String width) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text such as
        // "3px".
        view.setStrokeWidth(Integer.parseInt(width));
    }

    @ReactProp(name = "drawType")
    public void setDrawType(CanvasRnView view, @Nullable Integer drawtype) {
        // Unboxing a null Integer here throws NullPointerException. A value of 1 restores the
        // view's pen width, and any other value calls setclear.
        switch (drawtype) {
            case 1:
                view.setStrokeWidth(view.getPenWidth());
                break;
            default:
                Log.i("橡皮","111");
                view.setclear();
                break;
        }
    }

    @ReactProp(name = "html")
    public void html(CanvasRnView view, @Nullable String html) {
        // Both null and empty text hide the HTML, and anything else is passed on.
        if (html == null || "".equals(html)) {
            view.hideHtml();
        } else {
            view.setHtml(html);
        }
    }

    @ReactProp(name = "initBase64")
    public void showImg(CanvasRnView view, @Nullable String imgsource) {
        if (imgsource == null || "".equals(imgsource)) {
            view.hideImg();
        } else {
            Log.i("导入base",true+"      "+imgsource);
            view.showImg(imgsource);
        }
    }

    @ReactProp(name = "initBase")
    public void show(CanvasRnView view, @Nullable String imgsource) {
        // Passed through without any null or empty check.
        view.show(imgsource);
    }

    @ReactProp(name = "layoutwidth")
    public void setlayoutWidth(CanvasRnView view, @Nullable Integer screenwidth) {
        // Null or 0 falls back to 500, and the number is passed on as text. For example, 0 becomes
        // "500" and 320 becomes "320"; negative values pass through unchanged.
        String swidth = String.valueOf(screenwidth == null || screenwidth.equals(0) ? 500 : screenwidth);
        Log.i("layoutwidth",swidth);
        view.layoutsetWidth(swidth);
    }

    @ReactProp(name = "layoutheight")
    public void setlayoutHeight(CanvasRnView view, @Nullable Integer screenheight) {
        String sheight = String.valueOf(screenheight == null || screenheight.equals(0) ? 500 : screenheight);
        Log.i("layoutheight",sheight);
        view.layoutsetHeight(sheight);
    }

    @ReactProp(name = "drawwidth")
    public void setWidth(CanvasRnView view, @Nullable Integer screenwidth) {
        // Uses the same 500 default, but sets the drawing size through setScreenWidth rather than
        // the layout width.
        String swidth = String.valueOf(screenwidth == null || screenwidth.equals(0) ? 500 : screenwidth);
        Log.i("drawwidth",swidth);
        view.setScreenWidth(swidth);
    }

    @ReactProp(name = "drawheight")
    public void setHeight(CanvasRnView view, @Nullable Integer screenheight) {
        String sheight = String.valueOf(screenheight == null || screenheight.equals(0) ? 500 : screenheight);
        Log.i("drawheight",sheight);
        view.setScreenHeight(sheight);
    }

    @ReactProp(name = "imgsource")
    public void setImg(CanvasRnView view, @Nullable String imgsource) {
        // Hides the image exactly as initBase64 does, but non-empty text goes to setImg instead of
        // showImg.
        if (imgsource == null || "".equals(imgsource)) {
            view.hideImg();
        } else {
            Log.i("设置图片", imgsource);
            view.setImg(imgsource);
        }
    }
}
