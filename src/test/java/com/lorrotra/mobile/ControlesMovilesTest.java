package com.lorrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sustitutos.SombraMotor;

@RunWith(RobolectricTestRunner.class)
public class ControlesMovilesTest {

    private ActivityController<Dcricea2Activity> control;
    private Dcricea2Activity juego;

    @Before
    public void arrancar() {
        // setup runs create, start and resume, so the controls window can be built before the HUD
        // arrives.
        control = Robolectric.buildActivity(Dcricea2Activity.class).setup();
        juego = control.get();
        // An in-game HUD followed by pasar(0) lets the posted UI update run; clearing LLAMADAS
        // afterwards means each test only sees its own calls.
        Dcricea2Activity.recibirHud(hud(1));
        pasar(0);
        SombraMotor.LLAMADAS.clear();
    }

    /** Lo que el motor recibió, sin los avisos de modo móvil. */
    static List<String> recibido() {
        ArrayList<String> r = new ArrayList<>(SombraMotor.LLAMADAS);
        // Drops every call starting with modoMovil, so assertions do not depend on how many mode
        // notices the controls send.
        r.removeIf(l -> l.startsWith("modoMovil"));
        return r;
    }

    /** HUD del motor: en partida o no, página 1 y ocho accesos vacíos. */
    static int[] hud(int enJuego) {
        // All zeros except the in-game flag at index 0; other tests set indexes 1 to 8 and fill 9
        // to 1032 as the first slot's icon pixels.
        int[] h = new int[8250];
        h[0] = enJuego;
        return h;
    }

    @Test
    public void joystickPulsaWasdConZonaMuertaYSueltaAlLevantar() {
        // Down at the right edge presses one direction, a move to 10% of the width right of centre
        // releases it, a move to the top-left corner presses two keys, and up releases both; the
        // exact order of these calls is asserted.
        View pad = padVisible();
        int w = pad.getWidth(), h = pad.getHeight();
        tocar(pad, MotionEvent.ACTION_DOWN, w, h / 2f);
        tocar(pad, MotionEvent.ACTION_MOVE, w / 2f + w * .1f, h / 2f);
        tocar(pad, MotionEvent.ACTION_MOVE, 0, 0);
        tocar(pad, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(Arrays.asList("control 68 32 true", "control 68 32 false", "control 87 17 true",
                "control 65 30 true", "control 87 17 false", "control 65 30 false"), SombraMotor.LLAMADAS);
    }

    /**
     * The controls live in their own window, so every root is searched; only a shown root counts,
     * because a hidden window can still hold a Pad.
     */
    private static View padVisible() {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String nombre : wm.getViewRootNames()) {
            View raiz = wm.getRootView(nombre);
            View pad = buscarClase(raiz, "Pad");
            if (pad != null && raiz.isShown()) return pad;
        }
        throw new AssertionError("sin joystick");
    }

    /**
     * Depth-first search by simple class name; null when nothing matches.
     */
    private static View buscarClase(View v, String clase) {
        if (v.getClass().getSimpleName().equals(clase)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hallada = buscarClase(((ViewGroup) v).getChildAt(i), clase);
            if (hallada != null) return hallada;
        }
        return null;
    }

    @Test
    public void ataqueSeMantieneMientrasSePulsa() {
        // Attack sends a press on down and a release on up, with nothing in between.
        tocar(vista("ATAQUE"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(Arrays.asList("control 32 57 true"), SombraMotor.LLAMADAS);
        tocar(vista("ATAQUE"), MotionEvent.ACTION_UP, 1, 1);
        assertEquals(Arrays.asList("control 32 57 true", "control 32 57 false"), SombraMotor.LLAMADAS);
    }

    @Test
    public void accesoRapidoToqueMantenerYCancelar() {
        // Four gestures: a tap on the empty slot, a tap after the HUD fills it, a 600 ms hold, and
        // a press dragged 100 px away before lifting; only three calls are expected in total.
        View uno = vista("Acceso 1;");
        pulsar(uno);
        int[] h = hud(1);
        h[2] = 1;
        Dcricea2Activity.recibirHud(h);
        pasar(0);
        pulsar(uno);
        tocar(uno, MotionEvent.ACTION_DOWN, 1, 1);
        // Advancing the clock 600 ms while the finger is still down lets the control's time-based
        // hold handling run.
        pasar(600);
        tocar(uno, MotionEvent.ACTION_UP, 1, 1);
        tocar(uno, MotionEvent.ACTION_DOWN, 1, 1);
        tocar(uno, MotionEvent.ACTION_MOVE, 100, 1);
        tocar(uno, MotionEvent.ACTION_UP, 100, 1);
        pasar(600);
        assertEquals(Arrays.asList("accion 100 0", "accion 0 0", "accion 100 0"), SombraMotor.LLAMADAS);
    }

    @Test
    public void recogerYPagina() {
        // Pick up and the page button each send one action per tap.
        pulsar(vista("RECOGER"));
        pulsar(vista("P1"));
        assertEquals(Arrays.asList("accion 50 44", "accion 10 0"), SombraMotor.LLAMADAS);
    }

    @Test
    public void mandoOcultaYMuestraYSeRecuerda() {
        // The toggle hides the other controls, stores visible=false under the "mando" preferences
        // and tells the engine modoMovil false.
        pulsar(vista("MANDO"));
        assertTrue(vistas("MENÚ").isEmpty());
        assertFalse(juego.getSharedPreferences("mando", 0).getBoolean("visible", true));
        assertEquals("modoMovil false", SombraMotor.LLAMADAS.get(SombraMotor.LLAMADAS.size() - 1));
        // Rebuilding the controls with a new HUD must keep them hidden, because the stored
        // preference is read again; pressing the toggle shows them once more.
        juego.recrearMando();
        Dcricea2Activity.recibirHud(hud(1));
        pasar(0);
        assertTrue(vistas("MENÚ").isEmpty());
        pulsar(vista("MANDO"));
        assertEquals(1, vistas("MENÚ").size());
        assertEquals("modoMovil true", SombraMotor.LLAMADAS.get(SombraMotor.LLAMADAS.size() - 1));
    }

    @Test
    public void elegirHabilidadOVaciarElAcceso() {
        // Slot 2 is titled as button 3. Choosing item 1 sends action 202 with its id 9, and the
        // neutral button sends 302 with 0 to empty the slot; both codes end in the slot index
        // here. An empty list shows a message instead.
        Dcricea2Activity.elegirHabilidad(2, new int[]{7, 9}, new String[]{"Golpe", "Salto"});
        pasar(0);
        assertEquals("Habilidad para botón 3", titulo(ShadowAlertDialog.getLatestAlertDialog()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Dcricea2Activity.elegirHabilidad(2, new int[]{7, 9}, new String[]{"Golpe", "Salto"});
        pasar(0);
        ActualizadorActivityTest.pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("accion 202 9", "accion 302 0"), recibido());
        Dcricea2Activity.elegirHabilidad(0, new int[0], new String[0]);
        pasar(0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("No hay habilidades"));
    }

    @Test
    public void hudMuestraAccesosYPaginaYFueraDePartidaLosVacia() throws Exception {
        // Page index 2 is shown as P3. The first slot gets count 5, an active flag, 6000 ms as
        // total time and opaque red icon pixels.
        int[] h = hud(1);
        h[1] = 2;
        h[2] = 1; h[4] = 5; h[5] = 3000; h[6] = 6000; h[7] = 1; h[8] = 1;
        Arrays.fill(h, 9, 9 + 1024, 0xFFFF0000);
        Dcricea2Activity.recibirHud(h);
        pasar(0);
        View uno = vista("Acceso 1;");
        Object icono = campo(uno, "icono");
        assertEquals(0xFFFF0000, ((Bitmap) icono).getPixel(3, 3));
        assertEquals(5, campo(uno, "cantidad"));
        assertEquals(true, campo(uno, "activo"));
        assertEquals(6000, campo(uno, "totalMs"));
        assertEquals("P3", campo(vista("P1"), "texto"));

        // Two HUDs arrive before idling, a green-icon one and then a too-short array; the slot
        // must still hold the same icon object.
        Arrays.fill(h, 9, 9 + 1024, 0xFF00FF00);
        Dcricea2Activity.recibirHud(h);
        Dcricea2Activity.recibirHud(new int[100]);
        pasar(0);
        assertEquals(icono, campo(uno, "icono"));
        // With h[7] changed to 2 and all icon pixels zero, the slot ends with no icon.
        h[7] = 2;
        Arrays.fill(h, 9, 9 + 1024, 0);
        Dcricea2Activity.recibirHud(h);
        pasar(0);
        assertNull(campo(uno, "icono"));

        // A filled HUD followed by one out of play before idling must leave no icon and no slot
        // buttons, while the toggle button stays.
        h[7] = 3;
        Arrays.fill(h, 9, 9 + 1024, 0xFFFF0000);
        Dcricea2Activity.recibirHud(h);
        Dcricea2Activity.recibirHud(hud(0));
        pasar(0);
        assertNull(campo(uno, "icono"));
        assertTrue(vistas("Acceso 1;").isEmpty());
        assertEquals(1, vistas("MANDO").size());
    }

    /**
     * getDeclaredField only looks at the view's own class, not its superclasses.
     */
    private static Object campo(Object o, String nombre) throws Exception {
        Field f = o.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void mandoSeApartaConCuadrosYPausa() {
        // The menu dialog hides the controls while it is open; dismissing it brings them back, and
        // pause hides them until resume.
        pulsar(vista("MENÚ"));
        assertTrue(vistas("MANDO").isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        pasar(0);
        assertEquals(1, vistas("MENÚ").size());
        control.pause();
        assertTrue(vistas("MENÚ").isEmpty());
        control.resume();
        pasar(0);
        assertEquals(1, vistas("MENÚ").size());
    }

    @Test
    public void cuadrosConTableroOGradienteYTextoTenido() throws Exception {
        pulsar(vista("MENÚ"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog background must be the board drawable, and the title text tinted; the divider
        // id may not exist on every platform level, so its colour is only checked when found.
        assertEquals("Tablero", d.getWindow().getDecorView().getBackground().getClass().getSimpleName());
        TextView titulo = d.findViewById(android.R.id.title);
        titulo = titulo != null ? titulo : ActualizadorActivityTest.buscar(d.getWindow().getDecorView(), TextView.class);
        assertEquals(0xFFFFE2AD, titulo.getCurrentTextColor());
        int divisor = juego.getResources().getIdentifier("titleDivider", "id", "android");
        View linea = d.getWindow().getDecorView().findViewById(divisor);
        if (linea != null) assertEquals(0xFFA8864E, ((ColorDrawable) linea.getBackground()).getColor());
        d.dismiss();
        pasar(0);

        // Mapping board_base to null makes the dialog fall back to a gradient background; finally
        // removes the key so the null entry cannot affect later dialogs.
        HashMap<String, Bitmap> texturas = (HashMap<String, Bitmap>) campoEstatico("TEXTURAS");
        texturas.put("board_base", null);
        try {
            pulsar(vista("MENÚ"));
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().getBackground() instanceof GradientDrawable);
        } finally {
            texturas.remove("board_base");
        }
    }

    private static Object campoEstatico(String nombre) throws Exception {
        Field f = ControlesMoviles.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void menuHaceCadaEntrada() throws Exception {
        // Entries by index: 0 sends action 50 23, 9 opens the touch-controls help, 8 chooses
        // quality item 2, written as "2\n" to calidad_android.cfg, 7 chooses option 4, which
        // leaves the menu button at alpha 0.6 after the next HUD, and 10 sends action 60 0.
        elegirEnMenu(0);
        assertEquals(Arrays.asList("accion 50 23"), recibido());

        elegirEnMenu(9);
        AlertDialog ayuda = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Controles táctiles", titulo(ayuda));
        ActualizadorActivityTest.pulsar(ayuda, AlertDialog.BUTTON_POSITIVE);

        elegirEnMenu(8);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        pasar(0);
        assertEquals("2\n", ActualizadorActivityTest.leer(new File(juego.getExternalFilesDir(null), "calidad_android.cfg")));

        elegirEnMenu(7);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        pasar(200);
        Dcricea2Activity.recibirHud(hud(1));
        pasar(0);
        assertEquals(.6f, vista("MENÚ").getAlpha(), 0.001f);

        elegirEnMenu(10);
        assertEquals(Arrays.asList("accion 50 23", "accion 60 0"), recibido());
    }

    private void elegirEnMenu(int entrada) {
        pulsar(vista("MENÚ"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entrada);
        // Advances 200 ms after the click so anything the menu posts with a delay has run before
        // the caller checks.
        pasar(200);
    }

    /** Toque corto: abajo y arriba en el mismo punto. */
    static void pulsar(View v) {
        tocar(v, MotionEvent.ACTION_DOWN, 1, 1);
        tocar(v, MotionEvent.ACTION_UP, 1, 1);
        // Runs the UI work posted by the touch events.
        pasar(0);
    }

    static String titulo(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    static void pasar(long ms) {
        // Advances the paused main looper clock by ms and runs every task due by then; pasar(0)
        // only runs what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tocar(View v, int accion, float x, float y) {
        // Down time and event time are both now, with no meta state; dispatch is synchronous, so
        // the event can be recycled right after.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, accion, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** El control que se ve con esa descripción, en cualquiera de las ventanas del mando. */
    static View vista(String descripcion) {
        ArrayList<View> halladas = vistas(descripcion);
        // Exactly one match is required, and a failure message names the description.
        assertEquals(descripcion, 1, halladas.size());
        return halladas.get(0);
    }

    static ArrayList<View> vistas(String descripcion) {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        ArrayList<View> halladas = new ArrayList<>();
        for (String nombre : wm.getViewRootNames()) {
            View raiz = wm.getRootView(nombre);
            // Only shown roots are searched; the content-description search matches descriptions
            // containing the text, without regard to case.
            if (raiz.isShown()) raiz.findViewsWithText(halladas, descripcion, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        return halladas;
    }
}
