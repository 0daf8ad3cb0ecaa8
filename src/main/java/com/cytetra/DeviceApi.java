/*
 * Checks and establishes device trust over HTTP in three steps: isTrusted asks whether a stored
 * device token is still trusted, sendCode requests a login code and gets a challenge, and
 * verifyCode sends the code with that challenge to obtain a device token. All three go through
 * post, which sends a JSON body with a bearer token and turns any JSON reply into a Response.
 * Failures never throw to callers; they come back as false or as a Result with ok unset.
 */
package com.cytetra;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DeviceApi {
  private static final int TIMEOUT_MS = 15_000;

  static final class Result {
    boolean ok;
    boolean verified;
    String deviceToken;
    String challenge;
    String error;
    boolean rateLimited;
  }

  private DeviceApi() {}

  /**
   * Returns false for a missing token, a non-2xx status, an absent "trusted" field or any
   * exception, so a network failure looks the same as an untrusted device.
   */
  static boolean isTrusted(String baseUrl, String uploadToken, String deviceToken) {
    if (deviceToken == null || deviceToken.isEmpty()) return false;
    try {
      Response r = post(baseUrl + "/api/auth/check-device", uploadToken,
        new JSONObject().put("deviceToken", deviceToken));
      if (r.status < 200 || r.status >= 300) return false;
      return r.json.optBoolean("trusted", false);
    } catch (Exception ignored) {
      return false;
    }
  }

  static Result sendCode(String baseUrl, String uploadToken) {
    Result out = new Result();
    try {
      Response r = post(baseUrl + "/api/auth/send-login-code", uploadToken, new JSONObject());
      out.challenge = r.json.optString("challenge", "");
      // A 2xx reply without a challenge still counts as failure, because verifyCode cannot proceed
      // without one.
      out.ok = r.status >= 200 && r.status < 300 && !out.challenge.isEmpty();
      // Either a 429 status or a body code of "rate-limited" sets this, independently of ok.
      out.rateLimited = r.status == 429 || "rate-limited".equals(r.json.optString("code"));
      out.error = r.json.optString("error", "");
    } catch (Exception e) {
      // The message may be null for exceptions that carry none, while ok stays false.
      out.error = e.getMessage();
    }
    return out;
  }

  static Result verifyCode(String baseUrl, String uploadToken, String code, String challenge) {
    Result out = new Result();
    try {
      JSONObject body = new JSONObject().put("code", code).put("challenge", challenge);
      Response r = post(baseUrl + "/api/auth/verify-login-code", uploadToken, body);
      // All three must hold, so a reply saying verified with an empty deviceToken is still treated
      // as not verified.
      out.verified = r.status >= 200 && r.status < 300
        && r.json.optBoolean("verified", false)
        && !r.json.optString("deviceToken", "").isEmpty();
      out.ok = out.verified;
      out.deviceToken = r.json.optString("deviceToken", "");
      String next = r.json.optString("challenge", "");
      // Unlike sendCode, which leaves an empty string, an absent challenge becomes null here.
      out.challenge = next.isEmpty() ? null : next;
      out.error = r.json.optString("error", "");
    } catch (Exception e) {
      out.error = e.getMessage();
    }
    return out;
  }

  private static Response post(String url, String token, JSONObject body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setConnectTimeout(TIMEOUT_MS);
      c.setReadTimeout(TIMEOUT_MS);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      c.setRequestProperty("Authorization", "Bearer " + token);
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
      Response r = new Response();
      r.status = c.getResponseCode();
      // Status 400 and above are read from the error stream so server error JSON still reaches
      // callers; that stream can be null, hence the check below.
      InputStream stream = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
      if (stream != null) {
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[2048];
          int n;
          while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
          String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
          if (!text.isEmpty()) {
            // A body that is not JSON is dropped, leaving the empty object.
            try { r.json = new JSONObject(text); } catch (Exception ignored) {}
          }
        }
      }
      return r;
    } finally {
      c.disconnect();
    }
  }

  private static final class Response {
    int status;
    /**
     * Starts empty so callers' opt lookups work even when no body was parsed.
     */
    JSONObject json = new JSONObject();
  }
}
