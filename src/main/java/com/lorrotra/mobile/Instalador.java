/*
 * Downloads the game data and the next app package from an update server, checks each file's
 * SHA-256, and installs the data under pack/ inside dir. The caller first gets the manifest with
 * leerManifiesto and passes it to planificar. planificar lists the files that are missing or
 * differ, and descargar fetches them into temporary files, then renames them all into place. A
 * JSON state file records each verified file's size, modification time and hash, so later runs can
 * skip re-reading unchanged files. Progress, cancellation and error logging all go through the
 * Avisos callback given at construction.
 */
package com.lorrotra.mobile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Descarga e instala los datos del juego según el manifiesto del servidor de actualizaciones.
 *
 * Cada archivo se comprueba con su SHA-256 antes de quedar instalado, y todas las rutas se
 * resuelven dentro de pack/ para que ningún manifiesto pueda escribir fuera de la carpeta
 * del juego.
 *
 * Estructura dentro de dir:
 *   pack/                      datos del juego
 *   actualizador_estado.json   caché de hashes para no re-trabajar archivos ya buenos
 */
final class Instalador {

    /**
     * Callback to the caller: estado reports progress (-1 is passed during retry waits), cancelado
     * is polled inside every read loop, and registrar receives errors that are retried or ignored.
     */
    interface Avisos {
        void estado(String mensaje, String detalle, int porciento);
        boolean cancelado();
        void registrar(String contexto, Exception error);
    }

    /**
     * Extends IOException, so every retry loop must catch it before IOException and rethrow it;
     * otherwise a cancel would count as one more failed attempt.
     */
    static final class Cancelado extends IOException {
        Cancelado() { super("Actualización cancelada"); }
    }

    static final class Plan {
        final ArrayList<Archivo> todos = new ArrayList<>();
        final ArrayList<Archivo> pendientes = new ArrayList<>();
        String version = "";
        JSONObject apk;
        boolean primeraInstalacion;
        /**
         * bytesTotales is the sum of pending sizes and drives the percentage; bytesPendientes
         * subtracts reusable partial downloads and is only used for the free-space check.
         */
        long bytesTotales;
        long bytesPendientes;
        /** Si no es null, reemplaza el texto automático del avisador de progreso. */
        String titulo;
    }

    static final class Archivo {
        String nombre;        // pack/...
        long size;
        String hash;
        File destino;         // dir/pack/...
        File temporal;        // destino + ".android-part" (".part" para la app)
        URL url;
        /**
         * Bytes of this file counted so far; Progreso adds these across the plan to compute
         * overall progress.
         */
        long bajado;
    }

    /** Dirección del manifiesto de actualizaciones. */
    static final String MANIFIESTO = "https://lorrotra.com/android/manifest.json";

    final File dir;
    final Avisos av;
    private final File estadoArchivo;
    /**
     * Loaded lazily by cargarCache and then kept for the life of the instance; holds "archivos"
     * (name to s/t/h entries) and "version".
     */
    private JSONObject cache;

    // Ajustes editables
    String manifiesto = MANIFIESTO;
    /**
     * When true, conectar refuses any URL that is not HTTPS to one of the two accepted host names
     * on the default port without user info.
     */
    boolean soloDcricea = true;
    String agente = "Lorrotra-Android";
    /**
     * Base delay in ms; the wait grows linearly with the attempt number.
     */
    long esperaReintento = 2000;

    Instalador(File dir, Avisos av) {
        this.dir = dir;
        this.av = av;
        this.estadoArchivo = new File(dir, "actualizador_estado.json");
    }

    // ==================================================================== Red

    HttpURLConnection conectar(URL url, long desde) throws IOException {
        // The check applies both to the manifest address and to every file URL built from the
        // manifest's baseUrl. An explicit port other than 443 is rejected, and -1 means no port
        // was given.
        if (soloDcricea && (!"https".equals(url.getProtocol())
                || (!"lorrotra.com".equalsIgnoreCase(url.getHost())
                && !"www.lorrotra.com".equalsIgnoreCase(url.getHost()))
                || url.getPort() != -1 && url.getPort() != 443
                || url.getUserInfo() != null)) {
            throw new IOException("Dirección de actualización no válida");
        }
        HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
        conexion.setConnectTimeout(20_000);
        conexion.setReadTimeout(30_000);
        // Redirects are not followed, so a 3xx reply fails the status check below instead of
        // leading to a host that was never checked.
        conexion.setInstanceFollowRedirects(false);
        conexion.setUseCaches(false);
        conexion.setRequestProperty("User-Agent", agente);
        conexion.setRequestProperty("Cache-Control", "no-cache");
        // Asking for identity encoding makes the received bytes match the manifest size and keeps
        // Range offsets in raw file bytes.
        conexion.setRequestProperty("Accept-Encoding", "identity");
        if (desde > 0) conexion.setRequestProperty("Range", "bytes=" + desde + "-");
        int codigo = conexion.getResponseCode();
        // 206 is accepted only for resumed requests. A 200 to a Range request is also accepted,
        // and descargarUno then restarts that file from zero.
        if (codigo != HttpURLConnection.HTTP_OK && !(desde > 0 && codigo == HttpURLConnection.HTTP_PARTIAL)) {
            conexion.disconnect();
            throw new IOException("El servidor de actualizaciones responde " + codigo);
        }
        return conexion;
    }

    String leerManifiesto() throws IOException {
        // The timestamp query parameter makes each manifest request a distinct URL, so no
        // intermediate cache can return an older copy.
        URL url = new URL(manifiesto + "?t=" + System.currentTimeMillis());
        HttpURLConnection conexion = conectar(url, 0);
        try {
            InputStream in = conexion.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (av.cancelado()) throw new Cancelado();
                    // The limit is checked before writing, so the buffer never grows past 2 MiB
                    // (2,097,152 bytes).
                    if (out.size() + n > 2 * 1024 * 1024)
                        throw new IOException("Lista de actualización demasiado grande");
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            conexion.disconnect();
        }
    }

    // ======================================================== Planificar

    /** Calcula qué archivos del manifiesto faltan o no coinciden con lo instalado. */
    Plan planificar(String json) throws Exception {
        JSONObject doc = new JSONObject(json);
        Plan plan = new Plan();
        plan.version = doc.optString("version", "");
        plan.apk = doc.optJSONObject("apk");

        // getString and getJSONArray throw if baseUrl or files is absent, so a manifest without
        // them fails planning.
        URL base = new URL(doc.getString("baseUrl"));
        JSONArray files = doc.getJSONArray("files");
        cargarCache();
        // Whether pack/Index existed before this run only decides which title Progreso shows.
        plan.primeraInstalacion = !new File(dir, "pack/Index").isFile();

        HashSet<String> destinos = new HashSet<>();
        boolean indice = false;
        for (int i = 0; i < files.length(); i++) {
            Archivo a = archivo(files.getJSONObject(i), base);
            if (a == null) continue;
            // Duplicates are compared by canonical destination path, so two spellings that resolve
            // to the same file are also rejected.
            if (!destinos.add(a.destino.getPath())) throw new IOException("Archivo repetido en la actualización");
            if (a.nombre.equals("pack/Index")) indice = true;
            plan.todos.add(a);
        }
        // The manifest must list pack/Index; instalacionCompleta later relies on that file to know
        // which files the game needs.
        if (plan.todos.isEmpty() || !indice)
            throw new IOException("El servidor no ofrece la instalación de Android");

        long totalPack = 0;
        for (Archivo a : plan.todos) totalPack += a.size;

        long hechos = 0;
        for (Archivo a : plan.todos) {
            if (av.cancelado()) throw new Cancelado();
            if (!correcto(a, hechos, totalPack)) {
                plan.pendientes.add(a);
                plan.bytesTotales += a.size;
                // A partial file no larger than the expected size is reused. For example, size 10
                // MB with a 4 MB .android-part leaves 6 MB pending. A larger partial counts as
                // nothing because descargarUno deletes it.
                long parte = a.temporal.isFile() && a.temporal.length() <= a.size
                        ? a.temporal.length() : 0;
                plan.bytesPendientes += a.size - parte;
            }
            hechos += a.size;
        }
        // Saves the hashes that correcto learned and drops entries for files that no longer exist,
        // even when nothing is pending.
        guardarCache();
        return plan;
    }

    private Archivo archivo(JSONObject meta, URL base) throws Exception {
        String nombre = meta.getString("path");
        // Entries outside pack/ return null and are skipped silently rather than failing the whole
        // manifest.
        if (!nombre.startsWith("pack/")) return null; // ignorar cualquier otra raíz
        if (nombre.contains("\\") || nombre.contains(":") || nombre.contains("?")
                || nombre.contains("#") || nombre.contains("%"))
            throw new IOException("Ruta no válida: " + nombre);
        // The -1 limit keeps trailing empty segments, so "pack/a/" and "pack//a" are rejected
        // along with "." and ".." segments.
        for (String parte : nombre.split("/", -1)) {
            if (parte.isEmpty() || parte.equals(".") || parte.equals(".."))
                throw new IOException("Ruta no válida: " + nombre);
        }

        Archivo a = new Archivo();
        a.nombre = nombre;
        a.size = meta.getLong("size");
        a.hash = meta.getString("sha256").toLowerCase(Locale.US);
        if (a.size < 0 || !a.hash.matches("[0-9a-f]{64}"))
            throw new IOException("Datos de actualización no válidos: " + nombre);

        // Both paths are canonicalised, so symbolic links and any remaining relative parts are
        // resolved before the containment test.
        File juego = new File(dir, "pack").getCanonicalFile();
        a.destino = new File(dir, nombre).getCanonicalFile();
        // The separator is appended so that a sibling such as dir/packx/... cannot pass as being
        // inside dir/pack.
        if (!a.destino.getPath().startsWith(juego.getPath() + File.separator))
            throw new IOException("Ruta fuera del juego: " + nombre);
        a.temporal = new File(a.destino.getPath() + ".android-part");
        // The name is resolved relative to baseUrl under normal URL rules, so a base ending in
        // /v1/ gives /v1/pack/Index. Without a trailing slash, the base's last segment is
        // replaced.
        a.url = new URL(base, nombre);
        return a;
    }

    private boolean correcto(Archivo a, long hechos, long total) throws Exception {
        // A missing file or a wrong length fails at once without any hashing.
        if (!a.destino.isFile() || a.destino.length() != a.size) return false;
        JSONObject archivos = cache.getJSONObject("archivos");
        JSONObject conocido = archivos.optJSONObject(a.nombre);
        // Fast path: if size, modification time and hash all match the cached entry, the file is
        // trusted without reading it. Any change to the file's timestamp forces a full SHA-256.
        if (conocido != null && conocido.optLong("s", -1) == a.size
                && conocido.optLong("t", -1) == a.destino.lastModified()
                && a.hash.equals(conocido.optString("h", "")))
            return true; // se saltea la lectura del archivo
        // Percentage of manifest bytes already examined. For example, 300 MB checked out of 1200
        // MB shows 25.
        int porciento = total > 0 ? (int) (hechos * 100 / total) : 0;
        av.estado("Comprobando los datos del juego…", a.nombre.substring(5), porciento);
        if (sha(a.destino).equals(a.hash)) {
            recordar(a);
            return true;
        }
        // The stale entry is removed so the cache never vouches for a file that failed its hash.
        archivos.remove(a.nombre); // se volverá a bajar
        return false;
    }

    // ================================================== Descarga e instalación

    void descargar(Plan plan) throws Exception {
        long libre = dir.getUsableSpace();
        // Requires the pending bytes plus a 50 MiB margin. For example, 200 MiB pending needs 250
        // MiB usable.
        long holgura = plan.bytesPendientes + 50L * 1024 * 1024;
        if (libre < holgura)
            throw new IOException("Necesitas " + tam(holgura) + " libres en el teléfono para descargar el juego.");

        Progreso progreso = new Progreso(plan);
        int n = 0;
        for (Archivo a : plan.pendientes) {
            n++;
            int intento = 0;
            // Each file gets up to four attempts. After failures 1, 2 and 3 it waits 2, 4 and 6
            // seconds (with the default delay). The fourth failure is rethrown.
            while (true) {
                try {
                    descargarUno(a, progreso);
                    break;
                } catch (Cancelado e) {
                    throw e;
                } catch (IOException e) {
                    intento++;
                    av.registrar("Fallo al descargar " + a.nombre + " (intento " + intento + ")", e);
                    if (intento >= 4) throw e;
                    // The wait is polled in 200 ms sleeps so a cancel is noticed within about that
                    // time instead of after the whole delay.
                    long hasta = System.currentTimeMillis() + esperaReintento * intento;
                    while (System.currentTimeMillis() < hasta) {
                        if (av.cancelado()) throw new Cancelado();
                        av.estado("Se cortó la conexión. Reintentando…",
                                "Archivo " + n + " de " + plan.pendientes.size(), -1);
                        dormir(200);
                    }
                }
            }
        }

        // Nothing under pack/ is replaced until every pending file has been downloaded and
        // verified into its temporary file.
        av.estado("Instalando los datos del juego…", "", 100);
        for (Archivo a : plan.pendientes) {
            if (av.cancelado()) throw new Cancelado();
            // If rename cannot overwrite an existing destination, the old file is deleted and the
            // rename is tried once more.
            if (!a.temporal.renameTo(a.destino)) {
                if (!a.destino.delete() || !a.temporal.renameTo(a.destino))
                    throw new IOException("No se pudo instalar " + a.nombre);
            }
            // recordar runs after the rename, so the cached modification time is the installed
            // file's own and the next correcto can take the fast path.
            recordar(a);
        }
        // The installed version is stored only after every pending file is in place.
        cache.put("version", plan.version);
        guardarCache();
    }

    private void descargarUno(Archivo a, Progreso progreso) throws Exception {
        File carpeta = a.destino.getParentFile();
        if (!carpeta.isDirectory() && !carpeta.mkdirs())
            throw new IOException("No se puede crear la carpeta de " + a.nombre);

        // An existing partial is resumed. One longer than the expected size cannot be a prefix of
        // the file, so it is discarded.
        long hechos = a.temporal.isFile() ? a.temporal.length() : 0;
        if (hechos > a.size) { borrar(a.temporal); hechos = 0; }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The partial file is re-read into the digest so that hashing can continue across the
        // resumed bytes without reading them again later.
        if (hechos > 0) {
            InputStream in = new FileInputStream(a.temporal);
            try {
                byte[] buffer = new byte[256 * 1024];
                long leido = 0;
                while (leido < hechos) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, hechos - leido));
                    if (n == -1) break;
                    if (av.cancelado()) throw new Cancelado();
                    digest.update(buffer, 0, n);
                    leido += n;
                }
                if (leido != hechos) throw new IOException("No se pudo leer la descarga a medias de " + a.nombre);
            } finally {
                in.close();
            }
            // A partial that is already complete is verified without contacting the server. If it
            // fails the hash, it is deleted and the download starts over.
            if (hechos == a.size) {
                if (hex(digest.digest()).equals(a.hash)) {
                    a.bajado = a.size;
                    progreso.avisar(a, true);
                    return;
                }
                borrar(a.temporal);
                digest.reset();
                hechos = 0;
            }
        }

        a.bajado = hechos;
        // Forced so the display updates immediately with the bytes already on disk, ignoring the
        // 250 ms throttle.
        progreso.avisar(a, true);
        HttpURLConnection conexion = conectar(a.url, hechos);
        try {
            // Appending is allowed only when the server answered 206 to a Range request, and its
            // Content-Range must start at exactly the requested offset, e.g. "bytes 4096-".
            boolean continuar = hechos > 0 && conexion.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (continuar) {
                String rango = conexion.getHeaderField("Content-Range");
                if (rango == null || !rango.trim().startsWith("bytes " + hechos + "-"))
                    throw new IOException("Respuesta parcial no válida para " + a.nombre);
            } else if (hechos > 0) {
                digest.reset();
                hechos = 0;
                a.bajado = 0;
            }

            InputStream in = conexion.getInputStream();
            // The append flag is true only when resuming; otherwise the temporary file is
            // truncated.
            FileOutputStream out = new FileOutputStream(a.temporal, continuar);
            try {
                byte[] buffer = new byte[256 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (av.cancelado()) throw new Cancelado();
                    hechos += n;
                    // Receiving more bytes than the manifest size aborts the download and deletes
                    // the partial, so the next attempt starts clean.
                    if (hechos > a.size) {
                        out.close();
                        borrar(a.temporal);
                        a.bajado = 0;
                        throw new IOException("Tamaño incorrecto: " + a.nombre);
                    }
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                    a.bajado = hechos;
                    progreso.avisar(a, false);
                }
                // Flushes the data to storage before the temporary file can be renamed into place.
                out.getFD().sync();
            } finally {
                try { out.close(); } catch (IOException ignorable) {}
                in.close();
            }
            // A short body leaves the partial on disk so the next attempt can resume it with a
            // Range request.
            if (hechos != a.size) throw new IOException("Descarga incompleta: " + a.nombre);
            // A full-length file with the wrong hash cannot be resumed, so it is deleted before
            // the attempt fails.
            if (!hex(digest.digest()).equals(a.hash)) {
                borrar(a.temporal);
                a.bajado = 0;
                throw new IOException("La descarga no pasó la verificación: " + a.nombre);
            }
        } finally {
            conexion.disconnect();
        }
    }

    /** Descarga el APK de la siguiente versión. */
    File descargarApp(JSONObject info, File carpeta, long versionCode) throws Exception {
        // The "app/" name only appears in messages and progress, and the file is written to
        // carpeta. The versionCode must be positive and the size non-zero.
        Archivo a = new Archivo();
        a.nombre = "app/Lorrotra-" + versionCode + ".apk";
        a.size = info.getLong("size");
        a.hash = info.getString("sha256").toLowerCase(Locale.US);
        if (versionCode <= 0 || a.size <= 0 || !a.hash.matches("[0-9a-f]{64}"))
            throw new IOException("Datos de la nueva versión no válidos");
        if (!carpeta.isDirectory() && !carpeta.mkdirs())
            throw new IOException("No se puede crear la carpeta de la app");
        a.destino = new File(carpeta, "Lorrotra-" + versionCode + ".apk");
        a.temporal = new File(a.destino.getPath() + ".part");
        a.url = new URL(info.getString("url"));

        // A copy already downloaded and verified is returned without any network access; any other
        // file at that path is deleted.
        if (a.destino.isFile() && a.destino.length() == a.size && sha(a.destino).equals(a.hash))
            return a.destino;
        borrar(a.destino);

        // The margin here is 10 MiB over the package size.
        long holgura = a.size + 10L * 1024 * 1024;
        if (carpeta.getUsableSpace() < holgura)
            throw new IOException("Necesitas " + tam(holgura) + " libres en el teléfono para actualizar la app.");
        // A one-file plan with a fixed title lets Progreso and descargarUno be reused;
        // bytesPendientes is left at zero because only bytesTotales feeds the display.
        Plan plan = new Plan();
        plan.titulo = "Descargando la nueva versión de la app…";
        plan.pendientes.add(a);
        plan.bytesTotales = a.size;
        Progreso progreso = new Progreso(plan);
        int intento = 0;
        while (true) {
            try {
                descargarUno(a, progreso);
                break;
            } catch (Cancelado e) {
                throw e;
            } catch (IOException e) {
                intento++;
                av.registrar("Fallo al descargar la app (intento " + intento + ")", e);
                if (intento >= 4) throw e;
                long hasta = System.currentTimeMillis() + esperaReintento * intento;
                while (System.currentTimeMillis() < hasta) {
                    if (av.cancelado()) throw new Cancelado();
                    av.estado("Se cortó la conexión. Reintentando…", "", -1);
                    dormir(200);
                }
            }
        }
        if (!a.temporal.renameTo(a.destino)) {
            borrar(a.destino);
            if (!a.temporal.renameTo(a.destino))
                throw new IOException("No se pudo guardar la app descargada");
        }
        return a.destino;
    }

    /**
     * ¿Están todos los archivos que pide Index? Solo comprueba que existan.
     */
    boolean instalacionCompleta() {
        File juego = new File(dir, "pack");
        File indice = new File(juego, "Index");
        if (!indice.isFile()) return false;
        try {
            BufferedReader in = new BufferedReader(new FileReader(indice));
            try {
                String línea;
                int pedidos = 0;
                while ((línea = in.readLine()) != null) {
                    línea = línea.trim();
                    if (línea.isEmpty()) continue;
                    // Index entries must be plain names directly inside pack/. A separator or a
                    // leading dot makes the installation count as incomplete.
                    if (línea.contains("/") || línea.contains("\\") || línea.startsWith("."))
                        return false;
                    // Only existence is checked here, not size or hash.
                    if (!new File(juego, línea).isFile()) return false;
                    pedidos++;
                }
                // An Index with no non-blank lines counts as incomplete.
                return pedidos > 0;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    String versionInstalada() {
        try {
            cargarCache();
            return cache.optString("version", "");
        } catch (Exception e) {
            return "";
        }
    }

    // ================================================================ Caché

    private void cargarCache() {
        // Once loaded, the cache is never re-read from disk, so later changes to the state file by
        // others are not seen.
        if (cache != null) return;
        try {
            // At most the first 1 MiB of the state file is read.
            byte[] datos = new byte[(int) Math.min(estadoArchivo.length(), 1024 * 1024)];
            DataInputStream in = new DataInputStream(new FileInputStream(estadoArchivo));
            try {
                in.readFully(datos);
            } finally {
                in.close();
            }
            cache = new JSONObject(new String(datos, "UTF-8"));
            // A missing or unreadable state file, or one that does not parse, leads to an empty
            // cache with an empty "archivos" object.
            if (cache.optJSONObject("archivos") == null) cache.put("archivos", new JSONObject());
        } catch (Exception e) {
            try {
                cache = new JSONObject();
                cache.put("archivos", new JSONObject());
            } catch (Exception ignorable) {}
        }
    }

    /**
     * Records size, modification time and hash. correcto's fast path requires all three to match
     * exactly.
     */
    private void recordar(Archivo a) throws Exception {
        JSONObject datos = new JSONObject();
        datos.put("s", a.size);
        datos.put("t", a.destino.lastModified());
        datos.put("h", a.hash);
        cache.getJSONObject("archivos").put(a.nombre, datos);
    }

    private void guardarCache() {
        try {
            JSONObject archivos = cache.getJSONObject("archivos");
            ArrayList<String> sobran = new ArrayList<>();
            // Entries whose file is no longer present under dir are collected first and removed
            // afterwards, so the key iterator is not changed while in use.
            for (Iterator<String> it = archivos.keys(); it.hasNext();) {
                String clave = it.next();
                if (!new File(dir, clave).isFile()) sobran.add(clave);
            }
            for (String clave : sobran) archivos.remove(clave);

            // Writing to a synced temporary file and renaming it keeps the previous state file
            // intact if writing fails partway.
            File tmp = new File(estadoArchivo.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(cache.toString().getBytes("UTF-8"));
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!tmp.renameTo(estadoArchivo)) {
                estadoArchivo.delete();
                tmp.renameTo(estadoArchivo);
            }
        } catch (Exception e) {
            // Errors are only logged. Losing the state file costs a full re-hash on the next run,
            // not a re-download.
            av.registrar("No se pudo guardar el estado del actualizador", e);
        }
    }

    static String hex(byte[] hash) {
        StringBuilder texto = new StringBuilder();
        // Masking with 0xff stops negative bytes from sign-extending. Each byte gives two
        // lowercase digits, so a 32-byte SHA-256 becomes the 64 characters the manifest check
        // expects.
        for (byte b : hash) texto.append(String.format(Locale.US, "%02x", b & 0xff));
        return texto.toString();
    }

    String sha(File archivo) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(archivo);
        try {
            byte[] buffer = new byte[256 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (av.cancelado()) throw new Cancelado();
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return hex(digest.digest());
    }

    /**
     * Uses powers of 1024 and the Spanish locale's decimal comma. For example, 1,572,864 bytes
     * gives "1,5 MB" and 2048 gives "2 KB".
     */
    static String tam(long bytes) {
        Locale es = new Locale("es", "ES");
        if (bytes >= 1024L * 1024 * 1024)
            return String.format(es, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
        if (bytes >= 1024L * 1024)
            return String.format(es, "%.1f MB", bytes / (1024.0 * 1024));
        if (bytes >= 1024)
            return String.format(es, "%.0f KB", bytes / 1024.0);
        return bytes + " B";
    }

    private static void borrar(File archivo) {
        // If deletion fails, the file is only scheduled for deletion when the JVM exits.
        if (archivo.exists() && !archivo.delete()) archivo.deleteOnExit();
    }

    private static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    // ============================================================== Avisador

    private final class Progreso {
        final Plan plan;
        long ultimo;
        long inicioSesion = -1, marcaT, marcaB;
        double velocidad;

        Progreso(Plan plan) {
            this.plan = plan;
        }

        void avisar(Archivo actual, boolean forzar) {
            long ahora = System.currentTimeMillis();
            // Non-forced updates are throttled to one every 250 ms.
            if (!forzar && ahora - ultimo < 250) return;
            ultimo = ahora;

            long hechos = 0;
            for (Archivo a : plan.pendientes) hechos += Math.min(a.bajado, a.size);

            // The first call sets the first speed sample from the bytes already present, so
            // resumed bytes are not counted as new download speed.
            if (inicioSesion < 0) { inicioSesion = hechos; marcaT = ahora; marcaB = hechos; }
            if (ahora - marcaT >= 1000) {
                double instantanea = (hechos - marcaB) * 1000.0 / (ahora - marcaT);
                // Speed is a moving average updated at most once per second. For example, 100 KB/s
                // and a new 200 KB/s sample give 0.7·100 + 0.3·200 = 130 KB/s.
                velocidad = velocidad <= 0 ? instantanea : velocidad * 0.7 + instantanea * 0.3;
                marcaT = ahora; marcaB = hechos;
            }

            // Capped at 100. An empty plan shows 100.
            int porciento = plan.bytesTotales > 0
                    ? (int) Math.min(100, hechos * 100 / plan.bytesTotales) : 100;
            StringBuilder detalle = new StringBuilder();
            detalle.append(tam(hechos)).append(" de ").append(tam(plan.bytesTotales));
            if (velocidad > 1024) {
                detalle.append("  ·  ").append(tam((long) velocidad)).append("/s  ·  quedan ");
                // Remaining seconds come from the bytes left divided by the smoothed speed. For
                // example, 3725 s is shown as "1 h 2 min" and 125 s as "2 min".
                long restante = (long) ((plan.bytesTotales - hechos) / velocidad);
                String t = restante >= 3600 ? (restante / 3600 + " h " + (restante % 3600) / 60 + " min")
                        : restante >= 60 ? (restante / 60 + " min") : (restante + " s");
                detalle.append(t);
            }
            String estado = plan.titulo != null ? plan.titulo
                    : plan.primeraInstalacion ? "Descargando el juego por primera vez…"
                    : "Descargando actualización " + plan.version + "…";
            av.estado(estado, detalle.toString(), porciento);
        }
    }
}
