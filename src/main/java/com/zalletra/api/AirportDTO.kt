/*
 * Declares no properties, so deserialising into it keeps no JSON data.
 */
package com.zalletra.api

class AirportDTO
