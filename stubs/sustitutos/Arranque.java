/*
 * Arranque del programa bajo Robolectric, que hace de Android y de su lanzador:
 *     mvn -q test -Dtest=Arranque [-Dcarpeta=otra/carpeta]
 * Sirve con el servidor sustituto la muestra de stubs/muestra (u otra carpeta con
 * android/manifest.json), abre ActualizadorActivity como lo abre el lanzador e imprime cada línea
 * nueva de su pantalla y cada cuadro; cuando el actualizador pasa al juego, lo abre e imprime lo
 * que ha recibido el motor sustituto.
 */
package sustitutos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrotra.mobile.ActualizadorActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        File carpeta = new File(System.getProperty("carpeta", "stubs/muestra"));
        System.out.println("Servidor de descargas sustituto: " + carpeta.getAbsolutePath());
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Pantalla());
        try (ServidorDescargas servidor = new ServidorDescargas(carpeta)) {
            Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity a = Robolectric.buildActivity(ActualizadorActivity.class, lanzador).setup().get();
            long fin = System.currentTimeMillis() + 120_000;
            while (!a.isFinishing() && System.currentTimeMillis() < fin) {
                // Unlike Android, whose main thread runs posted work by itself, Robolectric's main
                // looper runs queued tasks only when idled, so each pass idles it and then sleeps
                // briefly so background work can post its results.
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog cuadro = ShadowAlertDialog.getLatestAlertDialog();
                if (cuadro != null && cuadro.isShowing()) {
                    System.out.println("Cuadro: " + shadowOf(cuadro).getTitle() + "\n" + shadowOf(cuadro).getMessage());
                    return;
                }
                Thread.sleep(5);
            }
            // Robolectric records activities started with startActivity instead of opening them as
            // Android does, so the next one is read from the shadow here and built by hand below.
            Intent siguiente = shadowOf(a).getNextStartedActivity();
            if (siguiente == null) {
                System.out.println(a.isFinishing() ? "El actualizador se cerró." : "El actualizador sigue esperando.");
                return;
            }
            System.out.println("Abriendo " + siguiente.getComponent().getClassName());
            Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName())
                    .asSubclass(Activity.class), siguiente).setup();
            System.out.println("El motor sustituto recibió: " + SombraMotor.LLAMADAS);
        }
    }

    /** Imprime cada texto nuevo que muestra una actividad, desde que termina su onCreate. */
    private static final class Pantalla implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityPostCreated(Activity a, Bundle b) { vigilar(a.getWindow().getDecorView()); }
        @Override public void onActivityCreated(Activity a, Bundle b) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityResumed(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }

        private void vigilar(View v) {
            if (v instanceof TextView) {
                ((TextView) v).addTextChangedListener(new TextWatcher() {
                    String ultimo = imprimir(((TextView) v).getText(), "");
                    @Override public void beforeTextChanged(CharSequence t, int i, int a, int d) { }
                    @Override public void onTextChanged(CharSequence t, int i, int a, int d) { ultimo = imprimir(t, ultimo); }
                    @Override public void afterTextChanged(Editable t) { }
                });
            }
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) vigilar(((ViewGroup) v).getChildAt(i));
        }

        private static String imprimir(CharSequence texto, String anterior) {
            if (texto.length() > 0 && !texto.toString().equals(anterior)) System.out.println("  " + texto);
            return texto.toString();
        }
    }
}
