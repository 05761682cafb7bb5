// Stand-in for the WordML filter's per-document state, stored by its FilterHost.
package com.tf.writefilter;

public class FilterState {
}
