/*
 * Authenticates JAX-RS clients through an OAuth2 authorization code flow with PKCE, against
 * endpoints read from the server's OpenID configuration. open registers a request filter that adds
 * a Bearer token, then either refreshes tokens from a stored refresh token or runs a browser
 * login. The login starts a local Jetty callback server, opens the authorization URI, and blocks
 * on a latch that finishFlow releases once it has checked the access token's RSA signature against
 * the JWK set and stored the tokens. The current flow is shared through OAuthState, and init(URI,
 * OAuth2TokenHandler) must come first, since it supplies the server URI and the handler told of
 * each refresh token.
 */
package com.pelviria.roastingintelligence.remote.impl;

import com.pelviria.roastingintelligence.exception.LoginTimeoutException;
import com.pelviria.roastingintelligence.exception.TokenRefreshException;
import com.pelviria.roastingintelligence.remote.Authenticator;
import com.pelviria.roastingintelligence.util.json.ObjectMapperProvider;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.Priority;
import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.eclipse.jetty.server.Server;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.client.oauth2.ClientIdentifier;
import org.glassfish.jersey.client.oauth2.OAuth2ClientSupport;
import org.glassfish.jersey.client.oauth2.OAuth2CodeGrantFlow;
import org.glassfish.jersey.client.oauth2.TokenResult;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2Connection implements Authenticator {
	
	/**
	 * Fixed loopback address for the callback server, and the base that createFlow resolves the
	 * redirect path against. If the port is taken, startServer fails and initFlow throws a
	 * RuntimeException.
	 */
	private static final URI OAUTH2_CALLBACK_BASE_URI;
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "";
	/**
	 * Alphabet for the PKCE code verifier; createFlow draws 64 characters from it with a
	 * SecureRandom.
	 */
	private static final String CODE_VERIFIER_CHARS = "abcdefghijklmopqrstuvwxyzABCDEFGHIJKLMOPQRSTUVWXYZ1234567890-._~";

	static {
		try {
			OAUTH2_CALLBACK_BASE_URI = new URI("http://127.0.0.1:31815");
		} catch (URISyntaxException ex) {
			throw new Error("Error initializing URIs", ex);
		}
	}

	private final Logger logger = LoggerFactory.getLogger(OAuth2Connection.class);

	private final ClientIdentifier clientIdentifier = new ClientIdentifier(CLIENT_ID, CLIENT_SECRET);
	/**
	 * Single thread used only to stop the callback server 10 seconds after a successful login.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	private final ClientConfig clientConfig;
	private final ResourceConfig serverConfig;

	private URI serverUri;
	private org.eclipse.jetty.server.Server server;
	private URI oauth2ServerUri;
	private URI authorizationEndpoint;
	private URI tokenEndpoint;
	private URI jwksUri;
	private JWKSource<SecurityContext> jwkSource;
	/**
	 * startFlow waits on this latch and finishFlow counts it down. initFlow releases the previous
	 * latch and replaces it with a new one for each login.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	private String accessToken;
	private String refreshToken;
	/**
	 * Set by invalidate; close then revokes the refresh token before clearing it.
	 */
	private boolean invalidateOnClose;
	private OAuth2TokenHandler tokenHandler;

	/**
	 * A null refreshToken makes open go straight to the browser login.
	 */
	public OAuth2Connection(String refreshToken) {
		serverConfig = new ResourceConfig(OAuth2CallbackResource.class);
		// Binds this connection into the callback server's injection, so resources on that server
		// can receive it.
		serverConfig.register(new SingeltonBinder<OAuth2Connection>(this));
		serverConfig.property("jersey.config.server.wadl.disableWadl", true);

		ObjectMapper objectMapper = new ObjectMapper();
		// The discovery document carries more fields than OpenIdConfiguration holds; without this
		// setting, deserialization would fail on them.
		objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		clientConfig = new ClientConfig();
		clientConfig.property(ClientProperties.FOLLOW_REDIRECTS, true);
		// Timeouts are in milliseconds, 10 s to connect and 20 s to read, for every client built
		// from this config.
		clientConfig.property(ClientProperties.CONNECT_TIMEOUT, 10000);
		clientConfig.property(ClientProperties.READ_TIMEOUT, 20000);
		clientConfig.register(JacksonFeature.class);
		clientConfig.register(new ObjectMapperProvider(objectMapper));
		clientConfig.register(EncodingFilter.class);
		clientConfig.register(GZipEncoder.class);

		this.refreshToken = refreshToken;
	}

	public synchronized URI init(URI serverUri, OAuth2TokenHandler tokenHandler) {
		Objects.requireNonNull(serverUri, "Parameter 'serverUri' must not be null");
		Objects.requireNonNull(tokenHandler, "Parameter 'tokenHandler' must not be null");

		this.serverUri = serverUri;
		this.tokenHandler = tokenHandler;

		return init(serverUri);
	}

	private synchronized URI init(URI serverUri) {
		// Discovery runs once; after it succeeds, later calls just return the cached issuer.
		if (oauth2ServerUri != null && jwkSource != null) {
			return oauth2ServerUri;
		}

		logger.info("Retrieving OpenID configuration from {}", serverUri);

		try (Client tempClient = ClientBuilder.newClient(clientConfig)) {
			Invocation.Builder request = tempClient.target(serverUri).path(".well-known").path("openid-configuration")
					.request();
			OpenIdConfiguration configuration = request.get(OpenIdConfiguration.class);
			oauth2ServerUri = configuration.issuer();
			logger.info("Using OAuth2 server {}", oauth2ServerUri);
			authorizationEndpoint = configuration.authorizationEndpoint();
			tokenEndpoint = configuration.tokenEndpoint();
			jwksUri = configuration.jwksUri();
		}

		try {
			// Nimbus keeps the fetched key set for 1,800,000 ms (30 minutes) and allows 20,000 ms
			// for a cache refresh; a malformed jwks_uri becomes an Error.
			jwkSource = JWKSourceBuilder.create(jwksUri.toURL()).retrying(true).cache(1800000, 20000).build();
		} catch (MalformedURLException ex) {
			throw new Error(ex);
		}

		return oauth2ServerUri;
	}

	@Override
	public void invalidate() {
		invalidateOnClose = true;
	}

	private org.eclipse.jetty.server.Server startServer() throws Exception {
		// server is written by both start and stop, and the stop may run on the executor thread,
		// so both lock the same object.
		synchronized (serverConfig) {
			server = JettyHttpContainerFactory.createServer(OAUTH2_CALLBACK_BASE_URI, serverConfig);
			server.start();
			return server;
		}
	}

	private void stopServer() {
		synchronized (serverConfig) {
			if (server != null) {
				try {
					server.stop();
					// The field is cleared only after a successful stop, so a later stopServer
					// call finds null and does nothing.
					server = null;
				} catch (Exception ex) {
					logger.error("Error stopping OAuth2 callback server", ex);
				}
			}
		}
	}

	public URI getUri() {
		return oauth2ServerUri;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * Reads the exp claim without checking the signature; a token that cannot be parsed gives
	 * IllegalStateException.
	 */
	private Date getExpirationDate() {
		if (accessToken == null) {
			return null;
		}

		try {
			SignedJWT signedJWT = SignedJWT.parse(accessToken);

			return signedJWT.getJWTClaimsSet().getExpirationTime();
		} catch (ParseException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public boolean isExpired() {
		Date expirationDate = getExpirationDate();
		if (expirationDate == null) {
			return true;
		}

		// Uses a 30-second margin: a token with 20 s left counts as expired, one with 40 s left
		// does not. With no access token, the method returns true.
		return expirationDate.before(new Date(System.currentTimeMillis() + 30000));
	}

	private OAuth2CodeGrantFlow createFlow() {
		// PKCE: random code verifier and its S256 code challenge
		String codeVerifier = RandomStringUtils.random(64, 0, 0, false, false, CODE_VERIFIER_CHARS.toCharArray(),
				new SecureRandom());

		MessageDigest sha256 = null;

		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException("Error getting hash algorithm", ex);
		}

		sha256.update(codeVerifier.getBytes(StandardCharsets.US_ASCII));
		// The challenge is the SHA-256 of the ASCII verifier, base64url-encoded without padding:
		// 32 bytes become 43 characters. The verifier itself is sent only in the token request.
		String codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256.digest());

		OAuth2CodeGrantFlow.Builder<?> builder = OAuth2ClientSupport
				.authorizationCodeGrantFlowBuilder(clientIdentifier, authorizationEndpoint.toString(),
						tokenEndpoint.toString())
				.redirectUri(OAUTH2_CALLBACK_BASE_URI.resolve("/roastingintelligence/callback").toString())
				.property(OAuth2CodeGrantFlow.Phase.AUTHORIZATION, "code_challenge", codeChallenge)
				.property(OAuth2CodeGrantFlow.Phase.AUTHORIZATION, "code_challenge_method", "S256")
				.property(OAuth2CodeGrantFlow.Phase.ACCESS_TOKEN_REQUEST, "code_verifier", codeVerifier);
		OAuth2CodeGrantFlow flow = builder.scope("offline_access").build();
		return flow;
	}

	public synchronized OAuth2CodeGrantFlow initFlow() {
		// Releases any thread still waiting in startFlow on the old latch before a new login
		// replaces it.
		latch.countDown();

		latch = new CountDownLatch(1);

		OAuth2CodeGrantFlow flow = createFlow();

		try {
			server = startServer();
		} catch (Exception ex) {
			throw new RuntimeException("Error starting server", ex);
		}

		OAuthState.get().setFlow(flow);

		return flow;
	}

	public void startFlow() {
		init(serverUri);
		OAuth2CodeGrantFlow flow = initFlow();
		String authorizationUri = flow.start();
		RoastingIntelligenceApp.showDocument(authorizationUri);
		try {
			// startFlow is not synchronized, so the synchronized finishFlow can run while this
			// thread waits. After 5 minutes without a callback, the server is stopped and
			// LoginTimeoutException is thrown.
			if (!latch.await(5, TimeUnit.MINUTES)) {
				stopServer();
				throw new LoginTimeoutException();
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted waiting for login", ex);
		}
	}

	public synchronized void cancel() {
		stopServer();
		OAuthState.get().setFlow(null);
	}

	synchronized void finishFlow(String code, String state) {
		OAuth2CodeGrantFlow flow = OAuthState.get().getFlow();

		if (flow == null) {
			throw new IllegalStateException("No OAuth flow in progress");
		}

		TokenResult result = flow.finish(code, state);
		// The flow is read again after the code exchange. If it is now null, the method throws
		// before any token is stored.
		flow = OAuthState.get().getFlow();

		if (flow == null) {
			throw new IllegalStateException("OAuth flow cancelled");
		}

		try {
			SignedJWT signedJWT = SignedJWT.parse(result.getAccessToken());

			// Picks the RSA signing key whose key ID matches the token header's kid; exactly one
			// match is required.
			JWKSelector selector = new JWKSelector(
					new JWKMatcher.Builder().keyType(KeyType.RSA).keyUse(KeyUse.SIGNATURE)
							.keyID(signedJWT.getHeader().getKeyID()).build());

			List<JWK> publicKeys = jwkSource.get(selector, null);
			if (publicKeys.size() != 1) {
				throw new IllegalStateException("Unexpected number of public keys: " + publicKeys.size());
			}

			JWSObject jwsObject = JWSObject.parse(result.getAccessToken());
			JWSVerifier verifier = new RSASSAVerifier(publicKeys.get(0).toRSAKey());
			boolean verified = jwsObject.verify(verifier);
			logger.info("Token verified: {}", verified);
			if (!verified) {
				throw new IllegalStateException("Invalid JWT signature");
			}
			logger.info("Token verified - expires: {}", signedJWT.getJWTClaimsSet().getExpirationTime());
		} catch (ParseException | JOSEException ex) {
			throw new IllegalStateException("Error verifying JWT", ex);
		}

		// Tokens are stored only after the signature checks out, then the handler receives the new
		// refresh token.
		accessToken = result.getAccessToken();
		refreshToken = result.getRefreshToken();
		tokenHandler.refreshTokenChanged(refreshToken);

		// Stopping is handed to the executor with a 10-second delay instead of being done inside
		// this call.
		executor.schedule(this::stopServer, 10, TimeUnit.SECONDS);
		latch.countDown();
	}

	public synchronized String refreshFlow() {
		init(serverUri);

		// Reuses the flow from OAuthState, or builds one with fresh PKCE values; refreshing needs
		// no browser or callback server.
		OAuth2CodeGrantFlow flow = OAuthState.get().getFlow();

		if (flow == null) {
			flow = createFlow();
			OAuthState.get().setFlow(flow);
		}

		try {
			TokenResult result = flow.refreshAccessToken(refreshToken);
			accessToken = result.getAccessToken();
			// The stored refresh token is replaced by the one returned, if any, and the handler is
			// told so it can be persisted.
			if (result.getRefreshToken() != null) {
				refreshToken = result.getRefreshToken();
			}
			logger.info("Token refreshed - expires: {}", getExpirationDate());
			tokenHandler.refreshTokenChanged(refreshToken);
			return accessToken;
		} catch (ProcessingException ex) {
			// Only ProcessingException is wrapped; other runtime exceptions pass through
			// unchanged.
			throw new TokenRefreshException("Error refreshing token", ex);
		}
	}

	@Override
	public void open(Client client) {
		// The filter is registered before any token exists. A failed refresh runs close, which
		// clears both tokens, so the next open takes the browser path.
		client.register(new OAuth2ClientFilter());

		if (refreshToken != null) {
			try {
				refreshFlow();
			} catch (Exception ex) {
				close();
				throw ex;
			}
		} else {
			startFlow();
		}
	}

	private void revokeToken(String token) {
		try (Client tempClient = ClientBuilder.newClient(clientConfig)) {
			Form form = new Form()
					.param("client_id", CLIENT_ID)
					.param("client_secret", CLIENT_SECRET)
					.param("token", token);
			// Posts client_id, client_secret and the token form-encoded to {issuer}/oauth2/revoke.
			// The response status is only logged, never checked.
			Response response = tempClient.target(oauth2ServerUri).path("oauth2").path("revoke")
					.request(MediaType.APPLICATION_JSON_TYPE)
					.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));
			logger.info("Token revoked: {} - {}", response.getStatus(), response.getStatusInfo());
		}
	}

	@Override
	public void close() {
		if (invalidateOnClose) {
			// Revocation has to come first, because the lines below null the refresh token it
			// sends.
			revokeToken(refreshToken);
		}

		accessToken = null;
		refreshToken = null;
		OAuthState.get().setFlow(null);
	}

	/**
	 * Holds the four discovery fields this class uses; any other fields are ignored.
	 */
	private record OpenIdConfiguration(@JsonProperty("issuer") URI issuer,
			@JsonProperty("authorization_endpoint") URI authorizationEndpoint,
			@JsonProperty("token_endpoint") URI tokenEndpoint, @JsonProperty("jwks_uri") URI jwksUri) {
	}

	/**
	 * Registers the given instance with HK2, so it can be injected where its type is requested.
	 */
	private final class SingeltonBinder<T> extends AbstractBinder {

		private T singleton;

		private SingeltonBinder(T singleton) {
			this.singleton = singleton;
		}

		@Override
		protected void configure() {
			bind(singleton);
		}
	}

	/**
	 * In JAX-RS, request filters with lower priority values run first; 1000 is the value of
	 * Priorities.AUTHENTICATION.
	 */
	@Priority(1000)
	private final class OAuth2ClientFilter implements ClientRequestFilter {
		@Override
		public void filter(ClientRequestContext request) throws IOException {
			// A caller-supplied Authorization header is left untouched. Otherwise the access token
			// is refreshed when it is within 30 s of expiry, then sent as a Bearer token.
			if (!request.getHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
				if (isExpired()) {
					refreshFlow();
				}

				String authentication = "Bearer " + getAccessToken();
				request.getHeaders().add(HttpHeaders.AUTHORIZATION, authentication);
			}
		}
	}

}
