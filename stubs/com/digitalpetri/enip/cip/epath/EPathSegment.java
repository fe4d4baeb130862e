// Stand-in for digitalpetri's EtherNet/IP client (com.digitalpetri.enip), which no Maven registry serves.

package com.digitalpetri.enip.cip.epath;

public abstract class EPathSegment {
}
