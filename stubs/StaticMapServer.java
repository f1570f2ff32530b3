/*
 * Stand-in for the static map service that MainActivity's map downloads ask; the real one is a
 * renderer of map images and cannot be reached here, so this one draws plain images. It answers
 * GET /maps/api/staticmap?size=WxH&scale=S&maptype=T with a PNG of W*S by H*S pixels in one colour
 * per maptype (roadmap, terrain, satellite), and 400 to a request it cannot read.
 *
 * Start: java stubs/StaticMapServer.java [port]   (it prints the port it listens on, on 127.0.0.1)
 * Then: MapServer=http://127.0.0.1:PORT under [FennenixTrax] in (FennenixZone)/Settings.txt.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class StaticMapServer {
	static final Map<String, Color> COLORS = Map.of("roadmap", new Color(0xE8E0C8), "terrain", new Color(0x9CC08A), "satellite", new Color(0x2F4F2F));

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
		server.createContext("/maps/api/staticmap", StaticMapServer::answer);
		server.start();
		System.out.println(server.getAddress().getPort());
	}

	static void answer(HttpExchange ex) throws java.io.IOException {
		byte[] body;
		int status = 200;
		try {
			Map<String, String> q = new HashMap<>();
			for (String p : ex.getRequestURI().getQuery().split("&")) if (p.indexOf('=') > 0) q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
			String[] size = q.get("size").split("x");
			int scale = Integer.parseInt(q.getOrDefault("scale", "1"));
			Color color = java.util.Objects.requireNonNull(COLORS.get(q.getOrDefault("maptype", "roadmap")));
			BufferedImage img = new BufferedImage(Integer.parseInt(size[0]) * scale, Integer.parseInt(size[1]) * scale, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics(); g.setColor(color); g.fillRect(0, 0, img.getWidth(), img.getHeight()); g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			body = out.toByteArray();
			ex.getResponseHeaders().set("Content-Type", "image/png");
		} catch (RuntimeException e) {
			status = 400;
			body = ("cannot read " + ex.getRequestURI() + "\n").getBytes();
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}
}
