package com.renrino.phonerengine.api

import android.app.Activity
import android.content.Context
import android.util.Base64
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
import com.renrino.phonerengine.AdMode
import com.renrino.phonerengine.ATenUseCase
import com.renrino.phonerengine.CallAction
import com.renrino.phonerengine.LookupType
import com.renrino.phonerengine.LoginType
import com.renrino.phonerengine.ErrorCode
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerField
import com.renrino.phonerengine.PhonerObject
import com.renrino.phonerengine.PhonerSdk
import com.renrino.phonerengine.DeviceStatus
import com.renrino.phonerengine.responses.ExtendedUserInfo
import org.json.JSONArray
import com.renrino.phonerengine.responses.UserGetSimsResponse
import org.json.JSONObject
import java.io.File

/**
 * The engine's server requests. Each is a POST of a JSON body to `<server URL>api/<path>` with
 * the session token; the JSON reply reaches the success listener as a [PhonerObject], a failure
 * reaches the error listener as a [PhonerError] (the server's code and message).
 */
class PhonerClient private constructor() {
    private var queue: RequestQueue? = null

    fun request(context: Context?, path: String, body: JSONObject,
                onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        // one network thread: requests reach the server in the order they are made
        val queue = queue ?: RequestQueue(NoCache(), BasicNetwork(HurlStack()), 1).also { it.start(); queue = it }
        queue.add(JsonBodyRequest(PhonerSdk.getServerUrl() + "api/" + path, body, onSuccess, onError))
    }

    /** The session token that the engine sends with each request. */
    fun getSessionToken(): String = PhonerSdk.getToken()

    /** A one-time PIN that logs this account in on another device. */
    fun requestPin(context: Context, onSuccess: Response.Listener<String>, onFail: Response.Listener<PhonerError>) {
        request(context, "account/pin", JSONObject(), { onSuccess.onResponse(it.getString("pin", "")) }, onFail)
    }

    /** Adds an email to the account; the server sends it a verification code. */
    fun addEmail(context: Context, tag: Any?, resend: Boolean, email: String,
                 onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "account/email", JSONObject().put("email", email).put("resend", resend), onSuccess, onError)
    }

    /** Uploads a file (a voicemail greeting); the reply holds its mediaId. */
    fun uploadMedia(context: Context, file: File, mimeType: String,
                    onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        val data = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        request(context, "media/upload", JSONObject().put("mimeType", mimeType).put("data", data), onSuccess, onError)
    }

    /** Account-wide call forwarding: on or off, and the number calls go to (either may be null: unchanged). */
    fun setForwarding(context: Context?, enabled: Boolean?, endpoint: String?,
                      onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        val body = JSONObject()
        if (enabled != null) body.put("enabled", enabled)
        if (endpoint != null) body.put("endpoint", endpoint)
        request(context, "account/forwarding", body, {
            PhonerSdk.setAccountInfo(it)
            onSuccess.onResponse(it)
        }, onError)
    }

    /** The credit packs on sale: one child a pack (productId, credits). */
    fun fetchCreditPackages(context: Context, subscriptionsToo: Boolean, tag: Any?, country: String,
                            onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "store/credit-packs", JSONObject().put("country", country), onSuccess, onError)
    }

    /** Sends a store purchase's receipt; the server grants what it bought, once. The reply is the account. */
    fun addReceipt(context: Context, receipt: String, signature: String, acknowledged: Boolean,
                   onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "receipts/add", JSONObject().put("receipt", receipt).put("signature", signature), {
            PhonerSdk.setAccountInfo(it)
            onSuccess.onResponse(it)
        }, onError)
    }

    /** Call and text rates by country: one child a country. */
    fun getPricing(context: Context, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "store/rates", JSONObject(), onSuccess, onError)
    }

    /** The subscriptions on sale and the subscription slot a new one takes ("slot"). */
    fun fetchSubscriptions(context: Context, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "store/subscriptions", JSONObject(), onSuccess, onError)
    }

    /** A token for one of the account's numbers to place a call with, and the switch server to use. */
    fun requestOutgoingToken(context: Context, localNumber: String,
                             onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "calls/token", JSONObject().put("number", localNumber), onSuccess, onError)
    }

    /** Starts a call from one of the account's numbers to another number; the reply holds its callId. */
    fun requestSession(context: Context, from: String, to: String, recording: Boolean, video: Boolean, tag: Any?, extras: Any?,
                       onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "calls/session", JSONObject().put("from", from).put("to", to).put("recording", recording), onSuccess, onError)
    }

    /** The callee's answer to an incoming call (accept or reject). */
    fun sendCallAction(destination: String?, recording: Boolean, callId: String, action: CallAction, tag: Any?,
                       onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(null, "calls/action", JSONObject().put("callId", callId).put("action", action.name)
            .put("recording", recording), onSuccess, onError)
    }

    /** The state of the call that a client token belongs to: ringing, connected, rejected or ended. */
    fun callStatus(clientToken: String, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(null, "calls/status", JSONObject().put("clientToken", clientToken), onSuccess, onError)
    }

    /** Ends the call that a client token belongs to; the server charges its minutes. */
    fun hangupCall(clientToken: String, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(null, "calls/hangup", JSONObject().put("clientToken", clientToken), onSuccess, onError)
    }

    /**
     * Who a number belongs to. A detail lookup costs credits: with checkOnly it is answered only when
     * already paid for (else PAYMENT_REQUIRED), without it the credits are spent.
     */
    fun lookup(context: Context, number: String, type: LookupType, checkOnly: Boolean,
               onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "lookups/lookup", JSONObject().put("number", number).put("type", type.name)
            .put("checkOnly", checkOnly), onSuccess, onError)
    }

    /** The account's end users (who registered for numbers that need it): one "EndUserInfo" child each. */
    fun getEndUserInfos(context: Context?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "compliance/end-users", JSONObject(), onSuccess, onError)
    }

    /** The documents the account uploaded for its registrations: one "Document" child each. */
    fun getSupportingDocuments(context: Context?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "compliance/documents", JSONObject(), onSuccess, onError)
    }

    /** The account's registrations (bundles), one "Bundle" child each, with their end user and documents. */
    fun getBundles(context: Context?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "compliance/bundles", JSONObject(), onSuccess, onError)
    }

    /** Deletes one of the account's registrations (a rejected or expired one). */
    fun deleteBundle(context: Context?, bundleId: String, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "compliance/bundles/delete", JSONObject().put("bundleId", bundleId), onSuccess, onError)
    }

    /** Changes fields of one of the account's registrations (its "description"); the reply is the bundle. */
    fun updateBundle(context: Context?, bundleId: String, properties: Map<String, String>,
                     onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "compliance/bundles/update", JSONObject().put("bundleId", bundleId).put("properties", JSONObject(properties)),
            onSuccess, onError)
    }

    /** Creates an end user of a type with its attributes ({"name","value"}), or updates the one with endUserId; the reply holds its endUserId. */
    fun saveEndUser(context: Context?, endUserId: String?, type: String, attributes: JSONArray,
                    onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "compliance/end-user", JSONObject().put("endUserId", endUserId ?: "").put("type", type)
            .put("attributes", attributes), onSuccess, onError)
    }

    /** Uploads a document of an end user with its pages (image files, sent as Base64, each with its rotation in degrees); the reply holds its documentId. */
    fun uploadDocument(context: Context?, endUserId: String, type: String, name: String, attributes: JSONArray, pages: List<String>,
                       rotations: IntArray, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        val images = JSONArray()
        for (page in pages) images.put(Base64.encodeToString(File(page).readBytes(), Base64.NO_WRAP))
        request(context, "compliance/document", JSONObject().put("endUserId", endUserId).put("type", type).put("name", name)
            .put("attributes", attributes).put("images", images).put("rotations", JSONArray(rotations.take(pages.size))), onSuccess, onError)
    }

    /** Submits a registration (bundle) for a country and number type; it goes into review and reserves the number. */
    fun createBundle(context: Context?, country: String, numberType: String, endUserId: String, addressId: String,
                     documentIds: JSONArray, number: String?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "compliance/bundle", JSONObject().put("country", country).put("numberType", numberType)
            .put("endUserId", endUserId).put("addressId", addressId).put("documentIds", documentIds).put("number", number ?: ""),
            onSuccess, onError)
    }

    /** The countries that sell numbers, each with its number types. */
    fun getCountries(context: Context, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "numbers/countries", JSONObject(), onSuccess, onError)
    }

    /** The areas and area codes where a country sells numbers of a type. */
    fun getAreaCodes(context: Context, country: String, numberType: String,
                     onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
        request(context, "numbers/areacodes", JSONObject().put("country", country).put("numberType", numberType), onSuccess, onError)
    }

    /** Texts and picture messages from one of the account's numbers. */
    class MessagesApi internal constructor(private val client: PhonerClient) {
        fun sendText(context: Context, from: String, to: String, text: String,
                     onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "messages/send", JSONObject().put("from", from).put("to", to).put("text", text), onSuccess, onError)
        }

        fun sendMms(context: Context, from: String, to: String, file: File, mimeType: String,
                    onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            val data = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            client.request(context, "messages/send", JSONObject().put("from", from).put("to", to)
                .put("mimeType", mimeType).put("data", data), onSuccess, onError)
        }

        fun deleteMessages(context: Context, ids: Array<String>,
                           onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "messages/delete", JSONObject().put("ids", JSONArray(ids.toList())), onSuccess, onError)
        }

        /** A file of a picture message, as Base64 "data" with its "mimeType". */
        fun getMedia(context: Context?, mediaId: String,
                     onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "media/get", JSONObject().put("mediaId", mediaId), onSuccess, onError)
        }
    }

    /** The conversations between one of the account's numbers and another number. */
    class ConversationsApi internal constructor(private val client: PhonerClient) {
        /** The messages of a conversation, oldest first: one "Message" child each. */
        fun getMessages(context: Context?, my: String, other: String,
                        onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "messages/thread", JSONObject().put("my", my).put("other", other), onSuccess, onError)
        }

        fun markAsRead(context: Context?, my: String, other: String, timestamp: Long,
                       onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "messages/read", JSONObject().put("my", my).put("other", other)
                .put("timestamp", timestamp), onSuccess, onError)
        }

        /** The conversations of one of the account's numbers, the newest first: one "Conversation" child each (other, text). */
        fun getConversations(context: Context?, my: String,
                             onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "conversations/list", JSONObject().put("my", my), onSuccess, onError)
        }

        fun deleteConversation(context: Context?, my: String, other: String,
                               onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "conversations/delete", JSONObject().put("my", my).put("other", other), onSuccess, onError)
        }
    }

    /** The numbers whose messages the account does not want. The replies are the account. */
    class BlockingApi internal constructor(private val client: PhonerClient) {
        fun block(context: Context, number: String, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) =
            blockRequest(context, "blocking/block", number, onSuccess, onError)

        fun unblock(context: Context, number: String, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) =
            blockRequest(context, "blocking/unblock", number, onSuccess, onError)

        private fun blockRequest(context: Context, path: String, number: String,
                                 onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, path, JSONObject().put("number", number), {
                PhonerSdk.setAccountInfo(it)
                onSuccess.onResponse(it)
            }, onError)
        }
    }

    /** Free texts after the account verified its phone number. */
    class TopupsApi internal constructor(private val client: PhonerClient) {
        fun request(context: Context?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "topups/request", JSONObject(), {
                PhonerSdk.setAccountInfo(it)
                onSuccess.onResponse(it)
            }, onError)
        }
    }

    /** What credits buy: minutes and texts. */
    class StoreApi internal constructor(private val client: PhonerClient) {
        fun getProducts(context: Context, tag: Any?, country: String,
                        onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "store/products", JSONObject().put("country", country), onSuccess, onError)
        }

        /** Exchanges credits for a product; the reply is the account with its new balance. */
        fun buyProduct(context: Context, productId: String,
                       onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "store/exchange", JSONObject().put("productId", productId), {
                PhonerSdk.setAccountInfo(it)
                onSuccess.onResponse(it)
            }, onError)
        }

        /** The packs a number can be bought or renewed with: one child a pack (productId, numberDuration, durationUnit, creditCost). */
        fun getNumberPacks(context: Context, number: String, numberType: String?,
                           onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "store/numberpacks", JSONObject().put("number", number).put("numberType", numberType ?: ""),
                onSuccess, onError)
        }

        /**
         * Buys a number pack with credits: packId is "n:+1..." for a new number, the number itself for
         * a renewal; a new number is bought under the service address and compliance bundle given (if any).
         * The reply is the account with its new balance.
         */
        fun buyNumberPack(context: Context, packId: String, productId: String, numberType: String?, countryCode: String?,
                          addressId: String?, bundleId: String?,
                          onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "store/numberpacks/buy", JSONObject().put("packId", packId).put("productId", productId)
                .put("numberType", numberType ?: "").put("countryCode", countryCode ?: "")
                .put("addressId", addressId ?: "").put("bundleId", bundleId ?: ""), {
                PhonerSdk.setAccountInfo(it)
                onSuccess.onResponse(it)
            }, onError)
        }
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
                session(onSuccess), onError)
        }

        /** A new account with this username (or email) and password; the reply is its session. */
        fun signUp(context: Context, username: String, password: String,
                   onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "account/signup", JSONObject().put("username", username).put("password", password),
                session(onSuccess), onError)
        }

        /** Logs in with the PIN that another device of the account shows. */
        fun loginWithPin(context: Context, pin: String,
                         onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "account/login-pin", JSONObject().put("pin", pin), session(onSuccess), onError)
        }

        /** The server mails a password reset link to the account with this email. */
        fun recoverPassword(context: Context, email: String,
                            onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "account/recover", JSONObject().put("email", email), onSuccess, onError)
        }

        fun loginWithFacebook(context: Context, token: String,
                              onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) =
            loginExternal(context, "facebook", token, onSuccess, onError)

        fun loginWithGoogle(context: Context, idToken: String,
                            onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) =
            loginExternal(context, "google", idToken, onSuccess, onError)

        /** A sign-in service's token logs in the account that it identifies. */
        private fun loginExternal(context: Context, provider: String, token: String,
                                  onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "account/login-external", JSONObject().put("provider", provider).put("token", token),
                session(onSuccess), onError)
        }

        /** Logs in the account that holds this store receipt (the device's newest purchase). */
        fun restoreReceipts(context: Context, receipt: String, purchaseToken: String,
                            onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "account/restore-receipts", JSONObject().put("receipt", receipt).put("purchaseToken", purchaseToken),
                session(onSuccess), onError)
        }

        /** Tells the server of the other accounts (user ids, joined by commas) whose receipts are on this device. */
        fun loginWithAccount(context: Context, type: LoginType, accounts: String,
                             onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "account/login-account", JSONObject().put("type", type.name).put("accounts", accounts),
                onSuccess, onError)
        }

        /** A session reply: the account's username is kept with the session. */
        private fun session(onSuccess: Response.Listener<PhonerObject>) = Response.Listener<PhonerObject> {
            PhonerSdk.setUsername(it.getString("username", ""))
            onSuccess.onResponse(it)
        }
    }

    /** The account's numbers and their settings; each change replies with the whole list, which is kept. */
    class NumbersApi internal constructor(private val client: PhonerClient) {
        private fun numbersRequest(context: Context?, path: String, body: JSONObject,
                                   onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, path, body, {
                PhonerSdk.setNumbers(it)
                onSuccess.onResponse(it)
            }, onError)
        }

        fun refreshNumbers(context: Context?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            numbersRequest(context, "numbers/list", JSONObject(), onSuccess, onError)
        }

        fun updateNumberSetting(context: Context?, number: String, field: PhonerField, value: String,
                                onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            numbersRequest(context, "numbers/setting",
                JSONObject().put("number", number).put("field", field.key).put("value", value), onSuccess, onError)
        }

        /** Stops a number: it stays on the account as deleted until [deleteNumber]. The reply is the numbers. */
        fun deactivateNumber(context: Context, number: String, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            numbersRequest(context, "numbers/deactivate", JSONObject().put("number", number), onSuccess, onError)
        }

        /** Removes a deactivated number from the account. The reply is the numbers. */
        fun deleteNumber(context: Context, number: String, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            numbersRequest(context, "numbers/delete", JSONObject().put("number", number), onSuccess, onError)
        }

        /** Makes an uploaded recording the number's voicemail greeting; a null mediaId clears it. */
        fun setVoicemailGreeting(context: Context, number: String, mediaId: String?, mimeType: String,
                                 onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            numbersRequest(context, "numbers/greeting", JSONObject().put("number", number)
                .put("mediaId", mediaId ?: "").put("mimeType", mimeType), onSuccess, onError)
        }

        /**
         * Puts a number on the account's subscription slot: at once when the account has that
         * slot, else when a subscription for the slot is bought. The reply is the account.
         */
        fun applyNumber(context: Context, slot: Int, number: String, numberType: String, bundleId: String, addressId: String,
                        onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "numbers/apply", JSONObject().put("slot", slot).put("number", number)
                .put("numberType", numberType).put("bundleId", bundleId).put("addressId", addressId), {
                PhonerSdk.setAccountInfo(it)
                onSuccess.onResponse(it)
            }, onError)
        }

        private fun verifyOtp(context: Context, purpose: String, otp: String,
                              onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "verify/check", JSONObject().put("code", otp).put("purpose", purpose), onSuccess, onError)
        }

        fun verifyNumberOtp(context: Context, otp: String, onSuccess: Response.Listener<PhonerObject>,
                            onError: Response.Listener<PhonerError>) = verifyOtp(context, "number", otp, onSuccess, onError)

        fun verifyCallForwardOtp(context: Context, otp: String, onSuccess: Response.Listener<PhonerObject>,
                                 onError: Response.Listener<PhonerError>) = verifyOtp(context, "forwarding", otp, onSuccess, onError)

        fun verifyAtenDlcOtp(context: Context, otp: String, onSuccess: Response.Listener<PhonerObject>,
                             onError: Response.Listener<PhonerError>) = verifyOtp(context, "a2p", otp, onSuccess, onError)

        /** Numbers on offer; an empty area code, type or number leaves that filter out. */
        fun searchNumbers(context: Context, country: String, areaCode: String?, contains: String, numberType: String, number: String?,
                          idVerification: Boolean, freeAllowed: Boolean, available: Boolean,
                          onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "numbers/search", JSONObject().put("country", country).put("areaCode", areaCode ?: "")
                .put("contains", contains).put("numberType", numberType).put("number", number ?: "")
                .put("idVerification", idVerification).put("freeAllowed", freeAllowed).put("available", available), onSuccess, onError)
        }

        /** What a number type of a country asks of its buyer (an address, documents). */
        fun getRequirements(context: Context, country: String, numberType: String?,
                            onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "numbers/requirements", JSONObject().put("country", country).put("numberType", numberType ?: ""), onSuccess, onError)
        }

        /** Whether the account may still claim a free number in a country. */
        fun checkFreeNumber(context: Context, country: String, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "numbers/free/eligibility", JSONObject().put("country", country), onSuccess, onError)
        }

        /** Takes a free number onto the account. */
        fun claimFreeNumber(context: Context, number: String, numberType: String,
                            onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            numbersRequest(context, "numbers/free/claim", JSONObject().put("number", number).put("numberType", numberType), onSuccess, onError)
        }
    }

    class UsersApi internal constructor(private val client: PhonerClient) {
        fun getExtendedUserInfo(context: Context, refresh: Boolean, onSuccess: Response.Listener<ExtendedUserInfo>,
                                onError: Response.Listener<PhonerError>) {
            refreshUser(context, { onSuccess.onResponse(ExtendedUserInfo(it)) }, onError)
        }

        /** Fetches the account's details and keeps them. */
        fun restorePurchases(context: Context?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) =
            refreshUser(context, onSuccess, onError)

        fun refreshUser(context: Context?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "account/info", JSONObject(), {
                PhonerSdk.setAccountInfo(it)
                onSuccess.onResponse(it)
            }, onError)
        }

        /** The server sends a code by SMS to the contact ("p:+1..."), to be checked by a verify*Otp call. */
        fun requestNumberVerification(activity: Activity, contact: String, isSubPurchaseAllowed: Boolean, skDetails: Any?,
                                      onResult: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(activity, "verify/request", JSONObject().put("contact", contact)
                .put("subscriptionAllowed", isSubPurchaseAllowed), onResult, onError)
        }
    }

    /** The account's saved postal addresses. List and remove reply with the list: one "Address" child each. */
    class AddressesApi internal constructor(private val client: PhonerClient) {
        /** The reply is the new address, with its id. */
        fun addAddress(context: Context, name: String, street: String, city: String, region: String, postalCode: String,
                       country: String, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "addresses/add", JSONObject().put("name", name).put("street", street).put("city", city)
                .put("region", region).put("postalCode", postalCode).put("country", country), onSuccess, onError)
        }

        fun listAddresses(context: Context?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "addresses/list", JSONObject(), onSuccess, onError)
        }

        fun removeAddress(context: Context?, id: String, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, "addresses/remove", JSONObject().put("id", id), onSuccess, onError)
        }
    }

    /**
     * Business texting (A2P 10DLC) registration. Each reply is the account, with the email and the
     * numbers ("Endpoint") it verified and its registration draft ("A2pDraft"), which is kept.
     */
    class A2pApi internal constructor(private val client: PhonerClient) {
        private fun a2pRequest(context: Context?, path: String, body: JSONObject,
                               onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            client.request(context, path, body, {
                PhonerSdk.setAccountInfo(it)
                onSuccess.onResponse(it)
            }, onError)
        }

        /** Fetches whether the email and numbers are verified, and the draft. */
        fun verifyContacts(context: Context?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            a2pRequest(context, "a2p/status", JSONObject(), onSuccess, onError)
        }

        /** Keeps the form as filled in so far; a null draft removes it. */
        fun saveDraft(context: Context?, draft: JSONObject?, onSuccess: Response.Listener<PhonerObject>,
                      onError: Response.Listener<PhonerError>) {
            a2pRequest(context, if (draft == null) "a2p/draft/clear" else "a2p/draft/save", draft ?: JSONObject(), onSuccess, onError)
        }

        fun submitA2p(context: Context, email: String, number: String, firstName: String, lastName: String, addressId: String,
                      useCase: ATenUseCase, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) {
            a2pRequest(context, "a2p/submit", JSONObject().put("email", email).put("number", number).put("firstName", firstName)
                .put("lastName", lastName).put("addressId", addressId).put("useCase", useCase.code), onSuccess, onError)
        }
    }

    /** eSIM data plans: the plans on sale, the account's SIMs and plans, purchases, renewals, top-ups. */
    class DataPlansApi internal constructor(private val client: PhonerClient) {
        /** The plans on sale: one child "Product" a plan (productId, name, region, Country codes, dataMb, price, validity). */
        fun getPlans(context: Context?, onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) =
            client.request(context, "dataplans/products", JSONObject(), onSuccess, onError)

        /** The account's SIMs, each with its plans and their balances. */
        fun getSims(context: Context?, refresh: Boolean, tag: Any?,
                    listener: Response.Listener<UserGetSimsResponse>, errorListener: Response.Listener<PhonerError>) =
            client.request(context, "dataplans/sims", JSONObject(), { listener.onResponse(UserGetSimsResponse(it)) }, errorListener)

        /** Buys a plan with credits, or renews it when the account holds it; the reply is the account's SIMs. */
        fun buy(context: Context, productId: String, region: String,
                onSuccess: Response.Listener<UserGetSimsResponse>, onError: Response.Listener<PhonerError>) =
            client.request(context, "dataplans/buy", JSONObject().put("productId", productId).put("region", region),
                { onSuccess.onResponse(UserGetSimsResponse(it)) }, onError)

        /** Adds the plan's data again to the held plan's balance, for credits; the reply is the account's SIMs. */
        fun topUp(context: Context, subscriptionId: String,
                  onSuccess: Response.Listener<UserGetSimsResponse>, onError: Response.Listener<PhonerError>) =
            client.request(context, "dataplans/topup", JSONObject().put("subscriptionId", subscriptionId),
                { onSuccess.onResponse(UserGetSimsResponse(it)) }, onError)

        /** The renewals of a plan: one child "Renewal" each (date, detail, status). */
        fun fetchDataPlanHistory(context: Context, deviceId: String, subscriptionId: String, tag: Any?,
                                 listener: Response.Listener<PhonerObject>, errorListener: Response.Listener<PhonerError>) =
            client.request(context, "dataplans/history", JSONObject().put("deviceId", deviceId).put("subscriptionId", subscriptionId),
                listener, errorListener)

        /** Asks whether this device may hold the account's eSIM; the answer is kept as the device's status. */
        fun verifyDevice(activity: Activity, deviceInfo: JSONObject, onSuccess: () -> Unit, onError: (PhonerError) -> Unit) =
            client.request(activity, "dataplans/device", deviceInfo, {
                PhonerSdk.setDeviceStatus(if (it.getBoolean("valid", false)) DeviceStatus.VALID else DeviceStatus.INVALID)
                onSuccess()
            }, { onError(it) })

        /** The troubleshooting guide for a phone brand ("google", "samsung", ...), as its JSON text. */
        fun getTroubleshootGuide(context: Context?, brand: String, onSuccess: Response.Listener<String>, onError: Response.Listener<PhonerError>) =
            client.request(context, "dataplans/troubleshoot", JSONObject().put("brand", brand),
                { onSuccess.onResponse(it.getDetailsJson()) }, onError)
    }

    private class JsonBodyRequest(url: String, private val body: JSONObject,
                                  private val onSuccess: Response.Listener<PhonerObject>,
                                  private val onError: Response.Listener<PhonerError>) :
        Request<PhonerObject>(Method.POST, url, Response.ErrorListener { error -> onError.onResponse(toPhonerError(error)) }) {

        init {
            // a request that changes the account is sent once, never again on a time-out
            retryPolicy = DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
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

    /** Ads: this build serves none, so an ad request and the ad-supported setting are answered at once. */
    class AdsApi internal constructor() {
        fun requestAd(context: Context?, rewarded: Boolean,
                      onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) =
            onSuccess.onResponse(PhonerObject.parse(null))

        fun setAdConfig(context: Context?, mode: AdMode, value: String,
                        onSuccess: Response.Listener<PhonerObject>, onError: Response.Listener<PhonerError>) =
            onSuccess.onResponse(PhonerObject.parse(null))
    }

    companion object {
        private val instance = PhonerClient()

        @JvmStatic
        fun getAdService() = AdsApi()

        /** Purchases are granted by the server with their receipts: restoring fetches the account again. */
        @JvmStatic
        fun getPurchaseService() = users()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun account() = AccountApi(instance)

        @JvmStatic
        fun numbers() = NumbersApi(instance)

        @JvmStatic
        fun users() = UsersApi(instance)

        @JvmStatic
        fun store() = StoreApi(instance)

        @JvmStatic
        fun messages() = MessagesApi(instance)

        @JvmStatic
        fun conversations() = ConversationsApi(instance)

        @JvmStatic
        fun blocking() = BlockingApi(instance)

        @JvmStatic
        fun topups() = TopupsApi(instance)

        @JvmStatic
        fun addresses() = AddressesApi(instance)

        @JvmStatic
        fun verifier() = A2pApi(instance)

        @JvmStatic
        fun submitter() = A2pApi(instance)

        @JvmStatic
        fun dataPlans() = DataPlansApi(instance)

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
