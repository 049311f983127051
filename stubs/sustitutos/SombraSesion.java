/*
 * Sustituto (stand-in) del instalador de paquetes del sistema para Robolectric. Su ShadowSession
 * da por buena cada sesión en cuanto se confirma y avisa sin EXTRA_STATUS, que la app lee como
 * fallo. Aquí commit solo guarda la sesión, como el sistema, que contesta más tarde rellenando
 * EXTRA_STATUS en el PendingIntent de la app: esa respuesta la da quien hace de Android (una prueba).
 */
package sustitutos;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class SombraSesion extends ShadowPackageInstaller.ShadowSession {

    @Implementation
    @Override
    protected void commit(IntentSender receptor) {
    }
}
