/*
 * Answers API 2.0 calls from users, enrollments and phrases held only in this process's memory, so
 * they are lost when it stops. Unlike the real service, which analyses speech, it never checks
 * what a recording says. A phrase is accepted by the form's phrase text alone, and verification
 * rests only on the zero-crossing rule of VoiceServiceStandIn.
 */
package stubs.voiceservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the voice biometrics web service: its API 2.0, see {@link VoiceServiceStandIn}.
 * Callers give the key and token by HTTP basic auth; the multipart form calls carry userId,
 * contentLanguage, phrase and either a recording file or a fileUrl. The phrases of each language
 * come from phrases.txt beside this class.
 */
@SuppressWarnings("unchecked")
class Api2Handler implements HttpHandler {

	/** One voice enrollment of a user. */
	private static class Enrollment {
		long id;
		String text;
		String contentLanguage;
		String createdAt;
		double voiceprint;
	}

	private final String authorization;
	private final Map<String, List<Enrollment>> users = new HashMap<String, List<Enrollment>>();
	private final Map<String, List<String>> phrases = new LinkedHashMap<String, List<String>>();
	private long lastEnrollmentId;

	Api2Handler(String apiKey, String apiToken) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + apiToken).getBytes(StandardCharsets.UTF_8));
		try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("phrases.txt"), StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] parts = line.split("\t", 2);
				if (parts.length == 2) {
					phrases.computeIfAbsent(parts[0], language -> new ArrayList<String>()).add(parts[1]);
				}
			}
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		long started = System.currentTimeMillis();
		JSONObject reply;
		try {
			reply = authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? answer(exchange)
					: reply(401, "UNAC", "Unauthorized access");
		} catch (Exception e) {
			reply = reply(500, "GERR", "A general error occurred: " + e);
		}
		reply.put("timeTaken", (System.currentTimeMillis() - started) / 1000.0 + "s");
		VoiceServiceStandIn.send(exchange, (Integer) reply.get("status"), reply);
	}

	private JSONObject answer(HttpExchange exchange) throws IOException, FileUploadException {
		String path = exchange.getRequestURI().getPath();
		String call = exchange.getRequestMethod() + " " + path;
		if (call.equals("POST /users")) {
			JSONObject reply = reply(201, "SUCC", "Created user");
			String userId = "usr_" + UUID.randomUUID().toString().replace("-", "");
			users.put(userId, new ArrayList<Enrollment>());
			reply.put("userId", userId);
			reply.put("createdAt", Instant.now().toString());
			return reply;
		}
		if (call.startsWith("GET /users/")) {
			JSONObject reply = reply(200, "SUCC", "Checked whether the user exists");
			reply.put("exists", users.containsKey(path.substring("/users/".length())));
			return reply;
		}
		if (call.startsWith("GET /enrollments/voice/")) {
			return enrollments(path.substring("/enrollments/voice/".length()));
		}
		if (call.startsWith("GET /phrases/")) {
			return phrases(path.substring("/phrases/".length()));
		}
		boolean byUrl = path.endsWith("/byUrl");
		if (call.equals("POST /enrollments/voice") || call.equals("POST /enrollments/voice/byUrl")) {
			return enroll(form(exchange), byUrl);
		}
		if (call.equals("POST /verification/voice") || call.equals("POST /verification/voice/byUrl")) {
			return verify(form(exchange), byUrl);
		}
		return reply(404, "GERR", "No such call: " + call);
	}

	private JSONObject enrollments(String userId) {
		List<Enrollment> enrollments = users.get(userId);
		if (enrollments == null) {
			return reply(404, "UNFD", "User not found");
		}
		JSONArray rows = new JSONArray();
		for (Enrollment enrollment : enrollments) {
			JSONObject row = new JSONObject();
			row.put("createdAt", enrollment.createdAt);
			row.put("contentLanguage", enrollment.contentLanguage);
			row.put("voiceEnrollmentId", enrollment.id);
			row.put("text", enrollment.text);
			rows.add(row);
		}
		JSONObject reply = reply(200, "SUCC", "Successfully got all voice enrollments for user");
		reply.put("count", rows.size());
		reply.put("voiceEnrollments", rows);
		return reply;
	}

	private JSONObject phrases(String contentLanguage) {
		List<String> texts = phrases.get(contentLanguage);
		if (texts == null) {
			return reply(400, "INCP", "Incorrect contentLanguage parameter");
		}
		JSONArray rows = new JSONArray();
		for (String text : texts) {
			JSONObject row = new JSONObject();
			row.put("text", text);
			row.put("contentLanguage", contentLanguage);
			rows.add(row);
		}
		JSONObject reply = reply(200, "SUCC", "Successfully got all phrases for " + contentLanguage);
		reply.put("count", rows.size());
		reply.put("phrases", rows);
		return reply;
	}

	private JSONObject enroll(Map<String, FileItem> form, boolean byUrl) {
		List<Enrollment> enrollments = users.get(text(form, "userId"));
		if (enrollments == null) {
			return reply(404, "UNFD", "User not found");
		}
		String contentLanguage = text(form, "contentLanguage");
		String phrase = text(form, "phrase");
		if (!phrases.containsKey(contentLanguage)) {
			return reply(400, "INCP", "Incorrect contentLanguage parameter");
		}
		if (!phrases.get(contentLanguage).contains(phrase)) {
			return reply(400, "PDNM", "Phrase does not match any phrase of " + contentLanguage);
		}
		Double voiceprint = VoiceServiceStandIn.voiceprint(recording(form, byUrl));
		if (voiceprint == null) {
			return reply(400, "IFAD", "Incorrect formatted audio data");
		}
		Enrollment enrollment = new Enrollment();
		enrollment.id = ++lastEnrollmentId;
		enrollment.text = phrase;
		enrollment.contentLanguage = contentLanguage;
		enrollment.createdAt = Instant.now().toString();
		enrollment.voiceprint = voiceprint;
		enrollments.add(enrollment);
		JSONObject reply = reply(201, "SUCC", "Successfully enrolled voice for user");
		reply.put("id", enrollment.id);
		reply.put("text", phrase);
		reply.put("contentLanguage", contentLanguage);
		reply.put("createdAt", enrollment.createdAt);
		reply.put("textConfidence", 100.0);
		return reply;
	}

	private JSONObject verify(Map<String, FileItem> form, boolean byUrl) {
		List<Enrollment> enrollments = users.get(text(form, "userId"));
		if (enrollments == null) {
			return reply(404, "UNFD", "User not found");
		}
		String contentLanguage = text(form, "contentLanguage");
		String phrase = text(form, "phrase");
		List<Double> enrolled = new ArrayList<Double>();
		for (Enrollment enrollment : enrollments) {
			if (enrollment.text.equals(phrase) && enrollment.contentLanguage.equals(contentLanguage)) {
				enrolled.add(enrollment.voiceprint);
			}
		}
		if (enrolled.size() < 3) {
			return reply(400, "PNTE", "Phrase needs a minimum of three enrollments");
		}
		Double voiceprint = VoiceServiceStandIn.voiceprint(recording(form, byUrl));
		if (voiceprint == null) {
			return reply(400, "IFAD", "Incorrect formatted audio data");
		}
		double confidence = VoiceServiceStandIn.confidence(voiceprint, enrolled);
		JSONObject reply = confidence >= VoiceServiceStandIn.PASS_MARK ? reply(200, "SUCC", "Successfully verified voice for user")
				: reply(200, "FAIL", "Voice does not match the enrollments of the user");
		reply.put("confidence", confidence);
		reply.put("text", phrase);
		reply.put("textConfidence", 100.0);
		return reply;
	}

	private static JSONObject reply(int status, String responseCode, String message) {
		JSONObject reply = new JSONObject();
		reply.put("status", status);
		reply.put("responseCode", responseCode);
		reply.put("message", message);
		return reply;
	}

	private static byte[] recording(Map<String, FileItem> form, boolean byUrl) {
		if (byUrl) {
			return VoiceServiceStandIn.fetch(text(form, "fileUrl"));
		}
		FileItem recording = form.get("recording");
		return recording == null ? null : recording.get();
	}

	private static String text(Map<String, FileItem> form, String name) {
		FileItem item = form.get(name);
		return item == null ? null : new String(item.get(), StandardCharsets.UTF_8);
	}

	/** @return the parts of a multipart form request by name */
	private static Map<String, FileItem> form(final HttpExchange exchange) throws FileUploadException {
		Map<String, FileItem> form = new HashMap<String, FileItem>();
		for (FileItem item : new FileUpload(new DiskFileItemFactory()).parseRequest(new RequestContext() {
			@Override
			public String getCharacterEncoding() {
				return StandardCharsets.UTF_8.name();
			}

			@Override
			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			@Override
			public int getContentLength() {
				return -1;
			}

			@Override
			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		})) {
			form.put(item.getFieldName(), item);
		}
		return form;
	}
}
