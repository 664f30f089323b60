// Stand-in for the LEGIC mobile SDK (a vendor's, not to be had here): its exception.
package com.legic.mobile.sdk.api.exception

class LegicMobileSdkException(msg: String) : Exception(msg)
