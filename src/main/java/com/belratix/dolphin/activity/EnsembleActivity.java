/*
 * Activity that adds no behavior of its own to S8Activity.
 */
package com.belratix.dolphin.activity;

public class EnsembleActivity extends S8Activity {
}
