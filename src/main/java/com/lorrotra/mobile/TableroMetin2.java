package com.lorrotra.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Tablero estilo Metin2 con texturas (assets/mando/board_*.png) escaladas por
 * densidad: esquinas + bordes en tira + fondo a mosaico. Las imágenes se cargan del APK a mano.
 * También el diseno mínimo de barra y tintado.
 */
final class TableroMetin2 extends Drawable {

    private static final HashMap<String, Bitmap> CACHE = new HashMap<String, Bitmap>();

    /** Carga assets/mando/name.png → Bitmap (caché). Devuelve null si falta. */
    static Bitmap textura(Context ctx, String nombre) {
        synchronized (CACHE) {
            if (CACHE.containsKey(nombre)) return CACHE.get(nombre);
            Bitmap b = null;
            try {
                // Any failure while opening or decoding leaves b null. The stream is closed even
                // when decoding throws.
                InputStream in = ctx.getAssets().open("mando/" + nombre + ".png");
                try { b = BitmapFactory.decodeStream(in); } finally { in.close(); }
            } catch (Exception e) { }
            // A missing or undecodable asset is cached as null, so it is never retried. The cached
            // null is why lookup uses containsKey instead of checking get for null.
            CACHE.put(nombre, b);
            return b;
        }
    }

    // Factor de escala por densidad (mínimo 1).
    private final float scale;
    private final Bitmap leftTop, leftBottom, rightTop, rightBottom;
    private final Bitmap left, right, top, bottom, base;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    TableroMetin2(Context ctx) {
        float dens = ctx.getResources().getDisplayMetrics().density;
        // Low-density screens are not shrunk: density 0.75 still gives scale 1.
        scale = Math.max(1f, dens);
        leftTop = textura(ctx, "board_c_lefttop");
        leftBottom = textura(ctx, "board_c_leftbottom");
        rightTop = textura(ctx, "board_c_righttop");
        rightBottom = textura(ctx, "board_c_rightbottom");
        left = textura(ctx, "board_l_left");
        right = textura(ctx, "board_l_right");
        top = textura(ctx, "board_l_top");
        bottom = textura(ctx, "board_l_bottom");
        base = textura(ctx, "board_base");
    }

    /** ¿Están todas las piezas? */
    boolean listo() {
        return leftTop != null && leftBottom != null && rightTop != null && rightBottom != null
                && left != null && right != null && top != null && bottom != null && base != null;
    }

    /** Dibuja una textura repetida (mosaico) dentro de un rectángulo. */
    private void tira(Canvas c, Bitmap b, float l, float t, float r, float bo) {
        // Empty or inverted rectangles draw nothing, which happens when the bounds are smaller
        // than two pieces.
        if (r <= l || bo <= t) return;
        BitmapShader sh = new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix m = new Matrix();
        m.setScale(scale, scale);      // escalar las piezas por densidad
        // Translating after scaling anchors the tile grid to the rectangle's corner. Without it,
        // tiles would align to the canvas origin and seams would shift between strips.
        m.postTranslate(l, t);         // anclar el mosaico a la esquina del rectángulo
        sh.setLocalMatrix(m);
        paint.setShader(sh);
        c.drawRect(l, t, r, bo, paint);
        paint.setShader(null);
    }

    @Override public void draw(Canvas canvas) {
        if (!listo()) return;
        Rect b = getBounds();
        float W = b.width(), H = b.height();
        // Each corner and edge is treated as 32 units scaled by density, so density 2 gives 64 px.
        // If the bounds are narrower than 2*C, the middle strips are skipped and the corners
        // overlap.
        float C = 32f * scale;         // tamaño de cada pieza (esquina/borde) ya escalado
        canvas.save();
        // All following coordinates are relative to the bounds' top-left corner.
        canvas.translate(b.left, b.top);
        // Fondo a mosaico
        tira(canvas, base, C, C, W - C, H - C);
        // Bordes a tira repetida
        tira(canvas, left,   0f,      C,      C,      H - C);   // lateral izq, vertical
        tira(canvas, right,  W - C,   C,      W,      H - C);   // lateral der, vertical
        tira(canvas, top,    C,       0f,     W - C,  C);       // horizontal top
        tira(canvas, bottom, C,       H - C,  W - C,  H);       // horizontal bottom
        // Esquinas a tamaño fijo (no se escalan con el ancho del cuadro)
        canvas.drawBitmap(leftTop,     null, new RectF(0, 0, C, C), paint);
        canvas.drawBitmap(rightTop,    null, new RectF(W - C, 0, W, C), paint);
        canvas.drawBitmap(leftBottom,  null, new RectF(0, H - C, C, H), paint);
        canvas.drawBitmap(rightBottom, null, new RectF(W - C, H - C, W, H), paint);
        canvas.restore();
    }

    @Override public boolean getPadding(Rect out) {
        // Margen interno escalado por densidad.
        int p = Math.round(14f * scale);
        out.set(p, p, p, p);
        return true;
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void setAlpha(int a) { paint.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }

    /** Aplica el skin (fondo + divisor del título) y tiñe cualquier texto del diálogo. */
    static void vestir(AlertDialog d, Context ctx) {
        TableroMetin2 tb = new TableroMetin2(ctx);
        // If any piece is missing, the dialog keeps its default background.
        if (tb.listo()) d.getWindow().setBackgroundDrawable(tb);
        // Divisor bajo el título (si el chrome lo incluye).
        int did = ctx.getResources().getIdentifier("titleDivider", "id", "android");
        // getIdentifier returns 0 when the id does not exist, so the lookup is skipped.
        View div = did != 0 ? d.getWindow().getDecorView().findViewById(did) : null;
        if (div != null) div.setBackgroundColor(0xFFA8864E);
        // Teñir todos los textos del diálogo.
        tintar(d.getWindow().getDecorView());
    }

    private static void tintar(View v) {
        if (v instanceof TextView) ((TextView) v).setTextColor(0xFFFFE2AD);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tintar(g.getChildAt(i));
        }
    }

    /** Barra de progreso: riel oscuro + relleno degradado dorado + brillo + borde.
        pct = 0..100 (barra determinada) o -1 (indeterminada). */
    static final class Barra extends View {
        private int pct = -1;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final long t0 = SystemClock.uptimeMillis();

        Barra(Context ctx) { super(ctx); }

        /** Fija el progreso (0..100) o -1 para modo indeterminado. */
        void poner(int pctNuevo) {
            // Redraws only when the value actually changes.
            if (pctNuevo != pct) { pct = pctNuevo; invalidate(); }
        }

        @Override protected void onDraw(Canvas c) {
            float d = getResources().getDisplayMetrics().density;
            float w = getWidth(), h = getHeight(), r = h / 2f;
            // The paint is reused, so any shader left from the previous frame must be cleared.
            p.setShader(null);
            // Riel
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0A0806);
            c.drawRoundRect(0, 0, w, h, r, r, p);
            // Relleno (determinado o animación indeterminada que se desliza)
            float pl = 3f * d, pr = w - 3f * d, pt = 3f * d, pb = h - 3f * d;
            float rr = (pb - pt) / 2f, anchoUtil = pr - pl;
            float fillL, fillR;
            if (pct >= 0) {
                fillL = pl;
                // Values above 100 are capped. With pct 50 and anchoUtil 200, fillR is pl + 100.
                fillR = pl + anchoUtil * Math.min(100, pct) / 100f;
            } else {                                  // indeterminado: tramo móvil en bucle
                float tram = anchoUtil * 0.28f;
                // The phase loops from 0 to 1 every 1600 ms, measured from construction.
                float pos = ((SystemClock.uptimeMillis() - t0) % 1600L) / 1600f;
                float x0 = pl - tram + (anchoUtil + tram) * pos;
                fillL = Math.max(pl, x0);
                fillR = Math.min(pr, x0 + tram);
                // Requests another frame only while indeterminate; determinate mode stops
                // animating.
                postInvalidateOnAnimation();
            }
            if (fillR - fillL > 1f) {
                c.save();
                // The full rounded track is clipped to the fill span, so the ends keep the track's
                // curve and the gradient covers the full height.
                c.clipRect(fillL, pt, fillR, pb);
                p.setShader(new LinearGradient(0, pt, 0, pb,
                        new int[]{0xFFFFE6A0, 0xFFD69A2E, 0xFF8A4C0C},
                        new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
                c.drawRoundRect(pl, pt, pr, pb, rr, rr, p);
                p.setShader(null);
                p.setColor(0x55FFFFFF);               // brillo
                c.drawRect(fillL, pt + (pb - pt) * 0.18f, fillR, pt + (pb - pt) * 0.32f, p);
                c.restore();
            }
            // Borde
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, 1.6f * d));
            p.setColor(0xFFA8864E);
            // Inset by half the stroke width so the border is not cut at the view edges.
            c.drawRoundRect(p.getStrokeWidth() / 2f, p.getStrokeWidth() / 2f,
                    w - p.getStrokeWidth() / 2f, h - p.getStrokeWidth() / 2f, r, r, p);
            // Filete negro interior
            p.setStrokeWidth(Math.max(1f, 0.8f * d));
            p.setColor(0x80000000);
            c.drawRoundRect(pl - 0.5f * d, pt - 0.5f * d, pr + 0.5f * d, pb + 0.5f * d, rr, rr, p);
        }
    }
}
