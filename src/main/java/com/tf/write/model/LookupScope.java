package com.tf.write.model;

/** The lookup modes under the name the fields use. */
public final class LookupScope {
    public static final ResolveMode Option = ResolveMode.Option;
    public static final ResolveMode ItselfOrFinal = ResolveMode.ItselfOrFinal;

    private LookupScope() {
    }
}
