/*
 * Maps a Calendar field constant to a java.util.concurrent TimeUnit and to a threetenbp
 * ChronoUnit; temporalUnit is derived from asTimeUnit, so both share one mapping.
 */
package com.carlosefonseca.common.extensions

import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.threeten.bp.temporal.ChronoUnit
import org.threeten.bp.temporal.TemporalUnit

/** [value] of a [Calendar] field unit (MILLISECOND, SECOND, MINUTE, HOUR or, else, days). */
class CFDuration(val value: Long, val unit: Int) {
    val asTimeUnit: TimeUnit
        get() = when (unit) {
            Calendar.MILLISECOND -> TimeUnit.MILLISECONDS
            Calendar.SECOND -> TimeUnit.SECONDS
            Calendar.MINUTE -> TimeUnit.MINUTES
            Calendar.HOUR, Calendar.HOUR_OF_DAY -> TimeUnit.HOURS
            else -> TimeUnit.DAYS
        }

    /**
     * TimeUnit names match ChronoUnit constants except MILLISECONDS, whose ChronoUnit is MILLIS;
     * e.g. Calendar.MINUTE gives ChronoUnit.MINUTES.
     */
    val temporalUnit: TemporalUnit
        get() = if (asTimeUnit == TimeUnit.MILLISECONDS) ChronoUnit.MILLIS else ChronoUnit.valueOf(asTimeUnit.name)
}
