package com.tf.write.model;

import javax.swing.text.AttributeSet;

/**
 * A read-only attribute set with lookup modes.
 */
public interface WriteAttributes extends AttributeSet {

    /**
     * ItselfOrFinal reads only the set's own value; Option resolves through styles and parents. With TriState.True a
     * {@link SectionUtils.Key} that is found nowhere gives its default.
     */
    default Object getAttribute(Object key, ResolveMode mode, TriState flag) {
        Object value = mode == ResolveMode.ItselfOrFinal ? (isDefined(key) ? getAttribute(key) : null) : getAttribute(key);
        if (value == null && flag == TriState.True && key instanceof SectionUtils.Key)
            value = ((SectionUtils.Key) key).getDefault();
        return value;
    }

    default Object get(Object key, ResolveMode mode, TriState flag) {
        return getAttribute(key, mode, flag);
    }

    default boolean hasValue(Object key, ResolveMode mode, TriState flag) {
        return getAttribute(key, mode, flag) != null;
    }
}
