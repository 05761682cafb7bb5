package com.tf.write.model;

/** The lookup modes under the name the dialogs use. */
public final class PropertySource {
    public static final ResolveMode Option = ResolveMode.Option;
    public static final ResolveMode ItselfOrFinal = ResolveMode.ItselfOrFinal;

    private PropertySource() {
    }
}
