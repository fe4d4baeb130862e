// Stand-in for the install4j runtime API (com.install4j.api), which only the vendor's repository serves.

package com.install4j.api.update;

public class UpdateDescriptor {

    public UpdateDescriptorEntry getPossibleUpdateEntry() {
        return null;
    }
}
