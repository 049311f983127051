package com.lorrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sustitutos.SombraMotor;

@RunWith(RobolectricTestRunner.class)
public class Dcricea2ActivityTest {

    @Before
    public void limpiar() {
        SombraMotor.LLAMADAS.clear();
    }

    @Test
    public void arrancaConElMandoMontado() {
        Dcricea2Activity a = Robolectric.buildActivity(Dcricea2Activity.class).setup().get();
        assertNull(shadowOf(a).getNextStartedActivity());
        PopupWindow mando = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(mando.isShowing());
        assertEquals("MANDO", mando.getContentView().getContentDescription());
        assertTrue(SombraMotor.LLAMADAS.contains("modoMovil true"));
    }
}
