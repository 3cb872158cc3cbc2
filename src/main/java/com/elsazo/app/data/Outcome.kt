package com.elsazo.app.data

/** Resultado de una operación: Ok con los datos o Err con un mensaje. */
sealed class Outcome<out T> {
    data class Ok<T>(val data: T) : Outcome<T>()
    /**
     * Err is Outcome<Nothing>, so it fits any Outcome<T> through out variance.
     */
    data class Err(val message: String) : Outcome<Nothing>()
}
