package com.elsazo.app.data.api

/** Generic {ok:true} response. */
data class OkResponse(val ok: Boolean = false)
