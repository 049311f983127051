/*
 * Connects the native game engine to Android: static methods find the live activity through
 * sActividad and post their work to the main-thread handler ui, and some of them block on a latch
 * until that work finishes. onCreate must run first. It sets sActividad, installs the Java error
 * logger and archives earlier exit reports, then loads the native library once per process,
 * handing off to AvisoActivity if loading fails. Keyboard input flows from the hidden EntradaTexto
 * view into the native methods. Font metrics and glyph bitmaps come from one cached Paint shared
 * by the synchronized drawing methods.
 */
package com.lorrotra.mobile;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Actividad nativa del juego. Da al motor lo que necesita de Android:
 * <ul>
 *   <li>cuadros de dialogo (mostrarMensaje)</li>
 *   <li>teclado en pantalla</li>
 *   <li>portapapeles y apertura de URL</li>
 *   <li>metricas y dibujo de las letras de las fuentes</li>
 * </ul>
 */
public class Dcricea2Activity extends NativeActivity {

    /**
     * The instance the static entry points act on. It is set at the start of onCreate and cleared
     * in onDestroy only if it still points to that instance, so destroying an older activity later
     * does not drop a newer one.
     */
    private static Dcricea2Activity sActividad;
    /**
     * Process-wide load state: the library is loaded at most once, and a load failure is kept so
     * later activities go straight to the error screen without retrying.
     */
    private static boolean sCargada;
    private static Throwable sErrorCarga;
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Latest HUD array not yet delivered; volatile because recibirHud's caller writes it and the
     * main thread reads it.
     */
    private volatile int[] ultimoHud;
    // Entrega en el hilo de la interfaz solo el ultimo HUD recibido.
    private final Runnable entregaHud = new Runnable() {
        // Reads and clears the pending array before delivering it, so a later run that finds null
        // does nothing.
        @Override public void run() {
            int[] ultimo = ultimoHud;
            ultimoHud = null;
            if (controles != null && ultimo != null) controles.recibirHud(ultimo);
        }
    };
    private EntradaTexto entrada;
    /**
     * reanudada follows onResume/onPause and tecladoVisible follows the soft keyboard; both feed
     * permitirMando and decide whether the controls are resumed.
     */
    private boolean reanudada;
    private boolean tecladoVisible;
    private ControlesMoviles controles;

    /**
     * Closes the current controls before mounting a fresh set on the window's decor view.
     */
    void recrearMando() {
        if (controles != null) controles.cerrar();
        (controles = new ControlesMoviles(this)).montar(getWindow().getDecorView());
    }

    /**
     * Coalesces HUD updates: each call overwrites the pending array and reposts the delivery
     * runnable. If three calls arrive before the main thread runs it, only the third array reaches
     * the controls. Does nothing before onCreate or after onDestroy.
     */
    public static void recibirHud(int[] datos) {
        Dcricea2Activity a = sActividad;
        if (a != null) {
            a.ultimoHud = datos;
            a.ui.removeCallbacks(a.entregaHud);
            a.ui.post(a.entregaHud);
        }
    }

    /**
     * Passes a skill choice to the controls on the main thread, dropping it if the activity is
     * finishing by the time it runs.
     */
    public static void elegirHabilidad(final int acceso, final int[] ids, final String[] nombres) {
        Dcricea2Activity a = sActividad;
        if (a != null) a.ui.post(new Runnable() { public void run() {
            if (a.controles != null && !a.isFinishing())
                a.controles.elegirHabilidad(acceso, ids, nombres);
        } });
    }

    /**
     * The controls may act only while resumed, with the keyboard hidden and the activity neither
     * finishing nor destroyed.
     */
    boolean permitirMando() { return reanudada && !tecladoVisible && !isFinishing() && !isDestroyed(); }

    @Override protected void onCreate(Bundle estado) {
        sActividad = this;
        // getExternalFilesDir returns null when external storage is unavailable, and then reports
        // go to internal files instead.
        java.io.File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        // The logger and the archive of earlier exits run before the library load, so they still
        // work when the library is missing.
        CapturaErrores.instalar(dir);
        guardarSalidasAnteriores(dir);
        if (!sCargada && sErrorCarga == null) {
            try {
                System.loadLibrary("lorrotra");
                sCargada = true;
            } catch (Throwable e) {
                sErrorCarga = e;
                CapturaErrores.anotar(dir, "No se pudo cargar libdcricea2.so", e);
            }
        }
        if (sErrorCarga != null) {
            // Sin la biblioteca nativa el error se muestra en una actividad aparte.
            try { super.onCreate(estado); } catch (Throwable ignorada) { }
            Intent aviso = new Intent(this, AvisoActivity.class);
            aviso.putExtra("texto", "No se pudo cargar el juego:\n\n" + sErrorCarga);
            startActivity(aviso);
            finish();
            return;
        }
        super.onCreate(estado);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
                           | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        entrada = new EntradaTexto(this);
        // Added at 1x1 pixels so the view can hold input-method focus without covering the game
        // surface.
        addContentView(entrada, new android.widget.FrameLayout.LayoutParams(1, 1));
        (controles = new ControlesMoviles(this)).montar(getWindow().getDecorView());
        pantallaCompleta();
    }
    @Override protected void onResume() {
        super.onResume();
        reanudada = true;
        // Mientras el teclado esta visible el mando sigue suspendido.
        if (controles != null && !tecladoVisible) controles.reanudar();
    }
    /**
     * Controls are closed on every pause and reopened in onResume unless the keyboard is up.
     */
    @Override protected void onPause()   { reanudada = false; if (controles != null) controles.cerrar(); super.onPause(); }

    @Override protected void onDestroy() {
        if (controles != null) controles.cerrar();
        // Drops any pending HUD delivery so entregaHud does not run after destruction.
        ui.removeCallbacks(entregaHud);
        ultimoHud = null;
        if (sActividad == this) sActividad = null;
        super.onDestroy();
    }

    // Guarda un resumen de las ultimas salidas del proceso y el informe del fallo nativo o ANR mas reciente.
    private void guardarSalidasAnteriores(java.io.File dir) {
        // getHistoricalProcessExitReasons exists only from Android 11 (API 30), so older devices
        // skip the archive.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // A null package and pid 0 request this app's own exits, up to the 20 most recent,
            // newest first.
            java.util.List<android.app.ApplicationExitInfo> salidas = am.getHistoricalProcessExitReasons(null, 0, 20);
            java.io.File informeAnterior = new java.io.File(dir, "fallo_anterior.bin");
            // The old trace file is removed first so one from an earlier crash is not reused when
            // Android gives no trace; if removal fails, the step stops and the error is logged.
            if (informeAnterior.exists() && !informeAnterior.delete())
                throw new java.io.IOException("No se pudo retirar el informe antiguo");

            StringBuilder resumen = new StringBuilder();
            resumen.append("Informes recogidos: ").append(new java.util.Date()).append('\n');
            List<android.app.ApplicationExitInfo> listaSalidas =
                salidas != null ? salidas : java.util.Collections.<android.app.ApplicationExitInfo>emptyList();
            boolean hayInformeNativo = false;
            for (int i = 0; i < listaSalidas.size(); i++) {
                android.app.ApplicationExitInfo salida = listaSalidas.get(i);
                resumen.append("== ").append(new java.util.Date(salida.getTimestamp()))
                       .append("  motivo=").append(salida.getReason())
                       .append("  estado=").append(salida.getStatus())
                       .append("  importancia=").append(salida.getImportance())
                       .append("  memoria(KB)=").append(salida.getPss()).append('\n');
                if (salida.getDescription() != null)
                    resumen.append(salida.getDescription()).append('\n');
                // Only the first native crash or ANR in the list, which is the newest, gets its
                // trace copied; later ones are listed without it.
                if (!hayInformeNativo && (salida.getReason() == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
                        || salida.getReason() == android.app.ApplicationExitInfo.REASON_ANR)) {
                    resumen.append("Informe nativo mas reciente: ").append(new java.util.Date(salida.getTimestamp())).append('\n');
                    java.io.InputStream informe = salida.getTraceInputStream();
                    if (informe != null) {
                        java.io.FileOutputStream copia = new java.io.FileOutputStream(informeAnterior);
                        byte[] pedazo = new byte[65536];
                        // Copies in 64 KiB chunks until read reports end of stream.
                        for (int leidos; (leidos = informe.read(pedazo)) > 0; ) copia.write(pedazo, 0, leidos);
                        copia.close(); informe.close();
                        resumen.append("Informe guardado: fallo_anterior.bin\n");
                    } else {
                        resumen.append("Android no facilita un informe para este fallo; no se reutiliza uno antiguo.\n");
                    }
                    hayInformeNativo = true;
                }
            }
            if (!hayInformeNativo) resumen.append("No hay fallos nativos ni ANR entre las ultimas salidas.\n");
            // The summary is overwritten on each launch, unlike the Java error log, which is
            // appended to.
            java.io.FileOutputStream resumenFichero = new java.io.FileOutputStream(new java.io.File(dir, "salidas_anteriores.txt"));
            resumenFichero.write(resumen.toString().getBytes("UTF-8"));
            resumenFichero.close();
        } catch (Throwable comprobacion) {
            // Any failure, including I/O or security errors, is only logged, so startup continues.
            CapturaErrores.anotar(dir, "guardarSalidasAnteriores", comprobacion);
        }
    }
    // Vuelve a pantalla completa al recuperar el foco
    @Override public void onWindowFocusChanged(boolean conFoco) {
        super.onWindowFocusChanged(conFoco);
        if (conFoco) pantallaCompleta();
    }
    private void pantallaCompleta() {
        android.view.View decor = getWindow().getDecorView();
        // Sticky immersive mode lets a swipe show the bars for a while before they hide again; it
        // is reapplied on focus regain and after the keyboard is hidden.
        decor.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    // -------------------------------------------------------------------------
    // Teclado en pantalla: una vista invisible recibe el IME y pasa el texto al motor.
    // -------------------------------------------------------------------------
    static class EntradaTexto extends View {
        /**
         * Not focusable until mostrarTeclado asks for the keyboard, so it does not take focus from
         * the game.
         */
        EntradaTexto(Context c) { super(c); setFocusable(false); }
        /**
         * Reporting itself as a text editor lets the input method attach to this plain View.
         */
        @Override public boolean onCheckIsTextEditor() { return true; }
        @Override public InputConnection onCreateInputConnection(EditorInfo info) {
            // Requests visible-password text with no suggestions, asking the keyboard not to
            // compose or autocorrect words before sending them.
            info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                           | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            info.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                            | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            // Every edit is forwarded to the engine and reported as handled, rather than being
            // kept in the connection.
            return new BaseInputConnection(this, false) {
                @Override public boolean commitText(CharSequence texto, int pos) {
                    if (texto != null && texto.length() > 0) nativoTexto(texto.toString());
                    return true;
                }
                @Override public boolean deleteSurroundingText(int antes, int despues) {
                    // Only characters before the cursor are deleted; a request to delete after it
                    // (despues) is ignored.
                    if (antes > 0) nativoBorrar(antes);
                    return true;
                }
                // Any editor action, not only Done, is treated as Enter.
                @Override public boolean performEditorAction(int accion) { nativoIntro(); return true; }
                @Override public boolean sendKeyEvent(KeyEvent ev) {
                    if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                        if (ev.getKeyCode() == KeyEvent.KEYCODE_DEL) { nativoBorrar(1); return true; }
                        if (ev.getKeyCode() == KeyEvent.KEYCODE_ENTER) { nativoIntro(); return true; }
                        // Other key-down events are sent as their character, so shifted 'a' gives
                        // 65 and is sent as "A". Keys with no character (0) and all key-up events
                        // fall through to the default handling.
                        int unicode = ev.getUnicodeChar();
                        if (unicode != 0) { nativoTexto(new String(Character.toChars(unicode))); return true; }
                    }
                    return super.sendKeyEvent(ev);
                }
            };
        }
    }

    /** Muestra u oculta el teclado en pantalla. */
    public static void mostrarTeclado(final boolean ver) {
        final Dcricea2Activity a = sActividad; if (a == null) return;
        a.ui.post(new Runnable() { public void run() {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(INPUT_METHOD_SERVICE);
            if (ver) {
                // The view becomes focusable only now. restartInput makes the keyboard fetch a
                // fresh connection, and SHOW_FORCED asks it to stay up.
                a.entrada.setFocusable(true);
                a.entrada.setFocusableInTouchMode(true);
                a.entrada.requestFocus();
                imm.restartInput(a.entrada);
                imm.showSoftInput(a.entrada, InputMethodManager.SHOW_FORCED);
                a.tecladoVisible = true;
            } else if (a.tecladoVisible) {
                imm.hideSoftInputFromWindow(a.entrada.getWindowToken(), 0);
                a.entrada.clearFocus();
                a.tecladoVisible = false;
                a.pantallaCompleta();
            }
            // suspender receives the requested state on every call, including a hide request when
            // the keyboard was already hidden.
            if (a.controles != null) a.controles.suspender(ver);
        } });
    }

    /**
     * Muestra un cuadro de dialogo y bloquea al llamador hasta que se cierra.
     */
    public static void mostrarMensaje(final String titulo, final String texto) {
        final Dcricea2Activity a = sActividad;
        if (a == null) return;
        // The caller waits on this latch until OK is pressed. The dialog is built on the main
        // thread, so calling this from the main thread would block the very thread that must show
        // it.
        final CountDownLatch hecho = new CountDownLatch(1);
        a.ui.post(new Runnable() { public void run() {
            try {
                // Not cancelable, so back or an outside tap cannot close it without releasing the
                // latch.
                new AlertDialog.Builder(a)
                    .setTitle(titulo)
                    .setMessage(texto)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { hecho.countDown(); }
                    })
                    .show();
            } catch (Exception e) {
                // If the dialog cannot be shown, the latch is released so the caller does not wait
                // forever.
                hecho.countDown();
            }
        } });
        // An interrupt ends the wait early, and the call returns while the dialog may still be
        // open.
        try { hecho.await(); } catch (InterruptedException ignorada) { }
    }

    public static void abrirUrl(final String url) {
        final Dcricea2Activity a = sActividad;
        if (a == null) return;
        a.ui.post(new Runnable() { public void run() {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                // Una URL mal formada o un navegador ausente no cierra el juego.
            }
        } });
    }

    public static String leerPortapapeles() {
        final Dcricea2Activity a = sActividad;
        if (a == null) return "";
        // A single-element array lets the main-thread runnable hand the text back; it keeps its
        // starting value on every failure path.
        final String[] resultado = {""};
        final CountDownLatch hecho = new CountDownLatch(1);
        a.ui.post(new Runnable() { public void run() {
            try {
                ClipboardManager cm = (ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = cm.getPrimaryClip();
                // Only the first clip item is read, coerced to text, so a URI or intent item comes
                // back in its text form.
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence cs = clip.getItemAt(0).coerceToText(a);
                    if (cs != null) resultado[0] = cs.toString();
                }
            } catch (Exception ignorada) { }
            hecho.countDown();
        } });
        // Waits at most 500 ms; if the main thread is busier than that, the call returns the
        // starting value even when the clipboard holds text.
        try { hecho.await(500, TimeUnit.MILLISECONDS); } catch (InterruptedException ignorada) { }
        return resultado[0];
    }

    public static void escribirPortapapeles(final String texto) {
        final Dcricea2Activity a = sActividad;
        if (a == null) return;
        a.ui.post(new Runnable() { public void run() {
            try {
                ClipboardManager cm = (ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("Lorrotra", texto));
            } catch (Exception ignorada) { }
        } });
    }

    /**
     * Maps a key code plus meta state to a Unicode character through the device's key map, on the
     * caller's thread and without needing the activity. It returns 0 both when the key has no
     * character and when the map cannot be loaded.
     */
    public static int caracterDeTecla(int deviceId, int keyCode, int metaState) {
        try {
            return KeyCharacterMap.load(deviceId).get(keyCode, metaState);
        } catch (Exception e) {
            return 0;
        }
    }

    // -------------------------------------------------------------------------
    // Metricas y dibujo de letras para el motor, sobre android.graphics.Paint.
    // -------------------------------------------------------------------------

    /** Una sola entrada memoizada: se reutiliza el pincel mientras no cambie la fuente. */
    private static String sPincelClave = "";
    /**
     * Read and written without locking; every shown caller is static synchronized, which
     * serializes access.
     */
    private static Paint sPincel;

    /**
     * The key joins every argument: ("Courier New", 16, true, false) gives "Courier
     * New|16|true|false". A repeat of that request returns the same Paint, while any change builds
     * and replaces it.
     */
    private static Paint pincel(String nombreFuente, int lado, boolean bold, boolean italic) {
        String clave = nombreFuente + "|" + lado + "|" + bold + "|" + italic;
        if (sPincel != null && clave.equals(sPincelClave)) return sPincel;

        int estilo = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        // Familia elegida segun el nombre de la fuente pedida.
        Typeface tipo = Typeface.SANS_SERIF;
        // Matching is a case-insensitive substring test: "Consolas" gives monospace, "Times New
        // Roman" gives serif, and "Sans Serif", an unknown name or null give sans-serif.
        String n = nombreFuente == null ? "" : nombreFuente.toLowerCase();
        if (n.contains("courier") || n.contains("mono") || n.contains("consol")) {
            tipo = Typeface.MONOSPACE;
        } else if (n.contains("times") || (n.contains("serif") && !n.contains("sans"))) {
            tipo = Typeface.SERIF;
        }

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Typeface.create(tipo, estilo));
        p.setTextSize(lado);
        // Opaque white, so the ALPHA_8 glyph bitmaps record full coverage wherever the glyph is
        // solid.
        p.setColor(0xFFFFFFFF);
        p.setSubpixelText(false);
        p.setHinting(Paint.HINTING_ON);
        p.setLinearText(false);
        sPincel = p;
        sPincelClave = clave;
        return p;
    }

    /**
     * Devuelve 4 enteros: {ascent, descent, alto_de_linea, ancho_de_'x'}, con el
     * ascent ya en positivo.
     */
    public static synchronized int[] metricasFuente(String nombreFuente, int lado, boolean bold, boolean italic) {
        Paint p = pincel(nombreFuente, lado, bold, italic);
        Paint.FontMetricsInt fm = p.getFontMetricsInt();
        int ancho = Math.round(p.measureText("x"));
        // Line height is ascent plus descent with no leading: ascent -15 and descent 4 give {15,
        // 4, 19, width}.
        int asc = -fm.ascent, dsc = fm.descent;
        return new int[]{ asc, dsc, asc + dsc, ancho };
    }

    // Copia el canal alfa fila a fila detras de la cabecera de 4 enteros.
    static void copiarAlfa(byte[] filas, int paso, int w, int h, int[] salida) {
        // The stride paso can exceed w because of row padding, so each row is read from y*paso and
        // written packed at 4 + y*w. For example, with w=3 and paso=4, pixel (1,2) moves from
        // index 9 to 11. The & 0xFF turns the signed byte into 0..255.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                salida[4 + y * w + x] = filas[y * paso + x] & 0xFF;
            }
        }
    }

    /**
     * Dibuja una letra suelta en un mapa ALPHA_8.
     *
     * Devuelve: {w, h, w + 1, 0, a0..a(w*h-1)} con el alfa de cada pixel.
     */
    public static synchronized int[] dibujarLetra(String nombreFuente, int lado,
                                                  boolean bold, boolean italic, int codigoPunto) {
        Paint p = pincel(nombreFuente, lado, bold, italic);
        // Code points above U+FFFF become a surrogate pair, so s can be two chars long.
        String s = new String(Character.toChars(codigoPunto));

        // El alto sale de las metricas de la fuente entera, no de las de este trazo
        // concreto: asi todo trazo comparte la linea base.
        Paint.FontMetricsInt fm = p.getFontMetricsInt();
        float advF = p.measureText(s);
        Rect bounds = new Rect();
        p.getTextBounds(s, 0, s.length(), bounds);

        int offX = Math.max(0, -bounds.left);  // el trazo puede salirse por la izquierda
        // Example: an advance of 8.3 rounds up to 9, and bounds left -1 and right 9 give offX 1,
        // so w = max(9, 9) + 1 = 10. An empty glyph still gets width 1.
        int w = Math.max(1, Math.max((int) Math.ceil(advF), bounds.right) + offX);
        // With ascent -15 and descent 4, h is 19 for every glyph of this font and size.
        int h = Math.max(1, -fm.ascent + fm.descent);

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        // The baseline is at y = -ascent, shifted right by offX so a left overhang stays inside
        // the bitmap.
        new Canvas(bmp).drawText(s, offX, -fm.ascent, p);
        int paso = bmp.getRowBytes();
        byte[] filas = new byte[paso * h];
        bmp.copyPixelsToBuffer(java.nio.ByteBuffer.wrap(filas));
        // Recycled right after copying, since only the byte copy is used afterwards.
        bmp.recycle();

        int[] salida = new int[4 + w * h];
        salida[0] = w;
        salida[1] = h;
        salida[2] = w + 1;
        salida[3] = 0;
        copiarAlfa(filas, paso, w, h, salida);
        return salida;
    }

    // -------------------------------------------------------------------------
    // Anota en un fichero las excepciones sin capturar antes de pasarlas al
    // gestor anterior.
    // -------------------------------------------------------------------------
    static final class CapturaErrores implements Thread.UncaughtExceptionHandler {
        private final java.io.File dir;
        private final Thread.UncaughtExceptionHandler anterior;

        private CapturaErrores(java.io.File dir, Thread.UncaughtExceptionHandler anterior) {
            this.dir = dir;
            this.anterior = anterior;
        }

        /**
         * Installs only once per process: if the default handler is already a CapturaErrores, a
         * recreated activity does not wrap it again, so the directory from the first install stays
         * in use.
         */
        static void instalar(java.io.File dir) {
            Thread.UncaughtExceptionHandler actual = Thread.getDefaultUncaughtExceptionHandler();
            if (actual instanceof CapturaErrores) return;
            Thread.setDefaultUncaughtExceptionHandler(new CapturaErrores(dir, actual));
        }

        /**
         * Appends a timestamped header and stack trace to lorrotra_java.txt. Every failure while
         * writing is swallowed, so this method never throws into its caller or into the crash
         * path.
         */
        static void anotar(java.io.File dir, String origen, Throwable error) {
            try {
                java.io.StringWriter salida = new java.io.StringWriter();
                java.io.PrintWriter imprimible = new java.io.PrintWriter(salida);
                imprimible.println("== " + new java.util.Date() + "  " + origen);
                error.printStackTrace(imprimible);
                imprimible.flush();
                java.io.FileOutputStream destino = new java.io.FileOutputStream(
                    new java.io.File(dir, "lorrotra_java.txt"), true);
                destino.write(salida.toString().getBytes("UTF-8"));
                destino.close();
            } catch (Throwable ignorada) { }
        }

        @Override public void uncaughtException(Thread hilo, Throwable error) {
            anotar(dir, "error sin capturar en el hilo " + hilo.getName(), error);
            // Handing the error on to the previous handler keeps the platform's normal crash
            // handling after the log is written.
            if (anterior != null) anterior.uncaughtException(hilo, error);
        }
    }

    // -------------------------------------------------------------------------
    // Entradas del motor nativo.
    // -------------------------------------------------------------------------
    static native void nativoTexto(String texto);
    /**
     * Implemented in the native library. nativoTexto, nativoBorrar and nativoIntro receive
     * keyboard input from EntradaTexto, which exists only after the library has loaded.
     */
    static native void nativoBorrar(int cantidad);
    static native void nativoIntro();
    static native void nativoModoMovil(boolean activo);
    static native void nativoAccionMovil(int accion, int valor);
    static native void nativoControl(int control, int valorX, boolean pulsado);
    static native void nativoRueda(int delta);
}
