/*
 * A Java interface, so Kotlin uses its getter and setter pairs as the setupId and keyId
 * properties.
 */
package com.zalletra.doorlock.backend;

/** Where the door-lock backend's setup id and key id are kept. */
public interface BackendStoreInterface {
    Long getSetupId();
    void setSetupId(Long id);
    Long getKeyId();
    void setKeyId(Long id);
}
