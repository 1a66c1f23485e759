/*
 * Turns a day count since 1970-01-01 into a proleptic Gregorian year, month and day using integer
 * arithmetic only. With days 0 the steps give era 4, dayOfEra 135080, yearOfEra 369, dayOfYear 306
 * and shiftedMonth 10, which become 1970-01-01.
 */
package evvirel.archerytimer.domain.sync

/**
 * Proleptic Gregorian calendar arithmetic on days counted from 1970-01-01, with no time zone.
 */
object CivilCalendar {
    /**
     * The (year, month 1...12, day 1...31) of [days] since 1970-01-01; negative days fall before
     * 1970, so -1 is 1969-12-31.
     */
    fun civilFromDays(days: Long): Triple<Long, Int, Int> {
        // Counted in 400-year eras from 0000-03-01, so the leap day ends each computed year.
        val z = days + 719_468
        // floorDiv rather than / so that a day count before 0000-03-01 falls into a negative era
        // and dayOfEra stays within 0...146096; 146,097 is the day count of one 400-year era.
        val era = Math.floorDiv(z, 146_097L)
        val dayOfEra = z - era * 146_097
        val yearOfEra = (dayOfEra - dayOfEra / 1_460 + dayOfEra / 36_524 - dayOfEra / 146_096) / 365
        val dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100)
        // Months are counted from March: 0 is March and 11 is February.
        val shiftedMonth = (5 * dayOfYear + 2) / 153
        val day = (dayOfYear - (153 * shiftedMonth + 2) / 5 + 1).toInt()
        val month = (if (shiftedMonth < 10) shiftedMonth + 3 else shiftedMonth - 9).toInt()
        val year = yearOfEra + era * 400 + if (month <= 2) 1 else 0
        return Triple(year, month, day)
    }
}
