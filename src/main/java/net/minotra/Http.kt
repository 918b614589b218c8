/*
 * Sends one HTTP request per data row of each call through a single client that keeps cookies. For
 * each row, Session.run builds the request from the call's URL function and optional form, runs
 * the before hooks, sends the request and gives the response to the after hooks. Calls run as soon
 * as they are declared, so a later call can read rows that an earlier call's hooks filled.
 */
package net.minotra

import java.net.URI
import java.net.URLEncoder.encode
import java.net.http.HttpClient
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.util.function.Supplier
import kotlinx.coroutines.runBlocking

typealias CookieJar = java.net.CookieManager
typealias HttpRequest = java.net.http.HttpRequest.Builder
typealias Form = Map<String, List<String>>

class HttpResponse(val body: ByteArray)

fun interface ResolvedSessionPersistingBeforeHook<in T> {
    suspend fun accept(subCallRunner: (Call<@UnsafeVariance T>) -> Exception?, cookieJar: CookieJar, req: HttpRequest, data: T)
}

fun interface ResolvedFullDataAfterHook<in T> {
    fun accept(req: HttpRequest, resp: HttpResponse, data: T)
}

/**
 * Inside a block, +hook adds that hook to the list.
 */
class Hooks<H> : ArrayList<H>() {
    operator fun invoke(block: Hooks<H>.() -> Unit) = block()
    operator fun H.unaryPlus() = add(this)
}

class BeforeAction<T>(val data: T)

fun <T> Hooks<ResolvedSessionPersistingBeforeHook<T>>.beforeAction(block: suspend BeforeAction<T>.() -> Unit) =
    add { _, _, _, data -> BeforeAction(data).block() }

class Call<T>(val url: (CookieJar, Supplier<T>) -> String) {
    /**
     * With no data set, a call sends no requests.
     */
    var rows: Iterable<T> = emptyList()
    var form: ((T) -> Form)? = null
    val before = Hooks<ResolvedSessionPersistingBeforeHook<T>>()
    val after = Hooks<ResolvedFullDataAfterHook<T>>()

    fun setData(data: Iterable<T>) {
        rows = data
    }

    fun body(block: Call<T>.() -> Unit) = block()

    fun formParams(params: Form, transform: (Form, T) -> Form = { p, _ -> p }) {
        // The form is rebuilt for each row; the default transform keeps params unchanged.
        form = { transform(params, it) }
    }
}

class Session {
    val cookieJar = CookieJar()
    /**
     * Cookies set by any response go out with later requests in this session.
     */
    val client = HttpClient.newBuilder().cookieHandler(cookieJar).version(HttpClient.Version.HTTP_1_1).build()

    fun call(url: String, block: Call<List<String>>.() -> Unit) = genericCall(url, block)

    fun call(call: (CookieJar, Supplier<List<String>>) -> String, block: Call<List<String>>.() -> Unit) = run(Call(call).apply(block))

    fun <T> genericCall(url: String, block: Call<T>.() -> Unit) = run(Call<T> { _, _ -> url }.apply(block))

    fun <T> run(call: Call<T>, rows: Iterable<T> = call.rows): Unit = runBlocking {
        for (row in rows) {
            val req = java.net.http.HttpRequest.newBuilder(URI(call.url(cookieJar) { row }))
            call.form?.let { form ->
                val body = form(row).flatMap { (name, values) -> values.map { encode(name, Charsets.UTF_8) + "=" + encode(it, Charsets.UTF_8) } }
                req.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(body.joinToString("&")))
            }
            // Before hooks get the request before it is built. Their runner runs a sub-call for
            // this row only and returns any Exception it throws, or null, instead of throwing.
            call.before.forEach { it.accept({ sub -> try { run(sub, listOf(row)); null } catch (e: Exception) { e } }, cookieJar, req, row) }
            val resp = HttpResponse(client.send(req.build(), BodyHandlers.ofByteArray()).body())
            call.after.forEach { it.accept(req, resp, row) }
        }
    }
}

fun runHttp(block: Session.() -> Unit) = Session().block()
