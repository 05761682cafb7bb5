// Stand-in for the WordML filter's host interface: the editor that keeps the filter's state.
package com.tf.writefilter;

public interface FilterHost {
}
