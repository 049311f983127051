/*
 * Exercises Instalador the way its callers do, with files served over HTTP by ServidorDescargas
 * from a temporary web folder. Each test publishes a manifest and its files under web/android
 * through Manifiestos. An Instalador then reads that manifest back and plans against the app
 * folder dir, and the test downloads and checks the files on disk or the IOException message. The
 * manifest must be saved before leerManifiesto, and a plan must exist before descargar. registro
 * collects the context of every error the Instalador reports, and the server started in preparar
 * is stopped in parar.
 */
package com.lorrotra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sustitutos.ServidorDescargas;

/** Instalador como lo usa quien lo llama, contra el servidor sustituto. */
public class InstaladorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File web, dir;
    private ServidorDescargas servidor;
    private Instalador inst;
    private final List<String> registro = new ArrayList<>();

    @Before
    public void preparar() throws Exception {
        web = tmp.newFolder("web");
        dir = tmp.newFolder("app");
        servidor = new ServidorDescargas(web);
        inst = nuevo();
    }

    @After
    public void parar() {
        servidor.close();
    }

    private Instalador nuevo() {
        // The callbacks ignore progress, never cancel and keep only each error's context string,
        // which descargaFalla checks.
        Instalador i = new Instalador(dir, new Instalador.Avisos() {
            public void estado(String mensaje, String detalle, int porciento) { }
            public boolean cancelado() { return false; }
            public void registrar(String contexto, Exception error) { registro.add(contexto); }
        });
        // Every instance gets esperaReintento 0, including the fresh ones built mid-test so that
        // no state held by inst carries over.
        i.esperaReintento = 0;
        return i;
    }

    private Instalador.Plan plan(Instalador i, JSONObject manifiesto) throws Exception {
        // Re-publishes the manifest first, so entries added afterwards with con are what the
        // Instalador reads and plans.
        Manifiestos.guardar(web, manifiesto);
        return i.planificar(i.leerManifiesto());
    }

    private static JSONObject con(JSONObject manifiesto, String ruta, long size, String sha) throws Exception {
        // Appends to the files array in place; size and hash need not match any served file, which
        // lets tests build invalid entries.
        manifiesto.getJSONArray("files").put(new JSONObject().put("path", ruta).put("size", size).put("sha256", sha));
        return manifiesto;
    }

    private void falla(JSONObject manifiesto, String mensaje) throws Exception {
        try {
            plan(inst, manifiesto);
            fail("aceptado: " + manifiesto);
        } catch (IOException e) {
            // Only the prefix is compared, so anything the message adds after it does not matter.
            assertTrue(e.getMessage(), e.getMessage().startsWith(mensaje));
        }
    }

    @Test
    public void rutasFueraDePackOMalFormadasSeRechazan() throws Exception {
        String sha = Manifiestos.sha(new byte[0]);
        // Each path sits under pack/ but is malformed: a trailing slash, an empty or dot segment,
        // a backslash, or one of : ? # %.
        for (String ruta : new String[]{"pack/a/", "pack//a", "pack/./a", "pack/../a", "pack/a\\b",
                "pack/a:b", "pack/a?b", "pack/a#b", "pack/a%b"}) {
            falla(con(Manifiestos.escribir(web, "pack/Index", "a\n"), ruta, 0, sha), "Ruta no válida");
        }
        Instalador.Plan p = plan(inst, con(Manifiestos.escribir(web, "pack/Index", "a\n"), "otra/a", 0, sha));
        assertEquals(1, p.todos.size());
    }

    @Test
    public void datosDelManifiestoNoValidosSeRechazan() throws Exception {
        String sha = Manifiestos.sha(new byte[0]);
        // Listing pack/Index again, with size 2, duplicates a path already in the manifest.
        falla(con(Manifiestos.escribir(web, "pack/Index", "a\n"), "pack/Index", 2, sha), "Archivo repetido");
        // abc is not a SHA-256 hex digest, and size -1 is negative; both get the same message.
        falla(con(Manifiestos.escribir(web, "pack/Index", "a\n"), "pack/a", 0, "abc"), "Datos de actualización no válidos");
        falla(con(Manifiestos.escribir(web, "pack/Index", "a\n"), "pack/a", -1, sha), "Datos de actualización no válidos");
        // A manifest without pack/Index is refused outright.
        falla(Manifiestos.escribir(web, "pack/a", "a"), "El servidor no ofrece la instalación de Android");
    }

    @Test
    public void descargaConHashOTamanoMalosSeReintentaYFalla() throws Exception {
        JSONObject m = Manifiestos.escribir(web, "pack/Index", "a\n", "pack/a", "bueno");
        // The manifest promises bueno, five bytes; malo! has the same length but another hash, so
        // only the hash check can catch it, and bueno y largo (13 bytes) then trips the size
        // check.
        Files.write(new File(web, "android/pack/a").toPath(), "malo!".getBytes(StandardCharsets.UTF_8));
        descargaFalla(m, "La descarga no pasó la verificación: pack/a");
        Files.write(new File(web, "android/pack/a").toPath(), "bueno y largo".getBytes(StandardCharsets.UTF_8));
        descargaFalla(m, "Tamaño incorrecto: pack/a");
        // After both failures nothing is left at pack/a in the app folder.
        assertFalse(new File(dir, "pack/a").exists());
    }

    private void descargaFalla(JSONObject m, String mensaje) throws Exception {
        registro.clear();
        Instalador.Plan p = plan(inst, m);
        try {
            inst.descargar(p);
            fail();
        } catch (IOException e) {
            assertEquals(mensaje, e.getMessage());
        }
        // The last logged context names attempt 4, so a bad download is tried four times before
        // the IOException reaches the caller.
        assertEquals("Fallo al descargar pack/a (intento 4)", registro.get(registro.size() - 1));
    }

    @Test
    public void sinEspacioNoDescarga() throws Exception {
        // 1L << 50 bytes is 1 PiB, far beyond any free space, so descargar refuses with a message
        // starting Necesitas.
        JSONObject m = con(Manifiestos.escribir(web, "pack/Index", "a\n"), "pack/a", 1L << 50, Manifiestos.sha(new byte[0]));
        try {
            inst.descargar(plan(inst, m));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Necesitas "));
        }
    }

    @Test
    public void parteDescargadaSeReanudaConRange() throws Exception {
        JSONObject m = Manifiestos.escribir(web, "pack/Index", "a\n", "pack/a", "ABCDEFGH");
        // El servidor cambia el principio: solo una petición desde el byte 4 da el archivo bueno.
        Files.write(new File(web, "android/pack/a").toPath(), "xxxxEFGH".getBytes(StandardCharsets.UTF_8));
        new File(dir, "pack").mkdirs();
        Files.write(new File(dir, "pack/a.android-part").toPath(), "ABCD".getBytes(StandardCharsets.UTF_8));
        // pack/Index is removed from the server and written locally, so only the local copy can
        // satisfy it and pack/a is the sole pending file.
        new File(web, "android/pack/Index").delete();
        Files.write(new File(dir, "pack/Index").toPath(), "a\n".getBytes(StandardCharsets.UTF_8));
        Instalador.Plan p = plan(inst, m);
        assertEquals(1, p.pendientes.size());
        // The 8 expected bytes minus the 4 already in pack/a.android-part leave 4 pending.
        assertEquals(4, p.bytesPendientes);
        inst.descargar(p);
        assertEquals("ABCDEFGH", ActualizadorActivityTest.leer(new File(dir, "pack/a")));
    }

    @Test
    public void archivoQueCoincideConElEstadoNoSeVuelveALeer() throws Exception {
        JSONObject m = Manifiestos.escribir(web, "pack/Index", "a\n", "pack/a", "datos");
        inst.descargar(plan(inst, m));
        File a = new File(dir, "pack/a");
        long hora = a.lastModified();
        // DATOS has the same length as datos; with the modification time restored, a fresh
        // Instalador still sees pack/a as up to date, so the file is judged by size and time, not
        // rehashed.
        Files.write(a.toPath(), "DATOS".getBytes(StandardCharsets.UTF_8));
        a.setLastModified(hora);
        assertTrue(plan(nuevo(), m).pendientes.isEmpty());
        // Moving the time 5 seconds back is enough to make the file pending again.
        a.setLastModified(hora - 5000);
        assertEquals(1, plan(nuevo(), m).pendientes.size());
    }

    @Test
    public void instalacionCompletaSegunIndex() throws Exception {
        assertFalse(inst.instalacionCompleta());
        // The Index text, a followed by a blank line, counts as complete once pack/a exists;
        // versionInstalada then gives 7, the version Manifiestos writes, even from a new instance.
        inst.descargar(plan(inst, Manifiestos.escribir(web, "pack/Index", "a\n\n", "pack/a", "datos")));
        assertTrue(inst.instalacionCompleta());
        assertEquals("7", nuevo().versionInstalada());
        // Each of these Index texts makes the install incomplete: an empty one, one naming a
        // missing file, subpaths with / or \, and a dot file.
        for (String index : new String[]{"", "a\nfalta\n", "a\nsub/a\n", "a\nsub\\a\n", ".a\n"}) {
            Files.write(new File(dir, "pack/Index").toPath(), index.getBytes(StandardCharsets.UTF_8));
            assertFalse(index, inst.instalacionCompleta());
        }
    }

    @Test
    public void tamEnUnidadesBinariasConComa() {
        // 512 stays in bytes; 1536 is 1.5 KiB shown as 2 KB with no decimals; 1572864 is 1.5 MiB
        // shown with one decimal; 3 << 30 is exactly 3 GiB shown with two decimals; the decimal
        // mark is a comma.
        assertEquals("512 B", Instalador.tam(512));
        assertEquals("2 KB", Instalador.tam(1536));
        assertEquals("1,5 MB", Instalador.tam(1572864));
        assertEquals("3,00 GB", Instalador.tam(3L << 30));
    }
}
