/*
 * Lets the user pick a date of birth with year, month and day spinners inflated from a layout.
 * Only year and month changes reach this view's listener. Each such change rebuilds the day list
 * to the length of the chosen month, keeping the old day position when it still fits. getBirthday
 * joins the three selected strings. setBirthday selects items by their integer value and builds
 * the day list itself before it picks the day.
 */
package com.draralin.ui.widgets

import android.content.Context
import android.support.v7.widget.AppCompatSpinner
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout

import com.draralin.R
import com.draralin.R.id as ViewIds

import timber.log.Timber

import java.util.Calendar
import java.util.Locale

class BirthdaySelector : FrameLayout, AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    /**
     * Every year or month selection lands here, so each one rebuilds the day list for the new
     * combination.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        Timber.d("Position:%s", position)
        if (position > -1) {
            updateDayAdapter()
        }
    }

    /**
     * Every adapter item is cast to String. The day part is two digits when the list came from
     * updateDayAdapter, so day 7 appears as 07.
     */
    fun getBirthday(): String {
        val yearSpinner = findViewById<AppCompatSpinner>(ViewIds.year)
        val year = yearSpinner.adapter.getItem(yearSpinner.selectedItemPosition) as String
        val monthSpinner = findViewById<AppCompatSpinner>(ViewIds.month)
        val month = monthSpinner.adapter.getItem(monthSpinner.selectedItemPosition) as String
        val daySpinner = findViewById<AppCompatSpinner>(ViewIds.day)
        val day = daySpinner.adapter.getItem(daySpinner.selectedItemPosition) as String

        return "$year-$month-$day"

    }

    constructor(context: Context) : super(context) {initViews()}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {initViews()}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {initViews()}

    private fun initViews() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.widget_birthday_selector, this, true)
        findViewById<AppCompatSpinner>(ViewIds.year).onItemSelectedListener = this
        findViewById<AppCompatSpinner>(ViewIds.month).onItemSelectedListener = this
    }

    /**
     * Year and month are parsed with toInt from the selected strings, so those items must be plain
     * integers.
     */
    private fun updateDayAdapter (){
        val yearSpinner = findViewById<AppCompatSpinner>(ViewIds.year)
        val year = (yearSpinner.adapter.getItem(yearSpinner.selectedItemPosition) as String).toInt()
        val monthSpinner = findViewById<AppCompatSpinner>(ViewIds.month)
        val month = (monthSpinner.adapter.getItem(monthSpinner.selectedItemPosition) as String).toInt()
        val daySpinner = findViewById<AppCompatSpinner>(ViewIds.day)
        // The position is captured before the new adapter replaces the old list.
        val dayIndex = daySpinner.selectedItemPosition
        // One entry per day, formatted as two digits: a 30-day month gives 01 to 30.
        val days = Array<String>(getDaysInMonth(year, month)) {
            return@Array String.format(Locale.getDefault(), "%02d", it + 1)

        }
        val adapter = android.widget.ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, days).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        findViewById<AppCompatSpinner>(ViewIds.day).adapter = adapter
        // The old position is restored only if it exists in the new list: index 30 (the 31st) is
        // not restored after switching to a 28-day February.
        if(dayIndex<adapter.count) findViewById<AppCompatSpinner>(ViewIds.day).setSelection(dayIndex)
    }

    /**
     * month is 1-based while Calendar.MONTH is 0-based, hence month - 1: year 2024 and month 2
     * give 29.
     */
    private fun getDaysInMonth(year: Int, month: Int): Int {
        val cal = Calendar.getInstance()
        // Day 1 first, so today's 29th-31st cannot roll a shorter month over into the next.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month - 1)
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * Items are matched by parsing them with toInt. A value with no matching item leaves that
     * spinner's selection as it was.
     */
    fun setBirthday(year: Int, month: Int, day: Int) {


        val yearSpinner = findViewById<AppCompatSpinner>(ViewIds.year)
        val yearAdapter = yearSpinner.adapter
        for (i in 0 until yearAdapter.count) {
            val item = yearAdapter.getItem(i) as String
            if (item.toInt() == year) {
                findViewById<AppCompatSpinner>(ViewIds.year).setSelection(i)
                break
            }
        }

        val monthSpinner = findViewById<AppCompatSpinner>(ViewIds.month)
        val monthAdapter = monthSpinner.adapter
        for (i in 0 until monthAdapter.count) {
            val item = monthAdapter.getItem(i) as String
            if (item.toInt() == month) {
                findViewById<AppCompatSpinner>(ViewIds.month).setSelection(i)
                break
            }
        }

        val daySpinner = findViewById<AppCompatSpinner>(ViewIds.day)
        // Year and month selections are reported later, so the day list is built for them here:
        // the list of the month before may be shorter than the day asked for.
        val dayAdapter = run {
            updateDayAdapter()
            daySpinner.adapter
        }
        // When the year and month selections are reported later, updateDayAdapter runs again for
        // the same month and keeps the day chosen here, because the list length is unchanged.
        for (i in 0 until dayAdapter.count) {
            val item = dayAdapter.getItem(i) as String
            if (item.toInt() == day) {
                findViewById<AppCompatSpinner>(ViewIds.day).setSelection(i)
                break
            }
        }
    }


}
