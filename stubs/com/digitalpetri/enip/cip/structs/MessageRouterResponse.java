// Stand-in for digitalpetri's EtherNet/IP client (com.digitalpetri.enip), which no Maven registry serves.

package com.digitalpetri.enip.cip.structs;

import io.netty.buffer.ByteBuf;

public final class MessageRouterResponse {

    private final int generalStatus;
    private final int[] additionalStatus;
    private final ByteBuf data;

    private MessageRouterResponse(int generalStatus, int[] additionalStatus, ByteBuf data) {
        this.generalStatus = generalStatus;
        this.additionalStatus = additionalStatus;
        this.data = data;
    }

    public int getGeneralStatus() {
        return generalStatus;
    }

    public int[] getAdditionalStatus() {
        return additionalStatus;
    }

    public ByteBuf getData() {
        return data;
    }

    /** CIP reply: service, reserved byte, general status, additional status size and words, then the data. */
    public static MessageRouterResponse decode(ByteBuf buffer) {
        buffer.readUnsignedByte();
        buffer.readByte();
        int generalStatus = buffer.readUnsignedByte();
        int[] additionalStatus = new int[buffer.readUnsignedByte()];
        for (int i = 0; i < additionalStatus.length; i++) {
            additionalStatus[i] = buffer.readUnsignedShortLE();
        }
        ByteBuf data = buffer.readRetainedSlice(buffer.readableBytes());
        return new MessageRouterResponse(generalStatus, additionalStatus, data);
    }
}
