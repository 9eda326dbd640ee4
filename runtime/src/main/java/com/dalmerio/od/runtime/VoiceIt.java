/*
 * Sends the voice service's API 1 calls over HttpURLConnection. Each public method names a verb
 * and a path and hands send the user, the password, and an optional language, recording URL or
 * recording bytes. send puts these in headers and the request body. Every request carries the
 * credentials as headers: the password as a hex SHA-256 hash, plus the developer id and
 * platformId. Refusals with an error status are read from the error stream, so callers get the
 * service's JSON text and see an IOException only when I/O fails.
 */
package com.dalmerio.od.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Client of the VoiceIT™ API 1. Each call returns the reply body, the JSON text of the service,
 * whatever the HTTP status. The service is at the URL of the system property
 * {@value #URL_PROPERTY}, by default {@value #DEFAULT_URL}.
 */
public class VoiceIt {

	public static final String URL_PROPERTY = "com.dalmerio.url";
	public static final String DEFAULT_URL = "https://siv.voiceprintportal.com/sivservice/api";

	/**
	 * Sent with every request in the PlatformID header.
	 */
	public String platformId;

	private final String baseUrl;
	private final String developerId;

	public VoiceIt(String developerId) {
		// The base URL is read once for each client; later changes to the property don't reach it.
		this.baseUrl = System.getProperty(URL_PROPERTY, DEFAULT_URL);
		this.developerId = developerId;
	}

	public String createUser(String userId, String password) throws IOException {
		return send("POST", "/users", userId, password, null, null, null);
	}

	public String getUser(String userId, String password) throws IOException {
		return send("GET", "/users", userId, password, null, null, null);
	}

	public String deleteUser(String userId, String password) throws IOException {
		return send("DELETE", "/users", userId, password, null, null, null);
	}

	public String getEnrollments(String userId, String password) throws IOException {
		return send("GET", "/enrollments", userId, password, null, null, null);
	}

	public String deleteEnrollment(String userId, String password, String enrollmentId) throws IOException {
		// The enrollment id becomes the last path segment, while the user and password still go as
		// headers.
		return send("DELETE", "/enrollments/" + enrollmentId, userId, password, null, null, null);
	}

	public String createEnrollment(String userId, String password, String wavPath, String contentLanguage) throws IOException {
		// The whole recording is read into memory before send opens a connection, so a missing
		// file throws NoSuchFileException with no request made.
		return send("POST", "/enrollments", userId, password, contentLanguage, null, Files.readAllBytes(Paths.get(wavPath)));
	}

	public String createEnrollmentByWavURL(String userId, String password, String wavUrl, String contentLanguage) throws IOException {
		// With bywavurl, the service fetches the recording from the URL header, so no body is
		// sent.
		return send("POST", "/enrollments/bywavurl", userId, password, contentLanguage, wavUrl, null);
	}

	public String authentication(String userId, String password, String wavPath, String contentLanguage) throws IOException {
		return send("POST", "/authentications", userId, password, contentLanguage, null, Files.readAllBytes(Paths.get(wavPath)));
	}

	public String authenticationByWavURL(String userId, String password, String wavUrl, String contentLanguage) throws IOException {
		return send("POST", "/authentications/bywavurl", userId, password, contentLanguage, wavUrl, null);
	}

	/**
	 * Sends one request; the password goes as its SHA-256 hash, the recording, if any, as the body.
	 */
	private String send(String method, String path, String userId, String password, String contentLanguage, String wavUrl, byte[] wav)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("UserId", userId);
		// Only the hash of the password is sent; a null password fails in sha256 with a
		// NullPointerException.
		connection.setRequestProperty("VsitPassword", sha256(password));
		connection.setRequestProperty("VsitDeveloperId", developerId);
		connection.setRequestProperty("PlatformID", platformId);
		if (contentLanguage != null) {
			connection.setRequestProperty("ContentLanguage", contentLanguage);
		}
		if (wavUrl != null) {
			connection.setRequestProperty("VsitwavURL", wavUrl);
		}
		if (wav != null) {
			// Output is enabled only when there is a body, so requests without a recording send
			// headers alone.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "audio/wav");
			// Closing the stream finishes the body before the status is read below. For an error
			// status, getInputStream would throw, which is why the error stream is used.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(wav);
			}
		}
		// refusals come with an error status: their body is the reply all the same
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// getErrorStream can return null when there is no body, and the null test then leaves
			// the result as an empty string.
			for (int read; in != null && (read = in.read(buffer)) > 0;) {
				body.write(buffer, 0, read);
			}
			// Decoded as UTF-8 whatever charset the reply declares.
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// Runs after the stream has closed, even when reading fails.
			connection.disconnect();
		}
	}

	private static String sha256(String text) {
		try {
			// Signum 1 makes the digest positive, and %064x pads it to 64 hex digits, so a hash
			// with a leading zero byte keeps its length: a first byte 0x0a gives a string starting
			// 0a.
			return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this isn't expected; it is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
