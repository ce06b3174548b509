/*
 * Holds one chart point for the list that Calendar.loadChart returns.
 */
package net.syronix.model

data class CalendarPoint(val time: Long, val actual: Long, val forecast: Long, val previous: Long, val impactRevision: Long, val period: Long, val actualRv0: Long)
