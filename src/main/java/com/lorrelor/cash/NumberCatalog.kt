/*
 * Reads and writes tab-separated catalog rows, filters server options, builds flag emoji and
 * normalizes text for search. encode replaces tabs and line breaks inside fields with spaces, so
 * row can split its output back into five fields.
 */
package com.lorrelor.cash

internal object NumberCatalog {
    private val idPattern = Regex("[A-Za-z0-9_-]{1,80}")
    private val isoPattern = Regex("[A-Z]{2}")

    fun validId(value: String): Boolean = idPattern.matches(value)

    fun row(line: String): CatalogPair? {
        val fields = line.split('\t')
        // Returns null if the line lacks exactly five fields, if the id is not 1 to 80 letters,
        // digits, underscores or hyphens, or if the name is blank.
        if (fields.size != 5 || !validId(fields[0])) return null
        if (fields[1].isBlank()) return null
        return CatalogPair(fields[0], fields[1], fields[2], fields[3], fields[4])
    }

    fun encode(row: CatalogPair): String = listOf(row.id, row.name, row.search, row.iso, row.servers)
        .joinToString("\t") { it.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ') }

    fun resolve(server: String, country: CatalogPair, options: List<CatalogPair>): List<CatalogPair> {
        val selected = if (server == "auto") country.servers else server
        // Matches per character: an option stays if any character of its servers occurs in
        // selected. For example, selected ab keeps servers bc, and empty servers never match.
        return options.filter { option -> option.servers.any { selected.contains(it) } }
    }

    fun flag(iso: String): String {
        val value = iso.uppercase()
        if (!isoPattern.matches(value)) return "🌐"
        // Map each letter to its regional indicator symbol
        return buildString {
            // Each letter is offset from A. S is 18 past A, which gives U+1F1F8, and the two
            // symbols together render as one flag.
            value.forEach { appendCodePoint(0x1F1E6 + it.code - 'A'.code) }
        }
    }

    // Unifies Arabic letter variants and strips diacritics for searching
    fun normalize(value: String): String = westernNumber(value)
        .lowercase()
        .replace('أ', 'ا')
        .replace('إ', 'ا')
        .replace('آ', 'ا')
        .replace('ى', 'ي')
        .replace("ـ", "")
        .filter { it !in '\u064B'..'\u065F' }

    fun enrich(country: CatalogPair, seed: CatalogPair?): CatalogPair {
        val name = when (country.id) {
            "KO" -> "كوسوفو"
            "grizzlysms-999999" -> "أي دولة"
            else -> country.name
        }
        // A country without a valid iso takes the seed's, or empty when there is no seed. servers
        // always come from the seed.
        val iso = when {
            country.iso == "KO" -> "XK"
            isoPattern.matches(country.iso) -> country.iso
            else -> seed?.iso.orEmpty()
        }
        return country.copy(
            name = name,
            iso = iso,
            servers = seed?.servers.orEmpty()
        )
    }
}
