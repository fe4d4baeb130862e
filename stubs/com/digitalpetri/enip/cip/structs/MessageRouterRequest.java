// Stand-in for digitalpetri's EtherNet/IP client (com.digitalpetri.enip), which no Maven registry serves.
// encode() writes the service code and the request data only (no request path): nothing is sent anyway.

package com.digitalpetri.enip.cip.structs;

import com.digitalpetri.enip.cip.epath.EPath;
import io.netty.buffer.ByteBuf;
import java.util.function.Consumer;

public final class MessageRouterRequest {

    private final int serviceCode;
    private final Consumer<ByteBuf> dataEncoder;

    public MessageRouterRequest(int serviceCode, EPath requestPath, Consumer<ByteBuf> dataEncoder) {
        this.serviceCode = serviceCode;
        this.dataEncoder = dataEncoder;
    }

    public static ByteBuf encode(MessageRouterRequest request, ByteBuf buffer) {
        buffer.writeByte(request.serviceCode);
        request.dataEncoder.accept(buffer);
        return buffer;
    }
}
