/*
 * Runs a chain of HTTP calls against a local test server and shows how data suppliers, before and
 * after hooks, and a shared pipe fit together. The first call takes its data from a log resource,
 * turns each response body into text through pipe1 and writes the result under a temporary
 * directory. Later calls take pipe1 as their data source. The server is stopped in the finally
 * block even if a call throws.
 */
package net.minotra.examples

import io.ktor.server.engine.stop
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import net.minotra.Call
import net.minotra.CookieJar
import net.minotra.HttpRequest
import net.minotra.HttpResponse
import net.minotra.ResolvedFullDataAfterHook
import net.minotra.ResolvedSessionPersistingBeforeHook
import net.minotra.beforeAction
import net.minotra.data.FileDataSupplier
import net.minotra.data.ListDataSupplier
import net.minotra.outputs.WriteFile
import net.minotra.pipes.ResettablePipe
import net.minotra.runHttp

fun main() {
    val tmp = Files.createTempDirectory("pref")
    val (server, address) = createTestServer()

    // Decodes the response body as UTF-8 and wraps it in a one-element list; the same pipe
    // instance is filled by the first call's after block and read by later calls.
    val pipe1 = ResettablePipe<String, List<String>> { resp, _ ->
        return@ResettablePipe listOf(resp.body.toString(Charsets.UTF_8))
    }

    try {
        runHttp {
            call(address) {
                setData(FileDataSupplier(javaClass.getResource("/in.log")!!.path))
                after {
                    +pipe1
                    +WriteFile("${tmp.toUri().path}/!1!")
                }
            }
            // No fixed address here: the lambda takes element 0 of the supplied list, which holds
            // the server address.
            call(call = { _, s -> s.get()[0] }) {
                setData(ListDataSupplier.stringToList(listOf(address)))
            }
            call(address) {
                setData(pipe1)
                before {
                    beforeAction {
                        println("ActionBefore")
                    }
                    +object : ResolvedSessionPersistingBeforeHook<List<Any>> {
                        override suspend fun accept(
                            subCallRunner: (Call<List<Any>>) -> Exception?,
                            cookieJar: CookieJar,
                            req: HttpRequest,
                            data: List<Any>
                        ) {
                            println("More generic type available")
                        }

                    }
                }
                after {
                    +object : ResolvedFullDataAfterHook<List<String>> {
                        override fun accept(
                            req: HttpRequest,
                            resp: HttpResponse,
                            data: List<String>
                        ) {
                        }
                    }
                }
            }

            call(address) {
                setData(pipe1)
                body {
                    formParams(mapOf("Yo" to emptyList())) { data, _ ->
                        return@formParams data
                    }
                }
            }

            genericCall(address) {
                setData(ListDataSupplier(listOf(1, 2, 3)))
                before {
                    beforeAction {
                        // Inside beforeAction, data is typed as a single Int element, not the
                        // whole list.
                        val value: Int = data
                        println(value)
                    }
                }
                body {
                    formParams(emptyMap())
                }
            }
        }
    } finally {
        // Uses a 10 ms grace period and a 10 ms timeout.
        server.stop(10, 10, TimeUnit.MILLISECONDS)
    }
}
