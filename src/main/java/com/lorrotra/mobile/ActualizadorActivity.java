/*
 * Runs the screen shown before the game: a worker thread reads the manifest through Instalador and
 * turns it into a plan, then the main thread checks the pending files and, on a metered network,
 * asks before a large download. A second worker downloads under a file lock. Once the data is
 * complete, revisarApp compares the manifest's APK versionCode with the installed one. It then
 * either enters the game or downloads the APK and installs it through a PackageInstaller session,
 * whose result comes back by broadcast. Instalador sends progress, cancellation checks and log
 * lines back through the Avisos callbacks, which may run on any thread and are posted to the main
 * looper. The volatile cerrado flag, set in onDestroy, stops every posted UI update, and
 * cancelado() reports it to Instalador.
 */
package com.lorrotra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actualizador de Lorrotra para Android: descarga los datos del juego que falten y, si el
 * manifiesto trae una versión nueva de la app, la instala; después entra en el juego.
 */
public class ActualizadorActivity extends Activity implements Instalador.Avisos {

    /** A partir de este tamaño se pide confirmación si la red es de datos móviles. */
    private static final long AVISO_DATOS_MOVILES = 50L * 1024 * 1024;

    /** Acción del broadcast con el resultado de instalar la app nueva. */
    private static final String APP_INSTALADA = "com.lorrotra.mobile.APP_INSTALADA";

    /**
     * Bound to the main looper. Worker threads route every view change through it, because Android
     * views may only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Created in onCreate with dir and this activity as its Avisos. It is shared by the manifest,
     * data-download and APK threads.
     */
    private Instalador inst;
    /**
     * Root for the log file, the lock file and the app subfolder that holds downloaded APKs.
     */
    private File dir;
    /**
     * These four views are assigned in pantalla() and are only read or changed on the main thread.
     */
    private TableroMetin2.Barra barra;
    private TextView estado;
    private TextView detalle;
    private TextView pie;

    /** Evita lanzar el flujo dos veces a la vez. */
    private boolean trabajando;
    /** Recibe el resultado de instalar la app nueva. Una sola instancia. */
    private BroadcastReceiver receptor;
    /** Se vuelve cierto al destruir la actividad: los hilos dejan de pintar y abortan. */
    private volatile boolean cerrado;

    @Override
    public void onCreate(Bundle instanciaGuardada) {
        super.onCreate(instanciaGuardada);

        // Mientras se descarga, la pantalla no debe apagarse.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Carpeta de la app; la interna si no hay almacenamiento externo.
        File externo = getExternalFilesDir(null);
        dir = externo != null ? externo : getFilesDir();

        // Instalador needs dir, so it is built after the folder is chosen. Its user agent is set
        // before iniciar() makes the first request.
        inst = new Instalador(dir, this);
        // The user agent carries the app's versionName, e.g. "Lorrotra-Android/1.2".
        inst.agente = "Lorrotra-Android/" + versionApp();

        // pantalla() assigns estado, detalle, barra and pie, which the progress callbacks read, so
        // it must run before iniciar().
        setContentView(pantalla());
        pantallaCompleta();
        iniciar();
    }

    /**
     * Immersive mode can be lost while the window is not focused, for example behind a dialog, so
     * the flags are applied again each time focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean tieneFoco) {
        super.onWindowFocusChanged(tieneFoco);
        if (tieneFoco) {
            pantallaCompleta();
        }
    }

    /** Oculta la barra de estado y la de navegación (modo inmersivo). */
    private void pantallaCompleta() {
        // IMMERSIVE_STICKY lets the bars appear briefly on a swipe and then hide again. The
        // LAYOUT_* flags stop the content from resizing when the bars toggle.
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Converts density-independent pixels to whole pixels with the current display metrics. At
     * density 2.0, dp(26) is 52 px and dp(84) is 168 px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics()));
    }

    /** Pantalla del actualizador: fondo del lobby + tablero de Metin2 con logo y estado. */
    private View pantalla() {
        // Children are stacked in the order they are added: background image, then the dark veil,
        // then the centred box on top.
        FrameLayout raiz = new FrameLayout(this);

        // Fondo de pantalla del lobby con algo de velo para leer mejor el tablero.
        try (InputStream in = getAssets().open("actualizador/bg.jpg")) {
            ImageView fondo = new ImageView(this);
            fondo.setImageDrawable(Drawable.createFromStream(in, "fondo"));
            fondo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            raiz.addView(fondo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (IOException ig) {
            raiz.setBackgroundColor(0xFF28080A);           // color oscuro si falta el fondo
        }
        View velo = new View(this);
        // An alpha of 0x66 (102 of 255) is a black layer at about 40% opacity.
        velo.setBackgroundColor(0x66000000);
        raiz.addView(velo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Tablero de Metin2 con logo, estado y barra.
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setGravity(Gravity.CENTER_HORIZONTAL);
        TableroMetin2 tablero = new TableroMetin2(this);
        // If the board drawable does not report itself ready, a mostly opaque dark colour is used
        // behind the box instead.
        if (tablero.listo()) {
            caja.setBackground(tablero);
        } else {
            caja.setBackgroundColor(0xD0100809);
        }
        caja.setPadding(dp(26), dp(18), dp(26), dp(16));

        ImageView logo = null;
        // Only a failure to open or read the asset falls back to the plain title text.
        try (InputStream in = getAssets().open("actualizador/logo.png")) {
            logo = new ImageView(this);
            logo.setImageDrawable(Drawable.createFromStream(in, "logo"));
            logo.setAdjustViewBounds(true);
            caja.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(84)));
        } catch (IOException lg) {
            caja.addView(texto("Lorrotra", 28, 0xFFEAD4A1, true));
        }
        caja.addView(texto("INSTALACIÓN Y ACTUALIZACIONES · ANDROID", 11, 0xFFD6AB61, true));

        // Initial text. It is later replaced by estado() callbacks and by the failure handlers.
        estado = texto("Preparando…", 16, 0xFFF3E6C8, true);
        estado.setPadding(0, dp(12), 0, dp(8));
        caja.addView(estado);

        // Receives the pct from estado(). Callers pass -1 while no percentage is known, 0 after a
        // failure and 100 when done.
        barra = new TableroMetin2.Barra(this);
        caja.addView(barra, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(20)));

        detalle = texto("", 12, 0xFFD8C79F, false);
        detalle.setPadding(0, dp(8), 0, 0);
        caja.addView(detalle);

        // Starts with the app version only. revisarApp appends the data version once the plan is
        // known.
        pie = texto("App " + versionApp(), 10, 0xFF9C8C69, false);
        pie.setPadding(0, dp(10), 0, 0);
        caja.addView(pie);

        // Uses the smaller of 560 dp and 86% of the screen width. On a 1080 px wide screen at
        // density 3, 560 dp is 1680 px and 86% is 928 px, so the box is 928 px wide.
        int ancho = Math.min(dp(560), (int) (getResources().getDisplayMetrics().widthPixels * 0.86f));
        raiz.addView(caja, new FrameLayout.LayoutParams(ancho, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        return raiz;
    }

    /**
     * Builds a centred label with a size in sp and a 1 px drop shadow so it stays readable over
     * the background. It is bold only when negrita is set.
     */
    private TextView texto(String mensaje, float sp, int color, boolean negrita) {
        TextView t = new TextView(this);
        t.setText(mensaje);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(3f, 0f, 1f, 0xFF000000);
        if (negrita) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return t;
    }

    /**
     * Queries the package manager on every call; nothing is cached.
     */
    private String versionApp() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // "?" ends up both in the footer and in the user agent, for example
            // "Lorrotra-Android/?".
            return "?";
        }
    }

    /**
     * The value falls back to 0 on failure. Then any manifest versionCode above 0 counts as newer,
     * and limpiarApps deletes only files numbered 0 or less, plus names it cannot parse.
     */
    private long codigoApp() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ //
    // Avisos del instalador (pueden venir desde cualquier hilo)
    // ------------------------------------------------------------------ //

    @Override
    public void estado(String t, String d, int pct) {
        // t and d are captured by the runnable and applied later on the main thread. A null d
        // shows as empty text. Nothing is painted once the activity has been destroyed.
        ui.post(new Runnable() {
            public void run() {
                if (cerrado) {
                    return;
                }
                estado.setText(t);
                detalle.setText(d == null ? "" : d);
                barra.poner(pct);
            }
        });
    }

    /**
     * Instalador polls this to decide whether to stop.
     */
    @Override
    public boolean cancelado() {
        // Solo se aborta si la actividad deja de existir.
        return cerrado;
    }

    /**
     * Each call opens the log in append mode, writes one timestamped line plus an optional stack
     * trace, and closes it, so no file handle stays open between calls.
     */
    @Override
    public void registrar(String linea, Exception e) {
        // Se anota en un registro dentro de la carpeta de la app.
        try {
            PrintWriter w = new PrintWriter(new FileOutputStream(new File(dir, "actualizador_log.txt"), true));
            try {
                w.println(new Date() + " " + linea);
                if (e != null) {
                    e.printStackTrace(w);
                }
            } finally {
                w.close();
            }
        } catch (Exception ignorada) {
            // el registro nunca debe tumbar el actualizador
        }
    }

    // ------------------------------------------------------------------ //
    // Flujo
    // ------------------------------------------------------------------ //

    private void iniciar() {
        // Both callers, onCreate and the retry button, run on the main thread. trabajando is only
        // cleared again by fallo(), also on the main thread.
        if (trabajando || cerrado) {
            return;
        }
        trabajando = true;
        // Reads the manifest off the main thread. Cancellation returns silently. Other errors go
        // to fallo(), except where a complete install allows entering anyway.
        new Thread(new Runnable() {
            public void run() {
                try {
                    estado("Conectando con Lorrotra…", "", -1);

                    String cuerpo;
                    try {
                        cuerpo = inst.leerManifiesto();
                    } catch (Instalador.Cancelado e) {
                        return;
                    } catch (Exception sinManifiesto) {
                        registrar("No se pudo leer el manifiesto de Android", sinManifiesto);
                        // Without a manifest, only a complete install lets the user in. Otherwise
                        // this IOException reaches fallo(), whose dialog shows its message.
                        if (!inst.instalacionCompleta()) {
                            throw new IOException("No se pudo conectar con el servidor de descargas de Lorrotra.");
                        }
                        // Sin conexión pero con el juego instalado: entrar como siempre.
                        estado("No se pudo buscar actualizaciones", "Entrando con los datos instalados…", 100);
                        // A pause of 1.8 s keeps the offline notice visible before the game
                        // activity replaces this one.
                        dormir(1800);
                        entrar();
                        return;
                    }
                    // Old APKs are cleaned on this worker thread, before planning, so the file
                    // deletions never run on the main thread.
                    limpiarApps();
                    // The plan is handed to the main thread because revisarDescarga may show a
                    // dialog.
                    final Instalador.Plan plan = inst.planificar(cuerpo);
                    ui.post(new Runnable() {
                        public void run() {
                            if (!cerrado) {
                                revisarDescarga(plan);
                            }
                        }
                    });
                } catch (Instalador.Cancelado e) {
                    // actividad cerrada
                } catch (Exception e) {
                    // Any non-cancel failure in this thread, including the no-manifest
                    // IOException, ends in the retry dialog.
                    fallo(e);
                }
            }
        }, "Lorrotra-actualizador").start();
    }

    /**
     * Si el manifiesto trae una versión nueva de la app, se baja su APK y se instala; si no, se
     * entra en el juego. Se ejecuta en el hilo principal.
     */
    private void revisarApp(final Instalador.Plan plan) {
        // Runs on the main thread after the data is complete, so the footer can now show both
        // versions.
        pie.setText("App " + versionApp() + "  ·  Datos " + plan.version);

        final JSONObject apk = plan.apk;
        String url = apk != null ? apk.optString("url", "") : "";
        // The app is left as it is when there is no apk object, when its versionCode is not above
        // the installed one, or when its URL fails urlValida. With 104 installed, a manifest
        // versionCode of 105 with an accepted https URL updates; 104 enters the game.
        if (apk == null || apk.optLong("versionCode", 0) <= codigoApp() || !urlValida(url)) {
            estado("¡Todo listo!", "Datos del juego " + plan.version, 100);
            entrar();
            return;
        }
        actualizarApp(plan, apk);
    }

    /** Baja la APK nueva en otro hilo y la manda instalar. */
    private void actualizarApp(final Instalador.Plan plan, final JSONObject apk) {
        // Read once and used both for the log line and to tell descargarApp which version to fetch
        // into dir/app.
        final long codigo = apk.optLong("versionCode", 0);
        new Thread(new Runnable() {
            public void run() {
                try {
                    registrar("Actualizando la app a " + apk.optString("version", "") + " (" + codigo + ")", null);
                    estado("Descargando la nueva versión de la app…", "", -1);
                    // The APK is stored under dir/app. Later runs of limpiarApps remove it once
                    // the installed versionCode has caught up.
                    File archivo = inst.descargarApp(apk, new File(dir, "app"), codigo);
                    // instalarApp runs on this worker thread, so its exceptions, including a
                    // rethrown session error, land in the catches below.
                    instalarApp(plan, apk, archivo);
                } catch (Instalador.Cancelado e) {
                    // actividad cerrada
                } catch (JSONException e) {
                    registrar("Datos de la app incompletos en el manifiesto", e);
                    falloApp(plan, apk, "El servidor no da los datos de la nueva versión.");
                } catch (Exception e) {
                    registrar("No se pudo descargar/instalar la app", e);
                    // Some exceptions carry no message, so toString() is used to keep the dialog
                    // from saying "null".
                    falloApp(plan, apk, e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        }, "Lorrotra-app").start();
    }

    /**
     * Instala la APK descargada con una sesión de PackageInstaller; el resultado llega al
     * receptor registrado en {@link #registrarReceptor}.
     */
    private void instalarApp(final Instalador.Plan plan, final JSONObject apk, File archivo) throws Exception {
        estado("Instalando la nueva versión de la app " + apk.optString("version", "") + "…",
                "Al terminar, Lorrotra se cierra: vuelve a abrirlo para jugar.", -1);
        // The receiver must exist before commit(), or the result broadcast could arrive with
        // nobody listening.
        registrarReceptor(plan, apk);

        PackageInstaller instalador = getPackageManager().getPackageInstaller();
        // MODE_FULL_INSTALL replaces the whole package. setAppPackageName limits the session to
        // this app's own package, and setSize gives the expected byte count.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        params.setSize(archivo.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        }
        // setRequireUserAction() solo existe desde Android 12: se llama por reflexión.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Tries the int overload with USER_ACTION_NOT_REQUIRED first, then a boolean
                // overload. If neither works, only a log line is written, and Android may still
                // ask the user, which the receiver handles as PENDING_USER_ACTION.
                PackageInstaller.SessionParams.class
                        .getMethod("setRequireUserAction", int.class).invoke(params,
                                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            } catch (Exception api) {
                try {
                    PackageInstaller.SessionParams.class
                            .getMethod("setRequireUserAction", boolean.class).invoke(params, false);
                } catch (Exception ignorada) {
                    registrar("setRequireUserAction no disponible", ignorada);
                }
            }
        }
        // The session id is reused below as the PendingIntent request code, so each session gets
        // its own PendingIntent.
        int id = instalador.createSession(params);
        PackageInstaller.Session sesion = instalador.openSession(id);
        try {
            // Opens one stream at offset 0, declaring the full file length.
            OutputStream salida = sesion.openWrite("Lorrotra.apk", 0, archivo.length());
            try {
                FileInputStream entrada = new FileInputStream(archivo);
                try {
                    // Copies the file in 256 KiB chunks until read() returns -1 at end of file.
                    byte[] datos = new byte[256 * 1024];
                    int n;
                    while ((n = entrada.read(datos)) != -1) {
                        salida.write(datos, 0, n);
                    }
                } finally {
                    entrada.close();
                }
                // fsync makes sure the written bytes are persisted in the session before the
                // stream is closed and the session is committed.
                sesion.fsync(salida);
            } finally {
                salida.close();
            }

            // El sistema rellena el resultado en el intent: debe ser mutable desde Android 12.
            int bandera = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                bandera |= PendingIntent.FLAG_MUTABLE;
            }
            // setPackage makes the result an explicit broadcast to this app only.
            Intent respuesta = new Intent(APP_INSTALADA).setPackage(getPackageName());
            PendingIntent destino = PendingIntent.getBroadcast(this, id, respuesta, bandera);
            // commit() returns at once. The outcome arrives later, asynchronously, at the
            // receiver.
            sesion.commit(destino.getIntentSender());
            registrar("APK enviada a Android para instalar (sesión " + id + ")", null);
        } catch (Exception e) {
            // A session that failed before or at commit() is abandoned, so its staged data does
            // not stay behind.
            sesion.abandon();
            // Rethrown so actualizarApp logs it and offers the retry dialog.
            throw e;
        } finally {
            // Runs on success and failure alike. After commit() the system keeps the session going
            // without this handle.
            sesion.close();
        }
    }

    /** Registra una sola vez (es una instancia por actividad) el aviso de instalación. */
    private void registrarReceptor(final Instalador.Plan plan, final JSONObject apk) {
        // Retries through actualizarApp reuse this first receiver, so its plan and apk stay those
        // captured at the first registration.
        if (receptor != null) {
            return;
        }
        receptor = new BroadcastReceiver() {
            public void onReceive(Context contexto, Intent intent) {
                // A missing status extra defaults to STATUS_FAILURE and ends in the generic
                // failure branch.
                int estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String mensaje = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                registrar("Instalación de la app: estado " + estado
                        + (mensaje != null ? " (" + mensaje + ")" : ""), null);
                // Android wants the user to confirm. Its confirmation activity is started and the
                // method returns to wait for a later broadcast. If the intent is missing or cannot
                // be started, the failure dialog is shown instead.
                if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirmar != null) {
                        estado("Confirma la actualización de Lorrotra",
                                "Pulsa \"Actualizar\" en el aviso de Android.", -1);
                        try {
                            startActivity(confirmar);
                            return;
                        } catch (Exception e) {
                            registrar("No se pudo pedir la confirmación", e);
                        }
                    }
                    falloApp(plan, apk, "Android no dejó confirmar la instalación.");
                } else if (estado == PackageInstaller.STATUS_SUCCESS) {
                    // Al reemplazar la APK la app se cierra: se avisa para volver a abrirla.
                    estado("¡App actualizada!", "Vuelve a abrir Lorrotra para jugar.", 100);
                } else if (estado == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    falloApp(plan, apk, "Se canceló la instalación.");
                } else {
                    falloApp(plan, apk, "Android no pudo instalarla"
                            + (mensaje != null ? ": " + mensaje : "."));
                }
            }
        };
        // Matches only the action that instalarApp puts in the result intent.
        IntentFilter filtro = new IntentFilter(APP_INSTALADA);
        // RECEIVER_NOT_EXPORTED exists from API 33. Before it, the signature permission declared in
        // the manifest does the same. Either way the receiver only takes this app's own broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The required permission is the action name plus "_PERMISO". A sender without it
            // cannot reach this receiver.
            registerReceiver(receptor, filtro, APP_INSTALADA + "_PERMISO", null);
        }
    }

    /**
     * La app nueva no se pudo instalar. Se ofrece reintentar o bajarla desde la web; si la
     * actualización no es obligatoria, también seguir jugando con esta versión.
     */
    private void falloApp(final Instalador.Plan plan, final JSONObject apk, final String motivo) {
        // Decides the dialog's third button. A missing flag means the update is optional, so
        // "Jugar así" is offered.
        final boolean obligatoria = apk.optBoolean("obligatoria", false);
        final String url = apk.optString("url", "");
        ui.post(new Runnable() {
            public void run() {
                if (cerrado) {
                    return;
                }
                estado.setText("No se pudo actualizar la app");
                detalle.setText("");
                barra.poner(0);
                // Reintentar starts a new APK download thread, Desde la web opens the URL and
                // closes, and the negative button either closes or enters the game.
                // setCancelable(false) forces one of these choices.
                AlertDialog.Builder b = dialogo()
                        .setTitle("Nueva versión de la app")
                        .setMessage("Hay una versión nueva de Lorrotra para Android (" + apk.optString("version", "")
                                + ") y no se pudo instalar." + "\n\n" + motivo
                                + (obligatoria ? "" : "\n\nPuedes seguir jugando con esta versión de momento."))
                        .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                actualizarApp(plan, apk);
                            }
                        })
                        .setNeutralButton("Desde la web", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                try {
                                    // The URL comes from the same apk object that passed urlValida
                                    // in revisarApp. The activity finishes whether or not a viewer
                                    // could be opened.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                } catch (Exception ex) {
                                    registrar("No se pudo abrir la descarga de la APK", ex);
                                }
                                finish();
                            }
                        });
                if (obligatoria) {
                    b.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            finish();
                        }
                    });
                } else {
                    b.setNegativeButton("Jugar así", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // Enters the game with the installed version. This button only exists
                            // when the update is not obligatory.
                            entrar();
                        }
                    });
                }
                b.setCancelable(false);
                mostrar(b.create());
            }
        });
    }

    /** Borra las APK viejas ya instaladas y los restos que no se reconocen. */
    private void limpiarApps() {
        // A missing folder makes listFiles() return null, and nothing is done.
        File carpeta = new File(dir, "app");
        File[] entradas = carpeta.listFiles();
        if (entradas == null) {
            return;
        }
        long ahora = codigoApp();
        for (File e : entradas) {
            // The name is reduced to a bare number: "Lorrotra-105.apk.part" and "Lorrotra-105.apk"
            // both become "105".
            String numero = e.getName().replace("Lorrotra-", "").replace(".apk.part", "").replace(".apk", "");
            try {
                // With 105 installed: "Lorrotra-104.apk" is deleted, "Lorrotra-106.apk.part" is
                // kept, and "notas.txt" fails to parse and is deleted. The result of delete() is
                // not checked.
                if (Long.parseLong(numero) <= ahora) {
                    e.delete();
                }
            } catch (Exception borrable) {
                e.delete(); // nombre no reconocido: fuera
            }
        }
    }

    private boolean urlValida(String url) {
        // Solo se acepta HTTPS desde el dominio propio.
        try {
            // A malformed URL throws and counts as invalid.
            URL u = new URL(url);
            if (!"https".equals(u.getProtocol())) {
                return false;
            }
            // The host must equal one of the two names exactly, ignoring case. Any other subdomain
            // or host is rejected.
            return "lorrotra.com".equalsIgnoreCase(u.getHost())
                    || "www.lorrotra.com".equalsIgnoreCase(u.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on the main thread because it may show a confirmation dialog.
     */
    private void revisarDescarga(final Instalador.Plan plan) {
        // With nothing to download, it goes straight to the app-version check.
        if (plan.pendientes.isEmpty()) {
            registrar("Datos de Android al día: " + plan.version, null);
            revisarApp(plan);
            return;
        }
        boolean medido = false;
        // A missing ConnectivityManager or an exception while asking is treated as unmetered, so
        // the download starts without asking.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                medido = cm.isActiveNetworkMetered();
            } catch (Exception ignorar) {
                medido = false;
            }
        }
        String tam = Instalador.tam(plan.bytesPendientes);
        // The threshold is 50 MiB, 52,428,800 bytes. 60 MiB on mobile data asks first, while 60
        // MiB on Wi-Fi or 40 MiB on mobile data downloads straight away.
        if (medido && plan.bytesPendientes >= AVISO_DATOS_MOVILES) {
            mostrar(dialogo()
                    .setTitle(plan.primeraInstalacion ? "Instalar el juego" : "Actualización")
                    .setMessage((plan.primeraInstalacion
                            ? "Para jugar hay que descargar los datos del juego (" : "Hay que descargar una actualización (")
                            + tam + ").\n\nEstás usando datos móviles. Te recomendamos conectarte a una Wi-Fi.")
                    .setPositiveButton("Descargar ahora", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            descargar(plan);
                        }
                    })
                    .setNegativeButton("Esperar a la Wi-Fi", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // Closes the activity without downloading; nothing is scheduled to
                            // resume later.
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create());
            return;
        }
        descargar(plan);
    }

    private void descargar(final Instalador.Plan plan) {
        // The download runs on its own thread, because revisarDescarga and the dialog callback
        // call this on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Cerrojo: dos actualizadores no descargan a la vez.
                    RandomAccessFile cerrojo = new RandomAccessFile(new File(dir, "actualizador.lock"), "rw");
                    try {
                        FileLock candado = cerrojo.getChannel().tryLock();
                        if (candado == null) {
                            throw new IOException("Ya hay otra descarga en curso.");
                        }
                        try {
                            registrar("Descargando " + plan.pendientes.size() + " archivos ("
                                    + Instalador.tam(plan.bytesPendientes) + ") de " + plan.version, null);
                            inst.descargar(plan);
                        } finally {
                            // Released in finally so a failed or cancelled download never leaves
                            // the lock held, then the file is closed.
                            candado.release();
                        }
                    } finally {
                        cerrojo.close();
                    }
                    // Checked again after downloading, so a download that returns without
                    // completing the install still reports a failure.
                    if (!inst.instalacionCompleta()) {
                        throw new IOException("Faltan paquetes del juego después de instalar. Vuelve a intentarlo.");
                    }
                    registrar("Datos de Android instalados: " + plan.version, null);
                    // revisarApp must run on the main thread, and only if the activity is still
                    // alive.
                    ui.post(new Runnable() {
                        public void run() {
                            if (!cerrado) {
                                revisarApp(plan);
                            }
                        }
                    });
                } catch (Instalador.Cancelado e) {
                    // cerrado
                } catch (Exception e) {
                    fallo(e);
                }
            }
        }, "Lorrotra-descarga").start();
    }

    /**
     * Logs from the calling thread. The dialog work, including clearing trabajando, is posted to
     * the main thread.
     */
    private void fallo(final Exception e) {
        registrar("No se pudo actualizar", e);
        ui.post(new Runnable() {
            public void run() {
                // Cleared before the cerrado check so iniciar() can run again from the retry
                // button.
                trabajando = false;
                if (cerrado) {
                    return;
                }
                estado.setText("No se pudo completar la descarga");
                barra.poner(0);
                // The exception's own message is shown to the user, followed by a fixed hint.
                mostrar(dialogo()
                        .setTitle("Lorrotra")
                        .setMessage(e.getMessage() + "\n\nComprueba la conexión y vuelve a intentarlo. "
                                + "Lo que ya se haya descargado no se pierde.")
                        .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // Restarts the whole flow from reading the manifest.
                                iniciar();
                            }
                        })
                        .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .create());
            }
        });
    }

    /**
     * Posted so it can be called from worker threads. finish() removes this screen from the back
     * stack, so Back does not return to it.
     */
    private void entrar() {
        ui.post(new Runnable() {
            public void run() {
                if (cerrado) {
                    return;
                }
                startActivity(new Intent(ActualizadorActivity.this, Dcricea2Activity.class));
                finish();
            }
        });
    }

    private AlertDialog.Builder dialogo() {
        // Wraps the activity in the platform Holo dialog theme so the dialogs use that style
        // regardless of the activity theme.
        return new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
    }

    /** Muestra un cuadro y lo viste con el oro de Metin2. */
    private void mostrar(AlertDialog d) {
        // Showing a dialog on a finishing activity can leak its window or fail, so the dialog is
        // dropped.
        if (cerrado || isFinishing()) {
            return;   // se cierra la app: sin cuadros huérfanos por encima
        }
        d.show();
        // Styled only after show(), because an AlertDialog creates its views when it is first
        // shown.
        TableroMetin2.vestir(d, this);
    }

    /**
     * If interrupted, the interrupt flag is restored and the method returns early instead of
     * swallowing it.
     */
    private static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        // Set first, so posted runnables stop painting and cancelado() lets Instalador stop before
        // the receiver goes away.
        cerrado = true;
        if (receptor != null) {
            try {
                unregisterReceiver(receptor);
            } catch (Exception ignorar) {
            }
            // Cleared so a later registrarReceptor call would register again. Errors from
            // unregistering are ignored.
            receptor = null;
        }
        super.onDestroy();
    }
}
