package com.nortetix.binding;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

/**
 * Uninstalls bindings whose origin objects have been garbage collected.
 */
class BindingCleanup {
    /** Where the weak references to binding origins are queued once their objects are collected. */
    static final ReferenceQueue<Object> bindingRefs = new ReferenceQueue<>();

    private BindingCleanup() {
    }

    /** Uninstalls every binding whose origin has been queued since the last call. */
    static synchronized void triggerCleanup() {
        Reference<?> ref;
        while ((ref = bindingRefs.poll()) != null) {
            if (ref instanceof Binding.BindingReference bindingReference) {
                bindingReference.wasGarbageCollected();
            }
        }
    }
}
