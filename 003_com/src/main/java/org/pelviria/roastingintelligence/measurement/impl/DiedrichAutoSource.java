/*
 * Reads roaster values from a PLC over EtherNet/IP and writes the gas and airflow control
 * setpoints back to it. Each read or write wraps a typed PCCC command, built by the
 * ProtectedTypedLogical classes, inside ExecutePCCCService, which adds the request-id header and a
 * transaction number before CipClient sends it. getValues() sends only the requests needed for the
 * channels chosen by configure(), and each call waits for its reply before the next one is sent.
 * The ready flag follows the client's connection state and fires a status change whenever it
 * flips. Writes go to the same file and words that the control read comes from.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.digitalpetri.enip.EtherNetIpClientConfig;
import com.digitalpetri.enip.EtherNetIpShared;
import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.epath.PortSegment;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.structs.MessageRouterRequest;
import com.digitalpetri.enip.cip.structs.MessageRouterResponse;
import com.digitalpetri.netty.fsm.State;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiedrichAutoSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(DiedrichAutoSource.class);

    /**
     * Timeout in milliseconds handed to the client config; it bounds how long each blocking get()
     * below can wait for the PLC.
     */
    private static final long TIMEOUT = 500L;

    private static final int RETRIES_WRITE = 3;

    /**
     * Source of the transaction numbers placed in each PCCC request; see nextTnsNumber() for how
     * it wraps.
     */
    private final AtomicInteger _tnsNumber = new AtomicInteger(0);

    private final CipClient _client;

    /**
     * Last known connection state; isReady() compares it with the client state to notice changes
     * and fire status events.
     */
    private boolean _isReady = false;

    /**
     * Empty until configure() runs, so getValues() returns an empty map even when connected.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public DiedrichAutoSource(MeasurementSourceFactory factory, InetAddress ipAddress) {

        super(factory);

        // The vendor id and serial number set here are read back by ExecutePCCCService and written
        // into every request header.
        EtherNetIpClientConfig config = EtherNetIpClientConfig.builder(ipAddress.getHostAddress())
                .setSerialNumber(7079450)
                .setVendorId(1)
                .setTimeout(Duration.ofMillis(TIMEOUT))
                .build();

        // Connection path through port 1 with link address 0, passed to the client together with
        // the config.
        EPath.PaddedEPath connectionPath = new EPath.PaddedEPath(
                new EPathSegment[]{
                        new PortSegment(1, new byte[]{0})
                }
        );

        _client = new CipClient(config, connectionPath);

    }

    @Override
    public void open() {
        try {
            // Blocks until the connect future completes; on failure the exception is logged and
            // the ready flag is left as it was.
            _client.connect().get();
            logger.info("Connection opened: {}", _client.getState());
            _isReady = true;
            fireStatusChanged();
        }
        catch (Exception ex) {
            logger.error("Error opening Ethernet/IP connection", ex);
        }
    }

    @Override
    public synchronized boolean isReady() {
        // Connection state is compared by its string form against the state machine's Connected
        // state.
        boolean connected = State.Connected.toString().equals(_client.getState());
        if (logger.isTraceEnabled()) {
            logger.debug("Connected: {}, State: {}", connected, _client.getState());
        }
        // A status change is fired only when the connection state differs from the stored flag,
        // not on every call.
        if (connected != _isReady) {
            _isReady = connected;
            fireStatusChanged();
        }
        return _isReady;
    }

    @Override
    public void close() throws IOException {
        try {
            // Cleared before disconnecting so the flag is false even if disconnect throws; the
            // shared EtherNet/IP resources are released in either case.
            _isReady = false;
            _client.disconnect().get();
        }
        catch (Exception ex) {
            logger.error("Error closing Ethernet/IP connection: {}", ex.getMessage(), ex);
        }
        EtherNetIpShared.releaseSharedResources();
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // Builds a new insertion-ordered set, so repeated channel names collapse and a later call
        // replaces the earlier set.
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

    @Override
    public Double getValue(String channelName) {
        // Sends all requests needed for every configured channel and then picks one name, so a
        // single lookup costs the same as a full read.
        return getValues().get(channelName);
    }

    @Override
    public synchronized Map<String, Double> getValues() {

        // Returns an empty map when disconnected; isReady() may fire a status change on the way.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<>();
        // Bean temperature, read using CIP Message
        if (getConfiguredChannels().contains("beanTemperature")) {
            // One float starting at element 2 of file 0x23, giving a 4-byte read request.
            ExecutePCCCService<Float[]> serviceFloat = new ExecutePCCCService<>(
                    new ProtectedTypedLogicalReadFloat(
                            0x23, // file number
                            2,    // element 2
                            1     // read one element
                    ),
                    nextTnsNumber(),
                    _client.getConfig());
            CompletableFuture<Float[]> futureFloat = _client.invoke(serviceFloat);
            try {
                Float[] responseData = futureFloat.get();
                // A length other than one is treated like a transport error: it is logged and
                // beanTemperature is left out of the map, while the remaining groups are still
                // read.
                if (responseData.length != 1) {
                    throw new IOException("invalid length of response");
                }
                values.put("beanTemperature", (double) responseData[0]);
            }
            catch (IOException | InterruptedException | ExecutionException ex) {
                logger.error("Error processing Ethernet/IP request", ex);
            }
        }
        // Gas and airflow, read using CIP Message
        if (getConfiguredChannels().contains("gas") || getConfiguredChannels().contains("airflow")) {
            // Gas and airflow share one request: two words from word 5 of file 0x21, so index 0 is
            // gas and index 1 is airflow.
            ExecutePCCCService<short[]> serviceShort = new ExecutePCCCService<>(
                    new ProtectedTypedLogicalReadInt(
                            0x21, // file number
                            5,    // word 5
                            2     // read two words
                    ),
                    nextTnsNumber(),
                    _client.getConfig());
            CompletableFuture<short[]> futureShort = _client.invoke(serviceShort);
            try {
                short[] responseData = futureShort.get();
                if (responseData.length != 2) {
                    throw new IOException("invalid length of response");
                }
                // The request may be sent for only one of the two channels; only the configured
                // names are added to the map.
                if (getConfiguredChannels().contains("gas")) {
                    values.put("gas", (double) responseData[0]);
                }
                if (getConfiguredChannels().contains("airflow")) {
                    values.put("airflow", (double) responseData[1]);
                }
            }
            catch (IOException | InterruptedException | ExecutionException ex) {
                logger.error("Error processing Ethernet/IP request", ex);
            }
        }
        // Gas and airflow control, read using CIP Message
        if (getConfiguredChannels().contains("gasControl") || getConfiguredChannels().contains("airflowControl")) {
            // Reads the control setpoints from words 5 and 6 of file 0x20, the same words
            // setValue() writes.
            ExecutePCCCService<short[]> serviceShortControls = new ExecutePCCCService<>(
                    new ProtectedTypedLogicalReadInt(
                            0x20, // file number
                            5,    // word 5
                            2     // read two words
                    ),
                    nextTnsNumber(),
                    _client.getConfig());
            CompletableFuture<short[]> futureShortControls = _client.invoke(serviceShortControls);
            try {
                short[] responseData = futureShortControls.get();
                if (responseData.length != 2) {
                    throw new IOException("invalid length of response");
                }
                if (getConfiguredChannels().contains("gasControl")) {
                    values.put("gasControl", (double) responseData[0]);
                }
                if (getConfiguredChannels().contains("airflowControl")) {
                    values.put("airflowControl", (double) responseData[1]);
                }
            }
            catch (IOException | InterruptedException | ExecutionException ex) {
                logger.error("Error processing Ethernet/IP request", ex);
            }
        }
        return values;
    }

    @Override
    public synchronized void setValue(String field, Double value) {

        // Only the two control fields can be written; any other name throws before any connection
        // attempt.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported!");
        }

        // A disconnected source tries one reconnect; if that fails the write is dropped and only
        // logged.
        if (!isReady()) {
            open();
            if (!isReady()) {
                logger.error("Failed to write {} value because connecting failed", field);
                return;
            }
        }

        boolean writeSuccessful = false;
        // Up to RETRIES_WRITE attempts, stopping after the first one whose future completes
        // without an exception; each attempt uses a new transaction number.
        for (int i=0; !writeSuccessful && i<RETRIES_WRITE; i++) {
            try {
                logger.info("Write {} value: {}", field, value);
                // The setpoint is truncated to a short, so 42.7 is written as 42; gasControl goes
                // to word 5 and airflowControl to word 6 of file 0x20.
                ExecutePCCCService<short[]> service = new ExecutePCCCService<>(
                        new ProtectedTypedLogicalWriteInt(
                                0x20,  // file number
                                ("gasControl".equals(field) ? 5 : 6),   // word 5 or 6
                                1,     // write one word
                                new short[]{value.shortValue()}
                        ),
                        nextTnsNumber(),
                        _client.getConfig());
                CompletableFuture<short[]> future = _client.invoke(service);
                // The reply content is not used; only a failed future counts as a failed attempt.
                future.get();
                writeSuccessful = true;
            }
            catch (Exception ex) {
                logger.error("Error writing to PLC (try {})", (i + 1), ex);
            }
        }

    }

    @Override
    public Double getMinValue(String field) {
        // 0 to 100 is the range reported for both control fields; other fields have no bounds and
        // give null.
        if ("gasControl".equals(field) || "airflowControl".equals(field)) {
            return 0d;
        }
        else {
            return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        if ("gasControl".equals(field) || "airflowControl".equals(field)) {
            return 100d;
        }
        else {
            return null;
        }
    }

    private short nextTnsNumber() {
        // The counter is cast to short, so values wrap; for example, counter value 32768 is sent
        // as -32768 and 65536 is sent as 0.
        return (short) _tnsNumber.getAndIncrement();
    }

    /**
     * Wraps a typed PCCC command in a CIP message-router request to the object at class 0x67,
     * instance 1. The request data is a 7-byte id header (size byte, vendor id, serial number),
     * then the command byte, a zero status byte, the sequence number and the wrapped command's
     * bytes. Replies are unpacked in the same order and the remaining bytes go to the wrapped
     * service's decoder.
     */
    public class ExecutePCCCService<T> implements CipService<T> {

        private final Logger innerLogger = LoggerFactory.getLogger(ExecutePCCCService.class);

        private static final int SERVICE_CODE = 0x4B;

        private static final int REQUEST_ID_SIZE = 0x07;

        private static final int PCCC_TYPED_CMD = 0x0F;

        private static final int PCCC_STATUS = 0x00;

        private final EPath.PaddedEPath _pcccObjectPath = new EPath.PaddedEPath(
                new EPathSegment[]{
                        new LogicalSegment.ClassId(0x67),
                        new LogicalSegment.InstanceId(0x01)
                }
        );

        private final CipService<T> _service;

        private final short _sequenceNumber;

        private final EtherNetIpClientConfig _clientConfig;

        public ExecutePCCCService(CipService<T> service,
                                  short sequenceNumber,
                                  EtherNetIpClientConfig clientConfig) {

            _service = service;
            _sequenceNumber = sequenceNumber;
            _clientConfig = clientConfig;
        }

        @Override
        public void encodeRequest(ByteBuf buffer) {
            MessageRouterRequest request = new MessageRouterRequest(
                    SERVICE_CODE,
                    _pcccObjectPath,
                    this::encode
            );
            MessageRouterRequest.encode(request, buffer);
        }

        private ByteBuf encode(ByteBuf buffer) {
            // The size byte, 2-byte vendor id and 4-byte serial number add up to the 7 bytes named
            // by REQUEST_ID_SIZE.
            buffer.writeByte(REQUEST_ID_SIZE);
            buffer.writeShort(_clientConfig.getVendorId());
            buffer.writeInt(_clientConfig.getSerialNumber());

            // Only the wrapped command's bytes are counted, not the 4-byte command header before
            // them.
            int bytesWritten = encodeEmbeddedService(buffer);

            // Pad out with zero if necessary
            if (bytesWritten % 2 != 0) {
                // Odd command lengths get one zero byte; the 6-byte read requests need none, and a
                // one-word write (6 + 2 bytes) needs none either.
                buffer.writeByte(0);
            }

            if (innerLogger.isTraceEnabled()) {
                innerLogger.debug("Request: {}", ByteBufUtil.hexDump(buffer));
            }

            return buffer;
        }

        private int encodeEmbeddedService(ByteBuf buffer) {
            buffer.writeByte(PCCC_TYPED_CMD);
            buffer.writeByte(0x00);
            buffer.writeShort(_sequenceNumber);
            int messageStartIndex = buffer.writerIndex();

            _service.encodeRequest(buffer);

            int bytesWritten = buffer.writerIndex() - messageStartIndex;
            return bytesWritten;
        }

        @Override
        public T decodeResponse(ByteBuf buffer) throws CipResponseException, CipService.PartialResponseException {
            // A nonzero general status throws with the additional status; in every case the
            // response data buffer is released in finally.
            MessageRouterResponse response = MessageRouterResponse.decode(buffer);
            int generalStatus = response.getGeneralStatus();

            try {
                if (generalStatus != PCCC_STATUS) {
                    throw new CipResponseException(generalStatus, response.getAdditionalStatus());
                }
                else {
                    return decode(response);
                }
            }
            finally {
                ReferenceCountUtil.release(response.getData());
            }
        }

        private T decode(MessageRouterResponse response) throws CipResponseException, CipService.PartialResponseException {

            ByteBuf buffer = response.getData();
            // Skip request id size, vendor id and serial number
            buffer.readUnsignedByte();
            // Skips the vendor id and then the serial number echoed by the reply, reading the same
            // field sizes that encode() wrote.
            buffer.readUnsignedShort();
            buffer.readInt();

            return decodeEmbeddedservice(buffer);
        }

        private T decodeEmbeddedservice(ByteBuf buffer) throws CipResponseException, CipService.PartialResponseException {
            // Skip command, keep status, skip sequence number
            buffer.readUnsignedByte();
            // Embedded PCCC status byte; zero means the wrapped reply can be decoded.
            int status = buffer.readUnsignedByte();
            buffer.readUnsignedShort();

            if (innerLogger.isTraceEnabled()) {
                innerLogger.debug("Response: {}", ByteBufUtil.hexDump(buffer));
            }

            if (status == PCCC_STATUS) {
                // Everything left after the header is passed on; an empty reply becomes an empty
                // buffer, which the read decoders reject as too short.
                ByteBuf data = buffer.isReadable() ? buffer.readSlice(buffer.readableBytes()) : Unpooled.EMPTY_BUFFER;
                return _service.decodeResponse(data);

            }
            else {
                int extendedStatus = -1;
                // For status 0xF0 one more byte is read as the extended status; otherwise -1 is
                // reported.
                if (status == 0xF0 && buffer.isReadable()) {
                    extendedStatus = buffer.readUnsignedByte();
                }
                // The embedded status and extended status travel in the additional-status array of
                // the thrown exception.
                throw new CipResponseException(0xD0, new int[]{status, extendedStatus});
            }
        }
    }

    /**
     * Holds the address fields shared by the typed read and write commands and writes their common
     * 6-byte header: function code, byte count, file number, file type, element number and a zero
     * byte.
     */
    public abstract class ProtectedTypedLogical {

        protected int _fileNumber;

        protected int _elementStart;

        protected int _numElements;

        protected int _pcccFnc;

        protected int _numBytes;

        protected int _fileType;

        public ProtectedTypedLogical(int fileNumber,
                                     int elementStart,
                                     int numElements,
                                     int pcccFnc,
                                     int fileType,
                                     int numBytes) {

            _fileNumber = fileNumber;
            _elementStart = elementStart;
            _numElements = numElements;
            _fileType = fileType;
            _pcccFnc = pcccFnc;
            _numBytes = numBytes;
        }

        public void encodeRequest(ByteBuf buffer) {
            buffer.writeByte(_pcccFnc);
            buffer.writeByte(_numBytes);
            buffer.writeByte(_fileNumber);
            buffer.writeByte(_fileType);
            buffer.writeByte(_elementStart);
            // The element count is not written; the byte count written before it gives the size.
            buffer.writeByte(0);
        }
    }

    public abstract class ProtectedTypedLogicalRead extends ProtectedTypedLogical {

        protected static final int PCCC_FNC = 0xA2;

        public ProtectedTypedLogicalRead(int fileNumber,
                                         int elementStart,
                                         int numElements,
                                         int fileType,
                                         int numBytes) {

            super(
                    fileNumber,
                    elementStart,
                    numElements,
                    PCCC_FNC,
                    fileType,
                    numBytes
            );
        }
    }

    public class ProtectedTypedLogicalReadFloat extends ProtectedTypedLogicalRead implements CipService<Float[]> {

        private static final int BYTES = 4;

        private static final byte FILE_TYPE = (byte) 0x8A;

        public ProtectedTypedLogicalReadFloat(int fileNumber,
                                              int elementStart,
                                              int numElements) {

            // The byte count is four per float; for one element that is 4.
            super(
                    fileNumber,
                    elementStart,
                    numElements,
                    FILE_TYPE,
                    numElements * BYTES
            );
        }

        @Override
        public void encodeRequest(ByteBuf buffer) {
            super.encodeRequest(buffer);
        }

        @Override
        public Float[] decodeResponse(ByteBuf buffer) throws CipResponseException, CipService.PartialResponseException {

            // A reply shorter than the requested byte count throws with code 0x22; any longer tail
            // is left unread.
            if (buffer.readableBytes() < _numBytes) {
                throw new CipResponseException(0x22, new int[]{});
            }

            // Floats are read in the buffer's byte order, one per requested element.
            Float[] values = new Float[_numElements];
            for (int i=0; i<_numElements; i++) {
                values[i] = buffer.readFloat();
            }
            return values;
        }
    }

    public class ProtectedTypedLogicalReadInt extends ProtectedTypedLogicalRead implements CipService<short[]> {

        private static final int BYTES = 2;

        private static final byte FILE_TYPE = (byte) 0x89;

        public ProtectedTypedLogicalReadInt(int fileNumber,
                                            int elementStart,
                                            int numElements) {

            // Two bytes per word; reading two words gives a byte count of 4.
            super(
                    fileNumber,
                    elementStart,
                    numElements,
                    FILE_TYPE,
                    numElements * BYTES
            );
        }

        @Override
        public void encodeRequest(ByteBuf buffer) {
            super.encodeRequest(buffer);
        }

        @Override
        public short[] decodeResponse(ByteBuf buffer) throws CipResponseException, CipService.PartialResponseException {

            // Two words need at least 4 readable bytes, otherwise code 0x22 is thrown.
            if (buffer.readableBytes() < _numBytes) {
                throw new CipResponseException(0x22, new int[]{});
            }

            short[] values = new short[_numElements];
            for (int i=0; i<_numElements; i++) {
                values[i] = buffer.readShort();
            }
            return values;
        }
    }

    public abstract class ProtectedTypedLogicalWrite extends ProtectedTypedLogical {

        private static final int PCCC_FNC = 0xAA;

        public ProtectedTypedLogicalWrite(int fileNumber,
                                          int elementStart,
                                          int numElements,
                                          int fileType,
                                          int numBytes) {

            super(
                    fileNumber,
                    elementStart,
                    numElements,
                    PCCC_FNC,
                    fileType,
                    numBytes
            );
        }
    }

    /**
     * Builds a typed write of 16-bit words: the shared header followed by each value in _data.
     */
    public class ProtectedTypedLogicalWriteInt extends ProtectedTypedLogicalWrite implements CipService<short[]> {

        private static final int BYTES = 2;

        private static final byte FILE_TYPE = (byte) 0x89;

        private final short[] _data;

        public ProtectedTypedLogicalWriteInt(int fileNumber,
                                             int elementStart,
                                             int numElements,
                                             short[] data) {

            // The byte count comes from numElements, and the number of words written comes from
            // the length of data; setValue() passes 1 and a one-element array so both match.
            super(
                    fileNumber,
                    elementStart,
                    numElements,
                    FILE_TYPE,
                    numElements * BYTES
            );

            _data = data;
        }

        @Override
        public void encodeRequest(ByteBuf buffer) {
            super.encodeRequest(buffer);
            for (short value : _data) {
                buffer.writeShort(value);
            }
        }

        @Override
        public short[] decodeResponse(ByteBuf buffer) throws CipResponseException, CipService.PartialResponseException {
            // The write reply carries nothing that setValue() reads, so null is returned.
            return null;
        }
    }
}
