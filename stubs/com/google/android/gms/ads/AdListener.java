// Stand-in for the ads service's listener: the service never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
}
