package com.renrino.phonerengine

/** What a business texting (A2P 10DLC) registration texts for, by the server's code. */
enum class ATenUseCase(val code: String) {
    BUSINESS("business"),
    EDUCATION("education");

    companion object {
        @JvmStatic
        fun fromString(code: String?): ATenUseCase? = values().firstOrNull { it.code == code }
    }
}
