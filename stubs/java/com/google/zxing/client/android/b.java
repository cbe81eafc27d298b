// Stand-in for the barcode scanner client's helper that its activity hands to the camera manager's
// constructor (no registry serves it); CameraManagerImpl uses none of its members.
package com.google.zxing.client.android;

public final class b {
}
