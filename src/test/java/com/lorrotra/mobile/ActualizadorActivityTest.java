package com.lorrotra.mobile;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorActivityTest {

    @Test
    public void pieMuestraLaVersionDelManifiesto() {
        ActualizadorActivity a = Robolectric.buildActivity(ActualizadorActivity.class).setup().get();
        assertTrue(textos(a.getWindow().getDecorView()).contains("App 1.0"));
    }

    static String textos(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
