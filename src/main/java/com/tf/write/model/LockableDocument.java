package com.tf.write.model;

/** A document whose formatting can be locked against edits. */
public interface LockableDocument {
    void lockFormat();

    void unlockFormat();
}
