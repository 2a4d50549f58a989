package comb.btloader;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class HttpUtil {
	/**
	 * The portal server's address: the setting portal.url, this machine by default.
	 */
	public static final String DEFAULT_URL = "http://localhost:8085/btloader";

	/**
	 * Sends one command to the portal server and returns the answer's body.
	 */
	public static String callHttpGet(String command) throws Exception {
		// The whole command is URL-encoded as the cmd value, so "logon_new-anna|wrong" is sent as
		// "logon_new-anna%7Cwrong".
		String url = System.getProperty("portal.url", DEFAULT_URL) + "?cmd="
				+ URLEncoder.encode(command, StandardCharsets.UTF_8);
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
		// Any status code is accepted and its body is returned as is.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
}
