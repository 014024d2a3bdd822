/*
 * Draws an animated full-screen backdrop on a canvas: a gradient background, a faint grid, pulsing
 * light rays, drifting bokeh discs, a rotating crest ornament, garland wires with glowing bulbs,
 * falling flakes and stars, and a progress track with a sweeping beam. onSizeChanged builds the
 * size-dependent shaders, paths and seeded particle arrays, and onDraw uses the seconds since init
 * to drive every oscillation while moving particles one step per frame. Callers can place the
 * crest and progress bar with setCrestAnchor and setProgressBarCenterY; otherwise onSizeChanged
 * picks defaults. Each onDraw schedules the next frame until stopAnimation or detachment clears
 * the animating flag.
 */
package net.evtanor.cjsucre.twa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Festive, time-driven splash overlay.
 * <p>
 * All effects are drawn on-device on the canvas.
 */
public class ChristmasSplashView extends View {

    /**
     * Seed for the Random in onSizeChanged, so each resize to a given size rebuilds the same bokeh
     * and flake layout.
     */
    private static final long SEED = 20_261_225L;

    /**
     * Gold shared by the bokeh palette and the beam gradient; many argb calls below repeat its RGB
     * with their own alpha.
     */
    private static final int GOLD = Color.rgb(245, 208, 115);

    /**
     * Paints are set up once in init or given shaders in rebuildCrestShaders and onSizeChanged;
     * bokehPaint, bulbPaint and beamPaint get a new shader on every frame.
     */
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bokehPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flakePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint garlandWirePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bulbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint conicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint auraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint beamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused geometry objects; starPath is reset for each star, so it only ever holds the star
     * being drawn.
     */
    private final Path wirePath1 = new Path();
    private final Path wirePath2 = new Path();
    private final Path starPath = new Path();
    private final Matrix conicMatrix = new Matrix();
    private final RectF progressRect = new RectF();
    private final RectF beamRect = new RectF();

    private float density = 1f;
    /**
     * Non-positive values mean "not set": onSizeChanged fills defaults for them, and
     * rebuildCrestShaders does nothing while any crest value is non-positive.
     */
    private float crestCenterX = -1f;
    private float crestCenterY = -1f;
    private float crestRadiusPx = 0f;
    private float progressCenterY = -1f;
    /** True while the values above are onSizeChanged's own defaults, which each resize redoes. */
    private boolean crestDefaulted;
    private boolean progressDefaulted;

    /**
     * Null until the first onSizeChanged with a positive size, which is why onDraw checks both
     * arrays for null.
     */
    private Flake[] flakes;
    private Bokeh[] bokehs;

    /**
     * Base for the elapsed time t in onDraw; oscillations are time-driven while particle moves are
     * per frame.
     */
    private long startMs = 0L;
    private boolean animating = true;

    private LinearGradient leftRayShader;
    private LinearGradient rightRayShader;
    private SweepGradient conicShader;
    private RadialGradient auraShader;

    /**
     * depth lies in [0, 1) and scales radius, fall speed, sway and alpha, so nearer flakes are
     * larger, faster and brighter; vx and vy are pixels per frame.
     */
    private static final class Flake {
        float x, y, r, vx, vy, phase, depth;
        boolean gold;
        boolean star;
    }

    /**
     * alpha is the base opacity (0.06 to 0.12) that onDraw multiplies by a sine pulse; rgb is the
     * opaque colour the alpha is applied to.
     */
    private static final class Bokeh {
        float x, y, r, vx, vy, phase, alpha;
        int rgb;
    }

    public ChristmasSplashView(Context context) {
        super(context);
        init();
    }

    public ChristmasSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChristmasSplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor; stroke widths scale with density, so at density 3 the outer
     * ring is 4.8 px wide and the inner dashes are 18 px on, 18 px off.
     */
    private void init() {
        density = getResources().getDisplayMetrics().density;
        startMs = SystemClock.uptimeMillis();

        gridPaint.setColor(Color.argb(14, 245, 208, 115));
        // The max keeps grid lines at least 1 px wide; at density 1 the scaled width would be only
        // 0.7 px.
        gridPaint.setStrokeWidth(Math.max(1f, 0.7f * density));

        garlandWirePaint.setStyle(Paint.Style.STROKE);
        garlandWirePaint.setStrokeCap(Paint.Cap.ROUND);

        ringOuterPaint.setStyle(Paint.Style.STROKE);
        ringOuterPaint.setStrokeWidth(1.6f * density);
        ringOuterPaint.setColor(Color.argb(135, 245, 208, 115));

        ringInnerPaint.setStyle(Paint.Style.STROKE);
        ringInnerPaint.setStrokeWidth(1.15f * density);
        ringInnerPaint.setColor(Color.argb(105, 245, 208, 115));
        ringInnerPaint.setPathEffect(new DashPathEffect(new float[]{6f * density, 6f * density}, 0f));

        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(Color.argb(26, 255, 255, 255));

        trackStrokePaint.setStyle(Paint.Style.STROKE);
        trackStrokePaint.setStrokeWidth(1f * density);
        trackStrokePaint.setColor(Color.argb(72, 245, 208, 115));
    }

    /**
     * Values set here before layout survive onSizeChanged, since it only applies defaults while
     * crestCenterX is not positive or still holds its own default.
     */
    public void setCrestAnchor(float cx, float cy, float radiusPx) {
        crestDefaulted = false;
        crestCenterX = cx;
        crestCenterY = cy;
        crestRadiusPx = radiusPx;
        rebuildCrestShaders();
        invalidate();
    }

    /**
     * A positive value here likewise stops onSizeChanged from replacing it with the default of 77%
     * of the height.
     */
    public void setProgressBarCenterY(float centerY) {
        progressDefaulted = false;
        progressCenterY = centerY;
        invalidate();
    }

    /**
     * onDraw only posts the next frame while this flag is true, so the frame already pending still
     * draws and then the loop ends.
     */
    public void stopAnimation() {
        animating = false;
    }

    private void rebuildCrestShaders() {
        // With an unset anchor the shaders are left as they were, and onDraw skips the conic ring
        // while conicShader is null.
        if (crestCenterX <= 0f || crestCenterY <= 0f || crestRadiusPx <= 0f) return;

        // Three coloured lobes (gold, green, pale cream) separated by transparent gaps; onDraw
        // spins them by rotating the shader's local matrix rather than rebuilding it.
        conicShader = new SweepGradient(
                crestCenterX,
                crestCenterY,
                new int[]{
                        Color.TRANSPARENT,
                        Color.argb(130, 245, 208, 115),
                        Color.TRANSPARENT,
                        Color.argb(85, 16, 185, 129),
                        Color.TRANSPARENT,
                        Color.argb(115, 254, 243, 199),
                        Color.TRANSPARENT,
                },
                new float[]{0f, 0.16f, 0.34f, 0.52f, 0.68f, 0.86f, 1f}
        );
        conicPaint.setShader(conicShader);

        // The gradient reaches 1.65 times the radius but onDraw fills only 1.55 times, about 94%
        // of the way out, where the colour has nearly faded, so the disc has no hard edge.
        auraShader = new RadialGradient(
                crestCenterX,
                crestCenterY,
                crestRadiusPx * 1.65f,
                new int[]{
                        Color.argb(95, 245, 208, 115),
                        Color.argb(32, 212, 161, 42),
                        Color.TRANSPARENT,
                },
                new float[]{0f, 0.52f, 1f},
                Shader.TileMode.CLAMP
        );
        auraPaint.setShader(auraShader);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size leaves the shaders and particle arrays untouched, possibly still null.
        if (w <= 0 || h <= 0) return;

        // Centred at 22% of the height with a radius of 0.88 of the longer side; on a 1080 by 1920
        // view that is centre (540, 422) and radius about 1690 px.
        bgPaint.setShader(new RadialGradient(
                w * 0.5f,
                h * 0.22f,
                Math.max(w, h) * 0.88f,
                new int[]{
                        Color.parseColor("#133370"),
                        Color.parseColor("#071430"),
                        Color.parseColor("#030816"),
                },
                new float[]{0f, 0.48f, 1f},
                Shader.TileMode.CLAMP
        ));

        // Left ray runs diagonally from the top at 12% width to (38% width, 68% height); CLAMP
        // keeps everything past the end transparent.
        leftRayShader = new LinearGradient(
                w * 0.12f,
                0f,
                w * 0.38f,
                h * 0.68f,
                new int[]{
                        Color.argb(56, 254, 240, 178),
                        Color.argb(18, 212, 161, 42),
                        Color.TRANSPARENT,
                },
                new float[]{0f, 0.46f, 1f},
                Shader.TileMode.CLAMP
        );

        rightRayShader = new LinearGradient(
                w * 0.88f,
                0f,
                w * 0.62f,
                h * 0.68f,
                new int[]{
                        Color.argb(46, 147, 197, 253),
                        Color.argb(20, 16, 185, 129),
                        Color.TRANSPARENT,
                },
                new float[]{0f, 0.46f, 1f},
                Shader.TileMode.CLAMP
        );

        // Garland wires hanging from the top corners, dipping toward the middle.
        wirePath1.reset();
        // Wires start and end 20 px outside the view so their rounded caps never show. Each is two
        // quadratic halves meeting at mid-width; for wirePath1 the curve midpoint of each half
        // sits at 0.25·8 + 0.5·56 + 0.25·20 = 35 dp.
        wirePath1.moveTo(-20f, 8f * density);
        wirePath1.quadTo(w * 0.25f, 56f * density, w * 0.5f, 20f * density);
        wirePath1.quadTo(w * 0.75f, 56f * density, w + 20f, 8f * density);

        wirePath2.reset();
        wirePath2.moveTo(-20f, 16f * density);
        wirePath2.quadTo(w * 0.32f, 40f * density, w * 0.5f, 14f * density);
        wirePath2.quadTo(w * 0.68f, 40f * density, w + 20f, 16f * density);

        // Defaults apply only when no caller has set the anchor, and follow every resize: crest at
        // 40% of the height with an 86 dp radius.
        if (crestCenterX <= 0f || crestDefaulted) {
            crestDefaulted = true;
            crestCenterX = w * 0.5f;
            crestCenterY = h * 0.4f;
            crestRadiusPx = 86f * density;
            rebuildCrestShaders();
        }
        if (progressCenterY <= 0f || progressDefaulted) {
            progressDefaulted = true;
            progressCenterY = h * 0.77f;
        }

        // A fresh Random with the same seed means a resize resets every particle to its seeded
        // start.
        Random rng = new Random(SEED);

        bokehs = new Bokeh[9];
        for (int i = 0; i < bokehs.length; i++) {
            Bokeh b = new Bokeh();
            b.x = rng.nextFloat() * w;
            b.y = rng.nextFloat() * h;
            b.r = (16f + rng.nextFloat() * 24f) * density;
            // Negative vy makes bokeh rise, at 0.14 to 0.30 dp per frame, with slight sideways
            // drift.
            b.vy = -(0.14f + rng.nextFloat() * 0.16f) * density;
            b.vx = (rng.nextFloat() - 0.5f) * 0.14f * density;
            b.alpha = 0.06f + rng.nextFloat() * 0.06f;
            b.phase = rng.nextFloat() * (float) (Math.PI * 2);
            // With nine discs, i = 0, 4 and 8 are green, i = 6 is the only pink one (0 is taken by
            // the green branch first), and the rest are gold.
            b.rgb = i % 4 == 0 ? Color.rgb(52, 211, 153) : (i % 6 == 0 ? Color.rgb(251, 113, 133) : GOLD);
            bokehs[i] = b;
        }

        flakes = new Flake[42];
        for (int i = 0; i < flakes.length; i++) {
            Flake f = new Flake();
            f.depth = rng.nextFloat();
            f.x = rng.nextFloat() * w;
            f.y = rng.nextFloat() * h;
            // Depth maps radius to 0.9 to 3.0 dp and fall speed to 0.32 to 1.04 dp per frame.
            f.r = (0.9f + f.depth * 2.1f) * density;
            f.vy = (0.32f + f.depth * 0.72f) * density;
            f.vx = (rng.nextFloat() - 0.5f) * 0.24f * density;
            f.phase = rng.nextFloat() * (float) (Math.PI * 2);
            // Every fifth flake is a star and every third is gold, so flakes 0, 15 and 30 are gold
            // stars.
            f.star = (i % 5 == 0);
            f.gold = (i % 3 == 0);
            flakes[i] = f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Seconds since init; every sine, cosine and rotation below is a function of t.
        float t = (SystemClock.uptimeMillis() - startMs) / 1000f;

        canvas.drawRect(0f, 0f, w, h, bgPaint);

        // Grid lines stop at 78% of the height, the same limit for both directions.
        float cell = 48f * density;
        for (float x = cell; x < w; x += cell) {
            canvas.drawLine(x, 0f, x, h * 0.78f, gridPaint);
        }
        for (float y = cell; y < h * 0.78f; y += cell) {
            canvas.drawLine(0f, y, w, y, gridPaint);
        }

        // The factor swings between 0.44 and 1.0 and scales the gradient's own alpha through
        // setAlpha.
        float leftAlpha = 0.72f + (float) Math.sin(t * 0.7f) * 0.28f;
        rayPaint.setShader(leftRayShader);
        rayPaint.setAlpha((int) (255f * leftAlpha));
        // The two ray rectangles overlap across the middle 30% of the width, where both glows add.
        canvas.drawRect(0f, 0f, w * 0.65f, h * 0.72f, rayPaint);

        float rightAlpha = 0.72f + (float) Math.cos(t * 0.65f) * 0.28f;
        rayPaint.setShader(rightRayShader);
        rayPaint.setAlpha((int) (255f * rightAlpha));
        canvas.drawRect(w * 0.35f, 0f, w, h * 0.72f, rayPaint);

        if (bokehs != null) {
            for (Bokeh b : bokehs) {
                b.y += b.vy;
                b.x += b.vx;
                // A disc wraps to below the bottom only once it is two radii above the top, and
                // wraps sideways the same way, so it never pops while visible.
                if (b.y < -b.r * 2f) {
                    b.y = h + b.r * 2f;
                }
                if (b.x < -b.r * 2f) b.x = w + b.r * 2f;
                if (b.x > w + b.r * 2f) b.x = -b.r * 2f;
                float pulse = 0.72f + (float) Math.sin(t * 1.4f + b.phase) * 0.28f;
                // pulse spans 0.44 to 1.0, so the largest alpha is about 255 × 0.12 = 30; the
                // clamp guards the int conversion.
                int a = Math.min(255, Math.max(0, (int) (255f * b.alpha * pulse)));
                bokehPaint.setShader(new RadialGradient(
                        b.x,
                        b.y,
                        b.r,
                        Color.argb(a, Color.red(b.rgb), Color.green(b.rgb), Color.blue(b.rgb)),
                        Color.TRANSPARENT,
                        Shader.TileMode.CLAMP
                ));
                canvas.drawCircle(b.x, b.y, b.r, bokehPaint);
            }
        }

        if (crestRadiusPx > 0f) {
            // Scale swings between 0.89 and 1.03 around the crest centre, making the aura appear
            // to breathe.
            float breathe = 0.96f + (float) Math.sin(t * 1.8f) * 0.07f;
            canvas.save();
            canvas.scale(breathe, breathe, crestCenterX, crestCenterY);
            canvas.drawCircle(crestCenterX, crestCenterY, crestRadiusPx * 1.55f, auraPaint);
            canvas.restore();

            if (conicShader != null) {
                // 36 degrees per second gives one turn every 10 s; the modulo keeps the angle
                // within 0 to 360.
                conicMatrix.setRotate((t * 36f) % 360f, crestCenterX, crestCenterY);
                conicShader.setLocalMatrix(conicMatrix);
                canvas.drawCircle(crestCenterX, crestCenterY, crestRadiusPx * 1.08f, conicPaint);
            }

            // The two nodes are drawn at the ring's top and bottom inside the rotated canvas, so
            // they orbit the crest at 44 degrees per second.
            float orbitDeg = (t * 44f) % 360f;
            float orbitR = crestRadiusPx * 0.98f;
            canvas.save();
            canvas.rotate(orbitDeg, crestCenterX, crestCenterY);
            canvas.drawCircle(crestCenterX, crestCenterY, orbitR, ringOuterPaint);
            nodePaint.setColor(Color.parseColor("#FFFBEB"));
            canvas.drawCircle(crestCenterX, crestCenterY - orbitR, 3.6f * density, nodePaint);
            nodePaint.setColor(Color.parseColor("#6EE7B7"));
            canvas.drawCircle(crestCenterX, crestCenterY + orbitR, 3.2f * density, nodePaint);
            canvas.restore();

            float orbitBack = (t * 28f) % 360f;
            canvas.save();
            // The negative angle turns the dashed inner ring the opposite way at 28 degrees per
            // second; the dashes make the motion visible.
            canvas.rotate(-orbitBack, crestCenterX, crestCenterY);
            canvas.drawCircle(crestCenterX, crestCenterY, crestRadiusPx * 0.87f, ringInnerPaint);
            canvas.restore();
        }

        // Both wires share one paint, so colour and width are set before each draw.
        garlandWirePaint.setColor(Color.argb(120, 245, 208, 115));
        garlandWirePaint.setStrokeWidth(1.15f * density);
        canvas.drawPath(wirePath1, garlandWirePaint);
        garlandWirePaint.setColor(Color.argb(55, 245, 208, 115));
        garlandWirePaint.setStrokeWidth(0.8f * density);
        canvas.drawPath(wirePath2, garlandWirePaint);

        // x values are fractions of the width and y values are dp, placed near the wires' heights
        // at those points.
        float[] bulbX = {0.09f, 0.2f, 0.31f, 0.42f, 0.5f, 0.6f, 0.71f, 0.82f, 0.92f};
        float[] bulbY = {21f, 33f, 34f, 26f, 20f, 28f, 34f, 30f, 19f};
        for (int i = 0; i < bulbX.length; i++) {
            float bx = w * bulbX[i];
            float by = bulbY[i] * density;
            int variant = i % 3;
            // glow spans 0.04 to 1.0; the variant changes the frequency and i × 1.1 offsets the
            // phase. A variant-0 bulb at full glow has radius 9.5 × 1.1 = 10.45 dp.
            float glow = 0.52f + (float) Math.sin(t * (2.1f + variant * 0.45f) + i * 1.1f) * 0.48f;
            float br = (variant == 1 ? 7.5f : 9.5f) * density * (0.85f + glow * 0.25f);
            int stop0;
            int stop1;
            if (variant == 1) {
                stop0 = Color.argb((int) (220f * glow), 110, 231, 183);
                stop1 = Color.argb((int) (130f * glow), 16, 185, 129);
            } else {
                stop0 = Color.argb((int) (240f * glow), 254, 243, 199);
                stop1 = Color.argb((int) (155f * glow), 245, 208, 115);
            }
            bulbPaint.setShader(new RadialGradient(
                    bx,
                    by,
                    br,
                    new int[]{stop0, stop1, Color.TRANSPARENT},
                    new float[]{0f, 0.42f, 1f},
                    Shader.TileMode.CLAMP
            ));
            canvas.drawCircle(bx, by, br, bulbPaint);
        }

        if (flakes != null) {
            for (Flake f : flakes) {
                // Sideways sway is added on top of vx, and its amplitude grows with depth.
                f.y += f.vy;
                f.x += f.vx + (float) Math.sin(t * 1.2f + f.phase) * density * (0.14f + f.depth * 0.2f);
                if (f.y > h + 8f * density) {
                    f.y = -8f * density;
                    // A respawned flake moves 37% of the width along, so it does not reappear in
                    // the same column it left.
                    f.x = (f.x + w * 0.37f) % w;
                }
                if (f.x > w + 8f * density) f.x = -8f * density;
                if (f.x < -8f * density) f.x = w + 8f * density;

                // Base alpha runs from 0.2 for the farthest flakes to 0.72 for the nearest.
                float alpha = 0.2f + f.depth * 0.52f;
                if (f.star) {
                    // Stars twinkle; round flakes keep a steady alpha.
                    float flicker = 0.45f + (float) Math.sin(t * 3.1f + f.phase) * 0.55f;
                    int sc = Math.min(255, Math.max(0, (int) (255f * alpha * flicker)));
                    flakePaint.setColor(f.gold ? Color.argb(sc, 254, 240, 178) : Color.argb(sc, 255, 255, 255));
                    // Stars are drawn 2.1 times the flake radius so their thin points stay
                    // visible.
                    drawFourPointStar(canvas, f.x, f.y, f.r * 2.1f);
                } else {
                    int c = Math.min(255, Math.max(0, (int) (255f * alpha)));
                    flakePaint.setColor(f.gold ? Color.argb(c, 245, 208, 115) : Color.argb(c, 248, 250, 252));
                    canvas.drawCircle(f.x, f.y, f.r, flakePaint);
                }
            }
        }

        // Bar width is 62% of the view but at most 232 dp, centred horizontally and vertically on
        // progressCenterY.
        float barW = Math.min(w * 0.62f, 232f * density);
        float barH = 4.5f * density;
        float barX = (w - barW) * 0.5f;
        float barY = progressCenterY - barH * 0.5f;
        progressRect.set(barX, barY, barX + barW, barY + barH);

        canvas.drawRoundRect(progressRect, barH * 0.5f, barH * 0.5f, trackPaint);
        canvas.drawRoundRect(progressRect, barH * 0.5f, barH * 0.5f, trackStrokePaint);

        float beamW = barW * 0.48f;
        // (t × 0.68) mod 1 repeats about every 1.47 s and carries beamX from a full beam width
        // left of the bar to its right end, so the beam enters and leaves fully; with barW 232 the
        // beam is about 111 wide.
        float beamX = barX - beamW + ((t * 0.68f) % 1f) * (barW + beamW);
        beamRect.set(beamX, barY, beamX + beamW, barY + barH);
        beamPaint.setShader(new LinearGradient(
                beamRect.left,
                barY,
                beamRect.right,
                barY,
                new int[]{
                        Color.TRANSPARENT,
                        Color.argb(180, 16, 185, 129),
                        GOLD,
                        Color.parseColor("#FFFBEB"),
                },
                new float[]{0f, 0.28f, 0.72f, 1f},
                Shader.TileMode.CLAMP
        ));

        canvas.save();
        // Clipping to the track hides the parts of the beam lying outside the bar.
        canvas.clipRect(progressRect);
        canvas.drawRoundRect(beamRect, barH * 0.5f, barH * 0.5f, beamPaint);
        canvas.restore();

        if (animating) {
            // Requests the next frame in step with the display, which is what keeps the animation
            // running.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Each quad uses the centre as its control point, pulling the sides inward so the outline
     * forms four concave points at distance size from the centre.
     */
    private void drawFourPointStar(Canvas canvas, float cx, float cy, float size) {
        starPath.reset();
        starPath.moveTo(cx, cy - size);
        starPath.quadTo(cx, cy, cx + size, cy);
        starPath.quadTo(cx, cy, cx, cy + size);
        starPath.quadTo(cx, cy, cx - size, cy);
        starPath.quadTo(cx, cy, cx, cy - size);
        starPath.close();
        canvas.drawPath(starPath, flakePaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is cleared so no further frames are posted once the view leaves its window.
        animating = false;
        super.onDetachedFromWindow();
    }
}
