/*
 * Builds test fixtures for Instalador: it writes files under folder/android and a manifest.json
 * that lists each path with its real size and its SHA-256 in the hex form Instalador.hex gives, so
 * Instalador's checks pass unless a test alters the file or the entry afterwards.
 */
package com.lorrotra.mobile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/** Datos de prueba: archivos en carpeta/android/ y su manifest.json con tamaños y sha256 reales. */
final class Manifiestos {

    /** nombreYTexto: ruta bajo android/ (pack/Index…) y su contenido, por pares. */
    static JSONObject escribir(File carpeta, String... nombreYTexto) throws Exception {
        JSONArray archivos = new JSONArray();
        // Arguments come in path, content pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last path.
        for (int i = 0; i < nombreYTexto.length; i += 2) {
            archivos.put(archivo(carpeta, nombreYTexto[i], nombreYTexto[i + 1].getBytes(StandardCharsets.UTF_8)));
        }
        JSONObject m = new JSONObject().put("version", "7")
                .put("baseUrl", "https://lorrotra.com/android/").put("files", archivos);
        // The manifest is saved as well as returned, so a test may edit the object and republish
        // it with guardar.
        guardar(carpeta, m);
        return m;
    }

    static JSONObject archivo(File carpeta, String ruta, byte[] datos) throws Exception {
        File f = new File(carpeta, "android/" + ruta);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), datos);
        return new JSONObject().put("path", ruta).put("size", datos.length).put("sha256", sha(datos));
    }

    static void guardar(File carpeta, JSONObject manifiesto) throws Exception {
        File f = new File(carpeta, "android/manifest.json");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), manifiesto.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String sha(byte[] datos) throws Exception {
        return Instalador.hex(MessageDigest.getInstance("SHA-256").digest(datos));
    }
}
