package com.tf.write.model;

/** Lookup flag: True falls back to the key's default when nothing is found. */
public enum TriState {
    True, False
}
