// Stand-in for Fabric's Kit (not served): the base of the kits Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
