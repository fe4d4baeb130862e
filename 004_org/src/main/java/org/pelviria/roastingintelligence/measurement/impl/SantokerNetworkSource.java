/*
 * Connects over TCP with Netty to a roaster that streams framed readings, decodes each frame into
 * a named value, keeps the latest values in a shared map, and writes control frames back on the
 * same connection. Incoming bytes pass through MessageDecoder, which finds the header, maps the
 * code byte to a measurement name and checks the CRC. ClientHandler then divides the raw value by
 * the Target's divider and stores it through the Target's put function. getValues reports nothing
 * until the first frame arrives and closes the connection when frames stop for longer than
 * READ_TIMEOUT. setValue reconnects on demand and sends a frame built by outputBuffer.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.util.ModbusUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ReplayingDecoder;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;

public class SantokerNetworkSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
    private static final Log _log = LogFactory.getLog(SantokerNetworkSource.class);

    /**
     * Each code byte identifies a measurement in both directions: the decoder looks it up in
     * _measurements, and outputBuffer writes the Target's code into outgoing frames.
     */
    private static final byte BEAN_TEMPERATURE_CODE = (byte) 243;
    private static final byte EXHAUST_TEMPERATURE_CODE = (byte) 244;
    private static final byte GAS_CODE = (byte) 250;
    private static final byte AIRFLOW_CODE = (byte) 202;
    private static final byte DRUM_SPEED_CODE = (byte) 192;
    /**
     * Four bytes that end every outgoing frame.
     */
    private static final byte[] TAIL = new byte[]{(byte) 255, (byte) 256 - 4, (byte) 255, (byte) 255};
    private static final byte[] HEADER = new byte[]{(byte) 238, (byte) 256 - 91};
    /**
     * Milliseconds allowed between accepted frames before getValues treats the stream as stalled.
     */
    private static final int READ_TIMEOUT = 1000;
    private EventLoopGroup workerGroup;
    private Bootstrap bootstrap;
    private ChannelFuture channelFuture;
    private final String host;
    private final int port;
    /**
     * Latest value per channel name, written on the Netty event loop thread and read by callers of
     * getValues, hence the concurrent map; it is returned directly, so callers see later updates
     * and the clear done by closeChannel.
     */
    private final ConcurrentHashMap<String, Double> _values = new ConcurrentHashMap<>(4);
    /**
     * Code byte to measurement name, used only by the decoder.
     */
    private final Map<Byte, String> _measurements = new HashMap<>();
    /**
     * Name to Target for both reading and writing; each control name shares its measurement's
     * Target, so a reading fills both names and a write to a control name uses the measurement's
     * code.
     */
    private final Map<String, Target> _targets = new HashMap<>();
    private Set<String> _channelNames = Collections.emptySet();

    /**
     * Time of the last accepted frame in milliseconds, or -1 while no frame has arrived on the
     * current connection; volatile because the event loop writes it and other threads read it.
     */
    private volatile long _lastMessage = -1;

    /**
     * Uses port 502 when no port is given.
     */
    public SantokerNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        this(factory, ipAddress, 502);
    }

    public SantokerNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress, final int port) {
        super(factory);
        _measurements.put(BEAN_TEMPERATURE_CODE, "beanTemperature");
        _measurements.put(EXHAUST_TEMPERATURE_CODE, "exhaustTemperature");
        _measurements.put(GAS_CODE, "gas");
        _measurements.put(AIRFLOW_CODE, "airflow");
        _measurements.put(DRUM_SPEED_CODE, "drumSpeed");


        // Temperatures arrive in tenths, so a raw 2153 becomes 215.3.
        final Target beanTempTarget = new Target("beanTemperature", BEAN_TEMPERATURE_CODE);
        beanTempTarget.setDivider(10.0);
        _targets.put("beanTemperature", beanTempTarget);

        final Target exhaustTempTarget = new Target("exhaustTemperature", EXHAUST_TEMPERATURE_CODE);
        exhaustTempTarget.setDivider(10.0);
        _targets.put("exhaustTemperature", exhaustTempTarget);

        final Target gasTarget = new Target("gas", GAS_CODE);
        // The put function writes one reading under both the measurement and its control name, so
        // the control shows the value last reported by the roaster.
        gasTarget.setPutFunction((values, value) -> {
            values.put("gas", value);
            values.put("gasControl", value);
        });
        _targets.put("gas", gasTarget);
        _targets.put("gasControl", gasTarget);

        final Target airflowTarget = new Target("airflow", AIRFLOW_CODE);
        airflowTarget.setPutFunction((values, value) -> {
            values.put("airflow", value);
            values.put("airflowControl", value);
        });
        _targets.put("airflow", airflowTarget);
        _targets.put("airflowControl", airflowTarget);

        final Target drumSpeedTarget = new Target("drumSpeed", DRUM_SPEED_CODE);
        drumSpeedTarget.setPutFunction((values, value) -> {
            values.put("drumSpeed", value);
            values.put("drumSpeedControl", value);
        });
        _targets.put("drumSpeed", drumSpeedTarget);
        _targets.put("drumSpeedControl", drumSpeedTarget);

        this.host = ipAddress.getHostAddress();
        this.port = port;

        // Creates the event loop group and bootstrap but does not connect; open does that.
        initialize();

    }

    /**
     * Builds a fresh worker group and bootstrap whose pipeline runs MessageDecoder before
     * ClientHandler, so the handler only receives ReceivedData; open calls it again after close
     * has shut the group down.
     */
    void initialize() {
        workerGroup = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(workerGroup);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(new MessageDecoder(), new ClientHandler());
            }
        });
    }

    @Override
    public void open() {
        // close shuts the group down, so a later open must rebuild it before connecting.
        if (workerGroup.isShutdown()) {
            initialize();
        }
        try {
            _log.info("Connect to: " + host + ":" + port);
            // Blocks until the connection succeeds or fails, at most the 3000 ms connect timeout;
            // failures are only logged, leaving isReady false, and the status event fires only on
            // success.
            channelFuture = bootstrap.connect(host, port).sync();
            fireStatusChanged();
        } catch (Exception e) {
            _log.error("Error connecting to: " + host + ":" + port, e);
        }
    }

    @Override
    public boolean isReady() {
        // False before the first open, after a failed connect and after the channel closes.
        return channelFuture != null && channelFuture.channel().isActive();
    }


    @Override
    public void configure(Collection<Channel> channels) {
        // Only records the names; decoded values are stored regardless of this set.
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
    public Double getValue(final String channelName) {
        return getValues().get(channelName);
    }

    @Override
    public Map<String, Double> getValues() {
        // Returns an empty map until a frame arrives, so a fresh connection is not timed out
        // against an old timestamp.
        if (_lastMessage == -1) {
            //wait for first message
            return Collections.emptyMap();
        }

        final long currentTime = NanoTime.currentTimeMillis();
        // For example, a frame at 10000 ms and a call at 11001 ms give 1001 > 1000, so the channel
        // is closed; the map returned is then the one just cleared by closeChannel.
        if ((currentTime - _lastMessage) > READ_TIMEOUT) {
            _log.error("Timout receiving measurements");
            closeChannel();
        }
        return _values;
    }

    /**
     * Clears the stored values and closes the channel, waiting for completion; channelInactive and
     * exceptionCaught also call it, so it may run while the channel is already closing.
     */
    public void closeChannel() {
        try {
            _log.info("Close");
            _values.clear();
            if (channelFuture != null) {
                channelFuture.channel().close().sync();
            }
            fireStatusChanged();
        } catch (InterruptedException e) {
            _log.error("Error closing");
        }

    }

    @Override
    public void close() throws IOException {
        closeChannel();
        // Shutting down the group after closing the channel lets open detect the shutdown and
        // rebuild it.
        workerGroup.shutdownGracefully();
    }

    /**
     * Builds a 15-byte frame: header, code, a fixed short, two fixed bytes, the value, a two-byte
     * CRC and the tail. Unknown names give an empty buffer. The value is cut to a short toward
     * zero, so 42.7 is sent as 42.
     */
    public ByteBuf outputBuffer(final String measurement, final Double value) {
        final Target target = _targets.get(measurement);
        if (target == null) {
            return Unpooled.EMPTY_BUFFER;
        }

        ByteBuf out = Unpooled.buffer(15);
        out.writeBytes(HEADER);
        out.writeByte(target.getCode());
        out.writeShort(516);
        out.writeByte(3);
        out.writeByte(0);
        out.writeShort(value.shortValue());

        byte[] dst = new byte[5 + 10];
        out.getBytes(0, dst);
        // The CRC covers the 6 bytes after the header and code, that is offsets 3 to 8: 516, 3, 0
        // and the value. The buffer has only 9 bytes written at this point; the remaining bytes
        // of dst stay zero and are not included in the CRC.
        int[] crc = ModbusUtil.calculateCRC(dst, 3, 6); //ignore first 3 bytes
        out.writeByte(crc[0]);
        out.writeByte(crc[1]);

        out.writeBytes(TAIL);
        return out;
    }

    @Override
    public Double getMinValue(String field) {
        // Only the three control fields have a range, 0 to 100; every other field gets null.
        return "gasControl".equals(field) || "airflowControl".equals(field) || "drumSpeedControl".equals(field) ? 0.0 : null;
    }

    @Override
    public Double getMaxValue(String field) {
        return "gasControl".equals(field) || "airflowControl".equals(field) || "drumSpeedControl".equals(field) ? 100.0 : null;

    }

    @Override
    public void setValue(String field, Double value) {
        // Restricting writes to the control names means outputBuffer always finds a Target, since
        // each of them is mapped in _targets.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported!");
        }
        // Connects lazily; if the second check still fails, the write is dropped with only a log
        // entry and the caller gets no exception.
        if (!isReady()) {
            open();

            if (!isReady()) {
                _log.error("Failed to write " + field + " because connecting failed");
                return;
            }
        }
        try {
            final ByteBuf out = outputBuffer(field, value);
            ChannelFuture writeFuture = channelFuture.channel().writeAndFlush(out);
            // Waits until the frame is flushed; write errors are logged, not thrown.
            writeFuture.sync();
        } catch (Exception e) {
            _log.error("Error sending message", e);
        }
    }

    /**
     * Receives decoded ReceivedData from MessageDecoder on the event loop thread and updates the
     * shared values and timestamp.
     */
    public class ClientHandler extends ChannelInboundHandlerAdapter {

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            _log.debug("channelActive");
            // Resets the timestamp so getValues waits for this connection's first frame.
            _lastMessage = -1;
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            _log.debug("channelInactive");
            // A dropped connection clears the values and fires a status change, so readers stop
            // seeing old readings.
            closeChannel();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (_log.isTraceEnabled()) {
                _log.trace(msg);
            }
            ReceivedData data = (ReceivedData) msg;
            if (data.getMeasurement() != null) {
                final Target target = _targets.get(data.getMeasurement());
                // Only frames that reach a Target refresh _lastMessage; for example, raw 42 for
                // gas with divider 1.0 stores 42.0 under gas and gasControl.
                if (target != null) {
                    target.putValue(_values, data.getValue() / target.getDivider());
                    _lastMessage = NanoTime.currentTimeMillis();
                }
            } else {
                _log.debug("Unknown measurement: " + msg);
            }
            // Passes the message on to any later handler in the pipeline.
            super.channelRead(ctx, msg);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            _log.error("Error reading: ", cause);
            closeChannel();
        }
    }

    /**
     * Parses one frame per call. As a ReplayingDecoder it restarts from the last checkpoint when
     * the buffer runs short, so a partly received frame is parsed again once more bytes arrive.
     * Each early return drops the bytes read so far without emitting anything.
     */
    public class MessageDecoder extends ReplayingDecoder<ReceivedData> {

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
            ReceivedData data = new ReceivedData();
            byte addr;


            if (_log.isTraceEnabled()) {
                _log.trace(ByteBufUtil.hexDump(in, in.readerIndex(), in.writerIndex() - in.readerIndex()));
            }

            final int readerIndex = in.readerIndex();
            final int writerIndex = in.writerIndex();

            //find header: EE A5
            while ((addr = in.readByte()) != (byte) 238) {
                checkpoint();
            }

            // Peeks at the second header byte without consuming it; on a mismatch only the first
            // header byte is consumed, and the next call resumes scanning from there.
            if (in.getByte(in.readerIndex()) != (byte) 165) {
                return;
            }
            addr = in.readByte();

            //read measurement
            addr = in.readByte();
            final String measurement = _measurements.get(addr);
            if (measurement == null) {
                _log.debug("Unknown measurement: " + ByteBufUtil.hexDump(in, readerIndex, writerIndex - readerIndex));
                return;
            }
            data.setMeasurement(measurement);

            // This short, the length byte and the value are the five bytes that the CRC below
            // covers.
            final short header = in.readShort();
            if (header != 516) {
                _log.error("Header 02 04 expected: " + ByteBufUtil.hexDump(in, readerIndex, writerIndex - readerIndex));
                return;
            }
            int len = in.readUnsignedByte();
            if (len != 2) {
                _log.error("2 values expected: " + ByteBufUtil.hexDump(in, readerIndex, writerIndex - readerIndex));
                return;
            }
            // Read as a signed short, so raw values range from -32768 to 32767 before scaling.
            final short value = in.readShort();
            data.setValue(value);

            //check CRC

            byte[] dst = new byte[5];
            // Copies those five bytes, from the short after the code through the value, without
            // moving the reader index.
            in.getBytes(in.readerIndex() - 5, dst);
            int crcCalculated[] = ModbusUtil.calculateCRC(dst, 0, 5); //ignore first 3 bytes

            int crcRead[] = new int[2];
            crcRead[0] = in.readUnsignedByte();
            crcRead[1] = in.readUnsignedByte();

            // A mismatch drops the frame after its CRC bytes have been consumed.
            if (!Arrays.equals(crcRead, crcCalculated)) {
                _log.error(String.format("CRC error. CRC read: %d %d, CRC calculated: %d %d, Message: %s", crcRead[0], crcRead[1], crcCalculated[0], crcCalculated[1], ByteBufUtil.hexDump(in, readerIndex, writerIndex - readerIndex)));
                return;
            }

            // The four bytes are consumed without being compared to TAIL.
            in.readInt(); //read last TAIL

            out.add(data);
        }
    }

    /**
     * Holds one decoded frame; the value is the raw signed reading before division.
     */
    public class ReceivedData {
        private String _measurement;
        private int _value;

        public String getMeasurement() {
            return _measurement;
        }

        public void setMeasurement(final String measurement) {
            _measurement = measurement;
        }

        int getValue() {
            return _value;
        }

        void setValue(int value) {
            _value = value;
        }

        @Override
        public String toString() {
            return String.format("%s: %d", _measurement != null ? _measurement : "null", _value);
        }
    }

    /**
     * Links a measurement name to its code byte, a divider for incoming raw values and a function
     * that stores the scaled value.
     */
    public static class Target {
        private String _name;
        private byte _code;
        private double _divider = 1.0;
        /**
         * The default stores under getName() at call time, so a later setName changes the key
         * used.
         */
        private BiConsumer<Map<String, Double>, Double> _putFunction = (values, value) -> values.put(getName(), value);

        public Target(final String name, final byte code) {
            _name = name;
            _code = code;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        public byte getCode() {
            return _code;
        }

        public void setCode(byte code) {
            _code = code;
        }

        public BiConsumer<Map<String, Double>, Double> getPutFunction() {
            return _putFunction;
        }

        public void setPutFunction(BiConsumer<Map<String, Double>, Double> putFunction) {
            _putFunction = putFunction;
        }

        public void putValue(Map<String, Double> values, Double value) {
            _putFunction.accept(values, value);
        }

        public Double getDivider() {
            return _divider;
        }

        public void setDivider(double divider) {
            _divider = divider;
        }
    }
}
