/*
 * Tests that the example finishes. Also tests that one call's responses, piped as rows into a
 * form-posting call, end up in a file named from a row field.
 */
package net.minotra

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import net.minotra.data.ListDataSupplier
import net.minotra.examples.createTestServer
import net.minotra.outputs.WriteFile
import net.minotra.pipes.ResettablePipe

class HttpTest {
    @Test
    fun exampleRunsToItsEnd() = net.minotra.examples.main()

    @Test
    fun pipeFeedsFormCallWrittenToFile() {
        val (server, address) = createTestServer()
        // The GET to a with row [f] gets back /a, so the pipe stores [address + f/a, f].
        val pipe = ResettablePipe<String, List<String>> { resp, row -> listOf(address + row[0] + resp.body.decodeToString(), row[0]) }
        runHttp {
            call(address + "a") {
                setData(ListDataSupplier.stringToList(listOf("f")))
                after { +pipe }
            }
            call(call = { _, s -> s.get()[0] }) {
                setData(pipe)
                body { formParams(mapOf("k" to listOf("1", "2"))) { p, row -> p + ("n" to listOf(row[1] + " &")) } }
                after { +WriteFile("target/!2!") }
            }
        }
        server.stop(0, 0)
        // The server echoes path /f/a plus the posted form, and WriteFile saves it to target/f.
        assertEquals("/f/ak=1&k=2&n=f+%26", File("target/f").readText())
    }
}
