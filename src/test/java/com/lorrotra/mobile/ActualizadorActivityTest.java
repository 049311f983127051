package com.lorrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sustitutos.ServidorDescargas;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File web;
    private ServidorDescargas servidor;

    @Before
    public void servir() throws Exception {
        web = tmp.newFolder("web");
        servidor = new ServidorDescargas(web);
    }

    @After
    public void parar() {
        servidor.close();
    }

    @Test
    public void pieMuestraLaVersionDelManifiesto() {
        ActualizadorActivity a = Robolectric.buildActivity(ActualizadorActivity.class).setup().get();
        assertTrue(textos(a.getWindow().getDecorView()).contains("App 1.0"));
    }

    @Test
    public void primeraInstalacionDescargaTodoYEntraEnElJuego() throws Exception {
        Manifiestos.escribir(web, "pack/Index", "mapa.dat\ntexto.dat\n", "pack/mapa.dat", "mapa", "pack/texto.dat", "hola");
        ActualizadorActivity a = Robolectric.buildActivity(ActualizadorActivity.class).setup().get();
        esperar(a::isFinishing);
        File pack = new File(a.getExternalFilesDir(null), "pack");
        assertEquals("hola", leer(new File(pack, "texto.dat")));
        assertTrue(new File(pack, "mapa.dat").isFile());
        assertTrue(new File(a.getExternalFilesDir(null), "actualizador_estado.json").isFile());
        Intent juego = shadowOf(a).getNextStartedActivity();
        assertEquals(Dcricea2Activity.class.getName(), juego.getComponent().getClassName());
    }

    static void esperar(BooleanSupplier hecho) throws InterruptedException {
        long fin = System.currentTimeMillis() + 30_000;
        while (!hecho.getAsBoolean()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String leer(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static String textos(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
