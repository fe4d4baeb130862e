/*
 * Implements a Jersey (JAX-RS) client for a REST API found under the base URI plus API_PATH, and
 * for four prediction model endpoints whose base comes from a system property. The constructor
 * builds one Jackson ObjectMapper and one ClientConfig. Both are reused by every client this class
 * creates, so requests, responses and trace logs all share the same JSON settings. init must run
 * before open or close: it stores the authenticator and builds the client that carries the
 * session-cookie filter. Reads go through the private get helpers and writes through post, put and
 * delete, and each of these logs in again and retries once after a 401. handleResponse then turns
 * the remaining non-2xx results into exceptions.
 */
package org.pelviria.roastingintelligence.remote;

import com.pelviria.roastingintelligence.exception.BetaAccessDeniedException;
import com.pelviria.roastingintelligence.remote.Authenticator;
import com.pelviria.roastingintelligence.util.CurveUtil;
import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.Response.Status.Family;
import jakarta.ws.rs.core.Response.StatusType;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.BlendProfile;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.ProcessingStep;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.User;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.message.GZipEncoder;

public class CsarConnectionImpl implements CsarConnection {
  /**
   * Each anonymous GenericType subclass keeps its full generic type at runtime, which Jersey needs
   * to read a JSON array into a Collection of the element type; a plain class literal would lose
   * the element type to erasure.
   */
  private static final GenericType< Collection< Group > >                    TYPE_GROUPS                = new GenericType< Collection< Group > >() { };

  private static final GenericType< Collection< Machine > >                  TYPE_MACHINES              = new GenericType< Collection< Machine > >() { };

  private static final GenericType< Collection< Profile > >                  TYPE_PROFILES              = new GenericType< Collection< Profile > >() { };

  private static final GenericType< Collection< Lot > >                      TYPE_LOTS                  = new GenericType< Collection< Lot > >() { };

  private static final GenericType< Collection< BetweenBatchLog > >          TYPE_BETWEEN_BATCH_LOGS    = new GenericType< Collection< BetweenBatchLog > >() { };

  private static final GenericType< Collection< Scheduled > >                 TYPE_SCHEDULES             = new GenericType< Collection< Scheduled > >() { };

  private static final GenericType< Collection< WorkerTask > >               TYPE_TASKS                 = new GenericType< Collection< WorkerTask > >() { };

  private static final GenericType< Collection< Goal > >                     TYPE_GOALS                 = new GenericType< Collection< Goal > >() { };

  private static final GenericType< Collection< LotConsistencyCheck > >      TYPE_CHECKS                = new GenericType< Collection< LotConsistencyCheck > >() { };

  private static final GenericType< Collection< BlendProfile > >             TYPE_BLEND_PROFILES        = new GenericType< Collection< BlendProfile > >() { };

  /**
   * The leading slash makes URI.resolve replace the base URI's whole path: a base whose path is
   * /app/ resolves to /api/rest/v1 on the same host, not to /app/api/rest/v1.
   */
  private static final String                                                API_PATH                   = "/api/rest/v1";

  /**
   * Read once, when the class is initialised, so the system property must be set before the class
   * is first used; later changes to the property have no effect on the endpoints below.
   */
  private static final String PREDICTION_URL                = System.getProperty("org.pelviria.roastingintelligence.predictionUrl", "https://prediction.service.example");

  /**
   * Each model endpoint is the prediction base plus a fixed model path. getCurvePrediction,
   * getFirstCrackPrediction and getFlickPrediction each use their own endpoint, while
   * isControlPredictionSupported and getControlPrediction share the control endpoint and are told
   * apart by signature_name.
   */
  private static final String PREDICTION_ENDOINT_URL        = PREDICTION_URL+"/v1/models/curve_prediction_v2:predict";

  private static final String CONTROL_PREDICTION_ENDOINT_URL        = PREDICTION_URL+"/v1/models/tracking_assistant_v2:predict";

  private static final String FIRSTCRACK_PREDICTION_ENDOINT_URL        = PREDICTION_URL+"/v1/models/first_crack_prediction_v2:predict";

  private static final String FLICK_PREDICTION_ENDOINT_URL        = PREDICTION_URL+"/v1/models/flick_prediction_v1:predict";


  /**
   * Name of the session cookie that SessionCookieFilter captures from responses and sends back on
   * requests.
   */
  private static final String SESSION_COOKIE = "JSESSIONID";
  /**
   * Processing-step codes. COCOA_ROASTING is compared against Machine.getProcessingStep. The
   * green, decaffeinating and drying codes are only sent as lot filters in getLots.
   */
  private static final String COFFEE_GREEN = "coffee.green";
  private static final String COFFEE_DECAFFEINATING = "coffee.decaffeinating";
  private static final String COCOA_ROASTING = "cocoa.roasting";
  private static final String COCOA_DRYING = "cocoa.drying";
  /**
   * 180 days in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000 per day, times 180 =
   * 15,552,000,000. The 24L literal makes the whole product long arithmetic; in int it would
   * overflow past 2,147,483,647.
   */
  private static final long LAST_MODIFIED_THRESHOLD = 24L * 60 * 60 * 1000 * 180;

  /**
   * The only measure names that update(Roast) sends or deletes, in this order; any other key in
   * the roast's measures map is not sent by that method.
   */
  private static final String[] MEASURES = { "roastValue", "roastValue2" };

  /**
   * Shared empty list returned by getRoastPersons when the server sends no worker array;
   * Collections.emptyList is immutable, so callers must not add to it.
   */
  private static final List< String > NO_WORKERS = Collections.emptyList();

  private static final Log _log = LogFactory.getLog(CsarConnectionImpl.class);

  /**
   * Passed to UserAgentFilter for the request headers, and to JsonWriter when update serialises
   * roasts and tasks.
   */
  private final Version                                           _clientVersion;

  /**
   * _apiUri is derived once from _baseUri in the constructor. All API calls start from it, while
   * the prediction calls use absolute endpoint URLs instead.
   */
  private final URI                                               _baseUri,
      _apiUri;
  /**
   * Not final because init replaces it with a new client that has the session filter; the
   * constructor's client has no session filter and no authenticator.
   */
  private Client                                                  _restClient;

  private final ObjectMapper                                      _objectMapper;

  /**
   * Volatile because open and invalidate read it without holding the lock that init takes when
   * assigning it. It is null until init runs, and close treats null as never signed in.
   */
  private volatile Authenticator                                  _authenticator;

  /**
   * Created in init and registered on that client; close calls it, so it must stay the same filter
   * instance that is registered on _restClient.
   */
  private SessionCookieFilter                                     _sessionFilter;

  /**
   * Kept so that init can build a new client with exactly the same timeouts, providers and filters
   * as the constructor's client.
   */
  private final ClientConfig                                      _clientConfig;


  /**
   * Builds the shared mapper and configuration and an initial client. Nothing here contacts the
   * server, and the session filter and authenticator are only set up later by init.
   */
  public CsarConnectionImpl(Version clientVersion, URI baseUri) {
    _clientVersion = clientVersion;
    _baseUri = baseUri;
    _apiUri = _baseUri.resolve(API_PATH);
    _log.info("Using API " + _apiUri);
    // Clears the JVM-wide cookie handler and java.net authenticator. These are process-global
    // settings, so any other code in the JVM that relied on them loses them; cookies then reach
    // requests only through SessionCookieFilter.
    CookieHandler.setDefault(null);
    java.net.Authenticator.setDefault(null);
    _objectMapper = new ObjectMapper();
    // Any bean annotated with the filter id unsavedBetweenBatchLog is written with only these five
    // properties. setFailOnUnknownId(false) lets beans that name another filter id serialise
    // unfiltered instead of throwing.
    _objectMapper.setFilterProvider(new SimpleFilterProvider().setFailOnUnknownId(false).addFilter("unsavedBetweenBatchLog", SimpleBeanPropertyFilter.filterOutAllExcept("previousBatch", "nextBatch", "startDate", "curves", "comments")));
    // Indented output applies to every body written with this mapper, including request entities
    // sent through ObjectMapperProvider and the trace log lines.
    _objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
    // Map entries with null values are left out; for example, markReference with a null lotId
    // sends only the profile entry.
    _objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
    // Response fields that have no matching property are skipped, so the server can add fields
    // without breaking deserialisation here or in readerForUpdating.
    _objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    _clientConfig = new ClientConfig();
    // Redirects are not followed, so a 3xx response is seen as it is.
    _clientConfig.property(ClientProperties.FOLLOW_REDIRECTS, false);
    // Connect timeout of 10 s and read timeout of 20 s for every request, prediction calls
    // included; slower calls fail with a processing exception instead of blocking.
    _clientConfig.property(ClientProperties.CONNECT_TIMEOUT, 10000);
    _clientConfig.property(ClientProperties.READ_TIMEOUT, 20000);
    // Jackson JSON Processing
    _clientConfig.register(JacksonFeature.class);
    // Makes Jersey's Jackson support use the mapper configured above instead of a default one, so
    // its features and filter provider apply to entities.
    _clientConfig.register(new ObjectMapperProvider(_objectMapper));
    // Registered for the whole configuration; it decodes gzip responses and compresses request
    // bodies that carry a Content-Encoding: gzip header.
    _clientConfig.register(GZipEncoder.class);
    _clientConfig.register(MultiPartFeature.class);
    // Client-Version
    _clientConfig.register(new UserAgentFilter(clientVersion));

    // This first client lets methods that need no session run before init; init discards the
    // reference and builds a new one.
    _restClient = ClientBuilder.newClient(_clientConfig);
  }


  /**
   * Returns normally for any 2xx status and throws otherwise: NotAuthorizedException for 401, and
   * WebApplicationException for the rest. Callers use it after post, put, delete or head, because
   * those return a Response without checking the status.
   */
  private void handleResponse(Response response) {
    final int statusCode = response.getStatus();
    if (!Status.Family.SUCCESSFUL.equals(Status.Family.familyOf(statusCode))) {
      final Status status = Status.fromStatusCode(statusCode);
      switch (status) {
        case UNAUTHORIZED:
          throw new NotAuthorizedException(response);
        // For 400 the body is consumed here and becomes the exception message, so the caller gets
        // the server's text rather than just the status.
        case BAD_REQUEST:
          // Try to read the response as message
          throw new WebApplicationException(response.readEntity(String.class));
        default:
          throw new WebApplicationException(response);
      }
    }
  }


  /**
   * Synchronized so that replacing _restClient and _sessionFilter does not interleave with the
   * synchronized request methods. Calling it again starts over with a new client and an empty
   * session cookie.
   */
  @Override
  public synchronized void init(Authenticator authenticator) {
    if (authenticator == null)
      throw new IllegalArgumentException("authenticator must not be null");
    _authenticator = authenticator;

    _restClient = ClientBuilder.newClient(_clientConfig);

    // A new filter per init means a new client never reuses a session cookie captured by an
    // earlier one.
    _sessionFilter = new SessionCookieFilter();
    _restClient.register(_sessionFilter);
  }


  /**
   * Returns the resolved API root, not the base URI given to the constructor.
   */
  public URI getAppPath() {
    return _apiUri;
  }


  /**
   * Logs in through the authenticator, which adds the Bearer token to every request of the client.
   */
  @Override
  public void open() {
    // Also called by the retry helpers after a 401. It requires init to have run, since
    // _authenticator is otherwise null here.
    _log.info("Logging in");
    _authenticator.open(_restClient);
  }


  /**
   * Delegates directly to the authenticator; like open, it requires init to have set one.
   */
  @Override
  public void invalidate() {
    _authenticator.invalidate();
  }


  /**
   * A 403 on log on means the user is not registered in any ongoing beta program.
   */
  @Override
  public void log() throws BetaAccessDeniedException {
    _log.info("Logging on");
    // HEAD returns no body, so only the status matters here.
    final Invocation.Builder request = _restClient.target(_apiUri).path("log").path("on").request();
    final Response response = request.head();
    // Checked before handleResponse, which would otherwise turn 403 into a plain
    // WebApplicationException.
    if (response.getStatus() == Status.FORBIDDEN.getStatusCode()) {
      throw new BetaAccessDeniedException();
    }
    handleResponse(response);
  }


  /**
   * Unlike handleResponse, this leaves the Response unread, so the caller can still retry the
   * request or read the body.
   */
  private boolean isUnauthorizedResponse(final Response response) {
    final int statusCode = response.getStatus();
    final Status status = Status.fromStatusCode(statusCode);
    return Status.UNAUTHORIZED.equals(status);
  }


  /**
   * Under JAX-RS, a typed get throws NotAuthorizedException on 401, so the catch triggers a new
   * login and exactly one retry. A second 401, or any other error status, propagates to the caller
   * as a WebApplicationException subclass.
   */
  private <T> T get(final Invocation.Builder request, final Class<T> type) {
    try {
      return request.get(type);
    }
    catch (NotAuthorizedException ex) {
      _log.warn(
          "Not authorized! Retrying authentication ...");
      open();
      return request.get(type);
    }
  }


  /**
   * Same login-and-retry-once flow as the Class variant, but for generic collection types such as
   * TYPE_LOTS.
   */
  private <T> T get(final Invocation.Builder request, GenericType<T> genericType) {
    try {
      return request.get(genericType);
    }
    catch (NotAuthorizedException ex) {
      _log.warn(
          "Not authorized! Retrying authentication ...");
      open();
      return request.get(genericType);
    }
  }


  /**
   * Retries once after a new login when the first answer is 401 and returns whatever the second
   * answer is. It does not check other statuses, so callers must pass the result to handleResponse
   * or inspect it.
   */
  private Response post(final Invocation.Builder request, Entity<?> entity) {
    Response response = request.post(entity);
    if (isUnauthorizedResponse(response)) {
      _log.warn(
          "Not authorized! Retrying authentication ...");
      open();
      response = request.post(entity);
    }
    return response;
  }


  /**
   * PUT counterpart of post: one retry after a 401, with all other statuses left to the caller.
   */
  private Response put(final Invocation.Builder request, Entity<?> entity) {
    Response response = request.put(entity);
    if (isUnauthorizedResponse(response)) {
      _log.warn(
          "Not authorized! Retrying authentication ...");
      open();
      response = request.put(entity);
    }
    return response;
  }


  /**
   * DELETE counterpart of post: one retry after a 401, with all other statuses left to the caller.
   */
  private Response delete(final Invocation.Builder request) {
    Response response = request.delete();
    if (isUnauthorizedResponse(response)) {
      _log.warn(
          "Not authorized! Retrying authentication ...");
      open();
      response = request.delete();
    }
    return response;
  }


  /**
   * Sends subject, description and the file as a multipart form. The file part's name ends in [],
   * which is the form-field naming for a list of files.
   */
  @Override
  public URL createSupportTicket(String subject, String description, File attachment) {
    FormDataMultiPart multiPart = new FormDataMultiPart();
    multiPart.field("subject", subject).field("description", description).bodyPart(new FileDataBodyPart("attachments[]", attachment));

    // Posts directly rather than through post, so a 401 is not retried and ends up in the error
    // branch below.
    final Response response = _restClient.target(_apiUri).register(GZipEncoder.class).path("helpdesk").path("ticket").request(MediaType.APPLICATION_JSON_TYPE).post(Entity.entity(multiPart, multiPart.getMediaType()));
    // The multipart is closed only after the post has written it.
    IOUtils.closeQuietly(multiPart);
    final StatusType statusInfo = response.getStatusInfo();
    // On success the created resource's address comes from the Location header; on failure the
    // status is logged and null is returned, so callers must handle null.
    if (Family.SUCCESSFUL.equals(statusInfo.getFamily())) {
      try {
        return new URL(response.getHeaderString("Location"));
      }
      catch (MalformedURLException ex) {
        throw new RuntimeException("Error constructing URL", ex);
      }
    }
    else {
      _log.error(String.format("Error creating support ticket: %s - %s", statusInfo.getStatusCode(), statusInfo.getReasonPhrase()));
      return null;
    }
  }


  /**
   * The username becomes a path segment; WebTarget.path keeps any '/' inside it as a separator.
   */
  @Override
  public User getUser(final String username) {
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("user").path(username).request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, User.class);
  }


  @Override
  public User getCurrentUser() {
    // current is sent as a literal segment where a username would go in getUser.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("user").path("current").request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, User.class);
  }


  @Override
  public GroupMember getCurrentUserGroupMember(final String groupCode) {
    // Builds group/{code}/member/current and reads one GroupMember, with the usual single retry
    // after a 401.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("group").path(groupCode).path("member").path("current").request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, GroupMember.class);
  }


  @Override
  public Collection< Group > getGroups() {
    // Returns all groups the server lists for the authenticated user as one collection.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("group").request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, TYPE_GROUPS);
  }


  /**
   * Reads the group as a raw JsonNode and takes accountManager.nameEmail. If either level is
   * missing, the built-in default address is returned instead of null.
   */
  @Override
  public String getGroupAccountManager(final String groupCode) {
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("group").path(groupCode).request(MediaType.APPLICATION_JSON_TYPE);
    final JsonNode json = get(request, JsonNode.class);
    String accountManager = "support@company.example";
    if (json.has("accountManager") && json.get("accountManager").has("nameEmail")) {
      accountManager = json.get("accountManager").get("nameEmail").asText();
    }
    return accountManager;
  }

  @Override
  public boolean isGroupOnHold(final String groupCode) {
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class)
      .path("group").path(groupCode).path("contract")
      .request(MediaType.APPLICATION_JSON_TYPE);
    // A contract whose status is any case of HOLD, for example hold or Hold, counts as on hold;
    // every other status returns false.
    final JsonNode json = get(request, JsonNode.class);
    final String status = json.get("status").asText();
    return "HOLD".equalsIgnoreCase(status);
  }


  /**
   * Calls the typed get directly instead of the private helper, so a 401 throws
   * NotAuthorizedException without a new login.
   */
  @Override
  public synchronized Machine getMachine(final Long machineId) {
    final Machine machine = _restClient.target(_apiUri).register(GZipEncoder.class).path("machine").path(String.valueOf(machineId)).request(MediaType.APPLICATION_JSON_TYPE).get(Machine.class);
    return machine;
  }


  /**
   * Loads the full machine list and then attaches events from the matching processing step. Each
   * step is fetched at most once per call, so 3 coffee machines and 1 cocoa machine cost three
   * requests: the list, coffee/roasting and cocoa/roasting.
   */
  @Override
  public synchronized Collection< Machine > getMachines() {
    ProcessingStep coffeeRoasting = null, cocoaRoasting = null;
    final Collection< Machine > machines = _restClient.target(_apiUri).register(GZipEncoder.class).path("machine").path("full").request(MediaType.APPLICATION_JSON_TYPE).get(TYPE_MACHINES);
    // Load events per processing step
    for (Machine machine : machines) {
      // Any processing step other than cocoa roasting, including null, gets the coffee roasting
      // events.
      if (COCOA_ROASTING.equals(machine.getProcessingStep())) {
        if (null == cocoaRoasting) {
          // The cocoa/roasting string contains a '/', which WebTarget.path keeps, so it forms two
          // segments.
          final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("processing").path("step").path("cocoa/roasting").request(MediaType.APPLICATION_JSON_TYPE);
          cocoaRoasting = get(request, ProcessingStep.class);
        }
        machine.setEvents(cocoaRoasting.getEvents());
      }
      else {
        if (null == coffeeRoasting) {
          final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("processing").path("step").path("coffee/roasting").request(MediaType.APPLICATION_JSON_TYPE);
          coffeeRoasting = get(request, ProcessingStep.class);
        }
        machine.setEvents(coffeeRoasting.getEvents());
      }
    }
    return machines;
  }


  @Override
  public synchronized Collection< String > getRoastPersons(final Machine machine) {
    // Reads the processing.workers property scoped to the machine's group code. The machine must
    // have a group, since its code is read here.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("property").path("processing.workers").path("value").queryParam("groupCode", machine.getGroup().getCode()).request(MediaType.APPLICATION_JSON_TYPE);
    final String[] workers = get(request, String[].class);
    // A null array becomes the shared empty list. A non-null one is wrapped by Arrays.asList,
    // which is fixed-size, so callers cannot add or remove names.
    return workers != null ? Arrays.asList(workers) : NO_WORKERS;
  }


  @Override
  synchronized public Collection< Profile > getProfiles(final Long machineId) {
    // The machineId filter is passed as a query parameter, so a null id leaves the list filtered
    // only by whatever the server applies.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("profile").queryParam("machineId", machineId).request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, TYPE_PROFILES);
  }


  @Override
  synchronized public Lot getLot(final Long lotId) {
    // lotId must be non-null, since toString is called on it to build the path.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("lot").path(lotId.toString()).request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, Lot.class);
  }


  /**
   * Lists lots changed in the last 180 days, newest first, at most 300 per request (only one page
   * is requested). Filters are chosen from the machine: cocoa roasters see drying lots and all
   * others see green and decaffeinating lots. The query is scoped by location when the machine has
   * one, or else by group.
   */
  @Override
  synchronized public Collection< Lot > getLots(final Machine machine, boolean samplesOnly) {
    // lastModifiedSince is a millisecond timestamp: with now at 20,000,000,000,000 ms, the value
    // sent is 20,000,000,000,000 − 15,552,000,000 = 19,984,448,000,000.
    WebTarget target = _restClient.target(_apiUri).register(GZipEncoder.class).path("lot")
        .queryParam("perPage", 300)
        .queryParam("lastModifiedSince", System.currentTimeMillis() - LAST_MODIFIED_THRESHOLD)
        .queryParam("sort", "lastModifiedDate")
        .queryParam("sortOrder", "DESC");

    if (COCOA_ROASTING.equals(machine.getProcessingStep())) {
      target = target.queryParam("processingStep", COCOA_DRYING);
    } else {
      // Adding the same name twice sends two processingStep parameters, so both steps are
      // requested at once.
      target = target.queryParam("processingStep", COFFEE_GREEN).queryParam("processingStep", COFFEE_DECAFFEINATING);
    }
    if (machine.getLocation() != null) {
      target = target.queryParam("locationId", machine.getLocation().getId());
    } else {
      target = target.queryParam("groupCode", machine.getGroup().getCode());
    }
    // inventory=false is sent only when samplesOnly is set; without it the inventory filter is
    // left out entirely.
    if (samplesOnly) {
      target = target.queryParam("inventory", "false");
    }

    final Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);
    // Copied into an ArrayList so it can be sorted in place, whatever collection type the JSON
    // reader returned.
    final List<Lot> lots = new ArrayList<>(get(request, TYPE_LOTS));
    // Lots are sorted only for machines with a location; otherwise the server's newest-first order
    // is kept.
    if (machine.getLocation() != null) {
      // Order by location and project, lots without location last
      Collections.sort(lots, NULL_LOCATION_COMPARATOR);
    }
    return lots;
  }


  /**
   * Refreshes the given Lot in place. The current JSON is fetched as a String and merged into the
   * same object by readerForUpdating, so fields absent from the response keep their old values.
   * Any parse error is wrapped in a RuntimeException.
   */
  @Override
  synchronized public void updateLot(final Lot lot) {
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("lot").path(lot.getId().toString()).request(MediaType.APPLICATION_JSON_TYPE);
    final String json = get(request, String.class);
    try {
      final ObjectReader reader = this._objectMapper.readerForUpdating(lot);
      reader.readValue(json);
    }
    catch (Exception ex) {
      throw new RuntimeException("Error updating lot", ex);
    }
  }


  @Override
  synchronized public Roast getProcessingRecord(final Long lotId, final Unit temperatureUnit) {
    // The temperature unit is sent by enum constant name, so the server returns the record in that
    // unit.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("processing").path(lotId.toString()).queryParam("unit", temperatureUnit.name()).request(MediaType.APPLICATION_JSON_TYPE);
    final Roast roast = get(request, Roast.class);
    // The returned roast's lot id is set from the argument, and the roast is flagged as synced
    // because it was just loaded from the server.
    roast.getLot().setId(lotId);
    roast.setSynced(true);
    return roast;
  }


  /**
   * Each id becomes one more nextBatches[] parameter, so ids 7 and 9 yield two repeats of that
   * parameter. An empty collection sends no such parameter at all.
   */
  @Override
  public Collection< BetweenBatchLog > getBetweenBatchLogs(final Collection< Long > nextBatchIds) {
    WebTarget path = _restClient.target(_apiUri).register(GZipEncoder.class).path("betweenBatchLog");
    for (Long nextBatchId : nextBatchIds) {
      path = path.queryParam("nextBatches[]", nextBatchId);
    }
    final Invocation.Builder request = path.request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, TYPE_BETWEEN_BATCH_LOGS);
  }


  /**
   * Shared by the cupping and physical variants, which differ only in the resultType value.
   */
  private Analysis getLatestAnalysis(final Long lotId, final String type) {
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("lot").path(lotId.toString()).path("latestAnalysis").queryParam("resultType", type).request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, Analysis.class);
  }


  @Override
  public Analysis getLatestCuppingAnalysis(Long lotId) {
    // Delegates with the cuppingType result type.
    return getLatestAnalysis(lotId, "cuppingType");
  }


  @Override
  public Analysis getLatestPhysicalAnalysis(Long lotId) {
    // Delegates with the physicalType result type.
    return getLatestAnalysis(lotId, "physicalType");
  }


  @Override
  synchronized public Collection< Goal > getGoals(String groupCode) {
    // Scoped by group code through a query parameter and read with the single retry after a 401.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("processing").path("goal").queryParam("groupCode", groupCode).request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, TYPE_GOALS);
  }


  @Override
  synchronized public Collection< LotConsistencyCheck > getLotConsistencyChecks(final String groupCode, final Collection< Long > lotIds) {
    // The lot ids are passed as a varargs array, so each id becomes a separate ids parameter.
    Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("processing").path("check").queryParam("groupCode", groupCode).queryParam("ids", lotIds != null ? lotIds.toArray() : null).request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, TYPE_CHECKS);
  }


  @Override
  synchronized public Collection< Scheduled > getSchedules(final Long machineId) {
    // Returns the scheduled items for one machine, filtered by machineId.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("schedule").queryParam("machineId", machineId).request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, TYPE_SCHEDULES);
  }


  /**
   * Posts a two-entry map of profile and lot ids to the profile's reference resource. Any non-2xx
   * status after the 401 retry throws through handleResponse.
   */
  @Override
  public void markReference(Long profileId, Long lotId) {
    final Map<String, Long> refernce = new HashMap<String, Long>();
    refernce.put("profile", profileId);
    refernce.put("lot", lotId);

    Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("profile").path(String.valueOf(profileId)).path("reference").request(MediaType.APPLICATION_JSON_TYPE);
    Response response = post(request, Entity.json(refernce));
    handleResponse(response);
  }


  @Override
  public Collection< Lot > getBlends(final String groupCode, final String operatorUsername) {
    // The operator parameter is added only when a username is given; with null, all blends for the
    // group are requested.
    WebTarget target = _restClient.target(_apiUri).register(GZipEncoder.class).path("blend").queryParam("groupCode", groupCode);
    if (operatorUsername != null) {
      target = target.queryParam("operator", operatorUsername);
    }
    return get(target.request(MediaType.APPLICATION_JSON_TYPE), TYPE_LOTS);
  }


  @Override
  public Collection< BlendProfile > getBlendProfiles(final String groupCode) {
    // Returns the blend profiles of one group, read as a collection with the single retry after a
    // 401.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("blendProfile").queryParam("groupCode", groupCode).request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, TYPE_BLEND_PROFILES);
  }


  /**
   * The composition list is the JSON body, while group code and name travel as query parameters.
   * The Content-Encoding header makes the registered GZipEncoder compress the body. handleResponse
   * runs before readEntity, so an error status throws instead of being read as a Lot.
   */
  @Override
  public Lot createManualBlend(final String groupCode, final String name, final List< LotTransaction > composition) {
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("blend").queryParam("groupCode", groupCode).queryParam("name", name).request(MediaType.APPLICATION_JSON_TYPE).header("Content-Encoding", "gzip");
    final Response response = post(request, Entity.json(composition));
    handleResponse(response);
    return response.readEntity(Lot.class);
  }


  @Override
  public Lot createBlendWithProfile(final long profileId, final String name, final List< LotTransaction > composition) {
    // Same body and compression as createManualBlend, but the blend is created under a blend
    // profile, so no group code is sent.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("blendProfile").path(String.valueOf(profileId)).path("blend").queryParam("name", name).request(MediaType.APPLICATION_JSON_TYPE).header("Content-Encoding", "gzip");
    final Response response = post(request, Entity.json(composition));
    handleResponse(response);
    return response.readEntity(Lot.class);
  }


  /**
   * Sends DONE when the schedule item is done and SYNCED otherwise, adding the roasted lot id only
   * when one is given. It returns true for 2xx and throws for 5xx. Any other status, such as 409,
   * is logged as a warning and yields false.
   */
  @Override
  synchronized public boolean updateScheduled(Scheduled scheduled, Lot roastedLot) {
    final String status = scheduled.isDone() ? "DONE" : "SYNCED";
    final Map< String, Object > payload = new HashMap<>();
    payload.put("id", scheduled.getId());
    payload.put("status", status);
    if (roastedLot != null) {
      payload.put("roastedLot", roastedLot.getId());
    }

    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("schedule").path(scheduled.getId().toString()).request(MediaType.APPLICATION_JSON_TYPE);
    final Response response = put(request, Entity.json(payload));
    // Both families are read from the same status, so success and serverError can never both be
    // true.
    final boolean success = Family.SUCCESSFUL.equals(Family.familyOf(response.getStatus()));
    final boolean serverError = Family.SERVER_ERROR.equals(Family.familyOf(response.getStatus()));
    if (success) {
      _log.info(String.format("Updated scheduled %s: status=%s", scheduled.getId(), status));
    }
    else {
      if (serverError) {
        throw new RuntimeException(String.format("%s %s on updating scheduled %s: status=%s", response.getStatus(), response.getStatusInfo().getReasonPhrase(), scheduled.getId(), status));
      }
      _log.warn(String.format("Failed to update scheduled %s: status=%s", scheduled.getId(), status));
    }
    return success;
  }


  /**
   * Same update without a roasted lot, so the payload carries only id and status.
   */
  @Override
  synchronized public boolean updateScheduled(Scheduled scheduled) {
    return updateScheduled(scheduled, null);
  }


  /**
   * Starts a processing record on the server. Machine, start time (epoch milliseconds) and the
   * optional profile and worker are query parameters, and the lot's sources are the body. The
   * server's reply is merged into the roast's own Lot object, which is also the return value.
   */
  @Override
  synchronized public Lot startRoast(final Roast roast) {
    // No GZipEncoder is registered on this target, but the client configuration already registers
    // one, so the gzip header below still takes effect.
    WebTarget target = _restClient.target(_apiUri).path("processing").queryParam("machine", roast.getMachine()).queryParam("startDate", roast.getStartDate().getTime());
    if (roast.getProfile() != null) {
      target = target.queryParam("profile", roast.getProfile());
    }
    if (roast.getWorker() != null) {
      target = target.queryParam("worker", roast.getWorker());
    }

    final Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE).header("Content-Encoding", "gzip");
    final Response response = post(request, Entity.json(roast.getLot().getSources()));
    handleResponse(response);
    try {
      // The response is read as a String and merged with readerForUpdating instead of being read
      // as a new Lot, so the caller's Lot keeps its identity and any fields the reply leaves out.
      final ObjectReader reader = this._objectMapper.readerForUpdating(roast.getLot());
      reader.readValue(response.readEntity(String.class));
      return roast.getLot();
    }
    catch (Exception ex) {
      throw new RuntimeException("Error updating lot", ex);
    }
  }


  /**
   * Sends the roast in two steps: a PUT of the full roast, then a POST of the end weight. Any
   * failure in the first step, including the exception from handleResponse, is wrapped in a
   * RuntimeException. Errors from the end-weight step propagate unwrapped.
   */
  @Override
  public void finishRoast(final Roast roast) {
    if (roast == null) {
      throw new IllegalArgumentException("Parameter roast must not be null");
    }

    try {
      Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("processing").path(roast.getLot().getId().toString()).request().header("Content-Encoding", "gzip");

      final StringWriter roastBuffer = new StringWriter();
      // This writer uses its own filter provider with the filter id roast, leaving out scheduledId
      // and markedAsReferenceDate. That provider replaces the mapper's one for this call only.
      FilterProvider filters = new SimpleFilterProvider().addFilter("roast", SimpleBeanPropertyFilter.serializeAllExcept("scheduledId", "markedAsReferenceDate"));
      _objectMapper.writer(filters).writeValue(roastBuffer, roast);

      // The roast is serialised to a String first and then sent as the JSON entity, so the
      // filtered output above is what goes on the wire.
      Response response = put(request, Entity.json(roastBuffer.toString()));
      handleResponse(response);
    }
    catch (Exception ex) {
      throw new RuntimeException("Error finishing roast", ex);
    }

    // Only reached after the roast PUT succeeded; the end weight is posted to its own
    // sub-resource.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("processing").path(roast.getLot().getId().toString()).path("endWeight").request().header("Content-Encoding", "gzip");
    final Response response = post(request, Entity.json(roast.getEndWeight()));
    handleResponse(response);
  }


  /**
   * Updates an existing record: a PUT of the short roast form, then one call per entry in
   * MEASURES, then a PUT of the end weight. A null end weight is rejected before anything is sent.
   * Only IOException from serialisation is wrapped; HTTP errors propagate from handleResponse.
   */
  @Override
  public void update(final Roast roast) {
    if (roast == null) {
      throw new IllegalArgumentException("Parameter roast must not be null");
    }

    final Measure endWeight = roast.getEndWeight();
    if (endWeight == null) {
      throw new IllegalArgumentException("roast.endWeight must not be null");
    }

    try {
      final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("processing").path(roast.getLot().getId().toString()).request().header("Content-Encoding", "gzip");
      final StringWriter roastBuffer = new StringWriter();
      final JsonWriter jsonWriter = new JsonWriter(_clientVersion);
      // writeShort is JsonWriter's shorter form, unlike the full write used for tasks in
      // update(WorkerTask).
      jsonWriter.writeShort(roastBuffer, roast);
      final Response response = put(request, Entity.json(roastBuffer.toString()));
      handleResponse(response);
    }
    catch (IOException ex) {
      throw new RuntimeException("Error serializing roast", ex);
    }

    // Each name has three cases: a non-null value is posted as name and value; a key present with
    // a null value deletes that measure on the server; a missing key sends nothing. So mapping
    // roastValue2 to null clears it remotely.
    for (final String measureName : MEASURES) {
      final Measure measureValue = roast.getMeasures().get(measureName);
      WebTarget target = _restClient.target(_apiUri).register(GZipEncoder.class).path("processing").path(roast.getLot().getId().toString()).path("measures");
      if (measureValue != null) {
        Invocation.Builder request = target.request().header("Content-Encoding", "gzip");
        final Map< String, Object > measureMap = new HashMap<>();
        measureMap.put("name", measureName);
        measureMap.put("value", measureValue);
        Response response = post(request, Entity.json(measureMap));
        handleResponse(response);
      }
      else if (roast.getMeasures().containsKey(measureName)) {
        // The measure name is appended as a further segment under measures for the delete.
        Invocation.Builder request = target.path(measureName).request();
        Response response = delete(request);
        handleResponse(response);
      }
    }

    // Unlike finishRoast, which POSTs the end weight, this replaces it with PUT.
    Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("processing").path(roast.getLot().getId().toString()).path("endWeight").request().header("Content-Encoding", "gzip");
    Response response = put(request, Entity.json(roast.getEndWeight()));
    handleResponse(response);

  }


  /**
   * Writes the task with JsonWriter's full form and PUTs it to its taskInstance resource. A null
   * task is rejected before any request; only serialisation errors are wrapped.
   */
  @Override
  public void update(final WorkerTask task) {
    if (task == null) {
      throw new IllegalArgumentException("Parameter task must not be null");
    }
    try {
      final Invocation.Builder request = _restClient.target(_apiUri).path("taskInstance").path(task.getId().toString()).request();
      final StringWriter buffer = new StringWriter();
      final JsonWriter jsonWriter = new JsonWriter(_clientVersion);
      jsonWriter.write(buffer, task);
      final Response response = put(request, Entity.json(buffer.toString()));
      handleResponse(response);
    }
    catch (IOException ex) {
      throw new RuntimeException("Error serializing task", ex);
    }
  }


  /**
   * Posts the log, which the mapper writes through the unsavedBetweenBatchLog filter if the class
   * carries that filter id. A 400 whose body contains must not be null is only logged and skipped;
   * every other result goes to handleResponse.
   */
  @Override
  public void storeBetweenBatchLog(final UnsavedBetweenBatchLog betweenBatchLog) {
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("betweenBatchLog").request().header("Content-Encoding", "gzip");
    final Response response = post(request, Entity.json(betweenBatchLog));
    // The body is read before any status check because the skip decision depends on its text.
    final String responseMessage = response.readEntity(String.class);
    if (response.getStatus() == Status.BAD_REQUEST.getStatusCode() && responseMessage.contains("must not be null")) {
      _log.info(String.format("Skipping upload of between batch log: %s - %s", response.getStatusInfo().getReasonPhrase(), responseMessage));
    }
    else {
      handleResponse(response);
    }
  }


  @Override
  public Collection< WorkerTask > getTasks(final Long machineId) {
    // Read without registering GZipEncoder on the target, relying on the one in the client
    // configuration.
    final Invocation.Builder request = _restClient.target(_apiUri).path("taskInstance").queryParam("machineId", machineId).request(MediaType.APPLICATION_JSON_TYPE);
    return get(request, TYPE_TASKS);
  }


  /**
   * Returns the raw JSON text only for exactly 200; any other status, such as 204, 404 or 401,
   * gives null without a retry.
   */
  @Override
  public String loadPreferences(long machineId) {
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("preferences").path("machine").path(String.valueOf(machineId)).request(MediaType.APPLICATION_JSON_TYPE);
    final Response response = request.get();
    if (response.getStatus() == 200) {
      return response.readEntity(String.class);
    }
    else {
      return null;
    }
  }


  @Override
  public String loadAlarmPreferences() {
    // Same exact-200 rule as loadPreferences, for the alarm preferences.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("preferences").path("alarms").request(MediaType.APPLICATION_JSON_TYPE);
    final Response response = request.get();
    if (response.getStatus() == 200) {
      return response.readEntity(String.class);
    }
    else {
      return null;
    }
  }


  @Override
  public String loadLiveGoalPreferences() {
    // Same exact-200 rule as loadPreferences, for the live goal preferences.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("preferences").path("livegoals").request(MediaType.APPLICATION_JSON_TYPE);
    final Response response = request.get();
    if (response.getStatus() == 200) {
      return response.readEntity(String.class);
    }
    else {
      return null;
    }
  }


  /**
   * Returns the server's curvePrediction.requestInterval property as an int, or -1 when the status
   * is not 200.
   */
  @Override
  public int getCurvePredictionInterval() {
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("property").path("curvePrediction.requestInterval").request(MediaType.APPLICATION_JSON_TYPE);
    final Response response = request.get();
    if (response.getStatus() == 200) {
      JsonNode rootNode = response.readEntity(JsonNode.class);
      // findValue searches the whole tree and returns the first field named value, so the property
      // need not be at the top level.
      return rootNode.findValue("value").asInt();
    }
    else {
      return -1;
    }
  }


  /**
   * Needs at least 30 bean-temperature samples, so with 29 it returns null without calling the
   * service. The bean and gas curves become arrays of equal length and are sent with unit, machine
   * type and start weight in kilograms. The result is the array inside a single-element
   * predictions list.
   */
  @Override
  public double[] getCurvePrediction(Machine machine, Measure startWeight, Unit temperatureUnit, final SortedMap<Long, Double> beanCurve, final SortedMap<Long, Double> gasCurve) {
    if (beanCurve.isEmpty() || beanCurve.size() < 30) {
      return null;
    }


    // SortedMap values come out in ascending time order, so array index n is the n-th sample by
    // time.
    final Double[] beanTempValues = beanCurve.values().toArray(new Double[] {});
    //gas values from ControlCurve does not start at 0, so fix the array creation
    final double[] gasValues = CurveUtil.expandCurveFromZero(gasCurve, beanTempValues.length);

    final Map< String, Object > inputs = new HashMap<>();
    inputs.put("curve_bean_temp", beanTempValues);
    inputs.put("unit_bean_temp", temperatureUnit);
    inputs.put("machine_type", ( machine.getType() != null ? machine.getType() : "" ));
    inputs.put("curve_gas", gasValues);
    // The start weight is always converted to kilograms, whatever unit the Measure holds; for
    // example, 2,000 g becomes 2.0.
    inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());

    final Map< String, Object > payload = new HashMap<>();
    // The service takes a list of instances, and exactly one is sent.
    payload.put("instances", new Object[] { inputs });
    // The payload is serialised again only for the trace log; a failure there is logged and does
    // not stop the request.
    if (_log.isTraceEnabled()) {
      try {
        _log.trace("Request: " + _objectMapper.writeValueAsString(payload));
      } catch (Exception ex) {
        _log.error("Error logging JSON payload", ex);
      }
    }

    // The target is an absolute prediction URL, not _apiUri, yet the request still passes through
    // the client's filters, including the session cookie and User-Agent.
    Invocation.Builder request = _restClient.target(PREDICTION_ENDOINT_URL).register(GZipEncoder.class).request(MediaType.APPLICATION_JSON_TYPE);
    Response response = post(request, Entity.json(payload));
    handleResponse(response);

    JsonNode rootNode = response.readEntity(JsonNode.class);

    JsonNode predictionNode = rootNode.findValue("predictions");
    // Any other number of predictions, zero or several, makes the method return null.
    if (predictionNode.size() == 1) {
      JsonNode predictionArrayNode = predictionNode.get(0);
      double[] predictions = new double[predictionArrayNode.size()];
      for(int j=0; j<predictionArrayNode.size();j++) {
        predictions[j] = predictionArrayNode.get(j).asDouble();
      }
      if (_log.isTraceEnabled()) {
        _log.trace("Response: " + rootNode);
      }
      return predictions;
    }
    return null;
  }


  /**
   * Asks the control model whether a machine is supported. A null machine or missing fields are
   * sent as empty strings. It returns the single boolean prediction when there is one and null
   * otherwise, so null means unknown rather than false.
   */
  public Boolean isControlPredictionSupported(Machine machine) {
    final Map< String, Object > inputs = new HashMap<>();

    inputs.put("machine_type", ( machine != null && machine.getType() != null ? machine.getType() : "" ));
    inputs.put("machine_id", ( machine != null && machine.getId() != null ? machine.getId() : "" ));

    final Map< String, Object > payload = new HashMap<>();
    payload.put("signature_name", "is_machine_supported");
    payload.put("instances", new Object[] { inputs });
    if (_log.isTraceEnabled()) {
      try {
        _log.trace("Request: " + _objectMapper.writeValueAsString(payload));
      } catch (Exception ex) {
        _log.error("Error logging JSON payload", ex);
      }
    }

    Invocation.Builder request = _restClient.target(CONTROL_PREDICTION_ENDOINT_URL).register(GZipEncoder.class).request(MediaType.APPLICATION_JSON_TYPE);
    Response response = post(request, Entity.json(payload));
    handleResponse(response);

    JsonNode rootNode = response.readEntity(JsonNode.class);
    if (_log.isTraceEnabled()) {
      _log.trace("Response: " + rootNode);
    }

    JsonNode predictionNode = rootNode.findValue("predictions");

    // A single prediction that is not a JSON boolean, such as the string true, also yields null.
    if (predictionNode.size() == 1) {
      JsonNode predictionArrayNode = predictionNode.get(0);
      if (predictionArrayNode.isBoolean()) {
        return predictionArrayNode.asBoolean();
      }
    }
    return null;
  }


  /**
   * Sends the live bean, exhaust and gas curves, an optional air curve and the matching reference
   * curves to the control model's track_reference signature. It returns the next gas setting and,
   * for an air control, the next air setting, but only when the model reports ACTIVE. Missing or
   * empty required curves give null before any request.
   */
  public Map<String, Double> getControlPrediction(Map<String, SortedMap<Long, Double>> curveValues,
                                                            Map<String, Unit> curveUnits,
                                                            String airMeasurement,
                                                            Map<String, SortedMap<Long, Double>> referenceCurveValues,
                                                            Map<String, Unit> referenceCurveUnits,
                                                            Machine machine,
                                                            Measure startWeight) {
    SortedMap<Long, Double> beanCurve=curveValues.get("beanTemperature"),
                            exhaustCurve=curveValues.get("exhaustTemperature"),
                            gasCurve=curveValues.get("gasControl"),
                            beanReferenceCurve=referenceCurveValues.get("beanTemperature"),
                            exhaustReferenceCurve=referenceCurveValues.get("exhaustTemperature");
    Unit   referenceGasUnit = referenceCurveUnits.get("gasControl");
    SortedMap<Long, Double> gasReferenceCurve = referenceCurveValues.get("gasControl");
    Unit   referenceAirflowUnit = referenceCurveUnits.get("airflowControl");
    SortedMap<Long, Double> airflowReferenceCurve=referenceCurveValues.get("airflowControl");
    // Six curves are required. The airflow reference and the live air curve are optional and are
    // replaced by empty arrays when absent.
    if (beanCurve == null || gasCurve == null || exhaustCurve == null || beanReferenceCurve == null || exhaustReferenceCurve == null || gasReferenceCurve == null) {
      return null;
    }
    if (beanCurve.isEmpty() || gasCurve.isEmpty() || exhaustCurve.isEmpty() || beanReferenceCurve.isEmpty() || exhaustReferenceCurve.isEmpty() || gasReferenceCurve.isEmpty()) {
      return null;
    }

    // tailMap(0L) drops samples with negative keys: keys −2000, 0 and 1000 yield only the values
    // at 0 and 1000.
    final Double[] beanTempValues = beanCurve.tailMap(0L).values().toArray(new Double[] {});
    final Double[] exhaustTempValues = exhaustCurve != null ? exhaustCurve.tailMap(0L).values().toArray(new Double[] {}) : null;
    final double[] gasValues = CurveUtil.expandCurveFromZero(gasCurve, beanTempValues.length);
    assert gasValues.length == beanTempValues.length;

    SortedMap<Long, Double> airCurve = airMeasurement != null ? curveValues.get(airMeasurement) : null;
    // Without an air measurement, or when that curve is missing, an empty array is sent instead of
    // null.
    final double[] airValues = airCurve != null ? CurveUtil.expandCurveFromZero(airCurve, beanTempValues.length) : new double[]{};

    // The unit is looked up whenever an air measurement name is given, even when its curve was
    // absent, so curveUnits must contain that name.
    final String airUnit = airMeasurement != null ? curveUnits.get(airMeasurement).toString() : "";

    final Double[] beanReferenceValues = beanReferenceCurve.tailMap(0L).values().toArray(new Double[] {});
    // These asserts run only with -ea. They require each reference curve to have at least one more
    // sample than the live curve, for example 120 live and 121 or more reference points.
    assert (beanTempValues.length <= (beanReferenceValues.length - 1));
    final Double[] exhaustReferenceValues = exhaustReferenceCurve.tailMap(0L).values().toArray(new Double[] {});
    assert (exhaustTempValues.length <= (exhaustReferenceValues.length - 1));
    final double[] gasReferenceValues = CurveUtil.expandCurveFromZero(gasReferenceCurve, beanReferenceValues.length);
    // The reference gas and air arrays are stretched to the reference bean length, just as the
    // live ones are stretched to the live bean length.
    final double[] airflowReferenceValues = airflowReferenceCurve != null ? CurveUtil.expandCurveFromZero(airflowReferenceCurve, beanReferenceValues.length) :  new double[]{};

    final Map< String, Object > inputs = new HashMap<>();
    inputs.put("curve_bean_temp", beanTempValues);
    inputs.put("unit_bean_temp", curveUnits.get("beanTemperature"));
    inputs.put("curve_exhaust_temp", exhaustTempValues);
    inputs.put("unit_exhaust_temp", curveUnits.get("exhaustTemperature"));
    inputs.put("curve_reference_bean_temp", beanReferenceValues);
    inputs.put("unit_reference_bean_temp", referenceCurveUnits.get("beanTemperature"));
    inputs.put("curve_reference_exhaust_temp", exhaustReferenceValues);
    inputs.put("unit_reference_exhaust_temp", referenceCurveUnits.get("exhaustTemperature"));
    inputs.put("curve_reference_gas", gasReferenceValues);
    inputs.put("unit_reference_gas", referenceGasUnit);
    inputs.put("curve_reference_air", airflowReferenceValues);
    // A missing airflow reference unit is sent as an empty string, matching the empty reference
    // array above.
    inputs.put("unit_reference_air", Optional.ofNullable(referenceAirflowUnit).map(Object::toString).orElse(""));
    inputs.put("curve_gas", gasValues);
    inputs.put("unit_gas", curveUnits.get("gasControl"));
    inputs.put("curve_air", airValues);
    inputs.put("unit_air", airUnit);

    inputs.put("machine_type", ( machine != null && machine.getType() != null ? machine.getType() : "" ));
    inputs.put("machine_id", ( machine != null && machine.getId() != null ? machine.getId() : "" ));
    inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());

    final Map< String, Object > payload = new HashMap<>();
    payload.put("signature_name", "track_reference" );
    payload.put("instances", new Object[] { inputs });
    if (_log.isTraceEnabled()) {
      try {
        _log.trace("Request: " + _objectMapper.writeValueAsString(payload));
      } catch (Exception ex) {
        _log.error("Error logging JSON payload", ex);
      }
    }

    Invocation.Builder request = _restClient.target(CONTROL_PREDICTION_ENDOINT_URL).register(GZipEncoder.class).request(MediaType.APPLICATION_JSON_TYPE);
    Response response = post(request, Entity.json(payload));
    handleResponse(response);

    JsonNode rootNode = response.readEntity(JsonNode.class);
    if (_log.isTraceEnabled()) {
      _log.trace("Response: " + rootNode);
    }

    JsonNode predictionNode = rootNode.findValue("predictions");

    if (predictionNode.size() == 1) {
      Map<String, Double> controlValues = new HashMap<>();
      JsonNode predictionArrayNode = predictionNode.get(0);
      // Any mode other than ACTIVE, or any number of predictions other than one, gives null, so
      // callers should keep their current settings then.
      if("ACTIVE".equals(predictionArrayNode.get("mode").asText())) {
        controlValues.put("gasControl", predictionArrayNode.get("next_gas_setting").asDouble());
        // The air setting is added only when the measurement name ends in control or Control after
        // at least one character: airflowControl matches, while airflow and Control alone do not.
        if(airMeasurement!=null && airMeasurement.matches(".+[cC]ontrol")) controlValues.put(airMeasurement, predictionArrayNode.get("next_air_setting").asDouble());
        return controlValues;
      }
    }
    return null;
  }


  /**
   * Sends the bean curve with machine type, id, start weight and capacity in kilograms, and reads
   * three percentiles from the single prediction. A machine without a capacity uses the start
   * weight as its capacity.
   */
  @Override
  public long[] getFirstCrackPrediction(Machine machine, Measure startWeight, Unit temperatureUnit, final SortedMap<Long, Double> beanCurve) {
    final Double[] beanTempValues = beanCurve.values().toArray(new Double[] {});

    final Map< String, Object > inputs = new HashMap<>();
    inputs.put("curve_bean_temp", beanTempValues);
    inputs.put("unit_bean_temp", temperatureUnit);
    // When the machine or its type is missing, this model gets a fixed placeholder type, which
    // differs from the empty string the other models receive.
    inputs.put("machine_type", ( machine != null && machine.getType() != null ? machine.getType() : "nan" ));
    inputs.put("machine_id", ( machine != null && machine.getId() != null ? machine.getId() : "" ));
    inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());
    inputs.put("machine_capacity", ( machine != null && machine.getCapacity() != null ? machine.getCapacity().toUnit(Unit.KG).getAmount() : startWeight.toUnit(Unit.KG).getAmount() ));

    final Map< String, Object > payload = new HashMap<>();
    payload.put("instances", new Object[] { inputs });

    if (_log.isTraceEnabled()) {
      try {
        _log.debug("Request: " + _objectMapper.writeValueAsString(payload));
      } catch (Exception ex) {
        _log.error("Error logging JSON payload", ex);
      }
    }

    Invocation.Builder request = _restClient.target(FIRSTCRACK_PREDICTION_ENDOINT_URL).register(GZipEncoder.class).request(MediaType.APPLICATION_JSON_TYPE);
    Response response = post(request, Entity.json(payload));
    handleResponse(response);

    JsonNode rootNode = response.readEntity(JsonNode.class);

    if (_log.isTraceEnabled()) {
      try {
        _log.debug("Response: " + _objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
      } catch (JsonProcessingException ex) {
        _log.error("Error logging JSON response", ex);
      }
    }

    JsonNode predictionNode = rootNode.findValue("predictions");

    // Without exactly one prediction the method returns null instead of an array.
    if(predictionNode.size()!=1) return null;
    JsonNode predictionArrayNode = predictionNode.get(0);
    JsonNode percentile10 = predictionArrayNode.findValue("prediction_10_percentile"),
             percentile50 = predictionArrayNode.findValue("prediction_50_percentile"),
             percentile90 = predictionArrayNode.findValue("prediction_90_percentile");
    // Each percentile is multiplied by 1000 and cast to long, which truncates toward zero:
    // 412.3757 becomes 412375. The array order is 10th, 50th, then 90th percentile.
    return new long[]{ (long)(percentile10.asDouble() * 1000), (long)(percentile50.asDouble() * 1000), (long)(percentile90.asDouble() * 1000) };
  }


  /**
   * Sends bean and gas curves of equal length with start weight and capacity in kilograms, and
   * expects a nested array holding one number. For a response whose predictions list holds [0.42],
   * the result is 0.42. Any other shape is logged and returns null.
   */
  @Override
  public Double getFlickPrediction(Machine machine, Measure startWeight, Unit temperatureUnit, final SortedMap<Long, Double> beanCurve, final SortedMap<Long, Double> gasCurve) {
    final Double[] beanTempValues = beanCurve.values().toArray(new Double[] {});
    final double[] gasValues = CurveUtil.expandCurveFromZero(gasCurve, beanTempValues.length);

    final Map< String, Object > inputs = new HashMap<>();
    inputs.put("bean_temp", beanTempValues);
    inputs.put("unit_bean_temp", temperatureUnit);
    inputs.put("gas", gasValues);
    inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());
    inputs.put("machine_capacity", ( machine != null && machine.getCapacity() != null ? machine.getCapacity().toUnit(Unit.KG).getAmount() : startWeight.toUnit(Unit.KG).getAmount() ));

    final Map< String, Object > payload = new HashMap<>();
    payload.put("instances", new Object[] { inputs });

    if (_log.isTraceEnabled()) {
      try {
        _log.debug("Request: " + _objectMapper.writeValueAsString(payload));
      } catch (Exception ex) {
        _log.error("Error logging JSON payload", ex);
      }
    }

    Invocation.Builder request = _restClient.target(FLICK_PREDICTION_ENDOINT_URL).register(GZipEncoder.class).request(MediaType.APPLICATION_JSON_TYPE);
    Response response = post(request, Entity.json(payload));
    handleResponse(response);

    JsonNode rootNode = response.readEntity(JsonNode.class);

    if (_log.isTraceEnabled()) {
      try {
        _log.debug("Response: " + _objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
      } catch (JsonProcessingException ex) {
        _log.error("Error logging JSON response", ex);
      }
    }

    JsonNode predictionNode = rootNode.findValue("predictions");

    // Also guards against a response with no predictions field, where findValue returns null.
    if(predictionNode==null || predictionNode.size()!=1) {
      _log.error("Error parsing flick prediction response");
      return null;
    }
    predictionNode = predictionNode.get(0);
    // The inner check requires exactly one element, so [0.42, 0.5] is rejected rather than
    // truncated.
    if(predictionNode == null || predictionNode.size()!=1) {
      _log.error("Error parsing flick prediction response");
      return null;
    }
    return predictionNode.get(0).asDouble();
  }


  /**
   * The json argument is already serialised text and is posted as the body unchanged, compressed
   * because of the Content-Encoding header.
   */
  @Override
  public void storeUserPreferences(final String json) {
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("preferences").path("user").request().header("Content-Encoding", "gzip");
    final Response response = post(request, Entity.json(json));
    handleResponse(response);
  }


  @Override
  public void storeMachinePreferences(long machineId, final String json) {
    // Same as storeUserPreferences, but stored under the given machine id; loadPreferences reads
    // the same path back.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("preferences").path("machine").path(String.valueOf(machineId)).request().header("Content-Encoding", "gzip");
    final Response response = post(request, Entity.json(json));
    handleResponse(response);

  }


  @Override
  public void storeAlarmPreferences(final String json) {
    // Stores alarm preferences at the path that loadAlarmPreferences reads.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("preferences").path("alarms").request().header("Content-Encoding", "gzip");
    final Response response = post(request, Entity.json(json));
    handleResponse(response);
  }


  @Override
  public void storeLiveGoalPreferences(final String json) {
    // Stores live goal preferences at the path that loadLiveGoalPreferences reads.
    final Invocation.Builder request = _restClient.target(_apiUri).register(GZipEncoder.class).path("preferences").path("livegoals").request().header("Content-Encoding", "gzip");
    final Response response = post(request, Entity.json(json));
    handleResponse(response);
  }


  /**
   * The "log/off" HEAD throws through handleResponse. The authenticator is closed and the cookie
   * cleared only if that call succeeds. A connection that never signed in (no authenticator, as in
   * console mode) has no session to log off.
   */
  @Override
  synchronized public void close() {
    if (_authenticator == null)
      return;
    _log.info("Logging off");
    // Uses head directly, so a 401 here is not retried with a new login and throws
    // NotAuthorizedException.
    Invocation.Builder request = _restClient.target(_apiUri).path("log").path("off").request();
    Response response = request.head();
    handleResponse(response);
    _authenticator.close();
    _sessionFilter.clearSessionCookie();
  }

  /**
   * Hands the connection's configured ObjectMapper to Jersey for every type it asks about, so
   * entity reading and writing follow the same features and filters as the rest of the class.
   */
  @Provider
  public class ObjectMapperProvider implements ContextResolver< ObjectMapper > {
    private final ObjectMapper objectMapper;


    public ObjectMapperProvider(final ObjectMapper objectMapper) {
      this.objectMapper = objectMapper;
    }


    @Override
    public ObjectMapper getContext(final Class<?> type) {
      return this.objectMapper;
    }
  }

  /**
   * Adds a User-Agent header and a Client-Version header to every request. It is registered in the
   * shared configuration, so all clients built from it carry both headers.
   */
  @Provider
  private static class UserAgentFilter implements ClientRequestFilter {
    private final Version _clientVersion;

    private String        _userAgent;


    UserAgentFilter(final Version clientVersion) {
      _clientVersion = clientVersion;
    }


    @Override
    public void filter(final ClientRequestContext requestContext) throws IOException {
      // The User-Agent string is built once, from the client version and JVM system properties,
      // logged, and then reused for every later request.
      if (_userAgent == null) {
        _userAgent = String.format("RI/%s (%s %s; %s) Jersey/%s (HttpUrlConnection %s)", _clientVersion, System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"), System.getProperty("org.glassfish.jersey.version"), System.getProperty("java.version"));
        _log.info("User-Agent: " + _userAgent);
      }
      requestContext.getHeaders().add(HttpHeaders.USER_AGENT, _userAgent);
      // Both headers are added on every request, whatever the target, prediction endpoints
      // included.
      requestContext.getHeaders().add("Client-Version", "pelviria-ri_" + _clientVersion);
    }
  }

  /**
   * Keeps the latest JSESSIONID value seen in any response and sends it as a Cookie header on
   * later requests, replacing the JVM cookie handling that the constructor turns off. The field is
   * volatile because request and response filtering can run on different threads.
   */
  @Provider
  private static final class SessionCookieFilter implements ClientRequestFilter, ClientResponseFilter {
    private volatile Cookie _sessionCookie;

    public void clearSessionCookie() {
      _sessionCookie = null;
    }


    @Override
    public void filter(final ClientRequestContext requestContext) throws IOException {
      // Every request asks for gzip responses; the registered GZipEncoder decodes them.
      requestContext.getHeaders().add(HttpHeaders.ACCEPT_ENCODING, "gzip");
      if (_sessionCookie != null) {
        requestContext.getHeaders().add(HttpHeaders.COOKIE, String.format("%s=%s", SESSION_COOKIE, _sessionCookie.getValue()));
      }
    }


    @Override
    public void filter(final ClientRequestContext requestContext, final ClientResponseContext responseContext) throws IOException {
      // Only responses that set the session cookie replace the stored one; responses without it
      // keep the previous session.
      if (responseContext.getCookies().containsKey(SESSION_COOKIE)) {
        _sessionCookie = responseContext.getCookies().get(SESSION_COOKIE);
      }
    }
  };

  /**
   * Orders lots by location name and then by project name. At each level, a lot with null sorts
   * after one that has a value: for locations A, null and B with equal projects, the order is A,
   * B, null. Lots with equal names, or with null at both levels, compare as 0.
   */
  private static final Comparator< Lot > NULL_LOCATION_COMPARATOR = new Comparator< Lot >() {

    @Override
    public int compare(Lot o1, Lot o2) {
      int result = 0;
      if (o1.getLocation() != null && o2.getLocation() != null) {
        result = o1.getLocation().getName().compareTo(o2.getLocation().getName());
      } else
      if (o1.getLocation() == null && o2.getLocation() != null) {
        return 1;
      } else
      if (o1.getLocation() != null && o2.getLocation() == null) {
        return -1;
      }
      // Projects are compared only when the locations tie, either with equal names or both null.
      if (result == 0) {
        if (o1.getProject() != null && o2.getProject() != null) {
          result = o1.getProject().getName().compareTo(o2.getProject().getName());
        } else
        if (o1.getProject() == null && o2.getProject() != null) {
          return 1;
        } else
        if (o1.getProject() != null && o2.getProject() == null) {
          return -1;
        }
      }
      return result;
    }
  };

}
