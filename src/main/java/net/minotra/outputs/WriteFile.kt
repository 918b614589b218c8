/*
 * Saves each response body to a path in which !n! is replaced by the row's nth field, counting
 * from one.
 */
package net.minotra.outputs

import java.io.File
import net.minotra.ResolvedFullDataAfterHook

fun WriteFile(path: String) = ResolvedFullDataAfterHook<List<Any?>> { _, resp, data ->
    File(data.foldIndexed(path) { i, p, field -> p.replace("!${i + 1}!", "$field") }).writeBytes(resp.body)
}
