package com.draralin.util

import java.util.Collections
import java.util.Locale

object LocaleNames {
    /**
     * Caches null results too, so unknown codes don't rescan all locales.
     */
    private val countryNames = HashMap<String, String?>()

    fun getCountryName(countryCode: String): String? {
        if (countryNames.containsKey(countryCode)) {
            return countryNames[countryCode]
        }

        val foundLocale = Locale.getAvailableLocales().find {
            it.country == countryCode
        }

        val countryName = foundLocale?.displayCountry

        countryNames.put(countryCode, countryName)

        return countryName
    }

    /**
     * @param languageMap Name to Code mapping
     * @return Sorted list of language names. languageMap contains name to code mapping for those names
     */
    fun getSortedLanguageNames(languageMap: MutableMap<String, String>): List<String> {
        // Mutates the caller's map; names shared by several locales keep the last code seen.
        Locale.getAvailableLocales().forEach {
            languageMap.put(it.displayLanguage, it.language)
        }

        val languageList = ArrayList<String>()
        languageList.addAll(languageMap.keys)
        // Keys come from a map, so the list has no duplicate names.
        Collections.sort(languageList, LanguageComparator)

        return languageList
    }

}
