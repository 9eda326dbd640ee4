/*
 * Wraps the voice service's API 2.0 calls: every public method builds a GET or a multipart POST on
 * a base URL that is read once at construction, and send adds the Basic credentials and the
 * platformId header. send then runs the request on a new HttpClient and returns the body as UTF-8
 * text. The enrollment and verification calls share form for the userId, contentLanguage and
 * phrase parts, and post for the URL and entity. They differ only in how the recording goes: as a
 * file part, or as a fileUrl text field. platformId is read each time send runs, so setting it
 * after construction affects the next call.
 */
package com.dalmerio.od.api2;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Client of the VoiceIt API 2.0. Each call returns the reply body, the JSON text of the service,
 * whatever the HTTP status; a request that can't be sent ends in an {@link UncheckedIOException}.
 * The service is at the URL of the system property {@value #URL_PROPERTY}, by default
 * {@value #DEFAULT_URL}.
 */
public class VoiceIt2 {

    public static final String URL_PROPERTY = "com.dalmerio.api2.url";
    public static final String DEFAULT_URL = "https://api.voiceit.io";

    /**
     * Sent with every request in the platformId header.
     */
    public String platformId;

    private final String baseUrl;
    private final String authorization;

    /**
     * @param apiKey   API key of the account
     * @param apiToken API token of the account
     */
    public VoiceIt2(String apiKey, String apiToken) {
        // The property is read only here, so changing it later doesn't move a client that already
        // exists.
        baseUrl = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        // The Basic value is the key and token joined by a colon, encoded as UTF-8 bytes and then
        // as Base64; for key k and token t the encoded text is k:t.
        authorization = "Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + apiToken).getBytes(StandardCharsets.UTF_8));
    }

    public String createUser() {
        return send(new HttpPost(baseUrl + "/users"));
    }

    public String checkUserExists(String userId) {
        return send(new HttpGet(baseUrl + "/users/" + userId));
    }

    public String getAllVoiceEnrollments(String userId) {
        return send(new HttpGet(baseUrl + "/enrollments/voice/" + userId));
    }

    public String createVoiceEnrollment(String userId, String contentLanguage, String phrase, String recordingPath) {
        // The recording is a binary part named recording, and the file is read only when the
        // entity is written. new File doesn't check that the file exists, so a missing file
        // surfaces as the IOException that send converts.
        return send(post("/enrollments/voice", form(userId, contentLanguage, phrase).addBinaryBody("recording", new File(recordingPath))));
    }

    public String createVoiceEnrollmentByUrl(String userId, String contentLanguage, String phrase, String fileUrl) {
        // Here the service fetches the recording from fileUrl itself. This part uses the default
        // text content type, not the UTF-8 type that form gives its parts.
        return send(post("/enrollments/voice/byUrl", form(userId, contentLanguage, phrase).addTextBody("fileUrl", fileUrl)));
    }

    public String voiceVerification(String userId, String contentLanguage, String phrase, String recordingPath) {
        return send(post("/verification/voice", form(userId, contentLanguage, phrase).addBinaryBody("recording", new File(recordingPath))));
    }

    public String voiceVerificationByUrl(String userId, String contentLanguage, String phrase, String fileUrl) {
        return send(post("/verification/voice/byUrl", form(userId, contentLanguage, phrase).addTextBody("fileUrl", fileUrl)));
    }

    public String getPhrases(String contentLanguage) {
        return send(new HttpGet(baseUrl + "/phrases/" + contentLanguage));
    }

    private static MultipartEntityBuilder form(String userId, String contentLanguage, String phrase) {
        // The text parts are declared UTF-8 so that a phrase or language name outside ASCII
        // reaches the service unchanged.
        ContentType text = ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8);
        return MultipartEntityBuilder.create().addTextBody("userId", userId, text).addTextBody("contentLanguage", contentLanguage, text)
                .addTextBody("phrase", phrase, text);
    }

    private HttpPost post(String path, MultipartEntityBuilder form) {
        HttpPost post = new HttpPost(baseUrl + path);
        // The builder holds the recording only as a File reference, so the built entity reads the
        // file when the request is sent, not here.
        post.setEntity(form.build());
        return post;
    }

    private String send(HttpUriRequest request) {
        request.setHeader("Authorization", authorization);
        request.setHeader("platformId", platformId);
        // A client is created and closed for every call, and the response is closed before
        // returning, so no connection is kept between calls.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
            // The body is read whatever the status, so an error reply's JSON comes back just like
            // a success.
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Connection and file errors are rethrown unchecked, so the public methods need no
            // throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
