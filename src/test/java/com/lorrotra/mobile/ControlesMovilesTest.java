package com.lorrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sustitutos.SombraMotor;

@RunWith(RobolectricTestRunner.class)
public class ControlesMovilesTest {

    private Dcricea2Activity juego;

    @Before
    public void arrancar() {
        SombraMotor.LLAMADAS.clear();
        juego = Robolectric.buildActivity(Dcricea2Activity.class).setup().get();
        Dcricea2Activity.recibirHud(hud(1));
        pasar(0);
    }

    /** HUD del motor: en partida o no, página 1 y ocho accesos vacíos. */
    static int[] hud(int enJuego) {
        int[] h = new int[8250];
        h[0] = enJuego;
        return h;
    }

    @Test
    public void menuHaceCadaEntrada() throws Exception {
        elegirEnMenu(9);
        AlertDialog ayuda = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Controles táctiles", titulo(ayuda));
        ayuda.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pasar(0);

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
        assertTrue(SombraMotor.LLAMADAS.contains("accion 60 0"));
    }

    private void elegirEnMenu(int entrada) {
        tocar(vista("MENÚ"), MotionEvent.ACTION_DOWN, 1, 1);
        tocar(vista("MENÚ"), MotionEvent.ACTION_UP, 1, 1);
        pasar(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entrada);
        pasar(200);
    }

    static String titulo(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    static void pasar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tocar(View v, int accion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, accion, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** El control que se ve con esa descripción, en cualquiera de las ventanas del mando. */
    static View vista(String descripcion) {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        ArrayList<View> halladas = new ArrayList<>();
        for (String nombre : wm.getViewRootNames()) {
            View raiz = wm.getRootView(nombre);
            if (raiz.isShown()) raiz.findViewsWithText(halladas, descripcion, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        assertEquals(descripcion, 1, halladas.size());
        return halladas.get(0);
    }
}
