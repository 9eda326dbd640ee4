package stubs.voiceservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the voice biometrics web service, which can't be reached from here: API 2.0 at the
 * root and API 1 under {@value #API1_CONTEXT}, on 127.0.0.1, with its state in memory.
 * <p>
 * The voice matching is a plain stand-in rule, not speech analysis: a recording's voiceprint is
 * the zero-crossing rate of its 16-bit PCM samples, and its confidence against a set of
 * enrollments is max(0, 100 - 100 * |rate - mean| / mean) of their mean rate. A confidence at or
 * above {@value #PASS_MARK} is a match. No speech-to-text is done.
 */
public class VoiceServiceStandIn {

	/** Path under which API 1 is served. */
	public static final String API1_CONTEXT = "/sivservice/api";

	/** Lowest confidence that counts as a match. */
	static final double PASS_MARK = 75;

	private final HttpServer server;

	private VoiceServiceStandIn(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts the service on 127.0.0.1.
	 *
	 * @param port        the port, or 0 for a free one
	 * @param apiKey      the API 2.0 key that callers must give
	 * @param apiToken    the API 2.0 token that callers must give
	 * @param developerId the API 1 developer id that callers must give
	 * @return the running service
	 */
	public static VoiceServiceStandIn start(int port, String apiKey, String apiToken, String developerId) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new Api2Handler(apiKey, apiToken));
		server.createContext(API1_CONTEXT, new Api1Handler(developerId));
		server.start();
		return new VoiceServiceStandIn(server);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Runs the service until the process ends.
	 *
	 * @param args port, API 2.0 key, API 2.0 token and API 1 developer id
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: VoiceServiceStandIn port apiKey apiToken developerId");
			System.exit(2);
		}
		VoiceServiceStandIn service = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println(String.format("Voice service stand-in: API 2.0 at http://127.0.0.1:%1$d, API 1 at http://127.0.0.1:%1$d%2$s",
				service.getPort(), API1_CONTEXT));
	}

	/**
	 * @return the voiceprint of a RIFF/WAVE recording of 16-bit PCM samples, or null when the bytes
	 *         are no such recording or their samples never cross zero
	 */
	static Double voiceprint(byte[] wav) {
		if (wav == null) {
			return null;
		}
		try {
			if (!AudioFileFormat.Type.WAVE.equals(AudioSystem.getAudioFileFormat(new ByteArrayInputStream(wav)).getType())) {
				return null;
			}
			AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
			AudioFormat format = audio.getFormat();
			if (!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()) || format.getSampleSizeInBits() != 16) {
				return null;
			}
			ByteBuffer pcm = ByteBuffer.wrap(audio.readAllBytes())
					.order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			// the first channel of each frame
			int frame = format.getFrameSize();
			int samples = pcm.limit() / frame;
			int crossings = 0;
			for (int i = 1; i < samples; i++) {
				if ((pcm.getShort((i - 1) * frame) < 0) != (pcm.getShort(i * frame) < 0)) {
					crossings++;
				}
			}
			return crossings == 0 ? null : (double) crossings / (samples - 1);
		} catch (UnsupportedAudioFileException | IOException e) {
			return null;
		}
	}

	/** @return the confidence, 0 to 100 with two decimals, that a voiceprint matches the enrolled ones */
	static double confidence(double voiceprint, List<Double> enrolled) {
		double mean = 0;
		for (double rate : enrolled) {
			mean += rate / enrolled.size();
		}
		return Math.round(Math.max(0, 100 - 100 * Math.abs(voiceprint - mean) / mean) * 100) / 100.0;
	}

	/** @return the bytes the URL serves, or null when they can't be had */
	static byte[] fetch(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
		byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
