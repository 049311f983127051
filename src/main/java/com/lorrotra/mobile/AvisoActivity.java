/*
 * Shows the string extra "texto" from the starting intent in a padded, selectable text view inside
 * a scroll view, or "Error" when that extra is absent.
 */
package com.lorrotra.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Muestra un texto largo en una vista desplazable y seleccionable.
 */
public class AvisoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        String txt = getIntent().getStringExtra("texto");
        tv.setText(txt != null ? txt : "Error");
        tv.setTextSize(16);
        tv.setPadding(40, 40, 40, 40);
        tv.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        setContentView(sv);
    }
}
