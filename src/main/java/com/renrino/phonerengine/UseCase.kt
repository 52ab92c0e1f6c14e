package com.renrino.phonerengine

/** The use case picked on the use case screen; its value is the code of the matching [ATenUseCase]. */
enum class UseCase(val value: String) {
    BUSINESS(ATenUseCase.BUSINESS.code),
    EDUCATION(ATenUseCase.EDUCATION.code);
}
