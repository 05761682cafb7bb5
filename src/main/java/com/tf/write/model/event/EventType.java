package com.tf.write.model.event;

/** Kinds of model events. */
public enum EventType {
    INSERT, REMOVE, CHANGE, BEGIN_EDIT, END_EDIT
}
