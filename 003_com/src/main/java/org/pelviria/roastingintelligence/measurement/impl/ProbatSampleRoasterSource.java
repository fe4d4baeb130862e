/*
 * Drives a sample roaster over a WebSocket with JSON commands, turning its replies into named
 * measurement values and boolean control states and sending control writes back. Each request gets
 * a random id and registers a future under that id in _messageQueue, then sends the text;
 * onMessage completes the future when a reply with the same id arrives, and request waits for both
 * steps with short timeouts. open starts the client and waits on a latch that onConnect counts
 * down, and onClose clears the session and the cached states. getValues polls data and control
 * params on every call, refreshes the state cache read by getStates and getState, and sends a
 * keep-alive at most every 25 seconds.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Probat Sample Roaster driver communicating over a WebSocket.
 */
@WebSocket
@SuppressWarnings({"PMD.ExcessiveClassLength", "PMD.TooManyMethods", "PMD.CyclomaticComplexity",
        "PMD.GodClass", "PMD.CouplingBetweenObjects", "PMD.GodClass", "PMD.TooManyFields"})
public class ProbatSampleRoasterSource extends AbstractMeasurementSource implements MeasurementReaderWriter, ControlStateSource {
    private final Logger logger = LoggerFactory.getLogger(ProbatSampleRoasterSource.class);

    // Field names inside the "data" object of a getCurrentRoastingStep reply; getValues maps each
    // one to a measurement name.
    private static final String BEAN_NODE = "beanTemp";
    private static final String EXHAUST_NODE = "exhaustAirTemp";
    private static final String BURNER_NODE = "burner";
    private static final String AIRPRESSURE_NODE = "airPressure";
    private static final String DRUM_NODE = "drum";
    private static final String EXHAUST_FAN_NODE = "exhaustFan";
    private static final String INTAKE_AIR_NODE = "intakeAirTemp";
    private static final String AMBIENT_NODE = "ambientTemp";
    private static final String COOLING_AIR_NODE = "coolingAirTemp";
    // Field names in the getControlParams data, also used as the keys sent in setControlParams
    // when a state is written.
    public static final String COOLING_FAN_STATE_NODE = "coolingFanState";
    public static final String STIRRER_STATE_NODE = "stirrerState";
    public static final String STANDBY_STATE_NODE = "standby";

    // CONNECT_TIMEOUT is in milliseconds and bounds the latch wait in open. READ_TIMEOUT bounds
    // both the send and the reply wait in request.
    private static final int CONNECT_TIMEOUT = 4000;
    private static final int READ_TIMEOUT = 500;
    private static final int WRITE_TIMEOUT = 500;
    // Seconds; getValues multiplies it by 1000 before comparing millisecond timestamps.
    private static final int KEEP_ALIVE_INTERVAL = 25;

    // getRandomMessageId adds one to nextInt(MAX_ID), so ids run from 1 to 999999 and 0 is never
    // used.
    private static final int MAX_ID = 999999;

    // Format arguments are the message id and the roaster id.
    private static final String DATA_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"getCurrentRoastingStep\" }";

    /// Command to set individual control parameters
    ///
    /// 'format' argument with full set of arguments:
    /// 1: id
    /// 2: roasterID
    /// 3: control: burner/exhaustFan/drum or a state field
    /// 4: value: number or boolean as a string
    private static final String CONTROL_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"setControlParams\", "
            + "\"params\": { \"%s\": %s }}";

    private static final String KEEP_ALIVE_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"keepAlive\"}";

    private static final String GET_SUPPORTED_FEATURES_COMMAND = "{ \"id\": %d, \"roasterID\": %d,"
            + " \"command\": \"getSupportedFeatures\"}";

    private static final String CONTROL_PARAMS_COMMAND = "{ \"id\": %d, \"roasterID\": %d,"
            + " \"command\": \"getControlParams\" }";

    // Set to ignore unknown properties; onMessage uses it only through readTree.
    private final ObjectMapper _objectMapper;
    // Starts empty, so getConfiguredChannels returns an empty set before configure runs.
    private Set<String> _channelNames = Collections.emptySet();
    // Always 0, and sent as roasterID in every command.
    private final Long _roasterId = 0L;

    private final URI _uri;
    private final WebSocketClient _client = new WebSocketClient();
    // Replaced on each open and counted down by onConnect; awaitConnect waits on the current
    // instance.
    private CountDownLatch _connectLatch;

    // Pending replies keyed by message id. onMessage completes entries on the client's thread
    // while request waits on the caller's thread, which is why a concurrent map is used.
    private final Map<Integer, CompletableFuture<JsonNode>> _messageQueue = new ConcurrentHashMap<>();
    private final Random _random = new Random();
    // Millisecond time of the last keep-alive, or of the connect if none has been sent since;
    // written by getValues and onConnect.
    private volatile long _lastKeepAlive = 0;

    // Non-null from onConnect until onClose; isReady and request depend on it.
    private Session _session;

    // Maps a control-state name to its handler, in the factory's order. Only names that also
    // appear in the constructor's availableStates table are kept.
    private final Map<String, ProbatState> controlStates = new LinkedHashMap<>();
    // Latest boolean per state as read by getValues. Cleared on close, on disconnect and when
    // getValues finds no connection, and synchronized because getValues, close and onClose write
    // it while getStates and getState read it.
    private final Map<ControlState, Boolean> readControlStateCache =
            Collections.synchronizedMap(new HashMap<>());


    // Pairs a wire field name with the ControlState it represents; subclasses turn that field's
    // JSON node into true, false, or null when no usable value is present.
    static abstract class ProbatState {

        private ControlState controlState;
        private String fieldName;

        ProbatState(final String fieldName, final ControlState controlState) {
            this(fieldName);
            this.controlState = controlState;
        }

        ProbatState(final String fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * A null result makes getValues skip the state, which leaves its previous cached value in
         * place.
         */
        abstract Boolean getValue(JsonNode node);

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public ControlState getControlState() {
            return controlState;
        }

        public void setControlState(ControlState controlState) {
            this.controlState = controlState;
        }
    }

    // Reads an integer field: a negative value gives null, 0 gives false, and 1 or more gives
    // true. For example 2 gives true and -1 gives null; a non-integer node such as the text "1" or
    // a boolean also gives null.
    static class ProbatIntegerState extends ProbatState {

        ProbatIntegerState(final String fieldName) {
            super(fieldName);
        }

        @Override
        Boolean getValue(final JsonNode node) {
            if (node != null && node.isInt()) {
                final int value = node.asInt();
                if (value < 0) {
                    return null;
                }
                return value >= 1;
            }

            return null;
        }
    }

    public ProbatSampleRoasterSource(final ProbatSampleRoasterSourceFactory factory, final InetAddress ipAddress)
            throws IOException {
        super(factory);

        if (ipAddress == null) {
            throw new IOException("No IP address specified");
        }

        // Prepare object mapper
        _objectMapper = new ObjectMapper();
        _objectMapper
                .setFilters(new SimpleFilterProvider()
                        .setFailOnUnknownId(false));
        _objectMapper
                .enable(SerializationFeature.INDENT_OUTPUT);
        _objectMapper
                .disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
        _objectMapper
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        try {
            _uri = new URI("ws://" + ipAddress.getHostAddress() + "/WebSocket");
        } catch (URISyntaxException e) {
            throw new IOException("Invalid host: " + ipAddress.toString());
        }

        // Keys are ControlState names the factory may report; values carry the wire field name.
        // For example, a supported state named "coolerState" is read and written as
        // "coolingFanState".
        final Map<String, ProbatState> availableStates = new HashMap<>();
        availableStates.put("coolerState", new ProbatIntegerState(COOLING_FAN_STATE_NODE));
        availableStates.put("stirrerState", new ProbatIntegerState(STIRRER_STATE_NODE));
        availableStates.put("standbyState", new ProbatIntegerState(STANDBY_STATE_NODE));

        final List<ControlState> supportedStates = List.of(factory.getSupportedStates(factory.getParameters()));

        // A supported state with no entry in availableStates is dropped, so getValues never
        // reports it and setState logs it as unavailable.
        supportedStates.forEach((controlState) -> {
            final ProbatState probatControlState = availableStates.get(controlState.getName());
            if (probatControlState == null) {
                return;
            }

            probatControlState.setControlState(controlState);
            controlStates.put(controlState.getName(), probatControlState);
        });
    }

    // Starts the client, connects, and waits up to CONNECT_TIMEOUT for onConnect, then asks for
    // supported features only to log them. Every exception is logged rather than thrown, so
    // callers check isReady afterwards, as setValue and notReady do.
    @Override
    public void open() {

        try {

            _client.start();

            final ClientUpgradeRequest request = new ClientUpgradeRequest();
            request.setHeader("Origin", "http://" + InetAddress.getLocalHost().toString() + "\r\n");

            logger.info("Connecting to: {}", _uri);
            _client.connect(this, _uri, request);
            _connectLatch = new CountDownLatch(1);

            // The timeout becomes an IOException that the outer catch logs, so open returns with
            // isReady still false.
            if (!awaitConnect(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new IOException("Timeout");
            }

            // A failure here is logged on its own and leaves the open connection in use.
            try {
                final JsonNode supportedFeaturesNode = requestSupportedFeatures(_roasterId);
                logger.info("Supported features: {}", supportedFeaturesNode);
            } catch (IOException e) {
                logger.error("Error requesting supported features", e);
            }

        } catch (Exception e) {
            logger.error("Error connecting to Probat WebSocket: {}", e.getMessage(), e);
        }
    }

    @Override
    public boolean isReady() {
        return (_session != null && _session.isOpen());
    }

    // Clears the cached states first, so getStates is empty even if closing fails. It then closes
    // the session and stops the client, wrapping any failure in IOException. _session itself is
    // reset in onClose.
    @Override
    public void close() throws IOException {

        readControlStateCache.clear();

        try {
            if (_session != null) {
                _session.close();
            }
            _client.stop();
        } catch (Exception e) {
            throw new IOException("Error closing Probat WebSocket", e);
        }
    }

    // Replaces the channel names with a new insertion-ordered set in which duplicate names
    // collapse. The names are only stored; getValues does not filter by them.
    @Override
    public void configure(final Collection<Channel> channels) {
        _channelNames = new LinkedHashSet<>();

        for (final Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

    // Copies one numeric field into values under measureName. A missing parent, a missing field or
    // a JSON null leaves values untouched, so that key is absent rather than mapped to null.
    private void addValue(final JsonNode parentNode,
            final Map<String, Double> values, final String measureName, final String fieldName) {
        if (parentNode == null || !parentNode.has(fieldName)) {
            return;
        }
        final JsonNode measureNode = parentNode.get(fieldName);
        if (!measureNode.isNull()) {
            values.put(measureName, measureNode.asDouble());
        }
    }

    // Runs a full getValues poll on each call, so reading several channels this way sends several
    // rounds of requests.
    @Override
    public Double getValue(final String channelName) {
        return getValues().get(channelName);
    }

    // Each call sends getCurrentRoastingStep, then getControlParams, then a keepAlive when one is
    // due. Each request may wait up to READ_TIMEOUT to send and again for its reply. After an
    // error it returns whatever values were gathered before the failure.
    @Override
    @SuppressWarnings("PMD.ExceptionAsFlowControl")
    public Map<String, Double> getValues() {

        if (!isReady()) {
            readControlStateCache.clear();
            return Collections.emptyMap();
        }

        final Map<String, Double> values = new LinkedHashMap<>();
        final Map<ControlState, Boolean> stateValues = new HashMap<>();

        try {

            // Read data
            final JsonNode dataNode = requestData(_roasterId).get("data");

            if (logger.isDebugEnabled()) {
                logger.debug("Parse: {}", dataNode);
            }

            addValue(dataNode, values, "beanTemperature", BEAN_NODE);
            addValue(dataNode, values, "exhaustTemperature", EXHAUST_NODE);
            addValue(dataNode, values, "inletTemperature", INTAKE_AIR_NODE);
            addValue(dataNode, values, "drumTemperature", AMBIENT_NODE);
            addValue(dataNode, values, "otherTemperature", COOLING_AIR_NODE);

            // The reading is copied under the matching control key, so the control output reports
            // the value read back from the roaster; airflow and drum speed below do the same.
            addValue(dataNode, values, "gas", BURNER_NODE);
            if (values.containsKey("gas")) {
                values.put("gasControl", values.get("gas"));
            }

            addValue(dataNode, values, "airflow", EXHAUST_FAN_NODE);
            if (values.containsKey("airflow")) {
                values.put("airflowControl", values.get("airflow"));
            }

            addValue(dataNode, values, "drumSpeed", DRUM_NODE);
            if (values.containsKey("drumSpeed")) {
                values.put("drumSpeedControl", values.get("drumSpeed"));
            }

            addValue(dataNode, values, "drumPressure", AIRPRESSURE_NODE);
            if (values.containsKey("drumPressure")) {
                // Scaled by 1000, so a reading of 0.045 becomes 45.0.
                values.put("drumPressure", values.get("drumPressure") * 1000);
            }

            // Read state values
            final JsonNode controlParamsResponse = requestControlParams(_roasterId);
            // Only fields that are present and readable update stateValues. Others keep their
            // previous cached value, because the cache is merged with putAll rather than replaced.
            if (controlParamsResponse.has("data")) {
                final JsonNode controlParamsNode = controlParamsResponse.get("data");
                for (final ProbatState probatState : controlStates.values()) {
                    if (controlParamsNode.has(probatState.getFieldName())) {
                        final Boolean value = probatState.getValue(controlParamsNode.get(probatState.getFieldName()));
                        if (value == null) {
                            continue;
                        }
                        stateValues.put(probatState.getControlState(), value);
                    }
                }
            }


            // Keep alive
            final long now = NanoTime.currentTimeMillis();
            // After a connect at time t with polls every second, the first keep-alive goes out at
            // about t+25000 ms. The new timestamp is taken after the reply arrives.
            if (now - _lastKeepAlive >= (KEEP_ALIVE_INTERVAL * 1000)) {
                requestKeepAlive(_roasterId);
                _lastKeepAlive = NanoTime.currentTimeMillis();
            }

        } catch (IOException e) {
            logger.error("Error requesting values", e);

            // Close to allow reconnect
            if (e.getCause() instanceof TimeoutException) {
                IOUtils.closeQuietly(this);
            }
        }

        // Runs after an error as well, merging any states read before the failure.
        readControlStateCache.putAll(stateValues);

        return values;
    }

    // Accepts only the three control keys and throws IllegalArgumentException for any other before
    // doing any I/O. Reconnects when needed and truncates the value with intValue, so 42.7 is sent
    // as 42. Every later failure is logged, not thrown.
    @Override
    @SuppressWarnings("PMD.ExcessiveMethodLength")
    public void setValue(final String field, final Double value) {

        if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }

        if (!isReady()) {
            open();
            if (!isReady()) {
                logger.error("Failed to write {} value because connecting failed", field);
                return;
            }
        }

        try {

            logger.info("Will be writing {} value: {}", field, value.intValue());

            final String controlNode;
            switch (field) {
                case "gasControl":
                    controlNode = BURNER_NODE;
                    break;
                case "airflowControl":
                    controlNode = EXHAUST_FAN_NODE;
                    break;
                case "drumSpeedControl":
                    controlNode = DRUM_NODE;
                    break;
                // Not reached, because the check at the top of the method already rejects other
                // fields.
                default:
                    throw new IllegalArgumentException("Field not supported: " + field);
            }

            // Send data
            final JsonNode response = requestSetControl(_roasterId, controlNode, String.valueOf(value.intValue()));

            // A status of "ok" means the write succeeded. A missing status logs the reply text,
            // and any other status is logged at info level.
            final JsonNode status = response.get("status");
            if (status == null) {
                logger.error("Error setting {}. Response: {}", field, response.asText());
            } else if (status.asText().equals("ok")) {
                logger.info("{} value {} written.", field, value);
            } else {
                logger.info("Error setting {}. Status: {}", field, response.get("status"));
            }

        } catch (Exception e) {
            logger.error("Error writing to PLC", e);
        }
    }

    // The three control keys share the range 0 to 100 with getMaxValue; any other field gives
    // null.
    @Override
    public Double getMinValue(final String field) {
        switch (field) {
            case "gasControl":
            case "airflowControl":
            case "drumSpeedControl":
                return 0.0;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(final String field) {
        switch (field) {
            case "gasControl":
            case "airflowControl":
            case "drumSpeedControl":
                return 100.0;
            default:
                return null;
        }
    }

    // A read-only live view of the cache, so later updates from getValues show through it.
    @Override
    public Map<ControlState, Boolean> getStates() {
        return Collections.unmodifiableMap(readControlStateCache);
    }

    // Gives null when the state has not been read since the cache was last cleared.
    @Override
    public Boolean getState(final ControlState state) {
        if (state == null) {
            return null;
        }

        return readControlStateCache.get(state);
    }

    // A null state or value is logged and ignored. It reconnects through notReady and writes only
    // states listed in controlStates, sending a JSON boolean such as {"stirrerState": true}. The
    // cache is not updated here; the new value appears after the next getValues.
    @Override
    public void setState(final ControlState state, final Boolean value) {

        if (state == null) {
            logger.warn("Null state");
            return;
        }

        final String stateName = state.getName();

        if (value == null) {
            logger.warn("Null value for state {}", stateName);
            return;
        }

        if (notReady()) {
            logger.error("Failed to write {} state value because connecting failed", stateName);
            return;
        }

        try {

            final ProbatState probatState = controlStates.get(stateName);

            if (probatState == null) {
                logger.warn("Writing unavailable state {}", stateName);
                return;
            }

            final String controlNode = probatState.getFieldName();

            // Send data
            final JsonNode response = requestSetControl(_roasterId, controlNode, String.valueOf(value));

            final JsonNode status = response.get("status");
            if (status == null) {
                logger.error("Error setting {}. Response: {}", controlNode, response.asText());
            } else if (status.asText().equals("ok")) {
                logger.info("{} state {} written.", controlNode, (value ? "true" : "false"));
            } else {
                logger.info("Error setting {}. Status: {}", controlNode, response.get("status"));
            }

        } catch (Exception e) {
            logger.error("Error writing to PLC", e);
        }

    }

    // Makes one open attempt when not connected, and returns true if the connection is still not
    // ready afterwards.
    private boolean notReady() {
        if (!isReady()) {
            open();
            return !isReady();
        }
        return false;
    }

    // Requires open to have created _connectLatch first.
    private boolean awaitConnect(final int duration, final TimeUnit unit) throws InterruptedException {
        return _connectLatch.await(duration, unit);
    }

    // Marks the source not ready by dropping the session, empties the cached states and sends a
    // status-change notification.
    @OnWebSocketClose
    public void onClose(final int statusCode, final String reason) {
        _session = null;
        logger.info("Connection closed: {} - {}", statusCode, reason);
        readControlStateCache.clear();

        fireStatusChanged();
    }

    // Allows text messages up to 65536 characters, releases the wait in open, and starts the
    // keep-alive clock, so the first keep-alive comes KEEP_ALIVE_INTERVAL after the connect.
    @OnWebSocketOpen
    public void onConnect(final Session session) {
        logger.info("Connection opened: {}", session.getRemoteSocketAddress());
        _session = session;
        _session.setMaxTextMessageSize(65536);
        _connectLatch.countDown();

        fireStatusChanged();

        _lastKeepAlive = NanoTime.currentTimeMillis();
    }

    // Only logs; the stack trace is included only when debug logging is enabled.
    @OnWebSocketError
    public void onError(final Throwable ex) {

        if (logger.isDebugEnabled()) {
            logger.error("Error: {} - {}", ex.getClass().getSimpleName(), ex.getMessage(), ex);
        } else {
            logger.error("Error: {} - {}", ex.getMessage(), ex.getClass().getSimpleName());
        }
    }

    // Handles each newline-separated line as its own JSON reply and hands it to the future waiting
    // under its id. Replies with no id, or with an id no longer queued because its request timed
    // out, are dropped. A parse error is logged for that line and the remaining lines are still
    // handled.
    @OnWebSocketMessage
    public void onMessage(final String message) {

        if (logger.isDebugEnabled()) {
            logger.debug("Received message: {}", message);
        }

        // A single string may contain more than one message.
        final String[] messages = message.split("\n");

        for (final String msg : messages) {

            if (logger.isDebugEnabled()) {
                logger.debug("Handle message: {}", msg);
            }

            try {
                final JsonNode json = _objectMapper.readTree(msg);

                if (json.has("id")) {
                    // asInt gives 0 for a non-numeric id, and 0 never matches because ids start at
                    // 1.
                    final Integer msgId = json.get("id").asInt();
                    final CompletableFuture<JsonNode> pending = _messageQueue.get(msgId);
                    if (pending != null) {
                        // complete returns false when the future is already done, for example
                        // after a reply with the same id has already been received.
                        if (!pending.complete(json)) {
                            logger.error("Error completing request {}", msg);
                        }
                    }
                }
            } catch (IOException e) {
                logger.error("Error parsing message", e);
            }
        }
    }

    // Sends msg and blocks until the reply carrying msgId arrives. Throws IOException when there
    // is no session, when sending fails or takes longer than READ_TIMEOUT, or when no reply comes
    // within READ_TIMEOUT. The queue entry is removed on every path.
    private JsonNode request(final String msg, final int msgId) throws IOException {

        if (_session == null) {
            throw new IOException("No session");
        }

        final CompletableFuture<JsonNode> responseFuture = new CompletableFuture<>();
        // The response future is registered before sending, so a reply that arrives before the
        // send completes still finds its entry in the queue.
        _messageQueue.put(msgId, responseFuture);

        // Callback.Completable turns Jetty's callback-based sendText into a future that can be
        // waited on with a timeout.
        final CompletableFuture<Void> requestFuture =
                Callback.Completable.with((completable) ->
                        _session.sendText(msg, completable));

        try {
            requestFuture.get(READ_TIMEOUT, TimeUnit.MILLISECONDS);
            if (logger.isDebugEnabled()) {
                logger.debug("Message sent: {}", msg);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logger.error("Error sending message", e);
            _messageQueue.remove(msgId);
            if (requestFuture != null) {
                requestFuture.cancel(true);
            }
            throw new IOException(e);
        }

        JsonNode response = null;
        try {
            response = responseFuture.get(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            _messageQueue.remove(msgId);
            throw new IOException(e);
        }
        _messageQueue.remove(msgId);

        return response;
    }

    // nextInt(MAX_ID) gives 0 to 999998, and adding one shifts the range to 1 to 999999.
    private int getRandomMessageId() {
        return _random.nextInt(MAX_ID) + 1;
    }

    private JsonNode requestData(final Long roasterId) throws IOException {
        final int msgId = getRandomMessageId();
        return request(String.format(Locale.ENGLISH, DATA_COMMAND, msgId, roasterId), msgId);
    }

    private JsonNode requestSetControl(final Long roasterId,
            final String control, final String value) throws IOException {
        final int msgId = getRandomMessageId();
        return request(String.format(Locale.ENGLISH,
                    CONTROL_COMMAND, msgId, roasterId, control, value), msgId);
    }

    private JsonNode requestKeepAlive(final Long roasterId) throws IOException {
        final int msgId = getRandomMessageId();
        return request(String.format(Locale.ENGLISH, KEEP_ALIVE_COMMAND, msgId, roasterId), msgId);
    }

    // Unlike the other request helpers, requires a status of "ok" and a "data" field, and returns
    // only the data node.
    private JsonNode requestSupportedFeatures(final Long roasterId) throws IOException {
        final int msgId = getRandomMessageId();
        final JsonNode response = request(String.format(Locale.ENGLISH,
                GET_SUPPORTED_FEATURES_COMMAND, msgId, roasterId), msgId);

        if (response == null) {
            throw new IOException("No response");
        }

        final JsonNode status = response.get("status");
        if (status == null || !"ok".equals(status.asText())) {
            throw new IOException("Status: " + (status != null ? status.asText() : "null"));
        }

        if (!response.has("data")) {
            throw new IOException("No data");
        }

        return response.get("data");
    }

    private JsonNode requestControlParams(final Long roasterId) throws IOException {
        final int msgId = getRandomMessageId();
        return request(String.format(Locale.ENGLISH, CONTROL_PARAMS_COMMAND, msgId, roasterId), msgId);
    }

}
