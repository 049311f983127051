/*
 * Sustituto (stand-in) del motor nativo liblorrotra.so para Robolectric: no juega. Sus entradas
 * nativas solo anotan cada llamada, en orden, en LLAMADAS ("control 87 17 true"), donde una prueba
 * o el arranque las leen.
 */
package sustitutos;

import com.lorrotra.mobile.Dcricea2Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Dcricea2Activity.class)
public class SombraMotor extends SombraNativeActivity {

    /** Llamadas recibidas por el motor, en orden. */
    public static final List<String> LLAMADAS = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void nativoTexto(String texto) { LLAMADAS.add("texto " + texto); }

    @Implementation
    protected static void nativoBorrar(int cantidad) { LLAMADAS.add("borrar " + cantidad); }

    @Implementation
    protected static void nativoIntro() { LLAMADAS.add("intro"); }

    @Implementation
    protected static void nativoModoMovil(boolean activo) { LLAMADAS.add("modoMovil " + activo); }

    @Implementation
    protected static void nativoAccionMovil(int accion, int valor) { LLAMADAS.add("accion " + accion + " " + valor); }

    @Implementation
    protected static void nativoControl(int control, int valorX, boolean pulsado) {
        LLAMADAS.add("control " + control + " " + valorX + " " + pulsado);
    }

    @Implementation
    protected static void nativoRueda(int delta) { LLAMADAS.add("rueda " + delta); }
}
