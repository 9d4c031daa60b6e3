// Stand-in for the app's web portal (http://tv.example/portal/), a server that can't be had here. It serves a folder
// over HTTP: GET gives a file's bytes, or 404 when there is none. The app reaches it when the JVM's http.proxyHost
// and http.proxyPort point at it, so it takes the path of proxy-form requests too
// ("GET http://tv.example/portal/files/android/version" reads <folder>/portal/files/android/version).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PortalServer
{
  private final HttpServer server;

  public PortalServer(final File folder) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler()
    {
      @Override
      public void handle(HttpExchange exchange) throws IOException
      {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (file.isFile())
        {
          byte[] body = Files.readAllBytes(file.toPath());
          exchange.sendResponseHeaders(200, body.length);
          exchange.getResponseBody().write(body);
        }
        else
        {
          exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
      }
    });
    server.start();
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }
}
