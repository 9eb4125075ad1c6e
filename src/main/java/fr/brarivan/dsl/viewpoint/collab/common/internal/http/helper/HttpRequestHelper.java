package fr.brarivan.dsl.viewpoint.collab.common.internal.http.helper;

import fr.brarivan.dsl.viewpoint.collab.common.internal.Activator;
import fr.brarivan.dsl.viewpoint.collab.common.internal.helper.CollabConfigurationHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.ssl.SslContextFactory;

@SuppressWarnings("restriction")
public final class HttpRequestHelper {
	private static final String HTTPS = "https";

	private HttpRequestHelper() {
		// Hidden constructor
	}

	/**
	 * Execute the http request described by the provided parameters.</br>
	 * The returned boolean indicates if the request was processed successfully:
	 * True if response status code is at most 299.</br>
	 * Otherwise it returns false</br>
	 * The request response is stored in the result StringBuilder
	 * 
	 * @param fullurl    the full url describing the request (server, path and query
	 *                   params)
	 * @param properties Header properties, must not be null
	 * @param result     will contain the request response
	 * @return true if response status code is at most 299
	 */
	public static boolean callHttpService(final String fullurl, final Map<String, String> properties,
			StringBuilder result) {
		boolean success = false;
		try {
			final URI requestURI = new URI(fullurl);
			final HttpResponse<String> response = sendHttpRequest(requestURI, properties);
			if (response != null) {
				result.append(response.body());
				// Any code up to 299 counts as success, including 1xx. The body is appended even
				// for error codes. A null response leaves result untouched and returns false.
				success = response.statusCode() <= 299;
			}
		} catch (URISyntaxException e) {
			// A malformed URL is only logged; the caller gets false and an unchanged result.
			Activator.getDefault().log(IStatus.ERROR, e.getMessage(), e);
		}
		return success;
	}

	/**
	 * Sends a http request invoking a GET method to the GIVEN {@link URI} adding
	 * the GIVEN request properties.
	 * 
	 * @param requestURI The request's {@link URI}. Must not be <code>null</code>.
	 * @param requestProperties The request properties. Must not be
	 *     <code>null</code>.
	 * @return the GIVEN {@link URI}'s response, or <code>null</code> if an error
	 *         occurred.
	 */
	public static HttpResponse<String> sendHttpRequest(final URI requestURI,
			final Map<String, String> requestProperties) {
		return sendHttpRequest(requestURI, null, requestProperties);
	}

	/**
	 * Sends a http request invoking a GET method to the GIVEN {@link URI} using the
	 * GIVEN <code>authenticator</code>.
	 * 
	 * @param requestURI    The request's {@link URI}. Must not be
	 *                      <code>null</code>.
	 * @param authenticator The {@link Authenticator} to use to get the http response
	 *                      from the GIVEN {@link URI} in case of authentication is
	 *                      required. Can be <code>null</code> if authentication is
	 *                      not required by the server.
	 * @return the GIVEN {@link URI}'s response, or <code>null</code> if an error
	 *         occurred.
	 */
	public static HttpResponse<String> sendHttpRequest(final URI requestURI, final Authenticator authenticator) {
		return sendHttpRequest(requestURI, authenticator, Collections.emptyMap());
	}

	public static HttpResponse<String> sendHttpRequest(final URI requestURI, final Authenticator authenticator,
			final Map<String, String> requestProperties) {
		return sendHttpRequest("GET", requestURI, authenticator, requestProperties, Optional.empty());
	}

	public static HttpResponse<String> sendHttpRequest(final String httpMethod, final URI requestURI,
			final Authenticator authenticator, final Map<String, String> requestProperties, Optional<Path> body) {
		HttpRequest.Builder httpRequestBuilder = HttpRequest.newBuilder().uri(requestURI);
		try {
			// Only FileNotFoundException is handled here. An empty body for PUT or POST throws
			// NoSuchElementException, and an unknown method throws IllegalArgumentException; both
			// reach the caller.
			httpRequestBuilder = switch (httpMethod) {
			case "GET" -> httpRequestBuilder.GET();
			case "PUT" -> httpRequestBuilder.PUT(createBodyFromFile(body.orElseThrow()));
			case "POST" -> httpRequestBuilder.POST(createBodyFromFile(body.orElseThrow()));
			case "DELETE" -> httpRequestBuilder.DELETE();
			default -> throw new IllegalArgumentException("Unsupported http method " + httpMethod);
			};
		} catch (FileNotFoundException e) {
			Activator.getDefault().log(IStatus.ERROR, "Unable to create request '" + requestURI + "'", e);
			return null;
		}
		// Headers are added after the method is set. The builder rejects restricted or invalid
		// header names with IllegalArgumentException.
		requestProperties.forEach(httpRequestBuilder::header);
		final HttpRequest httpRequest = httpRequestBuilder.build();
		return sendHttpRequest(httpRequest, authenticator);
	}

	private static HttpRequest.BodyPublisher createBodyFromFile(final Path body) throws FileNotFoundException {
		// Throws FileNotFoundException when the file does not exist or is a directory.
		return HttpRequest.BodyPublishers.ofFile(body);
	}

	/**
	 * Sends the GIVEN {@link HttpRequest} using the GIVEN <code>authenticator</code>.
	 * 
	 * @param httpRequest   The {@link HttpRequest}. Must not be
	 *                      <code>null</code>.
	 * @param authenticator The {@link Authenticator} to use to get the http response
	 *                      from the {@link HttpRequest} in case of authentication is
	 *                      required. Can be <code>null</code> if authentication is
	 *                      not required by the server.
	 * @return the {@link HttpRequest}'s response, or <code>null</code> if an error
	 *         occurred.
	 */
	public static HttpResponse<String> sendHttpRequest(final HttpRequest httpRequest,
			final Authenticator authenticator) {
		HttpResponse<String> response = null;
		final URI requestURI = httpRequest.uri();
		try {
			// A new client is built per call, so authenticator and SSL settings never carry over
			// between requests.
			final HttpClient.Builder clientBuilder = HttpClient.newBuilder();
			if (authenticator != null) {
				clientBuilder.authenticator(authenticator);
			}
			// Only https requests get the custom SSL context; other schemes use the client
			// default.
			if (HTTPS.equalsIgnoreCase(requestURI.getScheme())) {
				final SslContextFactory.Client sslContextFactory = createSslContextFactory();
				try {
					// The Jetty factory only builds its SSLContext once started. If starting
					// fails, nothing is sent and null is returned.
					sslContextFactory.start();
				} catch (Exception e) {
					Activator.getDefault().log(IStatus.ERROR,
							"Error while creating the SSLContext for the HTTPRequest '" + requestURI + "'", e);
					return null;
				}
				clientBuilder.sslContext(sslContextFactory.getSslContext());
			}

			response = clientBuilder.build().send(httpRequest, HttpResponse.BodyHandlers.ofString());
		} catch (IOException | InterruptedException e) {
			// Interrupts and I/O errors are logged and reported as a null response. The thread
			// keeps its interrupt flag.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			Activator.getDefault().log(IStatus.ERROR, "Error while sending the HTTPRequest '" + requestURI + "'", e);
		}
		return response;
	}

	private static SslContextFactory.Client createSslContextFactory() {
		final SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();

		// True only when the system property equals "true", ignoring case.
		boolean trustAll = Boolean.getBoolean(
				"fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.trustall");
		String endpointIdentificationAlgorithm = System.getProperty("fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.endpointIdentificationAlgorithm");
		// Unlike the other settings, the passphrase is read through CollabConfigurationHelper
		// rather than System.getProperty.
		String passphrase = CollabConfigurationHelper.getProperty("fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.passphrase", null);
		String trustURI = System.getProperty("fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.trust");
		String trustType = System.getProperty("fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.trust.type");
		String trustAlg = System.getProperty("fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.trust.manager.factory.algorithm");

		sslContextFactory.setTrustAll(trustAll);
		// The literal text "null" clears endpoint identification. Unset or empty keeps the factory
		// default.
		if ("null".equals(endpointIdentificationAlgorithm)) {
			sslContextFactory.setEndpointIdentificationAlgorithm(null);
		} else if (!StringUtil.isEmpty(endpointIdentificationAlgorithm)) {
			sslContextFactory.setEndpointIdentificationAlgorithm(endpointIdentificationAlgorithm);
		}

		// The trust value is parsed as a file URI. A malformed or non-file URI throws
		// IllegalArgumentException, which reaches the caller of sendHttpRequest. A missing file is
		// ignored, and then trust type and algorithm are ignored too.
		if (trustURI != null) {
			final File file = new File(URI.create(trustURI));
			if (file.exists()) {
				sslContextFactory.setTrustStoreResource(new PathResource(file));
				sslContextFactory.setTrustStorePassword(passphrase);
				if (!StringUtil.isEmpty(trustType)) {
					sslContextFactory.setTrustStoreType(trustType);
				}
				if (!StringUtil.isEmpty(trustAlg)) {
					sslContextFactory.setTrustManagerFactoryAlgorithm(trustAlg);
				}
			}
		}
		return sslContextFactory;
	}
}
