package com.renrino.phonerengine.api

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.renrino.phonerengine.AccountField
import com.renrino.phonerengine.ErrorCode
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerField
import com.renrino.phonerengine.PhonerObject
import com.renrino.phonerengine.PhonerSdk
import org.json.JSONObject

/**
 * The engine's server requests. Each is a POST of a JSON body to `<server URL>api/<path>` with
 * the session token; the JSON reply reaches the success listener as a [PhonerObject], a failure
 * reaches the error listener as a [PhonerError] (the server's code and message).
 */
class PhonerClient private constructor() {
    private var queue: RequestQueue? = null

    fun request(context: Context?, path: String, body: JSONObject,
                onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        val queue = queue ?: RequestQueue(NoCache(), BasicNetwork(HurlStack())).also { it.start(); queue = it }
        queue.add(JsonBodyRequest(PhonerSdk.getServerUrl() + "api/" + path, body, onSuccess, onError))
    }

    /** A one-time PIN that logs this account in on another device. */
    fun observePin(context: Context, onSuccess: Response.Listener<String>, onFail: Response.Listener<PhonerError>) {
        request(context, "account/pin", JSONObject(), { onSuccess.onResponse(it.getString("pin", "")) }, onFail)
    }

    /** Adds an email to the account; the server sends it a verification code. */
    fun addEmail(context: Context, tag: Any?, resend: Boolean, email: String,
                 onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "account/email", JSONObject().put("email", email).put("resend", resend), onSuccess, onError)
    }

    class AccountApi internal constructor(private val client: PhonerClient) {
        fun updateCredential(context: Context, field: AccountField, value: String,
                             onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "account/credential", JSONObject().put("field", field.name).put("value", value), {
                if (field == AccountField.USERNAME) PhonerSdk.setUsername(value)
                onSuccess.onResponse(it)
            }, onError)
        }

        fun login(context: Context, username: String, password: String,
                  onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "account/login", JSONObject().put("username", username).put("password", password),
                onSuccess, onError)
        }
    }

    class NumbersApi internal constructor(private val client: PhonerClient) {
        fun updateNumberSetting(context: Context, number: String, field: PhonerField, value: String,
                                onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "numbers/setting",
                JSONObject().put("number", number).put("field", field.key).put("value", value), onSuccess, onError)
        }
    }

    private class JsonBodyRequest(url: String, private val body: JSONObject,
                                  private val onSuccess: Response.Listener<PhonerObject>,
                                  private val onError: Response.Listener<PhonerError>) :
        Request<PhonerObject>(Method.POST, url, Response.ErrorListener { error -> onError.onResponse(toPhonerError(error)) }) {

        init {
            // a request that changes the account is sent once, never again on a time-out
            retryPolicy = DefaultRetryPolicy(15000, 0, 1f)
            setShouldCache(false)
        }

        override fun getBodyContentType() = "application/json; charset=utf-8"

        override fun getBody(): ByteArray = body.toString().toByteArray(Charsets.UTF_8)

        override fun getHeaders(): MutableMap<String, String> =
            mutableMapOf("Authorization" to "Bearer " + PhonerSdk.getToken())

        override fun parseNetworkResponse(response: NetworkResponse): Response<PhonerObject> = try {
            Response.success(PhonerObject.parse(String(response.data, Charsets.UTF_8)),
                HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: IllegalArgumentException) {
            Response.error(ParseError(e))
        }

        override fun deliverResponse(response: PhonerObject) = onSuccess.onResponse(response)
    }

    companion object {
        private val instance = PhonerClient()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun account() = AccountApi(instance)

        @JvmStatic
        fun numbers() = NumbersApi(instance)

        /** The server's {"code", "message"} reply of a failed request, or a network error. */
        private fun toPhonerError(error: VolleyError): PhonerError {
            val data = error.networkResponse?.data
            if (data != null) {
                try {
                    val reply = JSONObject(String(data, Charsets.UTF_8))
                    return PhonerError(reply.optString("code", ErrorCode.NETWORK_ERROR.name), reply.optString("message"))
                } catch (ignored: org.json.JSONException) {
                }
            }
            return PhonerError(ErrorCode.NETWORK_ERROR.name, error.toString())
        }
    }
}
