/*
 * Draws an animated loading screen: a gradient background, the mascot image in a rounded frame,
 * title lines, a spinning arc around a rotating hourglass, a sweeping highlight on a progress bar,
 * a status message and a wave line along the bottom. All positions are laid out on a fixed design
 * canvas, 1280x720 in landscape or 720x1120 in portrait, which is scaled uniformly and centred in
 * the view. Every frame asks for the next one through postInvalidateOnAnimation while the view is
 * running and shown. stop() ends that loop, and setMessage swaps the status text and forces a
 * redraw.
 */
package br.com.raltarix.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

public final class StartupView extends View {
    /**
     * One Paint serves every drawing step and the text and line helpers, so its shader, style,
     * colour, stroke width and cap carry over from step to step; each step must set whatever it
     * relies on.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap mascot;
    /**
     * Origin of the animation clock: onDraw measures elapsed uptime from here, so motion speed
     * does not depend on the frame rate.
     */
    private final long started = SystemClock.uptimeMillis();
    private final int navy = Color.rgb(3, 10, 31);
    private final int cyan = Color.rgb(72, 202, 255);
    private final int white = Color.rgb(242, 248, 255);
    private String message = "Carregando sua experiência...";
    private boolean running = true;

    public StartupView(Context context) {
        super(context);
        // If decoding yields null, onDraw skips the mascot block and draws everything else.
        mascot = BitmapFactory.decodeResource(context.getResources(), R.drawable.mascot_icon);
        setContentDescription("ZVN Colombo TV. Iniciando sistema da TV.");
        setFocusable(false);
    }

    /**
     * invalidate makes the new text appear even after stop() has ended the frame loop.
     */
    public void setMessage(String value) { message = value; invalidate(); }

    /**
     * Only clears the flag: the frame being drawn completes, but onDraw no longer posts the next
     * one.
     */
    public void stop() { running = false; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        // Before layout the view has zero size, and continuing would divide by zero when computing
        // the scale.
        if (width <= 0f || height <= 0f) return;
        // Elapsed seconds, for example 2500 ms since construction gives 2.5.
        float time = (SystemClock.uptimeMillis() - started) / 1000f;
        paint.setShader(new LinearGradient(0, 0, width, height, new int[]{navy, Color.rgb(6, 27, 65), navy}, new float[]{0f, .58f, 1f}, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(new RadialGradient(width * .28f, height * .45f, Math.max(width, height) * .56f, new int[]{Color.rgb(10, 57, 117), 0}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        // Layout is designed on a fixed canvas and scaled to fit the view
        boolean landscape = width / height > 1.24f;
        // Views whose width-to-height ratio exceeds 1.24 get the landscape design canvas; all
        // other views get the portrait one.
        float designWidth = landscape ? 1280f : 720f;
        float designHeight = landscape ? 720f : 1120f;
        // Taking the smaller ratio keeps the whole design visible. For example, a 1920x1200 view
        // is landscape (ratio 1.6), and scale = min(1920/1280, 1200/720) = min(1.5, 1.67) = 1.5.
        float scale = Math.min(width / designWidth, height / designHeight);
        canvas.save();
        // Centres the scaled design in the leftover space; in the 1920x1200 example the design is
        // 1080 tall, so it shifts down (1200 - 1080) / 2 = 60.
        canvas.translate((width - designWidth * scale) / 2f, (height - designHeight * scale) / 2f);
        canvas.scale(scale, scale);

        float cx = landscape ? 320f : 360f, cy = landscape ? 350f : 290f, size = landscape ? 520f : 450f;
        paint.setShader(new RadialGradient(cx, cy, size * .66f, new int[]{Color.argb(110, 0, 143, 255), 0}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, size * .66f, paint);
        paint.setShader(null);
        // The save/restore pair keeps the rounded clip (corner radius 34) from cutting off later
        // drawing.
        if (mascot != null) {
            RectF rect = new RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
            // Paint alpha also applies to drawBitmap, so a fully opaque colour draws the mascot
            // without fading.
            paint.setColor(Color.WHITE);
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(rect, 34f, 34f, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.drawBitmap(mascot, null, rect, paint);
            canvas.restore();
        }

        float textX = landscape ? 925f : 360f, textY = landscape ? 180f : 600f;
        text(canvas, "ZVN COLOMBO TV", textX, textY, landscape ? 43f : 40f, white, true);
        text(canvas, "ENTRETENIMENTO AO VIVO", textX, textY + 37f, 17f, cyan, true);

        // In portrait, the loader, status text and progress bar stack under the title on the same
        // centre line x = 360.
        float loaderX = landscape ? textX : 360f, loaderY = textY + 155f, radius = 65f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.argb(100, 54, 155, 235));
        canvas.drawCircle(loaderX, loaderY, radius, paint);
        paint.setStrokeWidth(5f);
        paint.setColor(cyan);
        // The arc's start angle advances 160 degrees per second, wrapping at 360, with a fixed 100
        // degree sweep; at t = 3 s it starts at 480 % 360 = 120.
        canvas.drawArc(loaderX - radius, loaderY - radius, loaderX + radius, loaderY + radius,
                (time * 160f) % 360f, 100f, false, paint);

        canvas.save();
        canvas.translate(loaderX, loaderY);
        // Because of the preceding translate, the hourglass spins about the loader centre at 150
        // degrees per second.
        canvas.rotate((time * 150f) % 360f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(white);
        // Coordinates are relative to the loader centre; the two pairs of curves cross at the
        // origin to form the waist.
        Path hourglass = new Path();
        hourglass.moveTo(-25, -35);
        hourglass.cubicTo(-25, -10, -7, -6, 0, 0);
        hourglass.cubicTo(7, 6, 25, 10, 25, 35);
        hourglass.lineTo(-25, 35);
        hourglass.cubicTo(-25, 10, -7, 6, 0, 0);
        hourglass.cubicTo(7, -6, 25, -10, 25, -35);
        hourglass.close();
        canvas.drawPath(hourglass, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(cyan);
        Path sand = new Path();
        // The upper sand is a curved wedge narrowing toward the waist, and the lower sand is a
        // triangle resting on the base.
        sand.moveTo(-19, -24); sand.lineTo(19, -24); sand.quadTo(12, -10, 0, -3); sand.quadTo(-12, -10, -19, -24); sand.close();
        sand.moveTo(-19, 30); sand.lineTo(0, 12); sand.lineTo(19, 30); sand.close();
        canvas.drawPath(sand, paint);
        // line() sets a round stroke cap, which stays on the shared paint for the wave drawn
        // later.
        line(canvas, -29, -36, 29, -36, 6f, white);
        line(canvas, -29, 36, 29, 36, 6f, white);
        canvas.restore();

        text(canvas, "Iniciando sistema da TV", loaderX, loaderY + 113f, landscape ? 30f : 28f, white, true);
        RectF progress = new RectF(loaderX - 175f, loaderY + 148f, loaderX + 175f, loaderY + 156f);
        paint.setColor(Color.rgb(24, 59, 100));
        canvas.drawRoundRect(progress, 5f, 5f, paint);
        canvas.save();
        // Clipping to the bar hides the part of the highlight band that lies outside it.
        canvas.clipRect(progress);
        // The offset runs from -120 to 350 at 155 units per second, a cycle of about 3 s. The band
        // is 120 wide and the bar 350, so the band enters fully hidden on the left and leaves
        // fully past the right edge. At t = 1 s the offset is 155 - 120 = 35.
        float sweep = (time * 155f) % 470f - 120f;
        paint.setShader(new LinearGradient(progress.left + sweep, progress.top, progress.left + sweep + 120f, progress.top,
                new int[]{0, cyan, 0}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(progress.left + sweep, progress.top, progress.left + sweep + 120f, progress.bottom, paint);
        paint.setShader(null);
        canvas.restore();
        text(canvas, message, loaderX, loaderY + 191f, 18f, Color.rgb(178, 207, 233), false);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        // The gradient is transparent at both ends, so the wave fades in and out across the width.
        paint.setShader(new LinearGradient(0, designHeight - 55, designWidth, designHeight - 55, new int[]{0, cyan, 0}, null, Shader.TileMode.CLAMP));
        Path wave = new Path();
        wave.moveTo(0, designHeight - 68); wave.cubicTo(designWidth * .35f, designHeight + 9, designWidth * .67f, designHeight - 124, designWidth, designHeight - 55);
        canvas.drawPath(wave, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        // Undoes the translate and scale from the start of the layout so the canvas is left as it
        // was received.
        canvas.restore();
        // When the view is stopped or not shown, the loop halts; it restarts only when some other
        // call, such as setMessage, triggers a draw.
        if (running && isShown()) postInvalidateOnAnimation();
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        // A typeface is created on every text call, one for each text line drawn in every frame.
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2, float width, int color) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }
}
