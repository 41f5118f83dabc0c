/*
 * Finger-drawing board: a web view and an image view fill the frame, and a transparent ARGB bitmap
 * drawn over them holds the strokes. Every touch is intercepted, so children never get one;
 * onTouchEvent extends one Path and paints it onto the bitmap through drawCanvas. Pen, eraser and
 * clearing all act on that bitmap only. setautoclip must run before getBase64, since only it fills
 * clipBitmap. String setters parse integers or colours and throw on text they cannot parse.
 */
package com.alnozo.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnozo.bean.Base64BitmapUtil;

/**
 * 手写画板: an HTML layer and an image layer under a drawing that the finger draws on.
 */
public class CanvasRnView extends FrameLayout {
    private final WebView webView;
    private final ImageView imageView;
    /**
     * One paint for every stroke; its xfermode decides pen or eraser.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Reset on each DOWN, so it holds only the stroke in progress.
     */
    private final Path path = new Path();
    /**
     * The board's pixels, 500x500 at start; drawCanvas always targets the current bitmap.
     */
    private Bitmap drawing;
    private Canvas drawCanvas;
    /**
     * Null until setautoclip finds a drawn pixel, and null again after clipping an empty board.
     */
    private Bitmap clipBitmap;
    private int penWidth = 5;

    public CanvasRnView(Context context) {
        super(context);
        webView = new WebView(context);
        imageView = new ImageView(context);
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Both layers start hidden, so a new board shows only the blank drawing.
        hideHtml();
        hideImg();
        setWillNotDraw(false);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(penWidth);
        setDrawingSize(500, 500);
    }

    // 画板大小改变时保留已画的内容
    private void setDrawingSize(int width, int height) {
        // The old bitmap is copied at the top-left, so growing keeps every stroke and shrinking
        // crops right and bottom; e.g. 500x500 to 300x800 keeps columns 0 to 299 and leaves rows
        // 500 to 799 empty.
        Bitmap old = drawing;
        drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawing);
        if (old != null) {
            drawCanvas.drawBitmap(old, 0, 0, null);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so strokes lie on top of the HTML and image layers.
        canvas.drawBitmap(drawing, 0, 0, null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking every event keeps the web view and image view from consuming touches meant for
        // drawing.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A fresh path per DOWN means earlier strokes live only in the bitmap.
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The whole path so far is painted again on each MOVE and on UP, so earlier
                // segments of the stroke are drawn over themselves.
                path.lineTo(x, y);
                drawCanvas.drawPath(path, paint);
                break;
            default:
                // Other actions, such as CANCEL, are not consumed and leave the drawing unchanged.
                return false;
        }
        invalidate();
        return true;
    }

    public void setColor(String color) {
        if (color != null) {
            // Accepts what Color.parseColor does, such as #RRGGBB or a colour name; null keeps the
            // current colour.
            paint.setColor(Color.parseColor(color));
        }
    }

    // 画笔: 设宽度并取消橡皮
    public void setStrokeWidth(int width) {
        penWidth = width;
        paint.setStrokeWidth(width);
        // Clearing the xfermode is what switches back from eraser to pen.
        paint.setXfermode(null);
    }

    public int getPenWidth() {
        return penWidth;
    }

    // 橡皮
    public void setclear() {
        // CLEAR turns pixels under the stroke transparent, showing the layers below; the width
        // stays as last set.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    // 清空画板
    public void resumeCanvas() {
        // Only strokes are wiped; the HTML and image layers and the pen settings stay.
        drawing.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    // 把画的内容裁剪出来, 没画任何内容时为空
    public void setautoclip() {
        int width = drawing.getWidth();
        int height = drawing.getHeight();
        int[] pixels = new int[width * height];
        drawing.getPixels(pixels, 0, width, 0, 0, width, height);
        // right stays -1 exactly when no pixel has alpha; e.g. a stroke covering x 10 to 20 and y
        // 5 to 8 gives an 11x4 clip.
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Any non-transparent pixel counts, anti-aliased edges included.
                if (Color.alpha(pixels[y * width + x]) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        clipBitmap = right < 0 ? null : onWhite(Bitmap.createBitmap(drawing, left, top, right - left + 1, bottom - top + 1));
    }

    public String getBase64() {
        // Encodes the clip from the last setautoclip, not the drawing as it is now.
        return Base64BitmapUtil.bitmapToBase64(clipBitmap);
    }

    public String getAllBase64() {
        // Encodes the whole board on white, whatever its current size.
        return Base64BitmapUtil.bitmapToBase64(onWhite(drawing));
    }

    // JPEG没有透明通道, 导出时铺白底
    private static Bitmap onWhite(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    public void setHtml(String html) {
        // With a null base URL, relative links in the HTML have nothing to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        webView.setVisibility(View.VISIBLE);
    }

    public void hideHtml() {
        webView.setVisibility(View.GONE);
    }

    public void showImg(String base64) {
        imageView.setImageBitmap(Base64BitmapUtil.base64ToBitmap(base64));
        imageView.setVisibility(View.VISIBLE);
    }

    public void setImg(String imgsource) {
        imageView.setImageURI(Uri.parse(imgsource));
        imageView.setVisibility(View.VISIBLE);
    }

    public void hideImg() {
        // Dropping the drawable frees the image as well as hiding the layer.
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.GONE);
    }

    // 把base64图片导入画板
    public void show(String base64) {
        if (base64 == null || "".equals(base64)) {
            return;
        }
        Bitmap bitmap = Base64BitmapUtil.base64ToBitmap(base64);
        if (bitmap != null) {
            // A null paint draws the image as it is, unaffected by eraser mode, at the top-left
            // and cropped to the board; a string that decodes to no bitmap changes nothing.
            drawCanvas.drawBitmap(bitmap, 0, 0, null);
            invalidate();
        }
    }

    public void layoutsetWidth(String width) {
        // Changes the view's layout width in pixels, not the drawing bitmap; layout size and board
        // size are set separately.
        ViewGroup.LayoutParams params = layoutParams();
        params.width = Integer.parseInt(width);
        setLayoutParams(params);
    }

    public void layoutsetHeight(String height) {
        ViewGroup.LayoutParams params = layoutParams();
        params.height = Integer.parseInt(height);
        setLayoutParams(params);
    }

    private ViewGroup.LayoutParams layoutParams() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before the view has layout params, a 500x500 set is used; e.g. layoutsetWidth("800")
        // then gives 800x500.
        return params != null ? params : new ViewGroup.LayoutParams(500, 500);
    }

    public void setScreenWidth(String width) {
        // Changes the bitmap width and keeps its height and strokes.
        setDrawingSize(Integer.parseInt(width), drawing.getHeight());
    }

    public void setScreenHeight(String height) {
        setDrawingSize(drawing.getWidth(), Integer.parseInt(height));
    }
}
