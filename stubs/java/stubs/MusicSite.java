/*
 * Stand-in for the music site (cgi.music.soso.com search pages and song files, mp3.baidu.com lyric
 * pages), which cannot be reached from here. stubs/hosts points both names at 127.0.0.1, where
 * this server answers on port 80 from the catalogue in stubs/catalogue.txt:
 *   /fcgi-bin/m.q?w=<GBK keywords>&p=<page>  a page of matching songs, one link each
 *   /mp3/<n>.mp3                              the bytes of song n: an ID3v2 tag and MPEG frames
 *   /lrc?song=<GBK title>&singer=<GBK artist> the song's lyrics, or a page without them
 */
package stubs;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class MusicSite {
	static final int PAGE_SIZE = 3;
	/** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: every frame is 417 bytes. */
	static final byte[] FRAME_HEADER = { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x00 };
	static final int FRAME_LENGTH = 417;
	static final int FRAMES = 400;
	static List<String[]> catalogue;
	private static HttpServer server;

	/** Starts the server unless this JVM already runs it. */
	public static synchronized void startOnce() throws IOException {
		if (server != null) {
			return;
		}
		catalogue = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs/catalogue.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isEmpty()) {
				catalogue.add(line.split("\\|"));
			}
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return; // another class loader of this JVM runs it already
		}
		server.createContext("/fcgi-bin/m.q", exchange(MusicSite::search));
		server.createContext("/mp3/", exchange(MusicSite::song));
		server.createContext("/lrc", exchange(MusicSite::lyrics));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "music-site");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	interface Page {
		/** The response body, or null for 404. */
		byte[] answer(HttpExchange ex, Map<String, String> query) throws IOException;
	}

	static HttpHandler exchange(Page page) {
		return ex -> {
			Map<String, String> query = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "GBK"));
				}
			}
			byte[] body = page.answer(ex, query);
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
			ex.close();
		};
	}

	static byte[] html(HttpExchange ex, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=GBK");
		return ("<html><head><title>stand-in</title></head><body>" + body + "</body></html>").getBytes("GBK");
	}

	static byte[] search(HttpExchange ex, Map<String, String> q) throws IOException {
		String w = q.getOrDefault("w", "").toLowerCase(Locale.ROOT);
		int page = Integer.parseInt(q.getOrDefault("p", "1"));
		List<Integer> hits = new ArrayList<>();
		for (int i = 0; i < catalogue.size(); i++) {
			String[] s = catalogue.get(i);
			String text = (s[0] + "\n" + s[1] + "\n" + s[2]).toLowerCase(Locale.ROOT);
			if (!w.isEmpty() && text.contains(w)) {
				hits.add(i);
			}
		}
		StringBuilder links = new StringBuilder();
		for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
			String[] s = catalogue.get(hits.get(i));
			links.append(String.format(Locale.ROOT, "<a href=\"http://cgi.music.soso.com/mp3/%d.mp3\" artist=\"%s\" album=\"%s\" size=\"%.2fM\">%s</a>\n",
					hits.get(i), s[1], s[2], songBytes(hits.get(i)).length / 1048576.0, s[0]));
		}
		return html(ex, links.toString());
	}

	/** An ID3v2 tag with the song's title, artist and album, then silent MPEG audio frames. */
	static byte[] songBytes(int n) throws IOException {
		String[] s = catalogue.get(n);
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle(s[0]);
		tag.setArtist(s[1]);
		tag.setAlbum(s[2]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(tag.toBytes());
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] frame = new byte[FRAME_LENGTH];
		System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
		for (int i = 0; i < FRAMES; i++) {
			out.write(frame);
		}
		return out.toByteArray();
	}

	static byte[] song(HttpExchange ex, Map<String, String> q) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/mp3/".length());
		int n = name.matches("\\d+\\.mp3") ? Integer.parseInt(name.replace(".mp3", "")) : catalogue.size();
		if (n >= catalogue.size()) {
			return null;
		}
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		return songBytes(n);
	}

	static byte[] lyrics(HttpExchange ex, Map<String, String> q) throws IOException {
		for (String[] s : catalogue) {
			if (s[0].equalsIgnoreCase(q.get("song")) && s[1].equalsIgnoreCase(q.get("singer"))) {
				return html(ex, "<div class=\"lyrics-inner \">       " + s[3].replace("/", "<br />")
						+ "<p class=\"lyric-source\">stand-in catalogue</p></div>");
			}
		}
		return html(ex, "<p>No lyrics found.</p>");
	}
}
