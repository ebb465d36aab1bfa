// Stand-in for the station's server, on this machine.
package stationserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the station's server, on 127.0.0.1: /logo.png is the station logo, and
 * /weather?lat=..&lon=.. answers the weather audio for a location: lead, forecast and pre-roll
 * URLs for the forecast cell the location falls in, or an error message for a location outside
 * the station's area.
 */
public class StationServer {
  public static final int PORT = 8765;
  /** The station's area: within two degrees of its home. */
  private static final double HOME_LATITUDE = 40.7;
  private static final double HOME_LONGITUDE = -74.0;
  private static final double AREA_DEGREES = 2.0;

  private final HttpServer server;

  public StationServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    server.createContext("/logo.png", exchange -> send(exchange, 200, "image/png", logo()));
    server.createContext("/weather", this::weather);
  }

  public StationServer start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  private void weather(HttpExchange exchange) throws IOException {
    double lat = Double.NaN;
    double lon = Double.NaN;
    String query = exchange.getRequestURI().getQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] kv = pair.split("=", 2);
      try {
        if (kv[0].equals("lat")) {
          lat = Double.parseDouble(kv[1]);
        } else if (kv[0].equals("lon")) {
          lon = Double.parseDouble(kv[1]);
        }
      } catch (RuntimeException e) {
        // an unreadable value leaves the location unknown
      }
    }
    String json;
    if (Math.abs(lat - HOME_LATITUDE) <= AREA_DEGREES && Math.abs(lon - HOME_LONGITUDE) <= AREA_DEGREES) {
      String base = "http://127.0.0.1:" + PORT + "/audio/";
      String cell = String.format(Locale.US, "%.1f_%.1f", lat, lon);
      json = "{\"lead\":\"" + base + "lead.mp3\",\"forecast\":\"" + base + "forecast_" + cell
          + ".mp3\",\"preroll\":\"" + base + "weather_preroll.mp3\"}";
    } else {
      json = "{\"error\":\"No forecast for " + lat + ", " + lon + "\"}";
    }
    send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] logo() throws IOException {
    BufferedImage image = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 96; x++) {
      for (int y = 0; y < 48; y++) {
        image.setRGB(x, y, 0xE65100);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
