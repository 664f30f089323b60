package com.zalletra.screens.model

/** The kind of content a screen lists. */
enum class ScreenType { HOTEL, ENTITY, PLACES, COLLECTIONS, EVENTS, LOCAL_EXPERT, ENTITIES_BY_CITY, GROUPMEMBERS, NEWS, FLIGHTS, WEATHER, Other, Unknown }
