// Stand-in for digitalpetri's EtherNet/IP client (com.digitalpetri.enip), which no Maven registry serves.

package com.digitalpetri.enip.cip.epath;

public abstract class LogicalSegment extends EPathSegment {

    /**
     * Ids are dropped here; the library's segments encode them.
     */
    public static final class ClassId extends LogicalSegment {

        public ClassId(int classId) {
        }
    }

    public static final class InstanceId extends LogicalSegment {

        public InstanceId(int instanceId) {
        }
    }
}
