package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit type (the Fabric SDK is not served): a service that Fabric starts.
 */
public abstract class Kit {
}
