/*
 * Collects one mapped value per response and row. Because it is a list, it can serve as the rows
 * of a later call.
 */
package net.minotra.pipes

import net.minotra.HttpRequest
import net.minotra.HttpResponse
import net.minotra.ResolvedFullDataAfterHook

class ResettablePipe<I, O>(val map: (HttpResponse, List<I>) -> O) : ArrayList<O>(), ResolvedFullDataAfterHook<List<I>> {
    override fun accept(req: HttpRequest, resp: HttpResponse, data: List<I>) {
        add(map(resp, data))
    }
}
