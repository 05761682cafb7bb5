package com.tf.write.model;

/** Where an attribute lookup looks: Option resolves through styles and parents, ItselfOrFinal reads the set's own value. */
public enum ResolveMode {
    Option, ItselfOrFinal
}
