/*
 * Sustituto (stand-in) de la parte nativa de android.app.NativeActivity para Robolectric.
 * onCreate hace solo lo de Activity: no busca ni carga código nativo, que no existe en la JVM.
 */
package sustitutos;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class SombraNativeActivity extends ShadowActivity {

    @RealObject private Activity real;

    @Implementation
    protected void onCreate(Bundle estado) {
        // Unlike NativeActivity.onCreate, which reads android.app.lib_name and loads that library,
        // this calls only Activity.onCreate.
        reflector(Actividad.class, real).onCreate(estado);
    }

    @ForType(Activity.class)
    interface Actividad {
        @Direct void onCreate(Bundle estado);
    }
}
