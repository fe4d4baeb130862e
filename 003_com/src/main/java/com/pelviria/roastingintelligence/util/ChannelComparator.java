package com.pelviria.roastingintelligence.util;

import java.util.Comparator;

import org.apache.commons.lang3.ArrayUtils;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Orders channels by the position of their names in a channel order. Channels missing from the
 * order come after the listed ones and keep their relative order (the sort is stable).
 */
public class ChannelComparator implements Comparator<Channel> {

    private final String[] channelOrder;

    public ChannelComparator(String[] channelOrder) {
        // A null order counts as empty, so every channel compares equal and the stable sort keeps
        // the input order.
        this.channelOrder = channelOrder != null ? channelOrder : new String[0];
    }

    @Override
    public int compare(Channel c1, Channel c2) {
        return Integer.compare(position(c1), position(c2));
    }

    private int position(Channel channel) {
        int index = ArrayUtils.indexOf(channelOrder, channel.getName());
        // Unlisted names sort after every listed one. Integer.compare cannot overflow the way
        // subtracting positions could.
        return index < 0 ? Integer.MAX_VALUE : index;
    }
}
