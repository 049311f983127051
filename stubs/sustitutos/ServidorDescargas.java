/*
 * Sustituto (stand-in) del servidor de descargas de Lorrotra: sirve por HTTP, en 127.0.0.1 y un
 * puerto libre, los archivos de una carpeta. GET da 200 con el archivo entero, o 206 con el resto
 * desde "Range: bytes=N-"; 404 si falta. La consulta (?t=…) no cuenta. Al arrancar deja el puerto
 * en la propiedad del sistema lorrotra.puerto, donde lo lee sustitutos.https.Handler.
 */
package sustitutos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServidorDescargas implements AutoCloseable {

    public static final String PUERTO = "lorrotra.puerto";
    private static final Pattern RANGO = Pattern.compile("bytes=(\\d+)-");

    private final HttpServer servidor;
    private final File carpeta;

    public ServidorDescargas(File carpeta) throws IOException {
        this.carpeta = carpeta.getCanonicalFile();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", this::servir);
        servidor.start();
        System.setProperty(PUERTO, String.valueOf(servidor.getAddress().getPort()));
    }

    private void servir(HttpExchange intercambio) throws IOException {
        try {
            File archivo = new File(carpeta, intercambio.getRequestURI().getPath()).getCanonicalFile();
            if (!archivo.getPath().startsWith(carpeta.getPath() + File.separator) || !archivo.isFile()) {
                intercambio.sendResponseHeaders(404, -1);
                return;
            }
            long total = archivo.length(), desde = 0;
            String rango = intercambio.getRequestHeaders().getFirst("Range");
            Matcher m = rango == null ? null : RANGO.matcher(rango.trim());
            // Only bytes=N- is parsed; bytes=0-3 or bytes=-4 gets the whole file with 200 instead
            // of the part a range-serving HTTP server returns.
            if (m != null && m.matches()) {
                desde = Long.parseLong(m.group(1));
                if (desde >= total) {
                    intercambio.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    intercambio.sendResponseHeaders(416, -1);
                    return;
                }
                intercambio.getResponseHeaders().set("Content-Range",
                        "bytes " + desde + "-" + (total - 1) + "/" + total);
                intercambio.sendResponseHeaders(206, total - desde);
            } else {
                intercambio.sendResponseHeaders(200, total == 0 ? -1 : total);
            }
            try (RandomAccessFile in = new RandomAccessFile(archivo, "r");
                 OutputStream out = intercambio.getResponseBody()) {
                in.seek(desde);
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
        } finally {
            intercambio.close();
        }
    }

    @Override
    public void close() {
        servidor.stop(0);
        System.clearProperty(PUERTO);
    }
}
