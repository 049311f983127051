/*
 * Sustituto (stand-in) de la red para https: el JDK lo usa con -Djava.protocol.handler.pkgs=sustitutos.
 * Abre https://lorrotra.com/… y https://www.lorrotra.com/… como http://127.0.0.1:<puerto>/…, con el
 * puerto que deja sustitutos.ServidorDescargas en la propiedad lorrotra.puerto; cualquier otro
 * host es desconocido.
 */
package sustitutos.https;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String host = url.getHost();
        if (!"lorrotra.com".equalsIgnoreCase(host) && !"www.lorrotra.com".equalsIgnoreCase(host))
            throw new UnknownHostException(host);
        String puerto = System.getProperty("lorrotra.puerto");
        if (puerto == null) throw new ConnectException("El servidor de descargas no está en marcha");
        return new URL("http", "127.0.0.1", Integer.parseInt(puerto), url.getFile()).openConnection();
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
