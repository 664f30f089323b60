/*
 * Holds a mobile app id and technical user login pair.
 */
package com.zalletra.app

data class DormakabaCredentials(val mobileAppId: Long, val techUser: String, val techPassword: String)
