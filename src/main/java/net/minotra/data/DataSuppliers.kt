/*
 * Wraps a list, or a file's lines split on single spaces, as iterable rows of fields.
 */
package net.minotra.data

import java.io.File

class ListDataSupplier<T>(list: List<T>) : Iterable<T> by list {
    companion object {
        fun stringToList(strings: List<String>) = ListDataSupplier(strings.map { listOf(it) })
    }
}

class FileDataSupplier(path: String) : Iterable<List<String>> by File(path).readLines().map({ it.split(" ") })
