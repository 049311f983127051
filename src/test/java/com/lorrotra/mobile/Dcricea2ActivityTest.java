/*
 * Tests the game activity's startup and the static bridge methods the engine calls from its own
 * thread: on-screen keyboard, blocking messages, URLs, clipboard, key characters, font metrics and
 * glyph rendering. It also covers the logging of crashes and earlier exits. Calls that reach the
 * engine are observed through SombraMotor.LLAMADAS, cleared before each test. Several tests run an
 * engine-like thread while the main looper is idled with helpers from the other test classes,
 * since some bridge calls only complete while the main thread is being served.
 */
package com.lorrotra.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import sustitutos.SombraMotor;

@RunWith(RobolectricTestRunner.class)
public class Dcricea2ActivityTest {

    @Before
    public void limpiar() {
        SombraMotor.LLAMADAS.clear();
    }

    private static Dcricea2Activity jugar() {
        return Robolectric.buildActivity(Dcricea2Activity.class).setup().get();
    }

    @Test
    public void arrancaConElMandoMontadoEnPantallaCompleta() {
        // A normal start must redirect nowhere, show the controls popup with content description
        // MANDO, tell the engine modoMovil true and set the fullscreen flag.
        Dcricea2Activity a = jugar();
        assertNull(shadowOf(a).getNextStartedActivity());
        PopupWindow mando = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(mando.isShowing());
        assertEquals("MANDO", mando.getContentView().getContentDescription());
        assertTrue(SombraMotor.LLAMADAS.contains("modoMovil true"));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void sinBibliotecaMuestraElAviso() throws Exception {
        // The private static sErrorCarga is set by reflection to simulate a failed native load.
        // The activity must then open AvisoActivity with a fixed prefix plus the error's toString,
        // and finish. finally resets it because the static outlives this test.
        Field error = Dcricea2Activity.class.getDeclaredField("sErrorCarga");
        error.setAccessible(true);
        error.set(null, new UnsatisfiedLinkError("liblorrotra.so no encontrada"));
        try {
            Dcricea2Activity a = jugar();
            Intent aviso = shadowOf(a).getNextStartedActivity();
            assertEquals(AvisoActivity.class.getName(), aviso.getComponent().getClassName());
            assertEquals("No se pudo cargar el juego:\n\njava.lang.UnsatisfiedLinkError: liblorrotra.so no encontrada",
                    aviso.getStringExtra("texto"));
            assertTrue(a.isFinishing());
        } finally {
            error.set(null, null);
        }
    }

    @Test
    public void avisoMuestraSuTextoSeleccionableOError() {
        // With a text extra the notice shows it as selectable text; without one it shows "Error".
        Intent con = new Intent(RuntimeEnvironment.getApplication(), AvisoActivity.class).putExtra("texto", "Fallo X");
        TextView t = ActualizadorActivityTest.buscar(Robolectric.buildActivity(AvisoActivity.class, con).setup().get()
                .getWindow().getDecorView(), TextView.class);
        assertEquals("Fallo X", t.getText().toString());
        assertTrue(t.isTextSelectable());
        t = ActualizadorActivityTest.buscar(Robolectric.buildActivity(AvisoActivity.class).setup().get()
                .getWindow().getDecorView(), TextView.class);
        assertEquals("Error", t.getText().toString());
    }

    @Test
    public void erroresYSalidasAnterioresQuedanAnotados() throws Exception {
        // The default handler is process-wide; clearing it first means the handler hit later is
        // the one set while the activity starts.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // A fake ANR exit with a description and a trace stream; startup must log the description
        // in salidas_anteriores.txt and copy the trace into fallo_anterior.bin.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setDescription("sin respuesta")
                .setTraceInputStream(new ByteArrayInputStream("traza".getBytes("UTF-8"))).build());
        File dir = jugar().getExternalFilesDir(null);
        String salidas = ActualizadorActivityTest.leer(new File(dir, "salidas_anteriores.txt"));
        assertTrue(salidas.contains("sin respuesta"));
        assertTrue(salidas.contains("Informe guardado: fallo_anterior.bin"));
        assertEquals("traza", ActualizadorActivityTest.leer(new File(dir, "fallo_anterior.bin")));

        // A thread named like the engine thread dies with an uncaught exception; join returns only
        // after its handler has run, so the log file is complete when read.
        Thread hilo = new Thread(() -> { throw new IllegalStateException("roto"); }, "hilo-motor");
        hilo.start();
        hilo.join();
        String errores = ActualizadorActivityTest.leer(new File(dir, "lorrotra_java.txt"));
        assertTrue(errores.contains("error sin capturar en el hilo hilo-motor"));
        assertTrue(errores.contains("IllegalStateException: roto"));
    }

    @Test
    public void tecladoEnPantallaLlevaElTextoAlMotorYApartaElMando() {
        Dcricea2Activity a = jugar();
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        // Showing the keyboard must hide the controls; the calls after that come only from the
        // input connection.
        Dcricea2Activity.mostrarTeclado(true);
        ControlesMovilesTest.pasar(0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(ControlesMovilesTest.vistas("MANDO").isEmpty());
        SombraMotor.LLAMADAS.clear();
        InputConnection ic = ActualizadorActivityTest.buscar(a.getWindow().getDecorView(), Dcricea2Activity.EntradaTexto.class)
                .onCreateInputConnection(new EditorInfo());
        // Expected mapping: committed text, deleting 2 before the cursor, the Done action, an
        // Enter key down and a Del key down become texto hola, borrar 2, intro, intro and borrar
        // 1.
        ic.commitText("hola", 1);
        ic.deleteSurroundingText(2, 0);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(Arrays.asList("texto hola", "borrar 2", "intro", "intro", "borrar 1"), SombraMotor.LLAMADAS);

        Dcricea2Activity.mostrarTeclado(false);
        ControlesMovilesTest.pasar(0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(1, ControlesMovilesTest.vistas("MANDO").size());
    }

    @Test
    public void mensajeBloqueaAlMotorHastaOk() throws Exception {
        jugar();
        // mostrarMensaje runs on a non-main thread and must stay blocked until OK is pressed; the
        // 5 s join timeout turns a hang into a failure instead of a stalled run.
        Thread motor = new Thread(() -> Dcricea2Activity.mostrarMensaje("Aviso", "Hola"));
        motor.start();
        AlertDialog d = ActualizadorActivityTest.dialogo();
        assertEquals("Hola", shadowOf(d).getMessage().toString());
        assertTrue(motor.isAlive());
        ActualizadorActivityTest.pulsar(d, AlertDialog.BUTTON_POSITIVE);
        motor.join(5000);
        assertFalse(motor.isAlive());
    }

    @Test
    public void abrirUrlAbreElNavegadorYUnaDireccionMalaNoCierra() {
        Dcricea2Activity a = jugar();
        // A null URL must be ignored without finishing the activity; the only launched intent is
        // the VIEW for the valid URL.
        Dcricea2Activity.abrirUrl("https://lorrotra.com/ayuda");
        Dcricea2Activity.abrirUrl(null);
        ControlesMovilesTest.pasar(0);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://lorrotra.com/ayuda", web.getDataString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void portapapeles() {
        jugar();
        // An empty clipboard reads as an empty string, not null, which the helper's wait also
        // needs.
        assertEquals("", leerPortapapeles());
        Dcricea2Activity.escribirPortapapeles("copiado");
        ControlesMovilesTest.pasar(0);
        assertEquals("copiado", leerPortapapeles());
    }

    /** Como el motor: desde su hilo, mientras el hilo principal atiende. */
    private static String leerPortapapeles() {
        // The read happens on another thread while esperar idles the main looper; a null result
        // would make the wait time out.
        AtomicReference<String> texto = new AtomicReference<>();
        new Thread(() -> texto.set(Dcricea2Activity.leerPortapapeles())).start();
        ActualizadorActivityTest.esperar(() -> texto.get() != null);
        return texto.get();
    }

    @Test
    public void caracterDeTecla() {
        // VIRTUAL_KEYBOARD map: shift gives the uppercase letter, and a key with no character
        // gives 0.
        int teclado = KeyCharacterMap.VIRTUAL_KEYBOARD;
        assertEquals('a', Dcricea2Activity.caracterDeTecla(teclado, KeyEvent.KEYCODE_A, 0));
        assertEquals('A', Dcricea2Activity.caracterDeTecla(teclado, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
        assertEquals(0, Dcricea2Activity.caracterDeTecla(teclado, KeyEvent.KEYCODE_DPAD_UP, 0));
    }

    @Test
    public void metricasYLetrasParaElMotor() {
        // The first three checked metrics are positive and the third equals the sum of the first
        // two.
        int[] m = Dcricea2Activity.metricasFuente("Arial", 16, false, false);
        assertTrue(m[0] > 0 && m[1] > 0 && m[3] > 0);
        assertEquals(m[0] + m[1], m[2]);
        // The glyph result is a four-int header and then w[0] * w[1] alpha values; the header must
        // be width, the metrics height m[2], width + 1, and 0, so bold does not change the height.
        // A space has no opaque pixel.
        int[] w = Dcricea2Activity.dibujarLetra("Arial", 16, true, false, 'W');
        assertArrayEquals(new int[]{w[0], m[2], w[0] + 1, 0}, Arrays.copyOf(w, 4));
        assertEquals(4 + w[0] * w[1], w.length);
        assertTrue(Arrays.stream(w, 4, w.length).anyMatch(alfa -> alfa > 0));
        int[] espacio = Dcricea2Activity.dibujarLetra("Arial", 16, false, false, ' ');
        assertTrue(Arrays.stream(espacio, 4, espacio.length).allMatch(alfa -> alfa == 0));
    }
}
