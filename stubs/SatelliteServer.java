/*
 * Stand-in for the satellite image server that the app addresses at 203.0.113.10, which cannot be
 * had here. It renders the frames the app asks for from the request's numbers and the clock: the
 * 8 half-hour slots of the last 4 hours, each a cloud field that drifts with the time over a plain
 * sea, stamped with its UTC time, in a palette of as many colours as the resolution asks for.
 *
 * Run: java stubs/SatelliteServer.java PORT (listens on 127.0.0.1; the app reaches it through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class SatelliteServer {

	static final String ROOT = "/~user/satellite/";
	static final int FRAMES = 8;
	static final long SLOT = 30 * 60 * 1000L;

	/** Rendered files by "R/NAME.png". */
	static final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		// Proxy-form requests (GET http://203.0.113.10/~user/...) are matched by their path too.
		server.createContext(ROOT, SatelliteServer::handle);
		server.start();
		System.out.println("SatelliteServer listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = "image/png";
		byte[] body = null;
		int status = 404;
		if (path.equals(ROOT + "satellite1_png.php")) {
			type = "text/plain";
			try {
				body = render(query(exchange.getRequestURI().getRawQuery()));
				status = 200;
			} catch (IllegalArgumentException e) {
				body = ("bad request: " + e.getMessage()).getBytes("UTF-8");
				status = 400;
			}
		} else if (path.startsWith(ROOT + "tmp/")) {
			body = files.get(path.substring((ROOT + "tmp/").length()));
			status = body == null ? 404 : 200;
		}
		if (body == null) {
			body = "not found".getBytes("UTF-8");
			type = "text/plain";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	static int number(Map<String, String> params, String name, int min, int max) {
		try {
			int value = Integer.parseInt(params.get(name));
			if (value >= min && value <= max) {
				return value;
			}
		} catch (NumberFormatException e) {
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Renders the newest N frames into folder R as (9-N).png .. 8.png, and sat.png with them
	 * stacked oldest first. Answers the names it wrote.
	 */
	static byte[] render(Map<String, String> params) throws IOException {
		int width = number(params, "width", 1, 4096);
		int height = number(params, "height", 1, 4096);
		int count = number(params, "number", 1, FRAMES);
		int colours = number(params, "resolution", Integer.MIN_VALUE, Integer.MAX_VALUE);
		String folder = params.get("random") + "/";

		IndexColorModel palette = palette(Math.max(2, Math.min(256, colours)));
		BufferedImage strip = new BufferedImage(width, height * count, BufferedImage.TYPE_BYTE_INDEXED, palette);
		long newest = System.currentTimeMillis() / SLOT * SLOT;
		StringBuilder written = new StringBuilder();
		for (int i = 0; i < count; i++) {
			int name = FRAMES - count + 1 + i;
			BufferedImage frame = frame(width, height, palette, newest - (FRAMES - name) * SLOT);
			strip.getRaster().setRect(0, i * height, frame.getRaster());
			files.put(folder + name + ".png", png(frame));
			written.append(name).append(".png\n");
		}
		files.put(folder + "sat.png", png(strip));
		return written.append("sat.png\n").toString().getBytes("UTF-8");
	}

	/** From the sea's dark blue at index 0 to cloud white at the last index. */
	static IndexColorModel palette(int size) {
		byte[] r = new byte[size], g = new byte[size], b = new byte[size];
		for (int i = 0; i < size; i++) {
			float f = i / (float) (size - 1);
			r[i] = (byte) (20 + f * 225);
			g[i] = (byte) (40 + f * 205);
			b[i] = (byte) (90 + f * 155);
		}
		return new IndexColorModel(8, size, r, g, b);
	}

	static BufferedImage frame(int width, int height, IndexColorModel palette, long time) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, palette);
		int top = palette.getMapSize() - 1;
		double phase = time / (double) SLOT * 0.35;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double u = x / (double) width, v = y / (double) height;
				double cloud = Math.sin(6 * u + 2 * v + phase) * Math.sin(5 * v - 3 * u + 0.7 * phase)
						+ 0.5 * Math.sin(13 * u + 11 * v + 1.3 * phase);
				double level = Math.max(0, Math.min(1, (cloud + 0.3) / 1.5));
				image.getRaster().setSample(x, y, 0, (int) Math.round(level * top));
			}
		}
		SimpleDateFormat stamp = new SimpleDateFormat("HH:mm 'UTC'");
		stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(palette.getRGB(0)));
		graphics.fillRect(0, 0, width, 14);
		graphics.setColor(new Color(palette.getRGB(top)));
		graphics.drawString(stamp.format(new Date(time)), 2, 11);
		graphics.dispose();
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
