// Part of the OTT API server stand-in (OttServer): the customer's account. The signed-in customer, what a
// sign-in link or password reset request would e-mail (recorded on the customer as "mail"), deleting the
// customer, a store purchase's receipt registered to the customer, and the customer a store purchase was
// registered to (seed customers hold none).
package stubs.ott

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal fun OttServer.accountRoutes() {
    route("GET", "/me") { request ->
        val customer = account(request) ?: return@route OttServer.Response(401, error("Sign in first"))
        OttServer.Response(200, customer.public())
    }
    route("DELETE", "/me") { request ->
        val customer = account(request) ?: return@route OttServer.Response(401, error("Sign in first"))
        catalogue.getAsJsonArray("customers").remove(customer)
        OttServer.Response(204)
    }
    for ((path, mail) in listOf("/customers/magic_link" to "magic_link", "/customers/password_reset" to "password_reset")) {
        route("POST", path) { request ->
            // Answered alike for unknown e-mails, which tells nobody who has an account.
            byEmail(request.form["email"])?.let { customer ->
                (customer.getAsJsonArray("mail") ?: JsonArray().also { customer.add("mail", it) }).add(mail)
            }
            OttServer.Response(204)
        }
    }
    // A store purchase's receipt registered to the signed-in customer: its token is kept for restore, and
    // the plan bought in the app's store is their subscription.
    route("POST", "/me/receipts") { request ->
        val customer = account(request) ?: return@route OttServer.Response(401, error("Sign in first"))
        val token = request.form["token"] ?: return@route OttServer.Response(400, error("The receipt's token is missing"))
        customer.list("receipts").add(token)
        customer.add("subscription", JsonObject().apply {
            addProperty("status", "enabled")
            addProperty("subscription_source", "android")
        })
        OttServer.Response(200, customer.public())
    }
    route("POST", "/customers/restore") { request ->
        val tokens = request.form["tokens"].orEmpty().split(',')
        val customer = customers().firstOrNull { c -> c.getAsJsonArray("receipts")?.any { it.asString in tokens } == true }
            ?: return@route notFound()
        OttServer.Response(200, JsonObject().apply {
            add("customer", customer.public())
            addProperty("access_token", signIn(customer["email"].asString, customer["password"].asString))
        })
    }
}

private fun OttServer.account(request: OttServer.Request): JsonObject? =
    customer(request)?.let { id -> customers().firstOrNull { it["id"].asLong == id } }

private fun OttServer.byEmail(email: String?): JsonObject? =
    customers().firstOrNull { it["email"].asString.equals(email, ignoreCase = true) }

/** What the API tells about a customer: no password, no records. */
private fun JsonObject.public() = JsonObject().also { out ->
    listOf("id", "name", "email", "subscription").forEach { key -> get(key)?.let { out.add(key, it) } }
}
