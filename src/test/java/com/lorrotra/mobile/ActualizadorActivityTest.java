package com.lorrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.json.JSONObject;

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

    @Test
    public void appNuevaSeDescargaYSeInstala() throws Exception {
        ActualizadorActivity a = conAppNueva(false);
        respuesta(a, PackageInstaller.STATUS_SUCCESS);
        esperar(() -> textos(a.getWindow().getDecorView()).contains("¡App actualizada!"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void appQueNoSeInstalaOfreceReintentarWebYJugar() throws Exception {
        ActualizadorActivity a = conAppNueva(false);
        respuesta(a, PackageInstaller.STATUS_FAILURE);
        AlertDialog d = dialogo();
        assertEquals("Reintentar", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Desde la web", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("Jugar así", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    /**
     * Hace de Android al terminar la sesión confirmada: rellena el estado en el PendingIntent de la
     * app (ShadowPackageInstaller.setSessionSucceeds lo manda sin EXTRA_STATUS).
     */
    static void respuesta(ActualizadorActivity a, int estado, String... confirmar) throws Exception {
        int sesion = a.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        PendingIntent pi = PendingIntent.getBroadcast(a, sesion,
                new Intent("com.lorrotra.mobile.APP_INSTALADA").setPackage(a.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent datos = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, estado);
        if (confirmar.length > 0) datos.putExtra(Intent.EXTRA_INTENT, new Intent(confirmar[0]));
        pi.send(a, 0, datos);
    }

    /** Datos al día y una app 2.0 en el manifiesto; vuelve cuando la APK ya se mandó instalar. */
    private ActualizadorActivity conAppNueva(boolean obligatoria) throws Exception {
        JSONObject m = Manifiestos.escribir(web, "pack/Index", "a.dat\n", "pack/a.dat", "a");
        JSONObject apk = Manifiestos.archivo(web, "Lorrotra-2.apk", "APK nueva".getBytes("UTF-8"));
        m.put("apk", apk.put("versionCode", 2).put("version", "2.0").put("obligatoria", obligatoria)
                .put("url", "https://lorrotra.com/android/Lorrotra-2.apk"));
        Manifiestos.guardar(web, m);
        ActualizadorActivity a = Robolectric.buildActivity(ActualizadorActivity.class).setup().get();
        File log = new File(a.getExternalFilesDir(null), "actualizador_log.txt");
        esperar(() -> log.isFile() && leer(log).contains("APK enviada a Android"));
        assertEquals("APK nueva", leer(new File(a.getExternalFilesDir(null), "app/Lorrotra-2.apk")));
        return a;
    }

    static AlertDialog dialogo() throws InterruptedException {
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void esperar(BooleanSupplier hecho) throws InterruptedException {
        long fin = System.currentTimeMillis() + 30_000;
        while (!hecho.getAsBoolean()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String leer(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static String textos(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
