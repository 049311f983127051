/*
 * Runs the updater activity under Robolectric against a local download server that serves a
 * temporary folder. The checks cover first install, incremental update, offline starts,
 * confirmation for large downloads, rejected paths, removal of leftover APKs and app self-update
 * through the package installer. Each test writes manifests into the served folder with
 * Manifiestos, starts the activity with arrancar, then polls with esperar until it finishes or
 * shows a dialog. Results are read from the external files dir and the log file. The static
 * helpers here (esperar, dialogo, pulsar, leer, buscar, textos) are also used by the other test
 * classes.
 */
package com.lorrotra.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.json.JSONObject;

import sustitutos.ServidorDescargas;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorActivityTest {

    /**
     * A fresh folder per test; web is its subfolder that the server exposes, so manifests written
     * there are what the activity downloads.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File web;
    private ServidorDescargas servidor;

    /**
     * Runs before every test, so each one starts with an empty served folder and a listening
     * server.
     */
    @Before
    public void servir() throws Exception {
        web = tmp.newFolder("web");
        servidor = new ServidorDescargas(web);
    }

    /**
     * Runs even when a test fails, so the server never outlives its test; some tests close or
     * replace it mid-test to simulate losing and regaining the connection.
     */
    @After
    public void parar() {
        servidor.close();
    }

    @Test
    public void pantallaConTableroLogoBarraYPie() {
        ActualizadorActivity a = arrancar();
        assertTrue(textos(a.getWindow().getDecorView()).contains("App 1.0"));
        // Finds the progress bar by type anywhere in the tree; its parent must carry the board
        // drawable as background and the logo image as first child.
        TableroMetin2.Barra barra = buscar(a.getWindow().getDecorView(), TableroMetin2.Barra.class);
        ViewGroup caja = (ViewGroup) barra.getParent();
        assertTrue(caja.getBackground() instanceof TableroMetin2);
        assertTrue(caja.getChildAt(0) instanceof ImageView);
        // With the bar laid out at 200x20 and set to 50, the pixel at x=50 must be strongly red
        // (above 0x80) and the one at x=150 almost without red (below 0x20), so the fill ends
        // somewhere between them.
        Bitmap b = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
        // The bar is not attached to a measured window here, so it gets explicit bounds before
        // drawing; without them its size would be zero.
        barra.layout(0, 0, 200, 20);
        barra.poner(50);
        barra.draw(new Canvas(b));
        assertTrue(Color.red(b.getPixel(50, 10)) > 0x80);
        assertTrue(Color.red(b.getPixel(150, 10)) < 0x20);
    }

    @Test
    public void primeraInstalacionDescargaTodoYEntraEnElJuego() throws Exception {
        // instalar serves the index plus two data files, which is why the log expects three
        // downloads.
        ActualizadorActivity a = instalar();
        File pack = new File(a.getExternalFilesDir(null), "pack");
        assertEquals("hola", leer(new File(pack, "texto.dat")));
        assertTrue(new File(pack, "mapa.dat").isFile());
        // The state file is what lets the later launches in other tests report the data as current
        // instead of downloading again.
        assertTrue(new File(a.getExternalFilesDir(null), "actualizador_estado.json").isFile());
        entroEnElJuego(a);
        assertTrue(textos(a.getWindow().getDecorView()).contains("App 1.0  ·  Datos 7"));
        String log = registro(a);
        assertTrue(log.contains("Descargando 3 archivos"));
        assertTrue(log.contains("Datos de Android instalados: 7"));
    }

    @Test
    public void actualizacionSoloBajaLoQueCambio() throws Exception {
        instalar();
        // Same index and same mapa.dat content, only texto.dat changes, so exactly one file must
        // be fetched.
        Manifiestos.escribir(web, "pack/Index", "mapa.dat\ntexto.dat\n", "pack/mapa.dat", "mapa", "pack/texto.dat", "adiós");
        ActualizadorActivity a = arrancar();
        // The activity finishing itself is the signal that the update run is over.
        esperar(a::isFinishing);
        assertEquals("adiós", leer(new File(a.getExternalFilesDir(null), "pack/texto.dat")));
        assertTrue(registro(a).contains("Descargando 1 archivos"));
    }

    @Test
    public void alDiaEntraSinDescargar() throws Exception {
        instalar();
        ActualizadorActivity a = arrancar();
        esperar(a::isFinishing);
        assertTrue(registro(a).contains("Datos de Android al día: 7"));
        entroEnElJuego(a);
    }

    @Test
    public void sinConexionConElJuegoInstaladoSeEntra() throws Exception {
        instalar();
        // Server closed after a full install, so the manifest fetch fails but the installed data
        // still allows entering the game after a notice.
        servidor.close();
        ActualizadorActivity a = arrancar();
        esperar(() -> textos(a.getWindow().getDecorView()).contains("No se pudo buscar actualizaciones"));
        esperar(a::isFinishing);
        assertTrue(registro(a).contains("No se pudo leer el manifiesto de Android"));
        entroEnElJuego(a);
    }

    @Test
    public void sinConexionNiJuegoReintentarYCerrar() throws Exception {
        // No installed data and no server: the activity must stop on a dialog instead of entering
        // the game.
        servidor.close();
        ActualizadorActivity a = arrancar();
        AlertDialog d = dialogo();
        assertTrue(textos(a.getWindow().getDecorView()).contains("No se pudo completar la descarga"));
        // A new server on the same folder with a one-file pack is ready before Retry is pressed,
        // so the retry succeeds.
        servidor = new ServidorDescargas(web);
        Manifiestos.escribir(web, "pack/Index", "a\n", "pack/a", "a");
        pulsar(d, AlertDialog.BUTTON_POSITIVE);
        esperar(a::isFinishing);
        assertTrue(new File(a.getExternalFilesDir(null), "pack/a").isFile());
        entroEnElJuego(a);

        // Second round: server down again and the index deleted, so the installed data is
        // incomplete; Cancel on the new dialog must finish without starting the game.
        servidor.close();
        new File(a.getExternalFilesDir(null), "pack/Index").delete();
        ActualizadorActivity b = arrancar();
        // ShadowAlertDialog reports the most recent dialog, so waiting for it to differ from d
        // avoids clicking the already dismissed one.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
        pulsar(dialogo(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void datosMovilesPidenConfirmacion() throws Exception {
        // 50 << 20 is 52,428,800 zero bytes appended to the manifest, which is then saved again; a
        // download this size makes the activity ask first.
        JSONObject m = Manifiestos.escribir(web, "pack/Index", "a\n");
        m.getJSONArray("files").put(Manifiestos.archivo(web, "pack/a", new byte[50 << 20]));
        Manifiestos.guardar(web, m);
        ActualizadorActivity a = arrancar();
        AlertDialog d = dialogo();
        // The negative choice is waiting for Wi-Fi: the activity finishes and nothing is written.
        assertEquals("Esperar a la Wi-Fi", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        pulsar(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertFalse(new File(a.getExternalFilesDir(null), "pack/a").exists());

        // A fresh launch shows a new dialog; accepting must store all 52,428,800 bytes.
        ActualizadorActivity b = arrancar();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
        esperar(b::isFinishing);
        assertEquals(50 << 20, new File(b.getExternalFilesDir(null), "pack/a").length());
    }

    @Test
    public void datosMalosMuestranElFallo() throws Exception {
        // The extra entry has a path that climbs out of the pack with "..", and a valid size and
        // hash for one zero byte, so only the path can be why it is rejected; the message must
        // start with that path.
        JSONObject m = Manifiestos.escribir(web, "pack/Index", "a\n");
        Manifiestos.guardar(web, m.put("files", m.getJSONArray("files")
                .put(new JSONObject().put("path", "pack/../fuera").put("size", 1).put("sha256", Manifiestos.sha(new byte[1])))));
        arrancar();
        assertTrue(shadowOf(dialogo()).getMessage().toString().startsWith("Ruta no válida: pack/../fuera"));
    }

    @Test
    public void apksViejasSeBorran() throws Exception {
        // Taken from the application before any activity exists, so the files are in place before
        // the updater starts.
        File app = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "app");
        app.mkdirs();
        // An old APK, a partial download, an unrelated name and one numbered 5; after the install
        // only the numbered-5 file may remain.
        for (String n : new String[]{"Lorrotra-1.apk", "Lorrotra-0.apk.part", "otra.apk", "Lorrotra-5.apk"})
            new File(app, n).createNewFile();
        instalar();
        assertArrayEquals(new String[]{"Lorrotra-5.apk"}, app.list());
    }

    @Test
    public void appNuevaSeDescargaYSeInstala() throws Exception {
        // conAppNueva leaves an install session pending; a success status must show the success
        // text and no dialog.
        ActualizadorActivity a = conAppNueva(false);
        respuesta(a, PackageInstaller.STATUS_SUCCESS);
        esperar(() -> textos(a.getWindow().getDecorView()).contains("¡App actualizada!"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void appQueNoSeInstalaOfreceReintentarWebYJugar() throws Exception {
        // A failed install offers three ways out: retry, the website, or playing with the current
        // app.
        ActualizadorActivity a = conAppNueva(false);
        respuesta(a, PackageInstaller.STATUS_FAILURE);
        AlertDialog d = dialogo();
        assertEquals("Reintentar", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Desde la web", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("Jugar así", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    /**
     * Hace de Android al terminar la sesión confirmada: rellena el estado en el PendingIntent de la
     * app (SombraSesion no contesta por su cuenta).
     */
    static void respuesta(ActualizadorActivity a, int estado, String... confirmar) throws Exception {
        // Takes the first session the activity created; FLAG_NO_CREATE only finds the
        // PendingIntent the activity registered with this request code, action and package, and
        // gives null if there is none, which would fail at send. FLAG_MUTABLE lets the extras
        // passed to send be merged in.
        int sesion = a.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        PendingIntent pi = PendingIntent.getBroadcast(a, sesion,
                new Intent("com.lorrotra.mobile.APP_INSTALADA").setPackage(a.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent datos = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, estado);
        // The optional action is delivered as EXTRA_INTENT, which with a pending-user-action
        // status the activity is expected to launch.
        if (confirmar.length > 0) datos.putExtra(Intent.EXTRA_INTENT, new Intent(confirmar[0]));
        pi.send(a, 0, datos);
    }

    @Test
    public void appObligatoriaSinJugarAsiYConfirmacionDelUsuario() throws Exception {
        // A mandatory update: after the confirmation screen is launched, an aborted status must
        // show the cancel message and offer Close instead of playing as is.
        ActualizadorActivity a = conAppNueva(true);
        respuesta(a, PackageInstaller.STATUS_PENDING_USER_ACTION, "android.content.pm.action.CONFIRM_INSTALL");
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(a).getNextStartedActivity().getAction());
        respuesta(a, PackageInstaller.STATUS_FAILURE_ABORTED);
        assertTrue(shadowOf(dialogo()).getMessage().toString().contains("Se canceló la instalación."));
        assertEquals("Cerrar", dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        // The APK is removed from the server before Retry, so the second session can only use the
        // copy already on the device, which must still exist.
        File apk = new File(a.getExternalFilesDir(null), "app/Lorrotra-2.apk");
        new File(web, "android/Lorrotra-2.apk").delete();
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
        // Two sessions means the retry started a new install next to the first one.
        esperar(() -> a.getPackageManager().getPackageInstaller().getAllSessions().size() == 2);
        assertTrue(apk.isFile());
    }

    /** Datos al día y una app 2.0 en el manifiesto; vuelve cuando la APK ya se mandó instalar. */
    private ActualizadorActivity conAppNueva(boolean obligatoria) throws Exception {
        JSONObject m = Manifiestos.escribir(web, "pack/Index", "a.dat\n", "pack/a.dat", "a");
        JSONObject apk = Manifiestos.archivo(web, "Lorrotra-2.apk", "APK nueva".getBytes("UTF-8"));
        m.put("apk", apk.put("versionCode", 2).put("version", "2.0").put("obligatoria", obligatoria)
                .put("url", "https://lorrotra.com/android/Lorrotra-2.apk"));
        Manifiestos.guardar(web, m);
        ActualizadorActivity a = arrancar();
        File log = new File(a.getExternalFilesDir(null), "actualizador_log.txt");
        // registro throws if the log does not exist yet, so the file check comes first in the
        // condition.
        esperar(() -> log.isFile() && registro(a).contains("APK enviada a Android"));
        assertEquals("APK nueva", leer(new File(a.getExternalFilesDir(null), "app/Lorrotra-2.apk")));
        return a;
    }

    static void pulsar(AlertDialog d, int boton) {
        // performClick only triggers the listener; idling the main looper runs what it posts, such
        // as the dismissal and the next step.
        d.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialogo() {
        // Requires the latest dialog to be showing, since a dismissed one stays the latest until
        // another appears.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void entroEnElJuego(ActualizadorActivity a) {
        // getNextStartedActivity consumes the intent, so each launch can be checked only once.
        assertEquals(Dcricea2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static String registro(ActualizadorActivity a) {
        return leer(new File(a.getExternalFilesDir(null), "actualizador_log.txt"));
    }

    private ActualizadorActivity arrancar() {
        // setup runs the activity through create, start and resume, so the updater has already
        // begun when this returns.
        return Robolectric.buildActivity(ActualizadorActivity.class).setup().get();
    }

    /** Primera instalación de tres archivos; vuelve cuando el actualizador pasa al juego. */
    private ActualizadorActivity instalar() throws Exception {
        Manifiestos.escribir(web, "pack/Index", "mapa.dat\ntexto.dat\n", "pack/mapa.dat", "mapa", "pack/texto.dat", "hola");
        ActualizadorActivity a = arrancar();
        esperar(a::isFinishing);
        return a;
    }

    @SuppressWarnings("unchecked")
    static <T> T buscar(View v, Class<T> tipo) {
        // Depth-first, first match in child order; null when no view of that type exists.
        if (tipo.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = buscar(((ViewGroup) v).getChildAt(i), tipo);
            if (t != null) return t;
        }
        return null;
    }

    static void esperar(BooleanSupplier hecho) {
        // Wall-clock deadline of 30 s; each round runs pending main-looper work and sleeps 10 ms
        // so background download threads can progress.
        long fin = System.currentTimeMillis() + 30_000;
        while (!hecho.getAsBoolean()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
    }

    static String leer(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            // IO errors become AssertionError so callers need no throws clause; a missing file
            // fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Concatenates every TextView text depth-first, each followed by a newline, so a contains
     * check searches the whole tree.
     */
    static String textos(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
