// The example's local stand-in server: it echoes each request's path and body.
package net.minotra.examples

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import kotlinx.coroutines.runBlocking

/**
 * Port 0 lets the system pick a free port. The returned pair holds the engine, for stopping, and a
 * base URL ending in a slash with the port actually bound.
 */
fun createTestServer() = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
    intercept(ApplicationCallPipeline.Call) { call.respondText(call.request.path() + call.receiveText()) }
}.start().engine.let { it to "http://127.0.0.1:${runBlocking { it.resolvedConnectors()[0].port }}/" }
