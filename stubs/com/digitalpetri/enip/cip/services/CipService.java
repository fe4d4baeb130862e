// Stand-in for digitalpetri's EtherNet/IP client (com.digitalpetri.enip), which no Maven registry serves.

package com.digitalpetri.enip.cip.services;

import com.digitalpetri.enip.cip.CipResponseException;
import io.netty.buffer.ByteBuf;

public interface CipService<T> {

    void encodeRequest(ByteBuf buffer);

    T decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException;

    class PartialResponseException extends Exception {
    }
}
