/*
 * Stand-in for the lock vendor's native library "Lock", which JwmSdkActivity loads in its static
 * block. The Java code calls no native method, so this library only has to exist and load.
 */
