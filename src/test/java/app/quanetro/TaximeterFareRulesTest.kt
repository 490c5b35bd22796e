package app.quanetro

import com.cyridor.common.data.schedule.ScheduleStack
import com.cyridor.common.data.tariff.Tariff
import com.cyridor.common.data.tariff.TariffModel
import com.cyridor.common.data.tariff.formula.StandardMeteredFormula
import com.cyridor.common.data.tariff.formula.StandardWaitFormula
import com.cyridor.common.data.tariff.formula.components.DistanceRate
import com.cyridor.common.quanetro.core.CoreMeterState
import com.cyridor.common.quanetro.core.CoreMeterState.Mode
import com.cyridor.common.quanetro.core.CoreMeterState.WaitType
import meter.FareRate
import meter.MinimumPriceMeterModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quanetro.location.LocationFix
import tariff.MeteredFormulaModel
import updates.FareUpdater
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TaximeterFareRulesTest {
    private val formula = StandardMeteredFormula().apply {
        mInitialPrice = 3.5; mInitialDistance = 1000f; mFreeTraffic = 10.0; mMinimumPrice = 7.5
        mDistanceRates.add(DistanceRate().apply { mRate = 1.2; mPerDistance = 200f; mForDistance = 1000f })
        mDistanceRates.add(DistanceRate().apply { mRate = 1.0; mPerDistance = 100f })
        mTimeRate.mRate = 0.6; mTimeRate.mPerTime = 60.0
    }
    private val waitFormula = StandardWaitFormula().apply { mUnitPrice = 0.5; mUnitLength = 60 }

    private fun meter(step: Long): Pair<ExtendedMeter, CoreMeterState> {
        val state = CoreMeterState()
        val config = CoreMeterAdapter.MeterConfig().apply { roundingStep = step; currency = "EUR" }
        val trip = ExtendedMeter(1L, config)
        val model = MinimumPriceMeterModel(state, formula, true)
        trip.attachWait(model, MeteredFormulaModel(formula, "EUR"), CoreMeterAdapter.TariffSettings(),
            ExtendedMeter.WaitFormulaConfig().apply { this.formula = waitFormula }, ExtendedMeter.WaitSettings())
        return trip to state
    }

    @Test
    fun runChargesStartDistanceStepsAndTrafficTime() {
        val (trip, state) = meter(1)
        trip.setMode(Mode.run)
        val model = trip.model
        model.update(1000, 20.0)          // 72 km/h: moving, within the initial distance
        assertEquals(3500, trip.totalFare)
        model.update(30000, 1430.0)       // 1450 m moving: 450 m past the start, 2 whole 200 m steps
        assertEquals(3500 + 2400, trip.totalFare)
        assertEquals(7500, trip.chargeableFare)   // raised to the minimum price
        model.update(60000, 50.0)         // 3 km/h: traffic, one whole minute of time rate
        assertEquals(CoreMeterState.MovementType.traffic, trip.movement)
        assertEquals(3500 + 2400 + 600, trip.totalFare)
        model.update(20000, 1000.0)       // 2450 m: the first rate's 1000 m (5 steps), then 450 m at the next (4 steps)
        assertEquals(3500 + 6000 + 4000 + 600, trip.totalFare)
        trip.setMode(Mode.pause)
        model.update(60000, 500.0)        // pause counts distance but charges nothing
        assertEquals(14100, trip.totalFare)
        assertEquals(0.5, trip.pauseDistanceKm, 1e-9)
        assertEquals(14100, state.total_counter.fare)
    }

    @Test
    fun totalFareRoundsDownToTheAmountUnit() {
        val (trip, _) = meter(1000)
        trip.setMode(Mode.run)
        trip.model.update(1000, 1450.0)
        assertEquals(5000, trip.totalFare)        // 5900 rounded down
        assertEquals(7500, trip.chargeableFare)
    }

    @Test
    fun waitIsPaidPerWholeUnitAfterItsStartTime() {
        val (trip, state) = meter(1)
        val rate = FareRate(state, waitFormula)
        rate.setStartTime(130_000)
        trip.setMode(Mode.wait)
        rate.update(100_000, 0)
        rate.update(190_000, 90_000)      // 30 s before the start time, 60 s paid: one unit
        assertEquals(30_000, state.wait_counters[WaitType.initial]!!.time)
        assertEquals(60_000, state.wait_counters[WaitType.paid]!!.time)
        assertEquals(500, trip.waitFare)
        rate.update(219_000, 29_000)      // 89 s paid: still one whole unit
        assertEquals(500, trip.waitFare)
        trip.setMode(Mode.run)
        rate.update(300_000, 81_000)      // not waiting: nothing charged
        assertEquals(500, state.total_counter.fare)
    }

    @Test
    fun updaterMetersTheDistanceBetweenValidFixes() {
        val (trip, state) = meter(1)
        trip.setMode(Mode.run)
        var now = 0L
        val fixes = ArrayDeque(listOf(fix(59.3300, 18.0600, 1, true), fix(59.3400, 18.0600, 2, false), fix(59.3390, 18.0600, 3, true)))
        val updater = object : FareUpdater({ fixes.removeFirst() }, trip.model, FareRate(state, waitFormula)) {
            override fun now() = now
        }
        now = 1000; updater.update()
        now = 2000; updater.update()       // invalid fix: no distance
        now = 61000; updater.update()      // 0.009 degrees of latitude, about 1002 m in 60 s
        assertEquals(61000 - 1000, state.mode_counters[Mode.run]!!.time)
        assertEquals(1002.0, state.mode_counters[Mode.run]!!.distance.toDouble(), 2.0)
    }

    private fun fix(lat: Double, lon: Double, t: Long, valid: Boolean) = object : LocationFix {
        override fun getLatitude() = lat
        override fun getLongitude() = lon
        override fun getAccuracy() = 5f
        override fun getBearing() = 0f
        override fun getSpeed() = 0f
        override fun getTime() = t
        override fun getSource() = LocationFix.Source.GPS
        override fun hasAltitude() = false
        override fun isValid() = valid
        override fun isMock() = false
    }

    @Test
    fun scheduleStackPicksTheTopmostHoldingScheduleAndTheTariffEntry() {
        val stack = ScheduleStack().apply {
            stack.add(ScheduleStack.Schedule().apply { description.id = 1; description.name = "day" })
            stack.add(ScheduleStack.Schedule().apply { description.id = 2; description.name = "night"; start_minute = 22 * 60; end_minute = 6 * 60 })
            stack.add(ScheduleStack.Schedule().apply { description.id = 3; description.name = "sunday"; days.add(Calendar.SUNDAY); start_minute = 10 * 60; end_minute = 14 * 60 })
        }
        fun at(day: Int, hour: Int) = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, day, hour, 30) }.timeInMillis
        assertEquals("night", stack.getSceduleDescription(at(16, 23)).name)   // Wednesday 23:30
        assertEquals("night", stack.getSceduleDescription(at(16, 5)).name)
        assertEquals("day", stack.getSceduleDescription(at(16, 12)).name)
        assertEquals("sunday", stack.getSceduleDescription(at(20, 12)).name)  // Sunday noon
        assertNull(ScheduleStack().getSceduleDescription(at(16, 12)))
        val tariff = Tariff().apply { entries.add(Tariff.Entry().apply { schedule_id = 2; model = TariffModel() }) }
        assertNull(tariff.getEntryForSchedule(1))
        assertEquals(tariff.entries[0], tariff.getEntryForSchedule(2))
    }
}
