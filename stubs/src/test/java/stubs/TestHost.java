package stubs;

import com.avaya.sce.runtimecommon.SCESession;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import stubs.voiceservice.VoiceServiceStandIn;

/**
 * Test helpers that both parts' tests share: the host session and, as a class rule, the voice
 * service stand-in started in-process with recordings in the application's web folder, which is
 * also served over http: low.wav (a 200 Hz tone), near.wav (210 Hz) and high.wav (600 Hz).
 */
public final class TestHost extends ExternalResource {

	public static final String APP_NAME = "/app";
	public static final String API_KEY = "testKey";
	public static final String API_TOKEN = "testToken";
	public static final String DEVELOPER_ID = "testDeveloper";

	private final TemporaryFolder webFolder = new TemporaryFolder();
	private VoiceServiceStandIn service;
	private HttpServer files;

	/** Starts the service stand-in on a free port, points both clients at it, and serves the recordings. */
	@Override
	protected void before() throws IOException {
		webFolder.create();
		tone("low.wav", 200);
		tone("near.wav", 210);
		tone("high.wav", 600);
		service = VoiceServiceStandIn.start(0, API_KEY, API_TOKEN, DEVELOPER_ID);
		System.setProperty("com.dalmerio.api2.url", "http://127.0.0.1:" + service.getPort());
		System.setProperty("com.dalmerio.url", "http://127.0.0.1:" + service.getPort() + VoiceServiceStandIn.API1_CONTEXT);
		files = serve(webFolder.getRoot());
	}

	@Override
	protected void after() {
		files.stop(0);
		service.stop();
		webFolder.delete();
	}

	public File webFolder() {
		return webFolder.getRoot();
	}

	/** @return the local path of the recording */
	public String path(String recording) {
		return new File(webFolder.getRoot(), recording).getPath();
	}

	/** @return the http URL that serves the recording */
	public String url(String recording) {
		return "http://127.0.0.1:" + files.getAddress().getPort() + "/" + recording;
	}

	/**
	 * Runs the step with the client of that URL property pointed at the file server, which answers
	 * the call's path with the body, whatever the request.
	 */
	public void withReply(String urlProperty, String call, String body, Runnable step) throws IOException {
		File reply = new File(webFolder.getRoot(), "replies" + call);
		reply.getParentFile().mkdirs();
		Files.write(reply.toPath(), body.getBytes(StandardCharsets.UTF_8));
		String serviceUrl = System.getProperty(urlProperty);
		System.setProperty(urlProperty, url("replies"));
		try {
			step.run();
		} finally {
			System.setProperty(urlProperty, serviceUrl);
		}
	}

	/**
	 * @param webFolder  the folder that the application's web paths resolve under
	 * @param parameters host parameters as name, value pairs
	 * @return a traced session of the application {@value #APP_NAME}
	 */
	public static SCESession session(File webFolder, String... parameters) {
		Properties properties = new Properties();
		for (int i = 0; i < parameters.length; i += 2) {
			properties.setProperty(parameters[i], parameters[i + 1]);
		}
		return new SCESession(APP_NAME, webFolder, properties, new PrintStream(new ByteArrayOutputStream()));
	}

	/** Writes one second of a 16-bit mono PCM tone of that pitch as a WAV file. */
	private void tone(String name, int hertz) throws IOException {
		ByteBuffer pcm = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 8000; i++) {
			pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / 8000)));
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), new AudioFormat(8000, 16, 1, true, false), 8000),
				AudioFileFormat.Type.WAVE, new File(webFolder.getRoot(), name));
	}

	/** Serves the files of the folder on 127.0.0.1 at /name, until stopped. */
	private static HttpServer serve(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(new File(folder, exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
