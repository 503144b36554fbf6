/*
 * Maps a seed's hash to one of six colour resources, so the same seed always gets the same colour.
 * The else branch is reached only for hash Int.MIN_VALUE, whose abs stays negative.
 */
package com.draralin.util

import com.draralin.R

fun getRandomColor(seed: String): Int = when(Math.abs(seed.hashCode()) % 6) {
    0 -> R.color.random_color_1
    1 -> R.color.random_color_2
    2 -> R.color.random_color_3
    3 -> R.color.random_color_4
    4 -> R.color.random_color_5
    5 -> R.color.random_color_6
    else -> R.color.colorPrimary
}

fun getDarkRandomColor(seed: String): Int = when(Math.abs(seed.hashCode()) % 6) {
    0 -> R.color.dark_random_color_1
    1 -> R.color.dark_random_color_2
    2 -> R.color.dark_random_color_3
    3 -> R.color.dark_random_color_4
    4 -> R.color.dark_random_color_5
    5 -> R.color.dark_random_color_6
    else -> R.color.colorPrimary
}
