/*
 * Answers API 1 calls from users and enrollments held only in this process's memory, so they are
 * lost when it stops. Unlike the real service, which analyses speech, it scores an authentication
 * only by the zero-crossing rule of VoiceServiceStandIn. Any 16-bit PCM WAV recording whose
 * zero-crossing rate is close enough to the mean of the user's enrollments passes, whoever speaks.
 */
package stubs.voiceservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the voice biometrics web service: its API 1, see {@link VoiceServiceStandIn}.
 * Callers name the user, the password's SHA-256 hash and the developer id in headers; a recording
 * comes as the request body, or by the URL in the VsitwavURL header. Replies carry ResponseCode,
 * SUC on success, and a readable Result.
 */
@SuppressWarnings("unchecked")
class Api1Handler implements HttpHandler {

	/** A user with its password hash and its enrollments' voiceprints by enrollment id. */
	private static class User {
		final String passwordHash;
		final Map<String, Double> enrollments = new LinkedHashMap<String, Double>();

		User(String passwordHash) {
			this.passwordHash = passwordHash;
		}
	}

	private final String developerId;
	private final Map<String, User> users = new HashMap<String, User>();
	private long lastEnrollmentId;

	Api1Handler(String developerId) {
		this.developerId = developerId;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			reply = answer(exchange);
		} catch (Exception e) {
			reply = reply(500, "ISE", "Internal service error: " + e);
		}
		VoiceServiceStandIn.send(exchange, (Integer) reply.remove("status"), reply);
	}

	private JSONObject answer(HttpExchange exchange) throws IOException {
		Headers headers = exchange.getRequestHeaders();
		if (!developerId.equals(headers.getFirst("VsitDeveloperId"))) {
			return reply(401, "DNF", "Developer id not found");
		}
		String path = exchange.getRequestURI().getPath().substring(VoiceServiceStandIn.API1_CONTEXT.length());
		String call = exchange.getRequestMethod() + " " + path;
		String userId = headers.getFirst("UserId");
		User user = users.get(userId);
		if (call.equals("POST /users")) {
			if (user != null) {
				return reply(409, "UAE", "User already exists");
			}
			users.put(userId, new User(headers.getFirst("VsitPassword")));
			return reply(201, "SUC", "User created");
		}
		if (user == null) {
			return reply(404, "UNF", "User not found");
		}
		if (!user.passwordHash.equals(headers.getFirst("VsitPassword"))) {
			return reply(401, "WPW", "Wrong password");
		}
		if (call.equals("GET /users")) {
			return reply(200, "SUC", "User found");
		}
		if (call.equals("DELETE /users")) {
			users.remove(userId);
			return reply(200, "SUC", "User deleted");
		}
		if (call.equals("GET /enrollments")) {
			JSONArray enrollmentIds = new JSONArray();
			enrollmentIds.addAll(user.enrollments.keySet());
			JSONObject reply = reply(200, "SUC", null);
			reply.put("Result", enrollmentIds);
			return reply;
		}
		if (call.startsWith("DELETE /enrollments/")) {
			if (user.enrollments.remove(path.substring("/enrollments/".length())) == null) {
				return reply(404, "ENF", "Enrollment not found");
			}
			return reply(200, "SUC", "Enrollment deleted");
		}
		boolean byUrl = path.endsWith("/bywavurl");
		if (call.equals("POST /enrollments") || call.equals("POST /enrollments/bywavurl")) {
			Double voiceprint = VoiceServiceStandIn.voiceprint(recording(exchange, byUrl));
			if (voiceprint == null) {
				return reply(400, "IAD", "Invalid audio data: a 16-bit PCM WAV recording is needed");
			}
			String enrollmentId = String.valueOf(++lastEnrollmentId);
			user.enrollments.put(enrollmentId, voiceprint);
			JSONObject reply = reply(201, "SUC", "Enrollment created");
			reply.put("EnrollmentID", enrollmentId);
			return reply;
		}
		if (call.equals("POST /authentications") || call.equals("POST /authentications/bywavurl")) {
			if (user.enrollments.size() < 3) {
				return reply(400, "NEE", "Not enough enrollments: three are needed");
			}
			Double voiceprint = VoiceServiceStandIn.voiceprint(recording(exchange, byUrl));
			if (voiceprint == null) {
				return reply(400, "IAD", "Invalid audio data: a 16-bit PCM WAV recording is needed");
			}
			double confidence = VoiceServiceStandIn.confidence(voiceprint, new ArrayList<Double>(user.enrollments.values()));
			if (confidence < VoiceServiceStandIn.PASS_MARK) {
				return reply(401, "ATF", "Authentication failed");
			}
			JSONObject reply = reply(200, "SUC", "Authentication successful");
			reply.put("Confidence", confidence);
			return reply;
		}
		return reply(404, "NFD", "No such call: " + call);
	}

	private static byte[] recording(HttpExchange exchange, boolean byUrl) throws IOException {
		return byUrl ? VoiceServiceStandIn.fetch(exchange.getRequestHeaders().getFirst("VsitwavURL"))
				: exchange.getRequestBody().readAllBytes();
	}

	private static JSONObject reply(int status, String responseCode, String result) {
		JSONObject reply = new JSONObject();
		reply.put("status", status);
		reply.put("ResponseCode", responseCode);
		reply.put("Result", result);
		return reply;
	}
}
