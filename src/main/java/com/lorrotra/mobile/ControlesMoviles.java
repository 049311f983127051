/*
 * Builds an on-screen touch controller: a movement pad, an attack button, eight quick-slot
 * buttons, page, menu and board-style buttons, and a show/hide toggle. Each control is hosted in
 * its own transparent PopupWindow over a root view rather than laid out inside this FrameLayout.
 * Touches become calls on Dcricea2Activity: held key states go through Tecla and nativoControl,
 * and one-shot actions go through nativoAccionMovil. The game pushes slot state back through
 * recibirHud, whose in-game flag also decides whether the controls appear. Size, side and opacity
 * are read from the "mando" preferences only in the constructor, and any dialog opened here closes
 * the controls first and reopens them when dismissed.
 */
package com.lorrotra.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

final class ControlesMoviles extends FrameLayout {
    /**
     * Fraction of a round button's radius inside its rim; the icon, cooldown pie and active ring
     * are all drawn within this inner circle.
     */
    private static final float INTERIOR = 0.80f;
    /**
     * Static cache of decoded textures keyed by asset name, shared by every instance, so a
     * recreated controller reuses them; a failed load is stored as null.
     */
    private static final HashMap<String, Bitmap> TEXTURAS = new HashMap<String, Bitmap>();

    /**
     * Every Tecla adds itself here in its constructor, including the pad's four, so liberar can
     * release all held keys in one pass.
     */
    private final ArrayList<Tecla> teclas = new ArrayList<Tecla>();
    /**
     * Popups shown or hidden together by actualizar; the toggle's popup is kept apart in
     * interruptor so it stays visible while these are closed.
     */
    private final ArrayList<Ventana> ventanas = new ArrayList<Ventana>();
    /**
     * The eight quick-slot buttons in slot order, created by acceso and updated from the matching
     * HUD record.
     */
    private final Disco[] accesos = new Disco[8];
    private final Paint letra = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Size, side and opacity are read from these only in the constructor, while the visible flag
     * is also written back by the toggle.
     */
    private final SharedPreferences prefs;
    private final Disco toggle;
    private final float transparencia;
    /**
     * When true, every Ventana swaps left and right gravity so the whole layout is mirrored.
     */
    private final boolean zurdo;
    private final float dp;
    private Ventana interruptor;
    private Disco pagina;
    private final Pad movimiento;
    /**
     * Root view the popups are shown over; null until montar, and actualizar does nothing while it
     * is null or has no window token.
     */
    private View ancla;
    private boolean abierto;
    /**
     * Follows the HUD's first value; slot popups appear only while it is true.
     */
    private boolean enJuego;
    /**
     * Set while a dialog is open or the controls are paused; only reanudar clears it.
     */
    private boolean suspendido;

    ControlesMoviles(Context c) {
        super(c);
        prefs = c.getSharedPreferences("mando", Context.MODE_PRIVATE);
        abierto = prefs.getBoolean("visible", true);
        zurdo = prefs.getBoolean("zurdo", false);
        transparencia = prefs.getFloat("opacidad", .9f);
        // Escala los controles según la altura de la pantalla, sin superar el
        // tamaño elegido en las preferencias.
        // With density 2, size 1 and a height of 720 px, this gives 2 × min(1, 720/780) ≈ 1.85.
        // Screens at least 390 units tall keep the full size.
        dp = (getResources().getDisplayMetrics().density *
            prefs.getFloat("tamano", 1f)) * Math.min(1f,
            getResources().getDisplayMetrics().heightPixels / (getResources().getDisplayMetrics().density * 390f));
        setMotionEventSplittingEnabled(true);
        // Preloads the common textures into the shared cache so drawing does not have to decode
        // them first.
        for (String n: new String[]{"pad","pomo","boton","boton_on","ataque","ataque_on","tabla","tabla_on","icono_bolsa","icono_botin","icono_menu"}) tex(n);

        // The four key codes pair with the pad's up, down, left and right directions, in that
        // order.
        movimiento = new Pad(c, "", new int[]{87,83,65,68}, new int[]{17,31,30,32});
        // Offsets and sizes are in unscaled units; Ventana multiplies them by dp and mirrors the
        // side when zurdo is set.
        poner(movimiento, 136, 136, Gravity.LEFT | Gravity.BOTTOM, 22, 48);
        boton("ATAQUE", 32, 57, 80, Gravity.RIGHT | Gravity.BOTTOM, 22, 46);

        // Offsets of the eight quick slots from the bottom-right corner, one pair per slot index.
        int[][] posiciones = {{110,48},{110,104},{62,150},{8,146},{166,48},{166,104},{138,158},{84,206}};
        for (int i=0;i<8;i++) acceso(i, posiciones[i][0], posiciones[i][1]);
        botonTabla("RECOGER", 90, 44, 74, 34, Gravity.RIGHT | Gravity.BOTTOM, 8, 206);
        toggle = new Disco(c, "MANDO");
        toggle.tabla = true;
        // The toggle lives in its own Ventana outside ventanas, so actualizar shows it even when
        // the other controls are hidden.
        interruptor = new Ventana(toggle, 52, 42, Gravity.LEFT | Gravity.TOP, 12, 12);
        // The new state is persisted before actualizar shows or hides the rest.
        toggle.setOnClickListener(new OnClickListener(){public void onClick(View v){abierto=!abierto; prefs.edit().putBoolean("visible",abierto).apply(); actualizar();}});

        pagina = new Disco(c, "P1");
        poner(pagina, 42, 42, Gravity.LEFT | Gravity.BOTTOM, 170, 48);
        // Sends action 10; the label shown is refreshed from the HUD page index.
        pagina.setOnClickListener(new OnClickListener(){public void onClick(View v){Dcricea2Activity.nativoAccionMovil(10,0);}});

        Disco menu = new Disco(c, "MENÚ");
        poner(menu, 48, 48, Gravity.LEFT | Gravity.BOTTOM, 168, 100);
        menu.setOnClickListener(new OnClickListener(){public void onClick(View v){menu();}});
        // Applies the initial visibility; this returns early until montar supplies an attached
        // anchor.
        actualizar();
    }

    /**
     * Converts unscaled units to pixels with the scale computed above; with dp 1.85, px(48) gives
     * 89.
     */
    private int px(float v){return Math.round(v*dp);}

    private Bitmap tex(String n){
        // Tests containsKey rather than null, so a texture that failed to load is attempted once
        // and then stays null.
        if (TEXTURAS.containsKey(n)) return TEXTURAS.get(n);
        Bitmap b=null;
        try{
            // One PNG per name under mando/ in the assets; any failure leaves b null, and callers
            // then fall back to vector drawing.
            InputStream in=getContext().getAssets().open("mando/"+n+".png");
            try{b=BitmapFactory.decodeStream(in);}finally{in.close();}
        }catch(Exception e){}
        TEXTURAS.put(n,b);
        return b;
    }
    private void letras(Canvas c,String t,float x,float y,float size,int col){
        letra.setTextAlign(Paint.Align.CENTER);
        letra.setTypeface(Typeface.DEFAULT_BOLD);
        letra.setTextSize(size);
        letra.setShader(null);
        // Shifts the baseline by half of ascent plus descent so the text is centred vertically on
        // y instead of sitting on it.
        float by=y-(letra.ascent()+letra.descent())/2f;
        // Contorno oscuro bajo el relleno para que el texto se lea sobre cualquier fondo.
        letra.setStyle(Paint.Style.STROKE);
        letra.setStrokeJoin(Paint.Join.ROUND);
        // Outline grows with the text but is at least 2 px: size 10 gives 2, size 20 gives 3.4.
        letra.setStrokeWidth(Math.max(2f,size*.17f));
        letra.setColor(0xff120b04);
        c.drawText(t,x,by,letra);
        letra.setStyle(Paint.Style.FILL);
        letra.setColor(col);
        c.drawText(t,x,by,letra);
    }
    private void poner(View v,int w,int h,int g,int x,int y){ventanas.add(new Ventana(v,w,h,g,x,y));}

    /**
     * Posts rather than calls actualizar, so it runs on a later pass once the root can have a
     * window token; called before attachment it would return early.
     */
    void montar(View root){this.ancla=root; root.post(new Runnable(){public void run(){actualizar();}});}
    void reanudar(){
        // While the activity forbids the controller, suspendido stays set and actualizar remains a
        // no-op.
        if (!((Dcricea2Activity)getContext()).permitirMando()) return;
        suspendido=false;
        if(ancla!=null)ancla.post(new Runnable(){public void run(){actualizar();}});
    }
    /**
     * Releases held keys and recentres the pad before dismissing every popup, the toggle included,
     * and tells the game touch mode is off.
     */
    void cerrar(){suspendido=true; Dcricea2Activity.nativoModoMovil(false); liberar(); for(Ventana w:ventanas)w.cerrar(); if(interruptor!=null)interruptor.cerrar();}
    /**
     * Round button. For key code 32 the key is held from touch-down until release, cancel or the
     * finger leaving the button; for any other code only a completed tap counts, sending action 50
     * with the scan code.
     */
    private void boton(String etiqueta,final int vk,final int sc,int tam,int g,int x,int y){
        final Tecla t=new Tecla(vk,sc);
        Disco b=new Disco(getContext(),etiqueta);
        b.setOnTouchListener(new OnTouchListener(){public boolean onTouch(View v,MotionEvent e){int a=e.getActionMasked();
            // The pressed state marks a possible tap; sliding outside clears it, so the later
            // release is not treated as a click.
            if(a==MotionEvent.ACTION_DOWN){if(vk== 32)t.poner(true);v.setPressed(true);}
            else if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){t.poner(false);boolean click=v.isPressed();v.setPressed(false);if(a==MotionEvent.ACTION_UP&&click){if(vk!= 32){Dcricea2Activity.nativoAccionMovil(50,sc);}v.performClick();}}
            else if(a==MotionEvent.ACTION_MOVE&&(e.getX()<0||e.getY()<0||e.getX()>v.getWidth()||e.getY()>v.getHeight())){t.poner(false);v.setPressed(false);}return true;}});
        poner(b,tam,tam,g,x,y);
    }

    /**
     * Board-shaped button that holds no key; only a release inside its bounds, after a press that
     * never slid out, sends action 50 with sc.
     */
    private void botonTabla(String etiqueta,final int c,final int sc,int w,int h,int g,int x,int y){
        Disco b=new Disco(getContext(), etiqueta);
        b.tabla=true;
        b.setOnTouchListener(new OnTouchListener(){public boolean onTouch(View v,MotionEvent e){int a=e.getActionMasked();
            if(a==MotionEvent.ACTION_DOWN){v.setPressed(true);}
            else if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){boolean click=v.isPressed();v.setPressed(false);if(a==MotionEvent.ACTION_UP&&click){Dcricea2Activity.nativoAccionMovil(50,sc);v.performClick();}}
            else if(a==MotionEvent.ACTION_MOVE&&(e.getX()<0||e.getY()<0||e.getX()>v.getWidth()||e.getY()>v.getHeight())){v.setPressed(false);}return true;}});
        poner(b,w,h,g,x,y);
    }
    /**
     * Tecla.poner skips keys that are already up, so repeated calls send nothing new.
     */
    void liberar(){for(Tecla t:teclas)t.poner(false); movimiento.centrar();}
    void suspender(boolean pausa){if(pausa)cerrar();else reanudar();}

    private void actualizar(){
        // Keys are released on every call, so none stays held while controls are hidden, reshown
        // or blocked by the checks below.
        liberar();
        if(suspendido||!((Dcricea2Activity)getContext()).permitirMando()||ancla==null||ancla.getWindowToken()==null)return;
        interruptor.mostrar();
        // Slot popups need both the user's toggle and the in-game flag; otherwise they are
        // dismissed.
        for(Ventana w:ventanas)if(abierto&&enJuego)w.mostrar();else w.cerrar();
        toggle.texto=abierto?"OCULTAR":"MANDO";
        toggle.invalidate();
        // Tells the game whether touch mode is on, following the toggle; cerrar sends false
        // separately.
        Dcricea2Activity.nativoModoMovil(abierto);
    }

    /**
     * Layout: [0] in-game flag, [1] zero-based page index, then eight records of 1031 ints from
     * index 2, so 2 + 8 × 1031 = 8250; any other length is ignored.
     */
    void recibirHud(int[] hud){
        if(hud==null||hud.length!=8250)return;
        boolean nuevoJuego=hud[0]!=0;
        // Popups are reconciled only when the in-game flag changes, not on every update.
        if(enJuego!=nuevoJuego){enJuego=nuevoJuego;actualizar();}
        // Leaving the game clears every slot and resets revision to -1 so the next record always
        // rebuilds its icon.
        if(!nuevoJuego){for(Disco d:accesos){d.icono=null;d.revision=-1;d.tipo=0;}return;}
        pagina.texto="P"+(hud[1]+1); pagina.invalidate();
        // 8250 / 1031 is 8 in integer arithmetic, one record per quick slot.
        final int records=8250/1031;
        // Record i starts at 2 + i × 1031; the last one starts at 7219 and ends exactly at 8250.
        for(int i=0;i<records;i++){int b=2+i*1031; Disco d=accesos[i];
            d.tipo=hud[b]; d.cantidad=hud[b+2]; d.totalMs=hud[b+4];
            // The remaining cooldown in ms becomes an uptime deadline, so the button can count
            // down between HUD updates.
            d.finRecarga=SystemClock.uptimeMillis()+hud[b+3]; d.activo=hud[b+6]!=0;
            // The pixel block is copied only when the record's revision number changes.
            if(d.revision!=hud[b+5]){d.revision=hud[b+5]; boolean nuevo=false;
                // Sólo se crea el icono si algún píxel no es totalmente transparente.
                for(int j=b+7;!nuevo&&j<b+1031;j++)nuevo=(hud[j]>>>24)!=0;
                // Pixels are 32 × 32 ARGB starting at b+7 with a stride of 32; a fully transparent
                // block gives no icon, so the button shows its label.
                d.icono=nuevo?Bitmap.createBitmap(hud,b+7,32,32,32,Bitmap.Config.ARGB_8888):null;}
            d.invalidate();}
    }

    /**
     * Quick slot i, labelled 1–4 for slots 0–3 and F1–F4 for slots 4–7. Holding 600 ms sends
     * action 100+i; a tap sends i, or 100+i when the slot's tipo is 0.
     */
    private void acceso(final int i,int x,int y){
        Disco b=new Disco(getContext(),i<4?(""+(i+1)):("F"+(i-3)));
        accesos[i]=b;
        b.setContentDescription("Acceso "+(i+1)+"; mantener para asignar habilidad");
        b.setOnTouchListener(new OnTouchListener(){
            float inicioX,inicioY;boolean larga,cancelada;
            // Runs 600 ms after touch-down and fires only if the finger is still down and has not
            // moved past the slop; it sets larga so the following release sends nothing.
            final Runnable mantener=new Runnable(){public void run(){if(b.isPressed()&&!cancelada){larga=true;b.setPressed(false);liberar();Dcricea2Activity.nativoAccionMovil(100+i,0);}}};
            public boolean onTouch(View v,MotionEvent e){int a=e.getActionMasked();
                if(a==MotionEvent.ACTION_DOWN){larga=false;cancelada=false;inicioX=e.getX();inicioY=e.getY();b.setPressed(true);b.postDelayed(mantener,600);}
                else if(a==MotionEvent.ACTION_MOVE){float dx=e.getX()-inicioX,dy=e.getY()-inicioY,t=ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // Compares squared distances to avoid a square root; moving farther cancels
                    // both the hold and the tap.
                    if(dx*dx+dy*dy>t*t){cancelada=true;b.removeCallbacks(mantener);b.setPressed(false);}}
                else if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){b.removeCallbacks(mantener);b.setPressed(false);
                    // Only a release that was neither a long hold nor a cancelled drag counts as a
                    // tap.
                    if(a==MotionEvent.ACTION_UP&&!larga&&!cancelada){Dcricea2Activity.nativoAccionMovil(b.tipo==0?(100+i):i,0);b.performClick();}}
                return true;}});
        poner(b,48,48,Gravity.RIGHT | Gravity.BOTTOM,x,y);
    }

    private void mostrarDialogo(AlertDialog d){
        // Controls are suspended before showing, so no control or held key stays active under the
        // dialog.
        suspender(true);
        d.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface x){reanudar();}});
        // Background, width and text colour are set after show(), once the dialog window and its
        // views exist.
        d.show(); Tablero t=new Tablero();
        // The textured frame is used only when all nine board textures loaded; otherwise a
        // gradient with a rounded border.
        if(t.listo()) d.getWindow().setBackgroundDrawable(t);
        else{
            GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff30271f,0xff151718});
            g.setStroke(Math.max(1,px(2)),0xffaa8853); g.setCornerRadius(px(6));
            d.getWindow().setBackgroundDrawable(g);
        }
        // Colorea la línea divisoria del título, si el tema la tiene.
        int divisor=getResources().getIdentifier("titleDivider","id","android");
        View divider=divisor==0?null:d.getWindow().getDecorView().findViewById(divisor);
        if(divider!=null)divider.setBackgroundColor(0xffa8864e);
        // Width is the smaller of 360 scaled units and the screen width less 32 units: a 720 px
        // screen with dp 2 gets min(720, 656) = 656.
        d.getWindow().setLayout(Math.min(px(360),getResources().getDisplayMetrics().widthPixels-px(32)),
            ViewGroup.LayoutParams.WRAP_CONTENT);
        tintarTexto(d.getWindow().getDecorView());
    }
    /**
     * Depth-first walk recolouring every TextView already in the tree; buttons are TextViews, so
     * they are included.
     */
    private void tintarTexto(View v){
        if(v instanceof TextView)((TextView)v).setTextColor(0xffffe2ad);
        if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)tintarTexto(((ViewGroup)v).getChildAt(i));
    }

    /**
     * ids and nombres are used in parallel: the chosen list position indexes ids. Picking sends
     * action 200+i with that id, and "Vaciar acceso" sends 300+i. Ignored outside the game.
     */
    void elegirHabilidad(final int i,final int[] ids,final String[] nombres){
        if(!enJuego)return;
        AlertDialog.Builder b=new AlertDialog.Builder(new ContextThemeWrapper(getContext(),
            android.R.style.Theme_Holo_Dialog)).setTitle("Habilidad para botón "+(i+1));
        if(ids.length==0)b.setMessage("No hay habilidades aprendidas disponibles. Abre Habilidades desde el menú del mando.");
        else b.setItems(nombres,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface d,int which){
                Dcricea2Activity.nativoAccionMovil(i+200,ids[which]);
            }});
        AlertDialog d=b.setNegativeButton("Cancelar",null).setNeutralButton("Vaciar acceso",
            new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
                Dcricea2Activity.nativoAccionMovil(i+300,0);}}).create();
        mostrarDialogo(d);
    }

    private void menu(){
        String[] nombres={"Inventario","Personaje","Habilidades","Misiones","Mapa","Chat","Opciones del juego",
            "Configurar mando","Calidad de imagen","Ayuda del mando","Montar / desmontar"};
        // Codes for the first seven menu entries by position; entries 7 to 10 have none and are
        // handled separately.
        final int[] acciones={23,46,47,49,50,28,1};
        AlertDialog d=new AlertDialog.Builder(new ContextThemeWrapper(getContext(),
            android.R.style.Theme_Holo_Dialog)).setTitle("Lorrotra")
            .setItems(nombres, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dl,final int i){
            if(i<acciones.length) Dcricea2Activity.nativoAccionMovil(50,acciones[i]);
            else ancla.postDelayed(new Runnable(){
                public void run(){
                    // Entry 7 configures, 8 sets quality, 10 sends action 60, and 9 opens help.
                    // The 150 ms delay lets the list dialog dismiss, and its reanudar run, before
                    // the next dialog suspends the controls again.
                    if(i==7)configurar(); else if(i==8)calidadImagen(); else if(i==10)Dcricea2Activity.nativoAccionMovil(60,0); else ayuda();
                }
            },150);
        }}).setNegativeButton("Volver",null).create();
        mostrarDialogo(d);
    }

    /**
     * Options 0–2 store sizes 0.85, 1 and 1.1; option 3 flips the side, and its label depends on
     * the current one; option 4 stores opacity 0.6 and option 5 stores 1.
     */
    private void configurar(){
        String[] n={"Tamaño pequeño","Tamaño normal","Tamaño grande",zurdo?"Joystick a la izquierda":"Joystick a la derecha",
            "Más transparente","Más opaco"};
        AlertDialog d=new AlertDialog.Builder(new ContextThemeWrapper(getContext(),
            android.R.style.Theme_Holo_Dialog)).setTitle("Configurar mando")
            .setItems(n,new DialogInterface.OnClickListener(){public void onClick(DialogInterface dl,int i){
                SharedPreferences.Editor e=prefs.edit();
                if(i<3)e.putFloat("tamano",new float[]{.85f,1f,1.1f}[i]);
                else if(i==3)e.putBoolean("zurdo",!zurdo);
                else e.putFloat("opacidad",i==4?.6f:1f);
                // apply() writes to disk in the background, but the in-memory preferences change
                // at once, so the recreated controller reads the new values.
                e.apply();
                // Los cambios se aplican recreando el mando.
                ancla.postDelayed(new Runnable(){public void run(){((Dcricea2Activity)getContext()).recrearMando();}},150);
            }}).setNegativeButton("Volver",null).create();
        mostrarDialogo(d);
    }

    /**
     * Quality is 0, 1 or 2, stored as one line in the external files directory or, if that is
     * unavailable, the internal one.
     */
    private void calidadImagen(){
        File a=getContext().getExternalFilesDir(null);
        final File d=a==null?getContext().getFilesDir():a;
        final File f=new File(d,"calidad_android.cfg");
        int actual=1;
        try{
            BufferedReader r=new BufferedReader(new FileReader(f));
            // A missing file, an empty file or a non-numeric line throws here and is caught below,
            // keeping the default 1.
            try{actual=Integer.parseInt(r.readLine().trim());}finally{r.close();}
        }catch(Exception e){}
        // Out-of-range values also fall back to 1, which keeps the preselected item valid.
        if(actual<0||actual>2)actual=1;
        AlertDialog dialogo=new AlertDialog.Builder(new ContextThemeWrapper(getContext(),
            android.R.style.Theme_Holo_Dialog)).setTitle("Calidad de imagen")
            .setSingleChoiceItems(new String[]{"Rendimiento — resolución original","Alta — hasta 1080p (recomendado)",
            "Máxima — pantalla nativa, hasta 1440p"},actual,new DialogInterface.OnClickListener(){
                // Overwrites the file with the index and a newline; the dialog is dismissed
                // whether or not the write succeeds.
                public void onClick(DialogInterface x,int i){try{FileOutputStream o=new FileOutputStream(f);
                    try{o.write((i+"\n").getBytes("UTF-8"));}finally{o.close();}
                    Toast.makeText(getContext(),"Guardado. Cierra y vuelve a abrir el juego para aplicar. Una calidad mayor consume más batería.",Toast.LENGTH_LONG).show();
                }catch(Exception e){Toast.makeText(getContext(),"No se pudo guardar la calidad de imagen.",Toast.LENGTH_LONG).show();}x.dismiss();
                }}).setNegativeButton("Volver",null).create();
        mostrarDialogo(dialogo);
    }

    private void ayuda(){
        AlertDialog d=new AlertDialog.Builder(new ContextThemeWrapper(getContext(),
            android.R.style.Theme_Holo_Dialog)).setTitle("Controles táctiles")
            .setMessage("Joystick: moverte.\nEspada: mantener para atacar.\nEscenario: arrastrar para girar; dos dedos para zoom.\nBotones: usar habilidad u objeto. Mantén uno pulsado para asignar una habilidad aprendida.\nP1–P4: páginas de la barra rápida. Los objetos se asignan desde el inventario a la barra del juego.\nMENÚ: inventario, personaje, habilidades, misiones, mapa y chat.\nOculta el mando si necesitas acceder a una ventana que queda debajo.")
            .setPositiveButton("Entendido",null).create();
        mostrarDialogo(d);
    }

    /**
     * Joystick turning the touch point into four held keys.
     */
    private final class Pad extends View {
        /**
         * dx and dy are the thumb's offset from centre, each in −1..1, and together clamped to the
         * unit circle.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final Tecla[] k = new Tecla[4]; final String titulo; float dx,dy;
        Pad(Context c,String t,int[] vk,int[] sc){super(c); titulo=t; setContentDescription(t); for(int i=0;i<4;i++)k[i]=new Tecla(vk[i],sc[i]);}
        void centrar(){dx=0;dy=0;invalidate();}
        @Override protected void onDraw(Canvas c){
            float R=Math.min(getWidth(),getHeight())/2f, cx=getWidth()/2f, cy=getHeight()/2f;
            Bitmap base=tex("pad"), thumb=tex("pomo");
            // Falls back to vector drawing if either texture is missing.
            if(base==null||thumb==null){dibujarSimple(c);return;}
            paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
            c.drawBitmap(base,null,new RectF(cx-R,cy-R,cx+R,cy+R),paint);
            // The thumb travels at most half the base radius: on a 100 px radius pad, dx = 1 puts
            // its centre 50 px right of centre.
            float px=cx+dx*R*.50f, py=cy+dy*R*.50f;
            float r=R*.36f;
            c.drawBitmap(thumb,null,new RectF(px-r,py-r,px+r,py+r),paint);
        }
        private void dibujarSimple(Canvas c){
            float R=Math.min(getWidth(),getHeight())/2f-px(3), cx=getWidth()/2f, cy=getHeight()/2f;
            paint.setColor(0x3020262b); c.drawCircle(cx,cy,R,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(px(1.5f)); paint.setColor(0x88d8cfb6); c.drawCircle(cx,cy,R,paint);
            paint.setColor(0x33d8cfb6); c.drawCircle(cx,cy,R*.64f,paint); paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x996c716f);
            float px=cx+dx*R*.62f, py=cy+dy*R*.62f;
            float r=R*.31f;
            c.drawCircle(px,py,r,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xcce5ddc8);
            c.drawCircle(cx+dx*R*.62f,cy+dy*R*.62f,r,paint); paint.setStyle(Paint.Style.FILL);
        }
        /**
         * Release or cancel lifts all four keys and recentres; only a real release counts as a
         * click.
         */
        @Override public boolean onTouchEvent(MotionEvent e){int a=e.getActionMasked(); if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){for(Tecla t:k)t.poner(false);centrar();if(a==MotionEvent.ACTION_UP)performClick();return true;}
            // Other actions, such as extra pointers, are consumed without changing state.
            if(a!=MotionEvent.ACTION_DOWN&&a!=MotionEvent.ACTION_MOVE)return true;
            // Each axis is normalised by its own half-size, and a point outside the unit circle is
            // scaled back onto it. On a 272 px pad, a touch at (200, 40) gives dx 0.47, dy −0.71,
            // length 0.85, so it is kept.
            dx=(e.getX()-getWidth()/2f)/(getWidth()/2f); dy=(e.getY()-getHeight()/2f)/(getHeight()/2f); double d=Math.sqrt(dx*dx+dy*dy); if(d>1){dx/=d;dy/=d;}
            // Each axis has a 0.28 dead zone, and both keys of a diagonal can be held; the example
            // above holds k[0] and k[3].
            k[0].poner(dy<-.28f); k[1].poner(dy>.28f); k[2].poner(dx<-.28f); k[3].poner(dx>.28f); invalidate(); return true;}
        @Override public boolean performClick(){super.performClick();return true;}
    }

    /**
     * Button drawn from textures, with a vector fallback; slot buttons also show an icon,
     * cooldown, count and active ring.
     */
    private final class Disco extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Set by recibirHud: finRecarga is an uptime deadline, and revision is the last icon
         * revision copied, or -1 for none.
         */
        String texto; Bitmap icono; int cantidad,tipo,totalMs; long finRecarga; boolean activo,tabla; int revision=-1;
        /**
         * Invalidates on every press change so the pressed texture appears as soon as the touch
         * listeners set it.
         */
        Disco(Context c,String t){super(c); texto=t; setFocusable(false); setClickable(true); setContentDescription(t);}        @Override public void setPressed(boolean v){super.setPressed(v);invalidate();}
        private void icono(Canvas c,String n,float cx,float cy,float r){Bitmap b=tex(n);if(b!=null){p.setColor(Color.WHITE);c.drawBitmap(b,null,new RectF(cx-r,cy-r,cx+r,cy+r),p);}}
        @Override protected void onDraw(Canvas c){
            boolean down=isPressed(); float w=getWidth(),h=getHeight(),cx=w/2f,cy=h/2f,R=Math.min(w,h)/2f;
            p.setShader(null);p.setStyle(Paint.Style.FILL);p.setColor(Color.WHITE);
            if(tabla){
                Bitmap b=tex(down?"tabla_on":"tabla"); if(b==null){dibujarSimple(c);return;}
                // Board labels longer than five characters use the smaller 8.5 size.
                c.drawBitmap(b,null,new RectF(0,0,w,h),p); letras(c,texto,cx,cy,px(texto.length()>5?8.5f:10f),down?0xffffedc0:0xfff0ce7a);return;
            }
            boolean ataque=texto.equals("ATAQUE"); Bitmap b=tex(ataque?(down?"ataque_on":"ataque"):(down?"boton_on":"boton"));
            if(b==null){dibujarSimple(c);return;}
            c.drawBitmap(b,null,new RectF(cx-R,cy-R,cx+R,cy+R),p);
            float holeR=R*INTERIOR;
            if(icono!=null){
                // The icon is clipped to 97% of the inner circle so it does not cover the rim.
                c.save();Path cara=new Path();cara.addCircle(cx,cy,holeR*.97f,Path.Direction.CW);c.clipPath(cara);p.setColor(Color.WHITE);c.drawBitmap(icono,null,new RectF(cx-holeR*.97f,cy-holeR*.97f,cx+holeR*.97f,cy+holeR*.97f),p);
                // A cooldown needs a future deadline and a positive total, which also keeps the
                // division below away from zero.
                long falta=finRecarga-SystemClock.uptimeMillis();boolean enCd=falta>0&&totalMs>0;
                // Dark pie from twelve o'clock, clockwise, proportional to the remaining time and
                // capped at a full turn: 1500 of 6000 ms left gives 90 degrees.
                if(enCd){p.setColor(0xb4000000);c.drawArc(cx-holeR,cy-holeR,cx+holeR,cy+holeR,-90,360f*Math.min(1f,falta/(float)totalMs),true,p);}c.restore();
                // Seconds round up, so 1200 ms shows 2; it redraws every 100 ms while cooling down
                // because nothing else refreshes the countdown. A count above 1 shows only when
                // not cooling down.
                if(enCd){letras(c,""+((falta+999)/1000),cx,cy,px(15),Color.WHITE);postInvalidateDelayed(100);}
                else if(cantidad>1)letras(c,""+cantidad,cx+holeR*.30f,cy+holeR*.62f,px(10),Color.WHITE);
                if(activo){p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(px(4));p.setColor(0x70ffd36a);c.drawCircle(cx,cy,holeR-px(1),p);p.setStrokeWidth(px(1.6f));p.setColor(0xffb6f27e);c.drawCircle(cx,cy,holeR-px(1),p);p.setStyle(Paint.Style.FILL);
                }
            }else if(!ataque) {
                // Without an icon, three labels map to icon textures and others are drawn as text:
                // 15 for one character, 13 for two, 9 for longer. The attack button adds nothing
                // over its texture.
                if(texto.equals("BOLSA")) icono(c,"icono_bolsa",cx,cy,holeR*.74f);
                else if(texto.equals("BOTÍN")) icono(c,"icono_botin",cx,cy,holeR*.70f);
                else if(texto.equals("MENÚ")) icono(c,"icono_menu",cx,cy,holeR*.74f);
                else letras(c,texto,cx,cy,px(texto.length()>2?9:(texto.length()==2?13:15)),down?0xffffedc0:0xfff0ce7a);
            }
        }
        /**
         * Vector fallback used when a texture is missing, drawing the same layers with plain
         * shapes.
         */
        private void dibujarSimple(Canvas c){
            float cx=getWidth()/2f, cy=getHeight()/2f, R=Math.min(cx,cy)-px(2);
            p.setStyle(Paint.Style.FILL); p.setShader(new RadialGradient(cx,cy,R,
                new int[]{isPressed()?0xdd766346:0xc03a3b3b,0xe00b1015},null,Shader.TileMode.CLAMP));
            c.drawCircle(cx,cy,R,p); p.setShader(null); p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(px(2)); p.setColor(isPressed()?0xffffd783:0xff9c8c69); c.drawCircle(cx,cy,R,p);
            p.setStrokeWidth(px(.7f)); p.setColor(0x887b807e); c.drawCircle(cx,cy,R-px(4),p);
            p.setStyle(Paint.Style.FILL); p.setColor(0xffeee2c5); p.setTextAlign(Paint.Align.CENTER);
            if(icono!=null) {
                float iconR=R*.70f; p.setColor(Color.WHITE); c.drawBitmap(icono,null,new RectF(cx-iconR,cy-iconR,cx+iconR,cy+iconR),p);
                long falta=finRecarga-SystemClock.uptimeMillis();
                // Same cooldown rule as onDraw, but the pie covers the whole disc.
                if(falta>0&&totalMs>0){p.setColor(0xb0000000);c.drawArc(cx-R,cy-R,cx+R,cy+R,-90,360f*Math.min(1f,falta/(float)totalMs),true,p);
                    p.setColor(Color.WHITE);p.setTextSize(px(14));c.drawText(""+((falta+999)/1000),cx,cy-(p.ascent()+p.descent())/2f,p);postInvalidateDelayed(100);}
                else if(cantidad>1){p.setTextSize(px(10));p.setColor(Color.BLACK);c.drawText(""+cantidad,cx+px(1),cy+R*.67f+px(1),p);p.setColor(Color.WHITE);c.drawText(""+cantidad,cx,cy+R*.67f,p);}                if(activo){p.setStyle(Paint.Style.STROKE);p.setColor(0xff69df8b);p.setStrokeWidth(px(2));c.drawCircle(cx,cy,R-px(3),p);p.setStyle(Paint.Style.FILL);}return;
            }
            // The attack label becomes a sword shape rotated 38 degrees about the centre.
            if(texto.equals("ATAQUE")) {
                c.save();c.translate(cx,cy);c.rotate(38f);float s=R*.65f;Path hoja=new Path();hoja.moveTo(0,-s);hoja.lineTo(s*.16f,-s*.65f);hoja.lineTo(s*.12f,s*.32f);hoja.lineTo(-s*.12f,s*.32f);hoja.lineTo(-s*.16f,-s*.65f);hoja.close();c.drawPath(hoja,p);
                p.setColor(0xffba985b);c.drawRoundRect(-s*.42f,s*.25f,s*.42f,s*.39f,px(2),px(2),p);c.drawRect(-s*.09f,s*.39f,s*.09f,s*.78f,p);c.drawCircle(0,s*.82f,s*.14f,p);c.restore();
                return;
            }
            if(texto.equals("BOLSA")) {
                p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(px(2));float w=R*.40f;c.drawRoundRect(cx-w,cy-R*.20f,cx+w,cy+R*.44f,px(3),px(3),p);
                c.drawArc(cx-R*.22f,cy-R*.50f,cx+R*.22f,cy+R*.05f,180,180,false,p);p.setStyle(Paint.Style.FILL);return;
            }
            if(texto.equals("BOTÍN")) {
                Path gota=new Path();gota.moveTo(cx,cy-R*.50f);gota.lineTo(cx+R*.35f,cy);gota.lineTo(cx,cy+R*.50f);gota.lineTo(cx-R*.35f,cy);gota.close();
                p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(px(2));c.drawPath(gota,p);p.setStyle(Paint.Style.FILL);return;
            }
            // Other labels use size 16 for up to two characters, 8 otherwise.
            p.setTextSize(px(texto.length()>2?8:16)); c.drawText(texto,cx,cy-(p.ascent()+p.descent())/2f,p);
        }
        @Override public boolean performClick(){super.performClick();return true;}
    }

    /** Ventana emergente transparente que aloja un control; el toque se reparte entre controles. */
    private final class Ventana {
        final PopupWindow popup;final int gravity,x,y;
        /**
         * Size, offsets and opacity are fixed here from dp and the preferences, so later
         * preference changes need a new controller. Mirroring turns LEFT|BOTTOM into RIGHT|BOTTOM;
         * centred gravity is unchanged.
         */
        Ventana(View v,int w,int h,int g,int ox,int oy){
            // En modo zurdo sólo se refleja la gravedad horizontal.
            if(zurdo){int hg=g&Gravity.HORIZONTAL_GRAVITY_MASK;if(hg==Gravity.LEFT)g=(g&~Gravity.HORIZONTAL_GRAVITY_MASK)|Gravity.RIGHT;else if(hg==Gravity.RIGHT)g=(g&~Gravity.HORIZONTAL_GRAVITY_MASK)|Gravity.LEFT;}
            gravity=g;x=px(ox);y=px(oy);v.setAlpha(transparencia);
            // The popup is not focusable, so it leaves input focus with the activity's window;
            // split touch lets several fingers act on different controls at once.
            popup=new PopupWindow(v,px(w),px(h),false);popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));popup.setTouchable(true);popup.setOutsideTouchable(false);popup.setSplitTouchEnabled(true);popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            popup.setAnimationStyle(0);}
        /**
         * Shown only when the anchor is attached and the popup is not already showing, so
         * actualizar can call it repeatedly.
         */
        void mostrar(){if(ancla!=null&&ancla.getWindowToken()!=null&&!popup.isShowing())popup.showAtLocation(ancla,gravity,x,y);}
        /**
         * Clears the pressed state first so a control hidden mid-touch does not reappear drawn
         * pressed.
         */
        void cerrar(){popup.getContentView().setPressed(false);popup.dismiss();}
    }
    /**
     * Dialog background built from nine board textures: four corners drawn at fixed size, with the
     * edges and centre tiled between them.
     */
    private final class Tablero extends Drawable {
        final Bitmap lt=tex("board_c_lefttop"), lb=tex("board_c_leftbottom"),
            rt=tex("board_c_righttop"), rb=tex("board_c_rightbottom"), l=tex("board_l_left"),
            r=tex("board_l_right"), tp=tex("board_l_top"), b=tex("board_l_bottom"), base=tex("board_base");
        final Paint pp=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * At least 1, so the textures are never drawn smaller than their native size.
         */
        final float s=Math.max(1f,dp);
        /**
         * mostrarDialogo installs this drawable only when this returns true, and draw relies on
         * every bitmap being present.
         */
        boolean listo(){return lt!=null&&lb!=null&&rt!=null&&rb!=null&&l!=null&&r!=null&&tp!=null&&b!=null&&base!=null;}
        private void tira(Canvas c,Bitmap src,float x1,float y1,float x2,float y2){
            // Skips empty strips, which occur when the bounds are smaller than two corners.
            if(x2<=x1||y2<=y1)return;
            BitmapShader sh=new BitmapShader(src,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
            // The shader scales the tile by s and anchors it at the strip's top-left corner, so
            // tiling starts at the strip edge rather than the canvas origin.
            Matrix m=new Matrix(); m.setScale(s,s); m.postTranslate(x1,y1); sh.setLocalMatrix(m);
            pp.setShader(sh); c.drawRect(x1,y1,x2,y2,pp); pp.setShader(null);
        }
        @Override public void draw(Canvas c){
            // Corners are 32 × s: with s 1.85 each is 59.2 px, and a 400 px wide dialog gets top
            // and bottom strips 281.6 px long.
            Rect r=getBounds(); float w=r.width(),h=r.height(),cap=32f*s; c.save(); c.translate(r.left,r.top);
            tira(c,base,cap,cap,w-cap,h-cap); tira(c,l,0,cap,cap,h-cap); tira(c,this.r,w-cap,cap,w,h-cap);
            tira(c,tp,cap,0,w-cap,cap); tira(c,b,cap,h-cap,w-cap,h);
            c.drawBitmap(lt,null,new RectF(0,0,cap,cap),pp); c.drawBitmap(rt,null,new RectF(w-cap,0,w,cap),pp);
            c.drawBitmap(lb,null,new RectF(0,h-cap,cap,h),pp); c.drawBitmap(rb,null,new RectF(w-cap,h-cap,w,h),pp); c.restore();
        }
        /**
         * Content inset of 12 × s rounded: 22 px at s 1.85.
         */
        @Override public boolean getPadding(Rect out){int p=Math.round(12f*s);out.set(p,p,p,p);return true;}
        /**
         * Alpha and colour filter apply to the one paint used for every piece.
         */
        @Override public void setAlpha(int alpha){pp.setAlpha(alpha);}
        @Override public void setColorFilter(ColorFilter cf){pp.setColorFilter(cf);}
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }

    /**
     * Holds one key's state; construction registers it in teclas so liberar reaches it.
     */
    private final class Tecla {final int vk,sc;boolean pulsada;Tecla(int v,int s){vk=v;sc=s;teclas.add(this);}
        /**
         * Reports only transitions, so repeated calls with the same state send nothing and no
         * release is sent for a key that is not held.
         */
        void poner(boolean on){if(pulsada==on)return;pulsada=on;Dcricea2Activity.nativoControl(vk,sc,on);}}
}
